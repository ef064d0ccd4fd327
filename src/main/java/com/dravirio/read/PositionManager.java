/*
 * Records a history of reading jumps as (web page id, position) pairs. The pairs sit in int arrays
 * of 30 slots, which is 15 pairs, and -1 marks an empty slot. Forward jumps fill the last array
 * toward its end, and backward jumps fill the first array toward its front. A jump that doesn't
 * start at the edge of the history drops all of it and starts over. The list always holds at least
 * one array, because every method reads its first or last element.
 */
package com.dravirio.read;

import com.dravirio.bean.EpubPositionBean;
import com.dravirio.util.PLog;

import java.util.ArrayList;
import java.util.Arrays;

// 此类用于向前后跳转，超链接可共用
public class PositionManager {

	// number must be even
	private static final int INT_ARRAY_LENGTH = 30;
	public static final int INVALID_POSITION = -1;
	/**
	 * Arrays run from the earliest history at index 0 to the latest at the end. Two neighbouring
	 * arrays share the pair at their boundary, which is copied into the new array when it is
	 * created.
	 */
	private ArrayList<int[]> positionArray = null;

	public PositionManager() {
		positionArray = new ArrayList<int[]>();
		int[] tempPositions = new int[INT_ARRAY_LENGTH];
		Arrays.fill(tempPositions, INVALID_POSITION);
		positionArray.add(tempPositions);
	}

	// 前进
	public void addNextPosition(int webPageId, int currentPosition,
			int nextWebPageId, int nextPosition) {
		if (currentPosition != INVALID_POSITION) {
			// 规则：以前缀缓存+追加缓存方式
			int[] positions = positionArray.get(positionArray.size() - 1);
			// If the last pair is filled and is the current place, the array is full. A new array
			// is then appended that repeats that pair in slots 0-1 and holds the target in slots
			// 2-3.
			if (positions[INT_ARRAY_LENGTH - 2] == webPageId
					&& positions[INT_ARRAY_LENGTH - 1] == currentPosition) {
				int[] tempPositions = new int[INT_ARRAY_LENGTH];
				Arrays.fill(tempPositions, INVALID_POSITION);
				tempPositions[0] = positions[INT_ARRAY_LENGTH - 2];
				tempPositions[1] = positions[INT_ARRAY_LENGTH - 1];
				tempPositions[2] = nextWebPageId;
				tempPositions[3] = nextPosition;
				positionArray.add(tempPositions);
				return;
			}
			// 定位
			for (int i = INT_ARRAY_LENGTH - 3; i >= 0; i -= 2) {
				// i walks the position slots 27, 25, ... 1; the first filled one is the latest
				// pair. The target is written after it only if it is the current place. Example:
				// latest pair (4, 120) in slots 2-3 and current (4, 120) put the target in slots
				// 4-5.
				if (positions[i] != INVALID_POSITION) {
					if (positions[i] == currentPosition
							&& positions[i - 1] == webPageId) {
						positions[i + 1] = nextWebPageId;
						positions[i + 2] = nextPosition;
						return;
					}
					break;
				}
			}
			// 直接跳转导致
		}
		// Reached when the current position is invalid or the jump doesn't start from the latest
		// entry. The history then restarts with only the target, without the place jumped from.
		// Calling rebuild first keeps the starting place, because the scan above then finds it in
		// slots 0-1.
		positionArray.clear();
		int[] tempPositions = new int[INT_ARRAY_LENGTH];
		Arrays.fill(tempPositions, INVALID_POSITION);
		tempPositions[0] = nextWebPageId;
		tempPositions[1] = nextPosition;
		positionArray.add(tempPositions);
	}

	// 回退
	public void addPreviousPosition(int webPageId, int currentPosition,
			int previousWebPageId, int previousPositin) {
		if (currentPosition != INVALID_POSITION) {
			// 以后缀缓存+追加缓存方式
			int[] positions = positionArray.get(0);
			// Mirrors addNextPosition on the first array. When the array's first pair is the
			// current place, a new array goes in front with the target in slots 26-27 and the
			// current pair in 28-29. Otherwise the target goes just before the earliest filled
			// pair, found by scanning the page-id slots from index 2.
			if (positions[0] == webPageId && positions[1] == currentPosition) {
				int[] tempPositions = new int[INT_ARRAY_LENGTH];
				Arrays.fill(tempPositions, INVALID_POSITION);
				tempPositions[INT_ARRAY_LENGTH - 4] = previousWebPageId;
				tempPositions[INT_ARRAY_LENGTH - 3] = previousPositin;
				tempPositions[INT_ARRAY_LENGTH - 2] = positions[0];
				tempPositions[INT_ARRAY_LENGTH - 1] = positions[1];
				positionArray.add(0, tempPositions);
				return;
			}
			// 定位
			for (int i = 2; i < INT_ARRAY_LENGTH; i += 2) {
				if (positions[i] != INVALID_POSITION) {
					if (positions[i + 1] == currentPosition
							&& positions[i] == webPageId) {
						positions[i - 2] = previousWebPageId;
						positions[i - 1] = previousPositin;
						return;
					}
					break;
				}
			}
			// 直接跳转导致
		}
		positionArray.clear();
		int[] tempPositions = new int[INT_ARRAY_LENGTH];
		Arrays.fill(tempPositions, INVALID_POSITION);
		tempPositions[0] = previousWebPageId;
		tempPositions[1] = previousPositin;
		positionArray.add(tempPositions);
	}

	// 判断是否存在下一个节点
	public boolean hasPosition(int webPageId, int currentPosition) {
		// Scanning from the latest array, picks the first one whose opening pair comes before the
		// current place: a smaller page id, or the same page with a position not greater. Only
		// that array's slots 0-27 are searched, so a true result still allows an empty following
		// pair. Example: for arrays opening (3, 0) and (5, 100), the query (5, 50) skips the
		// second array and searches the first.
		if (webPageId != INVALID_POSITION && currentPosition != INVALID_POSITION) {
			for (int i = positionArray.size() - 1; i >= 0; i--) {
				int[] tempPosition = positionArray.get(i);
				if (tempPosition[0] < webPageId) {
					for (int j = 0; j < INT_ARRAY_LENGTH - 2; j += 2) {
						if (tempPosition[j] == webPageId
								&& tempPosition[j + 1] == currentPosition)
							return true;
					}
					break;
				}
				if (tempPosition[0] == webPageId
						&& tempPosition[1] <= currentPosition) {
					for (int j = 0; j < INT_ARRAY_LENGTH - 2; j += 2) {
						if (tempPosition[j] == webPageId
								&& tempPosition[j + 1] == currentPosition)
							return true;
					}
					break;
				}
			}
		}
		return false;
	}

	// 不存在时，返回-1,-1
	public EpubPositionBean getNextPosition(EpubPositionBean epubPosition) {
		return getNextPosition(epubPosition.webPageId, epubPosition.position);
	}

	// 不存在时，返回-1,-1
	public EpubPositionBean getNextPosition(int webPageId, int currentPosition) {
		// Chooses the array the same way as hasPosition and returns the pair after the match. That
		// pair is (-1, -1) when the match is the array's latest entry.
		EpubPositionBean epubPosition = new EpubPositionBean(INVALID_POSITION,
				INVALID_POSITION);
		if (webPageId != INVALID_POSITION && currentPosition != INVALID_POSITION) {
			for (int i = positionArray.size() - 1; i >= 0; i--) {
				int[] tempPosition = positionArray.get(i);
				if (tempPosition[0] < webPageId) {
					for (int j = 0; j < INT_ARRAY_LENGTH - 2; j += 2) {
						if (tempPosition[j] == webPageId
								&& tempPosition[j + 1] == currentPosition) {
							epubPosition.webPageId = tempPosition[j + 2];
							epubPosition.position = tempPosition[j + 3];
							return epubPosition;
						}
					}
					break;
				}
				if (tempPosition[0] == webPageId
						&& tempPosition[1] <= currentPosition) {
					for (int j = 0; j < INT_ARRAY_LENGTH - 2; j += 2) {
						if (tempPosition[j] == webPageId
								&& tempPosition[j + 1] == currentPosition) {
							epubPosition.webPageId = tempPosition[j + 2];
							epubPosition.position = tempPosition[j + 3];
							return epubPosition;
						}
					}
					break;
				}
			}
		}
		return epubPosition;
	}

	// 不存在时，返回-1,-1
	public EpubPositionBean getPreviousPosition(int webPageId, int currentPosition) {
		EpubPositionBean positionPoint = new EpubPositionBean(INVALID_POSITION,
				INVALID_POSITION);
		if (webPageId != INVALID_POSITION && currentPosition != INVALID_POSITION) {
			// Scanning from the earliest array, picks the first one whose closing pair comes at or
			// after the current place. It searches that array from the end and returns the pair
			// before the match. The last array is excluded, because its closing slots stay -1
			// until it fills.
			for (int i = 0; i < positionArray.size() - 1; i++) {
				int[] tempPosition = positionArray.get(i);
				if (tempPosition[INT_ARRAY_LENGTH - 2] > webPageId) {
					for (int j = INT_ARRAY_LENGTH - 2; j > 1; j -= 2) {
						if (tempPosition[j] == webPageId
								&& tempPosition[j + 1] == currentPosition) {
							positionPoint.webPageId = tempPosition[j - 2];
							positionPoint.position = tempPosition[j - 1];
							return positionPoint;
						}
					}
					break;
				}
				if (tempPosition[INT_ARRAY_LENGTH - 2] == webPageId
						&& tempPosition[INT_ARRAY_LENGTH - 1] >= currentPosition) {
					for (int j = INT_ARRAY_LENGTH - 2; j > 1; j -= 2) {
						if (tempPosition[j] == webPageId
								&& tempPosition[j + 1] == currentPosition) {
							positionPoint.webPageId = tempPosition[j - 2];
							positionPoint.position = tempPosition[j - 1];
							return positionPoint;
						}
					}
					break;
				}
			}
			// The last array is searched every time, even after a failed search in an earlier
			// array.
			int[] tempPosition = positionArray.get(positionArray.size() - 1);
			for (int j = INT_ARRAY_LENGTH - 2; j > 1; j -= 2) {
				if (tempPosition[j] == webPageId
						&& tempPosition[j + 1] == currentPosition) {
					positionPoint.webPageId = tempPosition[j - 2];
					positionPoint.position = tempPosition[j - 1];
					return positionPoint;
				}
			}
		}
		return positionPoint;
	}

	public void printPosition() {
		StringBuilder positionString = new StringBuilder();
		for (int[] position : this.positionArray) {
			for (int p : position) {
				positionString.append(p);
				positionString.append(",");
			}
		}
		PLog.i(positionString.toString());
	}

	/**
	 * Works like clear but puts the given place in slots 0-1, so a following addNextPosition
	 * chains from it.
	 */
	public void rebuild(int webPageId, int currentPosition) {
		positionArray.clear();
		int[] tempPositions = new int[INT_ARRAY_LENGTH];
		Arrays.fill(tempPositions, INVALID_POSITION);
		tempPositions[0] = webPageId;
		tempPositions[1] = currentPosition;
		positionArray.add(tempPositions);
	}

	public void clear() {
		positionArray.clear();
		int[] tempPositions = new int[INT_ARRAY_LENGTH];
		Arrays.fill(tempPositions, INVALID_POSITION);
		positionArray.add(tempPositions);
	}
}
