/*
 * Splits a string by a regular-expression splitter into a fixed three-slot int array. For example,
 * "4,5" with "," gives {4, 5, 0}, and null or empty input gives all zeros.
 */
package com.fenrora.api.network;

public class IntArrayParser {

	/**
	 * 对int数组进行解析
	 */
	public static int[] parseIntArray(String value, String splitter) {
        int[] values = new int[3];
        int p = 0;
		if (value != null && value.length() > 0) {
			String[] array = value.split(splitter);
            for(String sub : array) {
                values[p++] = Integer.parseInt(sub);
            }
        }
        return values;
    }

}
