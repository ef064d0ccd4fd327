/*
 * Orders image buckets by name, comparing the names char by char by their UTF-16 values; a name
 * that is a prefix of a longer one sorts first.
 */
package com.fenrora.bookclub.core;

import java.util.List;

public class ImageBucket implements Comparable<ImageBucket>{
    public int count = 0;
    public List<ImageItem> imageList;
	public String bucketName;
	@Override
	public int compareTo(ImageBucket other) {
		return compareString(bucketName, other.bucketName);
	}
	
	private int compareString(String b1, String b2){
		int BEFORE = -1;
		int AFTER = 1;
		 char[] array1 = b1.toCharArray();
	        char[] array2 = b2.toCharArray();
	        // For "ab" against "abc", both loop steps match, so the result is 2 - 3 = -1 and "ab"
	        // sorts first.
	        for (int i = 0, count = Math.min(array1.length, array2.length); i < count; i++) {
	            char l = array1[i], r = array2[i];
	            if (l > r) {
	                return AFTER;
	            } else if (l == r) {
	                continue;
	            } else {
	                return BEFORE;
	            }
	        }
	        return array1.length - array2.length;
	        
	}
}
