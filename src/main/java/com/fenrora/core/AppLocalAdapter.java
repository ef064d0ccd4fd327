/*
 * Adapter over scanned local file entries that fills its list from the shared middleware or from a
 * background FileScanner. It keeps a table from letters to list positions for quick jumps. Scan
 * results come back through AppLocalHandler and update the list, the middleware and the letter
 * table, then notify LocalScannerActivity.
 */
package com.fenrora.core;

import android.os.Handler;
import android.os.Message;

import com.fenrora.api.core.AsyncScanner;
import com.fenrora.core.util.FileIndexHolder;
import com.fenrora.core.util.PathFilter;
import com.fenrora.util.FileScanner;

import java.util.ArrayList;

final class AppLocalAdapter extends FileIndexAdapter {

	/**
	 * One slot for each character of the "#ABCDEFGHIJKLMNOPQRSTUVWXYZ" string, 27 in all, each
	 * holding a list position.
	 */
	private final int[] alphabetIndex = new int["#ABCDEFGHIJKLMNOPQRSTUVWXYZ"
			.length()];
	private boolean isScanned = false;
	private final LocalScannerActivity mAnyview;

	static class AppLocalHandler extends Handler {
		final AppLocalAdapter adapter;

		AppLocalHandler(AppLocalAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public void handleMessage(Message msg) {
			adapter.handleMessage(msg);
		}

	}

	private final Handler mHandler = new AppLocalHandler(this);

	AppLocalAdapter(LocalScannerActivity context, int resid) {
		super(context, resid, true);
		mAnyview = context;
		if (middleware.hasDatas()) {
			mDataHolders.addAll(middleware.getHolders());
			isScanned = true;
			addAlphabetIndex();
		}

	}

	/**
	 * Expects entries grouped by ascending getLetterIndex. When the letter rises, each unfilled
	 * slot below the new letter gets the previous group's start, and the rest up to 27 get the
	 * last group's start. With letters [0,0,2], slots 0 and 1 get 0 and slots 2 to 26 get 2.
	 */
	private void addAlphabetIndex() {
		if (mDataHolders.size() > 0) {
			final int end = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".length();
			int previousIndex = 0;
			int indexCount = 0;
			int indexOld = mDataHolders.get(indexCount).getLetterIndex();
			alphabetIndex[indexCount] = 0;
			for (int count = 0; count < mDataHolders.size(); count++) {
				final int indexNew = mDataHolders.get(count).getLetterIndex();
				if (indexNew > indexOld) {
					for (; indexCount < indexNew; indexCount++) {
						alphabetIndex[indexCount] = previousIndex;
					}
					indexOld = indexNew;
					previousIndex = count;
					alphabetIndex[indexNew] = count;
				}
			}
			if (indexCount < end) {
				for (; indexCount < end; indexCount++) {
					alphabetIndex[indexCount] = previousIndex;
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	void handleMessage(Message msg) {
		isScanned = true;
		// 100: scan finished with results, 101: scan failed
		if (msg.what == 100) {
			mDataHolders.clear();
			mDataHolders.addAll((ArrayList<FileIndexHolder>) msg.obj);
			// The new list goes to the middleware, so a later adapter built while it hasDatas
			// skips scanning, as the constructor shows.
			middleware.addHolders(mDataHolders);
			addAlphabetIndex();
			if (mAnyview != null) {
				mAnyview.onLoaded(mDataHolders.size() > 0);
			}
			notifyDataSetChanged();
		} else if (msg.what == 101 && mAnyview != null) {
			mAnyview.onLoaded(false);
		}

	}

	synchronized boolean isScanned() {
		return isScanned;
	}

	/**
	 * Starts a new background scan of the filtered directories; results arrive later on mHandler
	 * as message 100 or 101, and isScanned stays false until then.
	 */
	void refresh() {
		isScanned = false;
		if (mAnyview != null) {
			mAnyview.showlocalHeader();
		}
		middleware.resetMark();
		PathFilter provider = PathFilter.getInstance();
		AsyncScanner<FileIndexHolder> scanner = new FileScanner(mHandler,
				provider.getSuffixFilter(), provider.getDirectorys());
		scanner.setAddition(true);
		scanner.start();
	}

	/**
	 * Returns one past the position stored in the slot, or -1 when that falls outside the list; a
	 * slot holding 4 with 5 entries gives 5, which is out of range, so -1.
	 */
	int getPosition(int index) {
		index = alphabetIndex[index] + 1;
		if (index < 0 || index >= mDataHolders.size()) {
			return -1;
		} else {
			return index;
		}
	}

}
