/*
 * Shows scanned local files and keeps a table from each of the 27 leading-letter buckets to the
 * list position where that bucket starts. The constructor reuses holders already in fileManager.
 * Otherwise startScan runs a recursive FileScanner over the configured folders and filter, and its
 * reply reaches ScanHandler and then handleScanResult. A finished scan replaces items, stores them
 * back in fileManager, rebuilds the table and notifies the list. loaded stays false from startScan
 * until any reply arrives.
 */
package com.fenrora.core;

import android.os.Handler;
import android.os.Message;

import com.fenrora.api.core.AvAsyncScanner;
import com.fenrora.core.util.FileIndexHolder;
import com.fenrora.core.util.FilterConfig;
import com.fenrora.util.FileScanner;

import java.util.ArrayList;

final class LocalScanAdapter extends LocalFileAdapter {

	/**
	 * Field initializers, letterIndex among them, run right after super returns, so
	 * buildLetterIndex can fill the table at the end of this constructor.
	 */
	LocalScanAdapter(LocalScannerActivity activity, int resId) {
		super(activity, resId, true);
		this.activity = activity;
		if (fileManager.hasHolders()) {
			items.addAll(fileManager.getHolders());
			loaded = true;
			buildLetterIndex();
		}
	}

	/**
	 * SCAN_FINISHED carries the new file list in msg.obj and replaces all items. SCAN_FAILED only reports
	 * an empty result to the activity.
	 */
	void handleScanResult(Message msg) {
		loaded = true;
		if (msg.what == AvAsyncScanner.SCAN_FINISHED) {
			items.clear();
			items.addAll((ArrayList) msg.obj);
			fileManager.setHolders(items);
			buildLetterIndex();
			if (activity != null) {
				activity.showScanResult(items.size() > 0);
			}
			this.notifyDataSetChanged();
		} else if (msg.what == AvAsyncScanner.SCAN_FAILED) {
			if (activity != null) {
				activity.showScanResult(false);
			}
		}
	}

	private final Handler handler = new ScanHandler(this);

	void startScan() {
		loaded = false;
		if (activity != null) {
			activity.refreshList();
		}
		fileManager.resetPending();
		FilterConfig config = FilterConfig.getInstance();
		AvAsyncScanner<FileIndexHolder> scanner = new FileScanner(handler,
				config.getFilter(), config.getDirs());

		scanner.setRecursive(true);
		scanner.start();
	}

	synchronized boolean isLoaded() {
		return loaded;
	}

	/**
	 * The argument indexes letterIndex, so it must be 0 to 26. The result is one past that
	 * bucket's start position, or -1 once that falls outside the list.
	 */
	int nextLetterPosition(int position) {
		int index = letterIndex[position] + 1;
		return index >= 0 && index < items.size() ? index : -1;
	}

	/**
	 * Needs items sorted by non-decreasing getIndex values between 0 and 26, or the table is wrong
	 * or an index throws. For example, indices 1,1,3 give 0 for buckets 0 to 2 and 2 for buckets 3
	 * to 26, so a missing bucket maps to the previous bucket's start.
	 */
	private void buildLetterIndex() {
		if (items.size() > 0) {
			final int size = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".length();
			int index = 0;
			int current = items.get(index++).getIndex();
			for (int i = 0; i < current;) {
				letterIndex[i++] = 0;
			}

			int startIndex = 0;

			for (index = 0; index < items.size(); ++index) {
				int next = items.get(index).getIndex();
				if (next > current) {
					// 如果遍历时没遇到的索引, 以上一个索引作为开始
					for (int j = current; j < next; ++j) {
						letterIndex[j] = startIndex;
					}

					current = next;
					startIndex = index;
					letterIndex[current] = index;
				}
			}
			// 遍历完后填充剩余的部分
			for (int i = current; i < size;) {
				letterIndex[i++] = startIndex;
			}
		}
	}

	static class ScanHandler extends Handler {
		final LocalScanAdapter owner;

		ScanHandler(LocalScanAdapter owner) {
			this.owner = owner;
		}

		@Override
		public void handleMessage(Message msg) {
			owner.handleScanResult(msg);
		}
	}

	private final LocalScannerActivity activity;
	private boolean loaded = false;
	private final int[] letterIndex = new int["#ABCDEFGHIJKLMNOPQRSTUVWXYZ"
			.length()];
}
