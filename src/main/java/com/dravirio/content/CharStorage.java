/*
 * Stores the characters of loaded chapter text in a fixed-size buffer, with each character's file
 * offset kept in a parallel array. Callers append through addChar or addString. Each append widens
 * the tag bean's charStorageStartIndex..charStorageEndIndex range. Readers pass those ranges back
 * in, and they use two sentinel start indexes: -2 gives null (text not loaded) and -1 gives an
 * empty result.
 */
package com.dravirio.content;

import com.dravirio.bean.TagRawBean;

public class CharStorage {
	/**
	 * chars[i] and offsets[i] describe the same slot; the offset is whatever file position the
	 * caller passed for that character.
	 */
	public char[] chars = null;
	public int[] offsets = null;

	/**
	 * Count of used slots, which is also the index the next add writes to.
	 */
	public int length = 0;

	public CharStorage() {
		chars = new char[CAPACITY];
		offsets = new int[CAPACITY];
	}

	public static final int CAPACITY = 1024 * 100;

	/**
	 * Writes with no room check, so it relies on addChar and addString calling hasCapacity first;
	 * returns the slot just written.
	 */
	public int add(char c, int offset) {
		chars[length] = c;
		offsets[length] = offset;
		length++;
		return length - 1;
	}

	/**
	 * Returns the first index in the inclusive range whose offset reaches the target; if none
	 * does, it returns toIndex, or fromIndex when fromIndex >= toIndex. Example: offsets 10, 11,
	 * 12 at indexes 5..7 give 6 for offset 11 and 7 for offset 20.
	 */
	public int findIndex(int fromIndex, int toIndex, int offset) {
		int index = toIndex;
		for (int i = fromIndex; i <= toIndex; i++) {
			if (offsets[i] >= offset) {
				return i;
			}
		}
		if (fromIndex >= toIndex) {
			index = fromIndex;
		}
		return index;
	}

	public String getText(int fromIndex, int toIndex) {
		String ret;
		if (fromIndex == -2) {
			ret = null;
		} else if (fromIndex == -1) {
			ret = "";
		} else {
			StringBuilder sb = new StringBuilder();
			for (int i = fromIndex; i <= toIndex; i++) {
				sb.append(chars[i]);
			}
			ret = sb.toString();
		}
		return ret;
	}

	/**
	 * Only the count is reset; the arrays are reused and old slots are overwritten by later adds.
	 */
	public void clear() {
		length = 0;
	}

	/**
	 * The comparison is strict, so at most CAPACITY - 1 slots are ever filled: with length 102399,
	 * adding 1 is refused.
	 */
	public boolean hasCapacity(int size) {
		return CharStorage.CAPACITY > length + size;
	}

	public boolean addChar(TagRawBean bean, char c, int offset) {
		if (hasCapacity(1)) {
			bean.charStorageEndIndex = this.add(c, offset);
			// Only the bean's first character sets the start index, because a bean that has no
			// characters yet has a negative start.
			if (bean.charStorageStartIndex < 0) {
				bean.charStorageStartIndex = bean.charStorageEndIndex;
			}
			return true;
		} else {
			return false;
		}
	}

	public boolean addString(TagRawBean bean, String s, int offsetFrom) {
		// Room is checked for the whole string up front, so either every character is stored or
		// none is; character i is given offset offsetFrom + i.
		if (hasCapacity(s.length())) {
			for (int i = 0; i < s.length(); i++) {
				bean.charStorageEndIndex = this.add(s.charAt(i), offsetFrom + i);
				if (bean.charStorageStartIndex < 0) {
					bean.charStorageStartIndex = bean.charStorageEndIndex;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	public char charAt(int index) {
		// Indexes outside the filled part give a space instead of throwing.
		return index >= 0 && index < length ? chars[index] : ' ';
	}

	/**
	 * Any later method that touches the arrays throws NullPointerException.
	 */
	public void release() {
		chars = null;
		offsets = null;
	}

	public int[] getOffsets(int fromIndex, int toIndex) {
		int[] p;
		if (fromIndex == -2) {
			p = null;
		} else if (fromIndex == -1) {
			p = new int[0];
		} else {
			p = new int[toIndex - fromIndex + 1];
			int j = 0;
			for (int i = fromIndex; i <= toIndex; i++, j++) {
				p[j] = offsets[i];
			}
		}
		return p;
	}

	public int offsetAt(int index) {
		return index >= 0 && index < length ? offsets[index] : 0;
	}

	/**
	 * This local array hides the field, so the copy loop reads the stored characters through
	 * this.chars.
	 */
	public char[] getChars(int fromIndex, int toIndex) {
		char[] chars;
		if (fromIndex == -2) {
			chars = null;
		} else if (fromIndex == -1) {
			chars = new char[0];
		} else {
			chars = new char[toIndex - fromIndex + 1];
			int j = 0;
			for (int i = fromIndex; i <= toIndex; i++, j++) {
				chars[j] = this.chars[i];
			}
		}
		return chars;
	}
}
