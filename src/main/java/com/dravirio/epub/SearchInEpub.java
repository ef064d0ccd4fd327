/*
 * Searches for a string across the pages of an EPUB in the background, where pages are counted by
 * epubSource.getNavPoints() and opened by index through getFileInputStream. Each page is read in
 * chunks, with the tail of the previous chunk kept in front so that matches across a chunk
 * boundary are found. Matches are collected per page, then given a percent position once the page
 * length is known and handed to readCover.addSearchItem. publishProgress makes onProgressUpdate
 * refresh readCover on the UI thread, and onPostExecute calls searchEnd. Cancellation is checked
 * at each match, each chunk and each page.
 */
package com.dravirio.epub;

import android.os.AsyncTask;

import com.dravirio.ReadCover;
import com.dravirio.bean.SearchItemBean;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class SearchInEpub extends AsyncTask<String, Void, Void> {
	private EpubSource epubSource = null;
	private ReadCover readCover = null;

	public SearchInEpub(EpubSource epubSource, ReadCover readCover) {
		this.epubSource = epubSource;
		this.readCover = readCover;
	}

	@Override
	protected Void doInBackground(String... params) {
		int bufferSize = 2048;
		// params[0]: 搜索字符串
		char[] keyChars = params[0].toCharArray();
		int webPageNum = epubSource.getNavPoints().size();
		// The two buffers are swapped after each chunk: new text lands at index keyChars.length of
		// curChars, and the slots before it get the tail of lastChars, the previous chunk.
		char[] lastChars = new char[bufferSize];
		char[] curChars = new char[bufferSize];
		InputStream is = null;
		BufferedReader bufferReader = null;
		int webPageReadSize = 0;
		int curReadSize = 0;
		int preReadAllSize = 0;
		SearchItemBean newSearchItem = null;
		ArrayList<SearchItemBean> tempSearchItems = new ArrayList<SearchItemBean>();
		int preBodySize = 0;
		outerloop: for (int i = 0; i < webPageNum; i++) {
			is = epubSource.getFileInputStream(i);
			if (is != null) {
				webPageReadSize = 0;
				preBodySize = 0;
				bufferReader = new BufferedReader(new InputStreamReader(is),
						bufferSize);
				try {
					while ((curReadSize = bufferReader.read(curChars,
							keyChars.length, bufferSize - keyChars.length)) > 0) {
						// preReadAllSize is the page offset of curChars[0], the characters read
						// before this chunk minus the carried prefix. Example: after 2000
						// characters with a 3-character key it is 1997, so curChars[3] is offset
						// 2000.
						preReadAllSize = webPageReadSize - keyChars.length;
						webPageReadSize = webPageReadSize + curReadSize;
						if (preReadAllSize > 0) {
							for (int j = 0; j < keyChars.length; j++) { // 从上次读取的结尾处拷贝keyChars.length个字符到curChars.[0-keyChars.length]
								curChars[j] = lastChars[bufferSize
										- keyChars.length + j];
							}
						} else {
							// First chunk: there is no carry-over, so -keyChars.length makes
							// curChars[keyChars.length] offset 0. The chunk is also scanned for
							// "<body" so that later matches before the body can be skipped.
							preReadAllSize = -keyChars.length;
							int index = keyChars.length;
							for (; index < (curReadSize - 20); index++) {
								if (curChars[index] == '<') {// 匹配body标签
									StringBuilder temp = new StringBuilder();
									temp.append(curChars, index + 1, 4);
									if ("body".equals(temp.toString()
											.toLowerCase())) {
										// Page offset of the '<' of the body tag; it stays 0 when
										// the first chunk has no body tag.
										preBodySize = index - keyChars.length;
										break;
									}
								}
							}
						}

						for (int j = 0; j < curReadSize; j++) {
							// 判断curChars[j]...curChars[j+keyChars.length-1]
							// 是否等于keyChars
							int index = 0;
							for (int k = 0; k < keyChars.length; k++) {
								if (keyChars[k] != curChars[j + k]) {
									break;
								} else {
									index++;
								}
							}
							// Only matches after the body tag are kept; offset is the match's
							// character offset within the page.
							if (index == keyChars.length
									&& preReadAllSize + j > preBodySize) {// 找到了结果
								newSearchItem = new SearchItemBean();
								newSearchItem.webPageId = i;
								newSearchItem.offset = preReadAllSize + j; // 得到索引
								StringBuilder temp = new StringBuilder(
										params[0]);
								// The snippet is the search string plus the characters after it,
								// stopping at '<', at the end of this chunk, or when m reaches 20;
								// for example, a 5-character key adds at most 15 characters.
								for (int m = keyChars.length; m < 20
										&& m + j < curReadSize; m++) {
									if (curChars[m + j] == '<')
										break;
									else
										temp.append(curChars[m + j]);
								}
								newSearchItem.string = temp.toString();
								// 如果任务已经被取消，则结束运行
								if (isCancelled()) {
									break outerloop;
								}
								tempSearchItems.add(newSearchItem);
							}
						}
						// 如果任务已经被取消，则结束运行
						if (isCancelled()) {
							break outerloop;
						}
						char[] temp = lastChars;
						lastChars = curChars;
						curChars = temp;
					}
					// Items wait until the page is fully read, because the percent needs the
					// page's total length in webPageReadSize.
					if (tempSearchItems.size() > 0) {
						for (SearchItemBean temp : tempSearchItems) {
							// Percent is (page index + share of body text before the match) * 100
							// / page count, truncated. Example: 4 pages, i = 1, body at 100,
							// length 1100 and offset 600 give (1 + 0.5) * 25 = 37.5, shown as
							// "37%".
							temp.percent = String
									.valueOf((int) ((i + (temp.offset - preBodySize)
											* 1.0f
											/ (webPageReadSize - preBodySize)) * (100.0f / webPageNum)))
									+ "%";
							// 如果任务已经被取消，则结束运行
							if (isCancelled()) {
								break outerloop;
							}
							// The UI is refreshed only when readCover accepts the item.
							if (readCover.addSearchItem(temp))
								publishProgress();
						}
						tempSearchItems.clear();
					}

				} catch (IOException e) { 
					e.printStackTrace();
				} finally {
					// Runs after a normal end, an IOException or a cancel break, so each page
					// stream that was opened gets closed.
					try {
						bufferReader.close();
						is.close();
					} catch (IOException e) { 
						e.printStackTrace();
					}
				}
			}
			// 如果任务已经被取消，则结束运行
			if (isCancelled()) {
				break outerloop;
			}
		}

		return null;
	}

	protected void onProgressUpdate(Void... progress) {
		// 如果任务已经被取消，则不必更新搜索结果
		if (!isCancelled())
			readCover.updateSearchItems();
	}

	protected void onPostExecute(Void result) {
		// 如果任务已经被取消，则不必结束
		if (!isCancelled())
			readCover.searchEnd();
	}

}
