package com.fenrora.dialog.wheel;

/**
 * Numeric Wheel adapter.
 */
public class NumericWheelAdapter implements WheelAdapter {

	/** Default max text length */
	public static final int DEFAULT_MAX_LENGTH = 9;
	
	// Min value
	private int minValue;
	// Max value
	private int maxValue;
	
	// Format
	private String format;
	
	/**
	 * Constructor
	 * @param minValue the wheel min value
	 * @param maxValue the wheel max value
	 */
	public NumericWheelAdapter(int minValue, int maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	/**
	 * Constructor
	 * @param minValue the wheel min value
	 * @param maxValue the wheel max value
	 * @param format the format string
	 */
	public NumericWheelAdapter(int minValue, int maxValue, String format) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	public int getItemsCount() {
		// The range is inclusive at both ends: 1 to 12 gives 12 items.
		return maxValue - minValue + 1;
	}
	
	public String getItem(int index) {
		if (index >= 0 && index < getItemsCount()) {
			int value = minValue + index;
			// Side effect: fetching any item makes it the current text. "%02d" turns 3 into "03";
			// with no format the text is "3".
			currentText = format != null ? 
					String.format(format, value) : Integer.toString(value);
			setCurrentText(currentText);
			return currentText;
		}
		return null;
	}
	
	/**
	 * This only stores the text and does not change any position.
	 */
	public void setCurrentText(String text){
		currentText=text;
	}

	public int getMaximumLength() {
		int max = Math.max(Math.abs(maxValue), Math.abs(minValue));
		int maxLen = Integer.toString(max).length();
		if (minValue < 0) {
			maxLen++;
		}
		return maxLen;
	}

	public String getCurrentText() {
		return currentText;
	}

	private static final int DEFAULT_MIN_VALUE = 0;
	private String currentText;

}
