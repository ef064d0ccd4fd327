package com.fenrora.dialog.wheel;

/**
 * Adapter for an array of items
 * @param <T> the element type
 */
public class ArrayWheelAdapter<T> implements WheelAdapter {
	// items
	private T items[];
	// length
    private int maxLength;

	public ArrayWheelAdapter(T items[]) {
		this.items = items;
        this.maxLength = maxLength;
	}

	/**
	 * Constructor
	 * @param items the items
	 * @param length the max items length
	 */
	public ArrayWheelAdapter(T items[], int length) {
		this.items = items;
        this.maxLength = length;
	}
	
	public int getItemsCount() {
		return items.length;
	}
	
	public String getItem(int index) {
		// Indexes outside 0 to length-1 yield null instead of throwing. In range, the text is the
		// element's toString().
		if (index >= 0 && index < items.length) {
			return items[index].toString();
		} else
			return null;
	}
	
	public int getMaximumLength() {
		return maxLength;
	}

	public static final int DEFAULT_INDEX = -1;
    private String label;
}
