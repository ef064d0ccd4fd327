/*
 * Runs a text search over every chapter of an EpubSource on an AsyncTask background thread. Each
 * chapter is read in chunks into two buffers that swap roles. The first slots of each buffer are
 * reserved for the tail of the previous chunk, so a match that crosses a chunk boundary is still
 * found. Matches past the chapter's body tag are collected with a short snippet. When the
 * chapter's stream ends, each match gets a percent string and is handed to the callback, and a
 * progress update follows each match the callback accepts. onProgressUpdate and onPostExecute run
 * on the main thread and forward to the callback unless the task was cancelled.
 */
package com.dravirio.content;

import android.os.AsyncTask;

import com.dravirio.ReaderCoverPanel;
import com.dravirio.bean.SearchItemBean;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SearchTask extends AsyncTask<String, Void, Void> {

	private EpubSource source = null;

	private ReaderCoverPanel callback;

	public SearchTask(EpubSource source, ReaderCoverPanel callback) {
		this.source = source;
		this.callback = callback;
	}

	protected Void searchFiles(String... params) {
		char[] toSearchChars = params[0].toCharArray();
		int chapterSize = source.getChapters().size();
		// 102400 / 50 gives 2048-character chunks.
		int bufferSize = CharStorage.CAPACITY / 50;
		char[] buffer0 = new char[bufferSize];
		char[] buffer1 = new char[bufferSize];
		List<SearchItemBean> resultList = new ArrayList<SearchItemBean>();
		InputStream in;
		BufferedReader reader;
		int fpInStack;
		int count;
		int index;
		int n;
		int lastN = 0;
		SearchItemBean item;
		char[] t;
		int bodyStart;
		int offset;
		StringBuilder sb;
		for (int webPageIndex = 0; webPageIndex < chapterSize; webPageIndex++) {
			in = source.openChapter(webPageIndex);
			if (in != null) {
				reader = new BufferedReader(new InputStreamReader(in), bufferSize);
				fpInStack = 0;
				bodyStart = 0;
				try {
					do {
						// New data goes in after the reserved prefix, so buffer1[q] holds file
						// position offset + q once offset is computed below.
						n = reader.read(buffer1, toSearchChars.length, bufferSize - toSearchChars.length);
						if (n > 0) {
							offset = fpInStack - toSearchChars.length;
							fpInStack += n;
							// Only the first chunk gets here, because offset is -length of the
							// search string while fpInStack is still 0.
							if (offset <= 0) {
								// first chunk: look for the <body> tag
								for (int j = toSearchChars.length; j < n - 20; j++) {
									if (buffer1[j] == '<') {
										if ("body".equals(new StringBuilder().append(buffer1, j + 1, 4).toString()
												.toLowerCase())) {
											// bodyStart is the file position of the '<' that opens
											// the body tag; it stays 0 if none is seen.
											bodyStart = j + offset;
											break;
										}
									}
								}
							} else {
								// carry over the tail of the previous chunk
								for (int j = 0; j < toSearchChars.length; j++) {
									// The previous chunk's data sat at [len, len + lastN) in
									// buffer0, so this copies its last len characters. Example:
									// len 3 and lastN 2045 copy slots 2045..2047.
									buffer1[j] = buffer0[lastN + j];
								}
							}

							// q runs over every window start from the carried prefix to the last
							// new character. In the first chunk the prefix windows give offset + q
							// < 0 and fail the bodyStart check.
							for (int q = 0; q < n; q++) {
								count = 0;
								while (count < toSearchChars.length) {
									if (toSearchChars[count] != buffer1[q + count]) {
										break;
									}
									count++;
								}
								if (count == toSearchChars.length) {
									if (offset + q > bodyStart) {
										item = new SearchItemBean();
										item.webPageId = webPageIndex;
										item.offset = offset + q;
										sb = new StringBuilder(params[0]);
										index = toSearchChars.length;
										// The snippet starts with the search string and grows to
										// at most 20 characters, stopping early at '<' or when
										// index + q reaches n.
										while (index < 20) {
											if (index + q < n && buffer1[index + q] != '<') {
												sb.append(buffer1[index + q]);
											} else {
												break;
											}
											index++;
										}
										item.string = sb.toString();
										if (!isCancelled()) {
											resultList.add(item);
										} else {
											break;
										}
									}
								}
							}
							// On cancellation the loop ends before end of stream, so this
							// chapter's collected matches are never handed to the callback.
							if (isCancelled()) {
								break;
							}
							// After the swap, buffer0 holds the chunk just read so its tail can be
							// carried into the next read.
							t = buffer0;
							buffer0 = buffer1;
							buffer1 = t;
							lastN = n;
						} else {
							if (resultList.size() > 0) {
								for (SearchItemBean i : resultList) {
									// Chapter index plus the match's fraction of the text read
									// after bodyStart, scaled to the whole book. Example: 4
									// chapters, chapter 1, match halfway: (1 + 0.5) * 25 gives
									// "37%".
									i.percent = String.valueOf((int) ((webPageIndex + 1.0f * (i.offset - bodyStart)
											/ (fpInStack - bodyStart)) * (100.0f / chapterSize))) + "%";
									if (!isCancelled()) {
										// A progress update is published only for items the
										// callback accepts.
										if (callback.addSearchItem(i)) {
											publishProgress();
										}
									} else {
										break;
									}
								}
								// The list is cleared so the next chapter's percent pass sees only
								// its own matches.
								resultList.clear();
							}
							break;
						}
					} while (true);

				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						reader.close();
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			}
			if (isCancelled()) {
				break;
			}
		}
		return null;
	}

	protected void finishSearch(Void result) {
		if (!isCancelled()) {
			callback.finishSearch();
		}
	}

	protected void reportProgress(Void... values) {
		if (!isCancelled()) {
			callback.refreshSearchList();
		}
	}

	@Override
	protected Void doInBackground(String... params) {
		return searchFiles(params);
	}

	@Override
	protected void onPostExecute(Void result) {
		finishSearch(result);
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		reportProgress(values);
	}
}
