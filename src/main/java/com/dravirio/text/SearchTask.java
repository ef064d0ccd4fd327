/*
 * Searches the whole text source for a keyword in the background. search reads 100KB chunks in
 * order, cuts each at its last line-break byte, decodes it through decodeChunk into chars paired
 * with their byte positions, and scans for matches. Each match goes to the ReaderCoverPanel as a
 * SearchItemBean. When the panel accepts one, publishProgress has the UI thread refresh the list,
 * and finishSearch runs once a search that was not cancelled ends.
 */
package com.dravirio.text;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.fenrora.api.BaseConstants;
import com.fenrora.util.TextUtils2;
import com.dravirio.ReaderCoverPanel;
import com.dravirio.bean.SearchItemBean;

import java.io.UnsupportedEncodingException;

public class SearchTask extends AsyncTask<String, Void, Void> {
	private final static int CHUNK_SIZE = 100 * 1024; // 100KB

	private TextSource source = null;
	private ReaderCoverPanel listener = null;
	private int loadedCount = 0;
	private int filePos = 0;
	private int totalLength;
	private int encoding;
	private char[] charBuf = null;
	private int[] offsetBuf = null;

	public SearchTask(TextSource source, ReaderCoverPanel listener) {
		this.source = source;
		this.listener = listener;
		charBuf = new char[CHUNK_SIZE];
		offsetBuf = new int[CHUNK_SIZE];

		encoding = source.encoding;
		totalLength = source.getLength();
	}

	/**
	 * params[0] is the keyword. The loop ends when a read returns null or fewer bytes than the key
	 * has chars, when the cut chunk is shorter than the key, or on cancel.
	 */
	protected Void search(String... params) {
		int keyLen;
		int len;
		int lastStart;
		char[] key = params[0].toCharArray();
		SearchItemBean item;
		byte[] chunk;
		
		while (true) {
			chunk = source.readBytes(filePos, CHUNK_SIZE);
			if (null == chunk || chunk.length < key.length) {
				return null;
			}

			len = chunk.length - 1;
			if (filePos + chunk.length < totalLength) {
				// cut the chunk at its last line-break
				switch (source.encoding) {
				case BaseConstants.ENCODE_GBK:
				case BaseConstants.ENCODE_UTF8:
					while (len >= 0) {
						if ((chunk[len] == '\r')) {
							break;
						}
						if (chunk[len] == '\n') {
							break;
						}

						len--;
					}
					break;
				// Only every second byte is tested. For a 102400-byte chunk at an even filePos,
				// len goes from 102399 to 102396, then 102394, 102392 and so on; an odd filePos
				// starts 2 back instead of 3.
				case BaseConstants.ENCODE_UNICODE:
					if (filePos % 2 == 1) {
						len = len - 2;
					} else {
						len = len - 3;
					}

					while (len >= 0) {
						if ((chunk[len] == '\r')) {
							break;
						}

						if (chunk[len] == '\n') {
							break;
						}

						len = len - 2;
					}
					break;
				}
			}

			if (len < key.length) {
				return null;
			}
			
			
			if (decodeChunk(chunk, filePos, 0, len)) {
				keyLen = 0;
				lastStart = loadedCount - key.length;
				// Every start index up to loadedCount minus the key length is compared char by
				// char, and keyLen reaching key.length means a full match.
				for (int i = 0; i <= lastStart; i++) {
					for (keyLen = 0; keyLen < key.length; keyLen++) {
						if (key[keyLen] != charBuf[i + keyLen]) {
							break;
						}
					}
					
					if (keyLen != key.length) {
						continue;
					}
					item = new SearchItemBean();
					// offsetBuf gives the match's byte position in the file, so a match at byte
					// 51200 of a 204800-byte file reads as 25%.
					item.offset = offsetBuf[i];
					item.percent = String.valueOf(item.offset * 100 / totalLength) + "%";
					
					// The snippet is the key plus the chars after it, up to 20 chars in all or the
					// chunk end; a 3-char key gets up to 17 more.
					StringBuilder builder = new StringBuilder(params[0]);
					keyLen = key.length;
					while ((keyLen < 20) && (keyLen + i < loadedCount)) {
						builder.append(charBuf[i + keyLen]);
						keyLen++;
					}
					item.string = builder.toString();
					
					// Checked before each hand-off, so no result reaches the panel after cancel.
					if (isCancelled()) {
						return null;
					}
					
					if (listener.addSearchItem(item)) {
						publishProgress();
					}
				}
			}
			
			if (isCancelled()) {
				break;
			}
			
			// The next read starts at the line-break byte this chunk was cut at, so a line cut off
			// by the chunk size is searched whole next time.
			filePos = filePos + len;
		}
		
		return null;
	}

	/**
	 * Called through onPostExecute; a cancelled search never reaches finishSearch.
	 */
	protected void onSearchDone(Void unused) {
		if (isCancelled()) {
			return;
		}
		
		listener.finishSearch();
	}

	protected void onSearchProgress(Void... progress) {
		if (isCancelled()) {
			return;
		}
		
		listener.refreshSearchList();
	}

	/**
	 * Byte width of one char, used to step offsetBuf. GBK counts non-ASCII chars as 2, and UTF-8
	 * uses its length ranges with each surrogate half counted as 2, so a pair totals 4. UTF-16
	 * counts 2 and any other encoding counts 1.
	 */
	public int charWidth(char ch) {
		int val;

		val = 1;
		if (BaseConstants.ENCODE_GBK == encoding) {
			if (ch > 0x7f) {
				val = 2;
			}
		} else if (BaseConstants.ENCODE_UTF8 == encoding) {
			if (ch <= 0x7f) {
				val = 1;
			} else if (ch <= 0x7ff) {
				val = 2;
			} else if (ch >= 0xd800 && ch <= 0xdfff) {
				val = 2;
			} else if (ch <= 0xffff) {
				val = 3;
			} else if (ch <= 0x1fffff) {
				val = 4;
			} else if (ch <= 0x3ffffff) {
				val = 5;
			} else {
				val = 6;
			}
		} else if (BaseConstants.ENCODE_UNICODE == encoding) {
			val = 2;
		}

		return val;
	}

	/**
	 * Decodes bytes begin through end inclusive and records each char's byte position, starting at
	 * offset + begin and growing by charWidth; GBK text "a中" at offset 1000 gets 1000 and 1001.
	 * Returns false, with loadedCount 0, when nothing decodes or the encoding matches no case.
	 */
	public boolean decodeChunk(byte[] chunk, int offset, int begin, int end) {
		String str = null;
		
		try {
			switch (encoding) {
			case BaseConstants.ENCODE_GBK: // gbk
				str = new String(chunk, begin, end - begin + 1, "GBK");
				break;
			case BaseConstants.ENCODE_UTF8: // utf-8
				str = new String(chunk, begin, end - begin + 1, "UTF-8");
				break;
			case BaseConstants.ENCODE_UNICODE: // utf-16
				str = TextUtils2.decodeUtf16Range(chunk, begin, end + 1);
				break;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		loadedCount = 0;
		if (TextUtils.isEmpty(str)) {
			return false;
		}

		char[] info = str.toCharArray();
		loadedCount = info.length;
		
		int width;
		int filePosition = offset + begin;
		for (int i = 0; i < loadedCount; i++) {
			char ch = info[i];
			charBuf[i] = ch;
			offsetBuf[i] = filePosition;
			
            width = charWidth(ch);
            filePosition += width;
		}

		return true;
	}

	@Override
	protected Void doInBackground(String... params) {
		return search(params);
	}

	@Override
	protected void onPostExecute(Void result) {
		onSearchDone(result);
	}

	@Override
	protected void onProgressUpdate(Void... progress) {
		onSearchProgress(progress);
	}
}
