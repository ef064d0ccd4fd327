/*
 * A fixed-capacity buffer of characters, each paired with an int position held in a parallel
 * array. Callers append through the TagRawBean overloads, which record in charStorageStartIndex
 * and charStorageEndIndex the range of slots that bean owns. The range is read back with
 * getString, getCharArray or getPositionArray, and findIndex maps a position back to a slot. reset
 * reuses the arrays by rewinding storageSize, while recycle drops them.
 */
package com.dravirio.epub;

import com.dravirio.bean.TagRawBean;

public class StringAffterTagStorage {
	public static final int ARRAY_LENGTH = 1024 * 100;

	/**
	 * Count of used slots; the next append writes at this index.
	 */
	public int storageSize = 0;

	public char[] charArray = null;// 字符数组
	public int[] positionArray = null;// 字符数组对应的在文件中的位置

	public StringAffterTagStorage() {
		charArray = new char[ARRAY_LENGTH];
		positionArray = new int[ARRAY_LENGTH];
	}

	/**
	 * Returns false and writes nothing when there is no space. The parent's start index is set
	 * only while it is negative, so it must begin below zero to take the first slot, while the end
	 * index always moves to the new slot.
	 */
	public boolean addChar(TagRawBean parent, char aChar, int position) {
		boolean result = false;
		if (hasEnoughSpace(1)) {
			result = true;
			parent.charStorageEndIndex = addChar(aChar, position);
			if (parent.charStorageStartIndex < 0)
				parent.charStorageStartIndex = parent.charStorageEndIndex;
		}
		return result;
	}

	public boolean addString(TagRawBean parent, String tagAfterBreakString,
			int position) {
		boolean result = false;
		// Space is checked for the whole string up front, so it is stored entirely or not at all;
		// character i gets position + i.
		if (hasEnoughSpace(tagAfterBreakString.length())) {
			result = true;
			for (int i = 0; i < tagAfterBreakString.length(); i++) {
				char aChar = tagAfterBreakString.charAt(i);
				parent.charStorageEndIndex = addChar(aChar, position + i);
				if (parent.charStorageStartIndex < 0)
					parent.charStorageStartIndex = parent.charStorageEndIndex;
			}
		}
		return result;
	}

	/**
	 * There is no capacity check here: call hasEnoughSpace first, or a full array throws
	 * ArrayIndexOutOfBoundsException. Returns the slot index that was written.
	 */
	public int addChar(char aChar, int position) {
		this.charArray[this.storageSize] = aChar;
		this.positionArray[this.storageSize] = position;
		this.storageSize++;
		return this.storageSize - 1;
	}

	public boolean hasEnoughSpace(int needSize) {
		// The test is strictly greater, so the checked adds fill at most ARRAY_LENGTH - 1 slots.
		if (this.ARRAY_LENGTH > this.storageSize + needSize) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * 顺序查找第一个位置不小于searchPosition的字符下标，找不到时返回fromIndex与toIndex中较大者
	 */
	public int findIndex(int fromIndex, int toIndex, int searchPosition) {
		// Example: with positions 5, 8, 12 in slots 0 to 2, searchPosition 9 gives slot 2, and
		// searchPosition 20 finds nothing and also gives 2.
		int result = fromIndex - 1;
		for (int i = fromIndex; i <= toIndex; i++) {
			if (this.positionArray[i] >= searchPosition) {
				result = i;
				break;
			}
		}
		if (result < fromIndex)
			result = fromIndex >= toIndex ? fromIndex : toIndex;
		return result;
	}

	public char getChar(int index) {
		// Out-of-range indexes give a space instead of throwing; getPosition gives 0 in the same
		// case.
		if (index >= 0 && index < storageSize)
			return this.charArray[index];
		else
			return ' ';
	}

	public int getPosition(int index) {
		if (index >= 0 && index < storageSize)
			return this.positionArray[index];
		else
			return 0;
	}

	public String getString(int startIndex, int toIndex) {
		String result = null;
		// A start index of -2 gives null and -1 gives an empty string; otherwise the inclusive
		// range startIndex..toIndex is copied with no bounds check. getPositionArray and
		// getCharArray follow the same convention.
		if (startIndex == -2) {
			result = null;
		} else if (startIndex == -1) {
			result = "";
		} else {
			StringBuilder temp = new StringBuilder();
			for (int i = startIndex; i <= toIndex; i++) {
				temp.append(this.charArray[i]);
			}
			result = temp.toString();
		}

		return result;
	}

	public int[] getPositionArray(int startIndex, int toIndex) {
		int[] tempPositionArray = null;
		if (startIndex == -2) {
			tempPositionArray = null;
		} else if (startIndex == -1) {
			tempPositionArray = new int[0];
		} else {
			tempPositionArray = new int[toIndex - startIndex + 1];
			int tempI = 0;
			for (int i = startIndex; i <= toIndex; i++) {
				tempPositionArray[tempI++] = this.positionArray[i];
			}

		}

		return tempPositionArray;
	}
	public char[] getCharArray(int startIndex, int toIndex) {
		char[] tempCharArray = null;
		if (startIndex == -2) {
			tempCharArray = null;
		} else if (startIndex == -1) {
			tempCharArray = new char[0];
		} else {
			tempCharArray = new char[toIndex - startIndex + 1];
			int tempI = 0;
			for (int i = startIndex; i <= toIndex; i++) {
				tempCharArray[tempI++] = this.charArray[i];
			}

		}

		return tempCharArray;
	}
	public void reset() {
		// Only the count is rewound; old characters stay until they are overwritten.
		this.storageSize = 0;
	}

	public void recycle() {
		// From here on, reads and writes that reach the arrays throw NullPointerException;
		// storageSize keeps its value.
		this.charArray = null;
		this.positionArray = null;
	}
}
