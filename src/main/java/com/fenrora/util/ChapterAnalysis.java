/*
 * Finds chapter headings in a text file on a background thread and stores them through
 * ChapterManagement. run reads 4096-byte blocks, analysisBytes splits each block into lines with
 * byte offsets, isChapterLine tests every line, and optimization filters the collected marks once
 * the file is read. Counters and the partial-line buffer persist across blocks, so an instance
 * serves one file. The Handler gets 1 after chapters are written, or 0 if an exception is thrown.
 */
package com.fenrora.util;

import android.os.Handler;

import com.fenrora.api.BaseConstants;
import com.fenrora.data.ChapterManagement;
import com.fenrora.reader.bean.MarkPointBean;
import com.dravirio.util.PLog;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.ArrayList;

public class ChapterAnalysis implements Runnable{
	//大数字章节关键字：第 XXX 章 节 卷 回 集 部 篇	例如 第十五章 第十五回 第十五节
	private final static String KEY_CODE_1 = "第章节卷回集部篇";
	//“正文”标题出现的次数
	private int keyWord2Amount;
	//“第”字在标题中允许出现的最大位置
	private final int firstDiMaxPosition = 10;
	//“正文”在标题中允许出现的最大位置
	private final int zhengwenMaxPosition = 5;
	private final static String KEY_WORD_2 = "正文";
	
	private final static String NUMBERS = "一二三四五六七八九十廿百千万〇";
	//章节中的数字 特殊处理 
	private final static String LARGE_NUMBERS = "0123456789一二三四五六七八九十廿百千万〇壹贰叁肆伍陆柒捌玖拾佰仟零";	
	//章节标题的最大长度
	private final int chapterMaxLength = 35;
	/**
	 * Counts must exceed this, so six or more headings of one style make that style dominant.
	 */
	private final int isChapterMinAmount = 5;
	//各关键字出现的次数，下标0为大数字章节的总数
	private int[] number8Num;
	//含有“回合”的“第X回”不作为章节
	private final static String EXCEPT_STRING = "回合";	
	//上一行是否为章节
	private boolean lastLineIsChapter;
	//连续章节间的最小距离，在结果中起决定因素，第一个目录的出现位置小于该距离
	private final static int CHAPTER_MIN_LENGTH = 400;
	//两个大数字章节之间最少间隔的行数
	private final int chapterMinLines = 10;
	//最近的章节之后的行数
	private int lastChapterLines;
	//数字开头的标题中，数字后可跟的分隔字符
	private final static String NUMBER7 = "\t ()　（）~～--@、*:：";

	/**
	 * Parallel lists of lines decoded from the current block and the offset recorded for each; run
	 * clears both after every block.
	 */
	private ArrayList<String> lines = new ArrayList<String>();									 
	private ArrayList<Integer> lineOffsets = new ArrayList<Integer>();									 
	private ArrayList<MarkPointBean> marks = new ArrayList<MarkPointBean>();
	/**
	 * Absolute offset of the most recent '\n', carried across blocks and paired with the next
	 * line.
	 */
	private int broffset;
	private String filePath;
	private int fileEncoding;
	private Handler handler;

	/**
	 * Bytes of the line being assembled, capped at about 60; it survives block boundaries so a
	 * line split between two reads is joined.
	 */
	private ByteArrayOutputStream baos = new ByteArrayOutputStream();
	private int baosLen = 0;

	private int offset = 0;

	public ChapterAnalysis(){
		number8Num = new int[KEY_CODE_1.length()]; 
		// Starts high so the first 第-style heading passes the minimum-gap check.
		lastChapterLines = 100000;
		lastLineIsChapter = false;
		keyWord2Amount=0;
		broffset=0;
	}

	public void analysis(Handler handler, String filePath, int fileEncoding) {
		this.handler = handler;
		this.filePath = filePath;
		this.fileEncoding = fileEncoding;
		(new Thread(this)).start();
	}
	
	@Override
	public void run() {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(filePath);
			int readLength;
			byte[] bytes = new byte[READ_BYTE_LENGTH];
			// 读取文件内容
			while ((readLength = fis.read(bytes)) > 0) {
				// A line without a closing '\n' stays in baos and is not tested in this block.
				analysisBytes(bytes, readLength);
				int size = lines.size();
				String line;
				for (int i = 0; i < size; i++) {
					line = lines.get(i);
					if (isChapterLine(line)) {
						// broffset is the index of the preceding '\n', so adding its width gives the
						// byte after it. The first line is stored as 0 and gets 1 (2 in UTF-16).
						MarkPointBean mp = new MarkPointBean(1, 0, lineOffsets
								.get(i) + (fileEncoding == BaseConstants.ENCODE_UNICODE ? 2 : 1), line);
						marks.add(mp);
					}
				}
				lines.clear();
				lineOffsets.clear();
				offset += readLength;
			}
			fis.close();
			baos.close();
			// Filtering runs once at the end because it depends on the final counts of each
			// heading style.
			marks = optimization(marks);
			// A size is never negative, so without an exception message 1 is sent even when no
			// chapters were found.
			if (marks.size() >= 0) {
				MarkPointBean[] mps = new MarkPointBean[marks.size()];
				for (int i = 0; mps != null && i < mps.length; i++) {
					mps[i] = marks.get(i);
				}
				ChapterManagement.writeChapters(filePath, mps);
				handler.sendEmptyMessage(1);
			} else {
				handler.sendEmptyMessage(0);
			}
			PLog.i("temp","end");
		} catch (Exception ex) {
			ex.printStackTrace();
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			PLog.i("temp","end");
			handler.sendEmptyMessage(0);
		}
	}

	//根据统计的大数字内容优化章节集合
	private ArrayList<MarkPointBean> optimization(ArrayList<MarkPointBean> marks) {
		int len = (marks == null) ? 0 : marks.size();
		if (len >= 1) {
			boolean isDiChapter = false;
			boolean isZhengwenChapter = false;
			int chapterUnitPositon = 1;
			if (keyWord2Amount > isChapterMinAmount) {
				isZhengwenChapter = true;
			}
			if (number8Num[0] > isChapterMinAmount) {
				//取出现次数最多的章节单位
				isDiChapter = true;
				// Picks the unit with the highest count, the earlier index winning ties; counts
				// [23, 20, 0, 0, 3, 0, 0, 0] select index 1, 章.
				int maxUnitCount = number8Num[1];
				for (int i = 2; i < number8Num.length; i++) {
					if (maxUnitCount < number8Num[i]) {
						chapterUnitPositon = i;
						maxUnitCount = number8Num[i];
					}
				}
			}
			ArrayList<MarkPointBean> temp = new ArrayList<MarkPointBean>();
			MarkPointBean last = null;
			
			for (MarkPointBean markPoint : marks) {
				// With a dominant style, text up to and including 正文 is cut off; in 第 mode, marks
				// lacking 第 or the chosen unit are dropped and the text is trimmed to start at 第,
				// so 正文 第三章 归来 becomes 第三章 归来.
				if ( isZhengwenChapter || isDiChapter ) {
					int zhengwenPosition = markPoint.describe.indexOf(KEY_WORD_2);
					if ( zhengwenPosition > -1 ) {
						 markPoint.describe = markPoint.describe.substring(zhengwenPosition+2);
					}
					if ( isDiChapter ) {
						int diPosition = markPoint.describe.indexOf(KEY_CODE_1.charAt(0));
						if (diPosition >= 0) {
							if (markPoint.describe
									.indexOf(KEY_CODE_1.charAt(chapterUnitPositon)) >= 0) {
								markPoint.describe = markPoint.describe
										.substring(diPosition);
							} else {
								continue;
							}
						} else {
							continue;
						}
					}
				}
				// Keeps a mark only if it lies more than 400 past the last kept one: with one kept
				// at 1000, a mark at 1300 is dropped and one at 1450 kept.
				if (last == null || markPoint.offset - last.offset > CHAPTER_MIN_LENGTH) {
					last = markPoint;
					temp.add(last);
				}
			}
			// When the second heading contains the first one's text, the first is treated as a
			// table of contents and relabelled.
			if (temp.size() > 1
					&& temp.get(1).describe.contains(temp.get(0).describe)) {
				temp.get(0).describe = "目录";
			}
			marks = temp;
		}
		return marks;
	}

	//关键字查询 判断章节 章节名称
	private boolean isChapterLine(String str) {
		boolean res = true; // 可能的章节
		// Counts every line, rejected ones included, so it measures lines since the last accepted
		// heading.
		lastChapterLines++;
		int length = str.length();

		if (length > chapterMaxLength || length < 2) {
			res = false; // 太长，太短。都不是章节
			lastLineIsChapter = false;
			return false;
		}
		int zhengwenPosition = str.indexOf(KEY_WORD_2);
		//只接受前5个字符内出现的正文
		if (zhengwenPosition > -1 && zhengwenPosition < zhengwenMaxPosition&&length - zhengwenPosition >3) {
			//正文计数。
			keyWord2Amount++;
			lastChapterLines = 0;
			lastLineIsChapter = true;
			return true;
		}
		//第 XXX 章 节 卷 回 集 部 篇
		int position = str.indexOf(KEY_CODE_1.charAt(0));
		// After 第, blanks are skipped and numerals collected; the first other character decides: a
		// unit character at index 1 to 7 accepts the line, anything else stops the scan and falls
		// through.
		if (position > -1 && position < firstDiMaxPosition) {
			StringBuilder temp = new StringBuilder();
			char ch;
			for (int i = position + 1; i < length; i++) {
				ch = str.charAt(i);
				if (ch == ' ' || ch == '\t' || ch == '　') {
				} else {
					if (LARGE_NUMBERS.indexOf(ch) > -1) {
						temp.append(ch);
					} else {
						int tempPosition = KEY_CODE_1.indexOf(ch);
						if (tempPosition > 0) {
							if (4 == tempPosition && str.contains(EXCEPT_STRING)) {
								lastLineIsChapter = false;
								return false;
							}
							//紧接上一章节或距离上一章节行数过少的不作为章节
							if (lastLineIsChapter || lastChapterLines < chapterMinLines) {
								return false;
							}
							number8Num[tempPosition]++;
							number8Num[0]++; //存在数字章节
							lastChapterLines = 0;
							lastLineIsChapter = true;
							res = true;
							return res;
						} else {
							break;
						}
					}
				}
			}
		}
		// Once either style has more than five hits, later lines are no longer tested as numeral
		// titles; the counts only grow, so this stays off.
		if (number8Num[0] > isChapterMinAmount || keyWord2Amount > isChapterMinAmount) {
			res = false; 
			lastLineIsChapter = false;
		}else{
			//查询常规标题的类型。以数字开头的。数字后可以跟空，跟括号等为章节
			res = isNumeralTitle(str);
			lastLineIsChapter = res;
		}
		return res;
	}

	//判断是否为以数字开头、后跟分隔字符的标题
	private boolean isNumeralTitle(String str) {
		boolean res = false;
		boolean startNum = false;
		int stringLength = str.length();
		int maxLength = 10; //10个字符内查询不到章节，将返回false
		if (maxLength > stringLength) {
			maxLength = stringLength;
		}
		char temp;
		// Within the first ten characters, separators before any numeral are skipped, a separator
		// after a numeral accepts and any other character rejects: 十二、归乡 passes, 12 归乡 fails
		// because only Chinese numerals count, and 三十 alone fails.
		for (int i = 0; i < maxLength; i++) {
			temp = str.charAt(i);
			if (NUMBER7.indexOf(temp) > -1) {
				if (startNum) {
					return true;
				}
				continue;
			}
			if (NUMBERS.indexOf(temp) > -1) {
				startNum = true;
			} else {
				return false;//出现既非数字也非分隔符的字符
			}

		}

		return res;
	}

	private static final int READ_BYTE_LENGTH = 4096;

	/**
	 * In UTF-16 mode bytes are handled in pairs, and a pair counts as a control character only
	 * when its second byte is 0 and its first is '\r', '\n' or a space; such spaces are dropped,
	 * while other encodings keep spaces.
	 */
	private void analysisBytes(byte[] abytes, int len) {
		for (int i = 0; i < len; i++) {
			if (fileEncoding == BaseConstants.ENCODE_UNICODE && i + 1 < len && (abytes[i + 1] != 0
					|| (abytes[i] != '\r' && abytes[i] != '\n' && abytes[i] != ' '))) {
				if (baosLen < 60) {
					baos.write(abytes[i]);
					baos.write(abytes[i + 1]);
					baosLen += 2;
				}
				i++;
				continue;
			}
			int oneByte = abytes[i];
			if (oneByte == '\r') {
				if (fileEncoding == BaseConstants.ENCODE_UNICODE)
					i++;
				continue;
			} else if (oneByte == ' ') {
				if (fileEncoding == BaseConstants.ENCODE_UNICODE)
					i++;
				else {
					if (baosLen < 60) {
						baos.write(oneByte);
						baosLen++;
					}
				}
				continue;
			} else if (oneByte != '\n') {
				if (baosLen < 60) {
					baos.write(oneByte);
					baosLen++;
				}
				continue;
			}
			String str = null;
			if (baosLen > 0) {
				if (baosLen < 60) {
					try {
						switch (fileEncoding) {
						case BaseConstants.ENCODE_UNICODE:
							str = StringUtil.unicodebytes2string(baos
									.toByteArray());
							break;
						case BaseConstants.ENCODE_UTF8:
							str = new String(baos.toByteArray(), "UTF-8");
							break;
						default:
							str = new String(baos.toByteArray(), "GBK");
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					try {
						//行内容被截断，只保留完整的字符
						switch (fileEncoding) {
						case BaseConstants.ENCODE_UNICODE:
							str = StringUtil.unicodebytes2string(baos
									.toByteArray());
							break;
						case BaseConstants.ENCODE_UTF8: {
							// Lead bytes give the length (0xxxxxxx one, 110xxxxx two, 1110xxxx
							// three, 11110xxx four); the walk stops at the character that reaches
							// the end and decodes only the bytes before it, so twenty 3-byte
							// characters (60 bytes) yield 57 bytes, nineteen characters.
							byte[] temp = baos.toByteArray();
							int j = 0;
							int step = 0;
							int c;
							while (true) {
								c = temp[j] & 0xff;
								if ((c & 0x7f) == c)
									step = 0;
								else if ((c & 0xdf) == c)
									step = 1;
								else if ((c & 0xef) == c)
									step = 2;
								else if ((c & 0xf7) == c)
									step = 3;
								else if ((c & 0xfb) == c)
									step = 4;
								else if ((c & 0xfd) == c)
									step = 5;
								step++;

								if (j + step >= temp.length)
									break;
								j += step;
							}

							str = new String(temp, 0, j, "UTF-8");
						}
							break;
						default: {
							// Bytes above 0 count as one and all others start a two-byte
							// character; thirty 2-byte characters decode as 58 bytes.
							byte[] temp = baos.toByteArray();
							int j = 0;
							int step;
							while (true) {
								if (temp[j] > 0) {
									step = 1;
								} else {
									step = 2;
								}
								if (j + step >= temp.length)
									break;
								j += step;
							}

							str = new String(temp, 0, j, "GBK");
						}
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// A decoding failure leaves str null and the line is skipped.
			if (str != null) {
				lines.add(str);
				lineOffsets.add(broffset);
			}
			baos.reset();
			baosLen = 0;
			// Absolute position of this '\n', the first byte of the pair in UTF-16, where the
			// increment below skips the pair's second byte.
			broffset = offset + i;
			if (fileEncoding == BaseConstants.ENCODE_UNICODE) {
				i++;
			}
		}
	}
	
}
