/*
 * Finds chapter headings in a plain-text book file on a background thread and stores them as
 * chapter marks. start records the handler, path and encoding and launches run, which reads the
 * file in 4096-byte chunks. decodeLines turns each chunk into short lines with their byte offsets,
 * and classifyLine decides line by line whether each one is a heading. Counters shared between
 * these calls drive filterMarkPoints, which trims and thins the marks once the whole file is read.
 * The result goes to ChapterPointStore, and the handler receives message 1 on success or 0 after
 * an exception.
 */
package com.fenrora.util;

import android.os.Handler;

import com.fenrora.api.BaseConstants;
import com.fenrora.data.ChapterPointStore;
import com.fenrora.reader.bean.MarkPointBean;
import com.dravirio.log.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.ArrayList;

public class ChapterParser implements Runnable {
	private static final int BUFFER_SIZE = 4096;
	/**
	 * Characters accepted as a chapter number after the prefix character; looksLikeTitle uses the
	 * narrower NUMERAL_CHARS, which has no ASCII digits.
	 */
	private static final String NUMBER_CHARS = "0123456789一二三四五六七八九十廿百千万〇壹贰叁肆伍陆柒捌玖拾佰仟零";
	private static final String NUMERAL_CHARS = "一二三四五六七八九十廿百千万〇";
	/**
	 * Index 0 is the prefix classifyLine searches for; indexes 1 and up are heading types and also
	 * index chapterTypeCounts.
	 */
	private static final String CHAPTER_MARKERS = "第章节卷回集部篇";
	private static final String PUNCTUATION_CHARS = "\t ()\u3000（）~～--@、*:：";
	private static final String TEXT_MARKER = "正文";
	private static final String REPLY_MARKER = "回合";
	private String filePath;
	// 2 = UTF-16, 3 = UTF-8, anything else = GBK
	private int encoding;
	/**
	 * Used both as the minimum number of lines between prefix headings and as the furthest
	 * position the prefix may sit in a line.
	 */
	private final int MIN_GAP_LINES = 10;
	private final int MAX_PREFIX_INDEX = 5;
	private final int MAX_TITLE_LENGTH = 35;
	private final int HEADING_COUNT_THRESHOLD = 5;
	private final int MIN_CONTENT_GAP = 10;
	private static final int MAX_OFFSET_GAP = 400;
	/**
	 * Starts high so the first prefix heading always passes the MIN_GAP_LINES check.
	 */
	private int linesSinceChapter = 100000;
	boolean inChapterTitle = false;
	private int chapterCount = 0;
	/**
	 * Slot 0 counts every accepted prefix heading; each other slot counts headings of the matching
	 * type character.
	 */
	private int[] chapterTypeCounts = new int[CHAPTER_MARKERS.length()];

	private ArrayList<String> pendingLines = new ArrayList<String>();
	private ArrayList<Integer> pendingOffsets = new ArrayList<Integer>();
	private ArrayList<MarkPointBean> markPoints = new ArrayList<MarkPointBean>();

	private ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream();
	/**
	 * Bytes buffered for the current line; writes stop at 60, so long lines are cut to a short
	 * prefix that is long enough for a title.
	 */
	private int lineByteCount = 0;
	private int byteOffset = 0;
	private int lineOffset = 0;
	private Handler resultHandler;

	/**
	 * When more than HEADING_COUNT_THRESHOLD headings of one style were seen, titles are trimmed
	 * to that style and entries missing it are dropped; then entries too close to the previous
	 * kept entry are removed.
	 */
	private ArrayList<MarkPointBean> filterMarkPoints(ArrayList<MarkPointBean> entries) {
		if ((entries == null ? 0 : entries.size()) < 1) {
			return entries;
		}

		boolean stripTextMarker = chapterCount > HEADING_COUNT_THRESHOLD;
		boolean stripChapterMarker = false;
		int hintedTypeIndex = 0;
		if (chapterTypeCounts[0] > HEADING_COUNT_THRESHOLD) {
			stripChapterMarker = true;
			hintedTypeIndex = 1;
			// Picks the most frequent type, with ties going to the lower index; e.g. counts
			// [8,6,0,2,0,0,0,0] choose index 1.
			for (int i = 2; i < chapterTypeCounts.length; i++) {
				if (chapterTypeCounts[hintedTypeIndex] < chapterTypeCounts[i]) {
					hintedTypeIndex = i;
				}
			}
		}

		ArrayList<MarkPointBean> filtered = new ArrayList<MarkPointBean>();
		MarkPointBean lastKept = null;
		for (MarkPointBean entry : entries) {
			if (stripTextMarker || stripChapterMarker) {
				int markerPos = entry.describe.indexOf(TEXT_MARKER);
				if (markerPos > -1) {
					entry.describe = entry.describe.substring(markerPos + TEXT_MARKER.length());
				}
				if (stripChapterMarker) {
					int firstMarkerPos = entry.describe.indexOf(CHAPTER_MARKERS.charAt(0));
					if (firstMarkerPos < 0 || entry.describe.indexOf(CHAPTER_MARKERS.charAt(hintedTypeIndex)) < 0) {
						continue;
					}
					entry.describe = entry.describe.substring(firstMarkerPos);
				}
			}
			if (lastKept == null) {
				filtered.add(entry);
				lastKept = entry;
			} else if (entry.offset - lastKept.offset > MAX_OFFSET_GAP) {
				filtered.add(entry);
				lastKept = entry;
			}
		}
		// When the second title contains the first, the first mark is treated as the contents
		// heading and relabelled.
		if (filtered.size() > 1 && filtered.get(1).describe.contains(filtered.get(0).describe)) {
			filtered.get(0).describe = "目录";
		}
		return filtered;
	}

	private void decodeLines(byte[] chunk, int count) {
		String line;
		for (int i = 0; i < count; i++) {
			// UTF-16 units are read low byte first; only a unit whose high byte is zero and whose
			// low byte is CR, LF or space is handled by the switch below.
			if (encoding == BaseConstants.ENCODE_UNICODE && i + 1 < count && (chunk[i + 1] != 0
					|| (chunk[i] != '\r' && chunk[i] != '\n' && chunk[i] != ' '))) {
				if (lineByteCount < 60) {
					lineBuffer.write(chunk[i]);
					lineBuffer.write(chunk[i + 1]);
					lineByteCount += 2;
				}
				i++;
				continue;
			}
			switch (chunk[i]) {
			// CR is never stored, so CRLF files yield the same lines as LF files.
			case '\r':
				if (encoding == BaseConstants.ENCODE_UNICODE) {
					i++;
				}
				break;
			case ' ':
				// In UTF-16 mode spaces are dropped; in the other encodings they are kept.
				if (encoding == BaseConstants.ENCODE_UNICODE) {
					i++;
				} else if (lineByteCount < 60) {
					lineBuffer.write(chunk[i]);
					lineByteCount++;
				}
				break;
			case '\n':
				// Blank lines are not queued, but lineOffset still moves to this newline.
				if (lineByteCount > 0) {
					if (lineByteCount < 60) {
						try {
							switch (encoding) {
							case BaseConstants.ENCODE_UNICODE:
								line = TextUtils2.decodeUtf16(lineBuffer.toByteArray());
								break;
							case BaseConstants.ENCODE_UTF8:
								line = new String(lineBuffer.toByteArray(), "UTF-8");
								break;
							default:
								line = new String(lineBuffer.toByteArray(), "GBK");
								break;
							}
						} catch (Exception e) {
							e.printStackTrace();
							line = null;
						}
					} else {
						try {
							switch (encoding) {
							case BaseConstants.ENCODE_UNICODE:
								line = TextUtils2.decodeUtf16(lineBuffer.toByteArray());
								break;
							case BaseConstants.ENCODE_UTF8:
								// the buffer was cut off, so drop its last, possibly incomplete, character
								byte[] rawBytes = lineBuffer.toByteArray();
								int byteIndex = 0;
								int charSize = 0;
								while (true) {
									int b = rawBytes[byteIndex] & 255;
									if ((b & 127) == b) {
										charSize = 0;
									} else if ((b & 223) == b) {
										charSize = 1;
									} else if ((b & 239) == b) {
										charSize = 2;
									} else if ((b & 247) == b) {
										charSize = 3;
									} else if ((b & 251) == b) {
										charSize = 4;
									} else if ((b & 253) == b) {
										charSize = 5;
									}
									charSize++;
									// E.g. twenty 3-byte characters (60 bytes): byteIndex stops at
									// 57 because 57 + 3 reaches the length, so 19 characters are
									// decoded.
									if (byteIndex + charSize >= rawBytes.length) {
										break;
									}
									byteIndex += charSize;
								}
								line = new String(rawBytes, 0, byteIndex, "UTF-8");
								break;
							default:
								// same for GBK: single-byte or double-byte characters
								byte[] gbkBytes = lineBuffer.toByteArray();
								int byteOff = 0;
								// A byte above zero is one GBK character; any other byte is taken
								// as the lead of a two-byte pair.
								while (!(byteOff + (gbkBytes[byteOff] > 0 ? 1 : 2) >= gbkBytes.length)) {
									byteOff += gbkBytes[byteOff] > 0 ? 1 : 2;
								}
								line = new String(gbkBytes, 0, byteOff, "GBK");
								break;
							}
						} catch (Exception e2) {
							e2.printStackTrace();
							line = null;
						}
					}
					if (line != null) {
						pendingLines.add(line);
						pendingOffsets.add(lineOffset);
					}
					lineBuffer.reset();
					lineByteCount = 0;
				}
				// Records the newline's position in the file; run adds its width to point past it.
				// byteOffset still holds the chunk start here.
				lineOffset = byteOffset + i;
				if (encoding == BaseConstants.ENCODE_UNICODE) {
					i++;
				}
				break;
			default:
				if (lineByteCount < 60) {
					lineBuffer.write(chunk[i]);
					lineByteCount++;
				}
				break;
			}
		}
	}

	/**
	 * Returns true for a heading line. It updates linesSinceChapter, inChapterTitle and the
	 * counters that filterMarkPoints reads later.
	 */
	private boolean classifyLine(String line) {
		linesSinceChapter++;
		int len = line.length();
		if (len > MAX_TITLE_LENGTH || len < 2) {
			inChapterTitle = false;
			return false;
		}
		int pos = line.indexOf(TEXT_MARKER);
		// E.g. in a line with the text marker at position 1 and six characters in all, 6 - 1 = 5 >
		// 3, so the line counts as a heading.
		if (pos > -1 && pos < MAX_PREFIX_INDEX && len - pos > 3) {
			chapterCount++;
			linesSinceChapter = 0;
			inChapterTitle = true;
			return true;
		}
		pos = line.indexOf(CHAPTER_MARKERS.charAt(0));
		if (pos > -1 && pos < MIN_GAP_LINES) {
			StringBuilder sb = new StringBuilder();
			for (int i = pos + 1; i < len; i++) {
				char ch = line.charAt(i);
				if (ch != ' ' && ch != '\t' && ch != 12288) {
					if (NUMBER_CHARS.indexOf(ch) <= -1) {
						int typePos = CHAPTER_MARKERS.indexOf(ch);
						// The first character after the number must be a type character; a type 4
						// line that also contains REPLY_MARKER is rejected, and so is a heading
						// directly after another heading or within MIN_GAP_LINES lines of one.
						if (typePos > 0) {
							if (4 == typePos && line.contains(REPLY_MARKER)) {
								inChapterTitle = false;
								return false;
							}
							if (inChapterTitle) {
								return false;
							}
							if (linesSinceChapter < MIN_GAP_LINES) {
								return false;
							}
							chapterTypeCounts[typePos]++;
							chapterTypeCounts[0]++;
							linesSinceChapter = 0;
							inChapterTitle = true;
							return true;
						}
						break;
					}
					sb.append(ch);
				}
			}
		}
		// The loose numeral test runs only until either heading style has been seen more than
		// HEADING_COUNT_THRESHOLD times.
		if (chapterTypeCounts[0] > HEADING_COUNT_THRESHOLD || chapterCount > HEADING_COUNT_THRESHOLD) {
			inChapterTitle = false;
			return false;
		}
		if (looksLikeTitle(line)) {
			inChapterTitle = true;
			return true;
		}
		inChapterTitle = false;
		return false;
	}

	/**
	 * Within the first 10 characters, only punctuation and NUMERAL_CHARS are allowed, and the line
	 * matches once punctuation follows a numeral; e.g. "一、" and "（一）" match, while "1、" fails at
	 * '1'.
	 */
	private boolean looksLikeTitle(String text) {
		boolean hasNumeral = false;
		int limit = text.length();
		if (10 <= limit) {
			limit = 10;
		}
		for (int i = 0; i < limit; i++) {
			char ch = text.charAt(i);
			if (PUNCTUATION_CHARS.indexOf(ch) > -1) {
				if (hasNumeral) {
					return true;
				}
			} else if (NUMERAL_CHARS.indexOf(ch) > -1) {
				hasNumeral = true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * The handler receives the result message on the parser thread, so its Looper handles the
	 * delivery.
	 */
	public void start(Handler h, String file, int enc) {
		resultHandler = h;
		filePath = file;
		encoding = enc;
		new Thread(this).start();
	}

	@Override
	public void run() {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(filePath);
			int bytesRead;
			byte[] dataBuffer = new byte[BUFFER_SIZE];
			while ((bytesRead = fis.read(dataBuffer)) > 0) {
				decodeLines(dataBuffer, bytesRead);
				int pendingCount = pendingLines.size();
				for (int i = 0; i < pendingCount; i++) {
					String line = pendingLines.get(i);
					if (classifyLine(line)) {
						// Adding the newline width (2 bytes in UTF-16, else 1) moves the stored
						// offset past the preceding newline, onto the start of the heading line.
						MarkPointBean mark = new MarkPointBean(1, 0, pendingOffsets.get(i) + (encoding == BaseConstants.ENCODE_UNICODE ? 2 : 1), line);
						markPoints.add(mark);
					}
				}
				// Lines are classified once per chunk, so the pending lists are cleared before the
				// next read; byteOffset grows only after decodeLines has used the chunk start.
				pendingLines.clear();
				pendingOffsets.clear();
				byteOffset += bytesRead;
			}
			fis.close();
			lineBuffer.close();
			markPoints = filterMarkPoints(markPoints);
			if (markPoints.size() >= 0) {
				MarkPointBean[] chapterArray = new MarkPointBean[markPoints.size()];
				for (int i = 0; chapterArray != null && i < chapterArray.length; i++) {
					chapterArray[i] = markPoints.get(i);
				}
				ChapterPointStore.saveChapters(filePath, chapterArray);
				resultHandler.sendEmptyMessage(1);
			} else {
				resultHandler.sendEmptyMessage(0);
			}
			AppLog.logVerbose("temp", "end");
		} catch (Exception e) {
			e.printStackTrace();
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			AppLog.logVerbose("temp", "end");
			resultHandler.sendEmptyMessage(0);
		}
	}
}
