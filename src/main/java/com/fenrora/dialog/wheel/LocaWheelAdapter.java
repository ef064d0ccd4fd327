/*
 * Presents a fixed array as wheel items: each item's toString() text by index, the array size as
 * the item count, and a stored maximum length.
 */
package com.fenrora.dialog.wheel;

public class LocaWheelAdapter<T> implements WheelAdapter {

	// Default length
	public static final int DEFAULT_LENGTH = -1;

	// items
	private T items[];
	// format
	private String format;
	// length
	private int length;
	
	/**
	 * Constructor
	 * 
	 * @param items
	 *            the items
	 */
	public LocaWheelAdapter(T items[], int length) {
		this.items = items;
		this.length = length;
	}

	/**
	 * Constructor
	 * 
	 * @param items
	 *            the items
	 */
	public LocaWheelAdapter(T items[]) {
		this.items = items;
		this.length = length;
	}

	/**
	 * Valid indices run from 0 to items.length - 1; with three items, getItem(3) or getItem(-1)
	 * returns null rather than throwing.
	 */
	public String getItem(int index) {
		if (index >= 0 && index < items.length) {
			return items[index].toString();
		}
		return null;
	}

	public int getItemsCount() {
		return items.length;
	}

	public int getMaximumLength() {
		return length;
	}

}
