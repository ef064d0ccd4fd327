/*
 * Breaks a text chunk into screen lines that fit a pixel width, and tracks the byte offset in the
 * source encoding where each line starts. splitString walks the characters one by one. Runs of
 * Latin letters and digits are gathered in wordBuffer so that decideEnglishWordOrNumeral can wrap
 * each word whole; every other character is measured and placed on its own. addOneLine closes the
 * current line into txtLine and starts the next one through initCurrentTxtLine. Line text is built
 * in stringBuffer with "\n" after each placed piece, and "\r" marks a paragraph's last line.
 */
package com.fenrora.util;

import com.fenrora.api.BaseConstants;
import com.fenrora.reader.bean.SmartComposingBean;
import com.fenrora.reader.bean.TextLineBean;
import com.dravirio.util.PLog;

import java.util.ArrayList;

/**
 * 将字符串分段，显示于屏幕上
 */
public class SplitString {
	/**
	 * Modes of smartParagraphAnalysis: NOT_START measures paragraph sizes on a first pass, NO_NEED
	 * treats every line break as a paragraph end, and NEED does so only when the next character
	 * looks like a paragraph start.
	 */
	private final int NOT_START = 0;
	private final int NO_NEED_SMART_PARAGRAPH_ANALYSIS = 1;
	private final int NEED_SMART_PARAGRAPH_ANALYSIS = 2;

	/**
	 * If even the longest paragraph is smaller than this many bytes, and the text is over 1100
	 * characters, splitString makes a second pass in NEED mode.
	 */
	private final int PARAGRAPH_MIN_LENGTH = 110;

	/*
	 * 编码
	 */
	private int encoding;

	/*
	 * 行信息
	 */
	private StringBuffer stringBuffer = new StringBuffer();
	// 分割后的行
	private ArrayList<TextLineBean> txtLine;

	// 剩余记录
	private int currentCharOffset;
	/**
	 * Pixel width already used on the current line, including any first-line indent.
	 */
	private float currentLineWidth;
	private StringBuffer wordBuffer = new StringBuffer();
	private TextLineBean currentTxtLine;

	// 参数值
	private int lineWidth;
	private int paragraphMaxSize;
	private int lastParagraphOffset;
	private int smartParagraphAnalysis;

	// 智能排版
	private SmartComposingBean smartComposingBean;
	/**
	 * Indent width for a paragraph's first line; zero when two-blank indenting is off.
	 */
	private float tabLength;

	// 字体
	private Font font;

	public SplitString(int enc, int width, Font f, SmartComposingBean bean) {
		encoding = enc;
		lineWidth = width;
		font = f;
		if (bean == null) {
			smartComposingBean = new SmartComposingBean();
		} else {
			smartComposingBean = bean;
		}
		if (smartComposingBean.isSmartParagraphAnalysis()) {
			smartParagraphAnalysis = NOT_START;
		} else {
			smartParagraphAnalysis = NO_NEED_SMART_PARAGRAPH_ANALYSIS;
		}
		if (smartComposingBean.isTwoBlankBeginParagraph()) {
			// The indent equals the measured width of a two-character CJK string in this font.
			tabLength = f.stringWidth("安阅");
		} else {
			tabLength = 0;
		}
	}

	/**
	 * Returns the lines for string, whose first byte sits at offset; newParagraph decides whether
	 * the first line gets the indent. Each call replaces txtLine, so a list returned earlier is
	 * not changed by later calls.
	 */
	public ArrayList<TextLineBean> splitString(int offset, String string, boolean newParagraph) {
		reset(offset);
		initCurrentTxtLine(newParagraph);
		char oneChar = 0;
		char[] chars = string.toCharArray();
		int i = 0;
		while (i < chars.length) {
			oneChar = chars[i];
			// Digits and ASCII letters start or extend a word. An apostrophe, colon or hyphen only
			// extends a word already begun, so "don't" or "10:30" wrap as one unit while a leading
			// '-' is placed alone.
			if (oneChar >= '0' && oneChar <= '9' || oneChar >= 'A' && oneChar <= 'Z' || oneChar >= 'a'
					&& oneChar <= 'z' || wordBuffer.length() > 0
					&& (oneChar == '\'' || oneChar == ':' || oneChar == '-')) {
				wordBuffer.append(oneChar);
			} else if ('\r' == oneChar) {
				if (wordBuffer.length() > 0) {
					decideEnglishWordOrNumeral(wordBuffer);
				}
				currentCharOffset += getCharByteLength(oneChar);
				// A "\r\n" pair counts as one break: both bytes are counted, but analysisParagraph
				// runs once, with i on the '\n'.
				if (chars.length > i + 1 && '\n' == chars[i + 1]) {
					i++;
					currentCharOffset += getCharByteLength('\n');
				}
				analysisParagraph(chars, i);
			} else if ('\n' == oneChar) {
				if (wordBuffer.length() > 0) {
					decideEnglishWordOrNumeral(wordBuffer);
				}
				currentCharOffset += getCharByteLength(oneChar);
				analysisParagraph(chars, i);
			} else if (' ' == oneChar) {
				boolean hasString = false;
				if (wordBuffer.length() > 0) {
					hasString = true;
					decideEnglishWordOrNumeral(wordBuffer);
				}
				// A blank right after a line's indent is dropped, so indented paragraphs don't
				// gain extra leading space.
				if (currentLineWidth == tabLength && smartComposingBean.twoBlankBeginParagraph) {
					// 行首已缩进，忽略空白
				} else if (currentLineWidth > tabLength && smartComposingBean.isDeleteBlankInLine()) {
					if (hasString) {
						float cw = font.charWidth(' ');
						if (currentLineWidth + cw > lineWidth) {
							addOneLine(false);
						} else {
							stringBuffer.append(' ');
							stringBuffer.append("\n");
							currentLineWidth += cw;
						}
					}
				} else {
					float cw = font.charWidth(' ');
					if (currentLineWidth + cw > lineWidth) {
						addOneLine(false);
					} else {
						stringBuffer.append(' ');
						stringBuffer.append("\n");
						currentLineWidth += cw;
					}
				}
				currentCharOffset += getCharByteLength(oneChar);
			} else if (0x3000 == oneChar) {
				boolean hasString = false;
				if (wordBuffer.length() > 0) {
					hasString = true;
					decideEnglishWordOrNumeral(wordBuffer);
				}
				if (currentLineWidth == tabLength && smartComposingBean.twoBlankBeginParagraph) {
					// 行首已缩进，忽略空白
				} else if (currentLineWidth > tabLength && smartComposingBean.isDeleteBlankInLine()) {
					if (hasString) {
						float cw = font.charWidth(' ');
						if (currentLineWidth + cw > lineWidth) {
							addOneLine(false);
						} else {
							stringBuffer.append(' ');
							stringBuffer.append("\n");
							currentLineWidth += cw;
						}
					}
				} else {
					// An ideographic space keeps its full width unless the deletion rule above
					// turns it into an ASCII space.
					float cw = font.charWidth('　');
					if (currentLineWidth + cw > lineWidth) {
						addOneLine(false);
					} else {
						stringBuffer.append('　');
						stringBuffer.append("\n");
						currentLineWidth += cw;
					}
				}
				currentCharOffset += getCharByteLength(oneChar);
			} else if ('\t' == oneChar) {
				boolean hasString = false;
				if (wordBuffer.length() > 0) {
					hasString = true;
					decideEnglishWordOrNumeral(wordBuffer);
				}

				if (currentLineWidth == tabLength && smartComposingBean.twoBlankBeginParagraph) {
					// 行首已缩进，忽略空白
				} else if (currentLineWidth > tabLength && smartComposingBean.isDeleteBlankInLine()) {
					if (hasString) {
						float cw = font.charWidth(' ');
						if (currentLineWidth + cw > lineWidth) {
							addOneLine(false);
						} else {
							stringBuffer.append(' ');
							stringBuffer.append("\n");
							currentLineWidth += cw;
						}
					}
				} else {
					float cw = font.charWidth('　');
					// A tab becomes two ideographic spaces, and the line wraps if both don't fit.
					if (currentLineWidth + cw * 2 > lineWidth) {
						addOneLine(false);
					} else {
						stringBuffer.append('　');
						stringBuffer.append('　');
						stringBuffer.append("\n");
						currentLineWidth += cw;
						currentLineWidth += cw;
					}
				}
				currentCharOffset += getCharByteLength(oneChar);
			} else {
				if (wordBuffer.length() > 0) {
					decideEnglishWordOrNumeral(wordBuffer);
				}
				float cw = font.charWidth(oneChar);
				if (currentLineWidth + cw > lineWidth) {
					// Closing punctuation that would overflow stays at the end of this line,
					// hanging past the width, instead of starting the next line.
					if (isEndLinePunctuation(oneChar)) {
						stringBuffer.append(oneChar);
						stringBuffer.append("\n");
						currentLineWidth += cw;
						currentCharOffset += getCharByteLength(oneChar);
						addOneLine(false);
						i++;
						continue;
					} else {
						addOneLine(false);
					}
				}
				stringBuffer.append(oneChar);
				stringBuffer.append("\n");
				currentLineWidth += cw;
				currentCharOffset += getCharByteLength(oneChar);
			}

			i++;
		}
		addLastLine();
		// 段落普遍过短时，启用智能段落分析并重新分割
		if (smartParagraphAnalysis == NOT_START) {
			// This triggers for text with a hard break on nearly every line. The rerun uses NEED
			// mode, reset clears all line state, and txtLine then holds the rerun's list; the mode
			// stays NEED for later calls on this instance.
			if (paragraphMaxSize < PARAGRAPH_MIN_LENGTH && chars.length > 1100) {
				PLog.i("info", "paragraphMaxSize:" + paragraphMaxSize);
				smartParagraphAnalysis = NEED_SMART_PARAGRAPH_ANALYSIS;
				splitString(offset, string, newParagraph);
			} else {
				smartParagraphAnalysis = NO_NEED_SMART_PARAGRAPH_ANALYSIS;
			}
		}
		return txtLine;
	}

	/**
	 * Called after a line break has been consumed, with i on its last character.
	 */
	private void analysisParagraph(char[] chars, int i) {
		switch (smartParagraphAnalysis) {
		case NOT_START:
			addOneLine(true);
			// Bytes from the previous break through this one. With offset 0, fifty one-byte
			// characters and a "\n" give currentCharOffset 50, so size is 50 - 0 = 50.
			int paragraphSize = currentCharOffset - lastParagraphOffset;
			paragraphMaxSize = paragraphMaxSize < paragraphSize ? paragraphSize : paragraphMaxSize;
			lastParagraphOffset = currentCharOffset;
			break;
		case NO_NEED_SMART_PARAGRAPH_ANALYSIS:
			addOneLine(true);
			break;
		case NEED_SMART_PARAGRAPH_ANALYSIS:
			// In NEED mode a break ends a paragraph only at the end of the text or when the next
			// character is one isNewLine accepts; otherwise the following text continues on the
			// same line.
			if (chars.length == i + 1 || isNewLine(chars[i + 1])) {
				addOneLine(true);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The new line starts one byte after currentCharOffset, which points at the last byte read
	 * rather than the next one.
	 */
	private void initCurrentTxtLine(boolean newParagraph) {
		// 段落起始位置为下一个字符的位置
		currentTxtLine = new TextLineBean(currentCharOffset + 1);
		// 判断是否有首行缩进
		if (newParagraph) {
			currentTxtLine.tabLength = tabLength;
			currentLineWidth = tabLength;
		} else {
			currentLineWidth = 0;
			currentTxtLine.tabLength = 0;
		}
	}

	private void reset(int offset) {
		txtLine = new ArrayList<TextLineBean>(400);
		if (wordBuffer.length() > 0) {
			wordBuffer.delete(0, wordBuffer.length());
		}
		if (stringBuffer.length() > 0) {
			stringBuffer.delete(0, stringBuffer.length());
		}
		currentLineWidth = 0;
		// Starting one below offset makes the first line's start, currentCharOffset + 1, equal
		// offset.
		currentCharOffset = offset - 1;
		paragraphMaxSize = 0;
		lastParagraphOffset = offset;
	}

	/**
	 * Characters allowed to overflow the line end rather than begin a new line.
	 */
	public boolean isEndLinePunctuation(char endChar) {
		return endChar == ',' || endChar == '.' || endChar == ';' || endChar == ':' || endChar == '?' || endChar == '!'
				|| endChar == ')' || endChar == ']' || endChar == '}' || endChar == '"' || endChar == '\''
				|| endChar == '，' || endChar == '。' || endChar == '？' || endChar == '！' || endChar == '、'
				|| endChar == '；' || endChar == '：' || endChar == '’' || endChar == '”' || endChar == '】'
				|| endChar == '》' || endChar == '）' || endChar == '｝';
	}

	/**
	 * Used only in NEED mode to spot where a new paragraph begins after a break.
	 */
	public boolean isNewLine(char nextChar) {
		return nextChar == ' ' || nextChar == '　' || nextChar == '\t' || nextChar == '第' || nextChar == '正';
	}

	// 根据编码，获取字符在当前编码格式的字节长度
	private int getCharByteLength(char oneChar) {
		// Bytes this char takes in the chosen encoding. For example, 'a' is 1 in UTF-8 and in GBK,
		// while 0x4E2D is 3 in UTF-8 and 2 in GBK. Every char is 2 in ENCODE_UNICODE, and other
		// encodings count 1.
		int chl = 1;
		if (BaseConstants.ENCODE_UTF8 == encoding) {
			if (oneChar <= 0x007f) {
				chl = 1;
			} else if (oneChar <= 0x07ff) {
				chl = 2;
			} else if (oneChar >= 0xd800 && oneChar <= 0xdfff) {
				// Each half of a surrogate pair counts 2, so a supplementary character totals 4
				// bytes.
				chl = 2;
			} else if (oneChar <= 0xffff) {
				chl = 3;
			} else if (oneChar <= 0x1fffff) {
				chl = 4;
			} else if (oneChar <= 0x3ffffff) {
				chl = 5;
			} else {
				chl = 6;
			}
		} else if (BaseConstants.ENCODE_GBK == encoding) {
			if (oneChar > 0x007f) {
				chl = 2;
			}
		} else if (BaseConstants.ENCODE_UNICODE == encoding) {
			chl = 2;
		}
		return chl;
	}

	/**
	 * Places the buffered word and then empties the buffer. A word wider than a whole line is cut
	 * into pieces that fill the remaining space, and each piece closes its line. Whatever is left
	 * moves to a fresh line if it doesn't fit.
	 */
	private void decideEnglishWordOrNumeral(StringBuffer tempStringBuffer) {
		int charByteLength = 1;
		if (BaseConstants.ENCODE_UNICODE == encoding) {
			// 该编码下英文字符也占2字节
			charByteLength = 2;
		}
		String word = tempStringBuffer.toString();
		float w = font.stringWidth(word);
		while (w > lineWidth) {
			int fitCount = getSuiteChars(word, lineWidth - currentLineWidth, font);
			String tempString = word.substring(0, fitCount);
			stringBuffer.append(tempString);
			stringBuffer.append("\n");
			// Word characters are ASCII, so each takes 1 byte, or 2 in ENCODE_UNICODE.
			currentCharOffset += fitCount * charByteLength;
			currentLineWidth += font.stringWidth(tempString);
			tempStringBuffer.delete(0, fitCount);
			word = tempStringBuffer.toString();
			w = font.stringWidth(word);
			addOneLine(false);
		}
		if (currentLineWidth + w > lineWidth) {
			addOneLine(false);
		}
		stringBuffer.append(word);
		stringBuffer.append("\n");
		currentCharOffset += tempStringBuffer.length() * charByteLength;
		currentLineWidth += w;
		tempStringBuffer.delete(0, tempStringBuffer.length());
	}

	private void addOneLine(boolean newParagraph) {
		this.currentTxtLine.str = stringBuffer.toString();
		if (this.currentTxtLine.str != null) {
			// Trailing spaces are trimmed and their widths taken back, so stringLength reflects
			// only the visible text.
			while (this.currentTxtLine.str.endsWith(" \n")) {
				this.currentTxtLine.str = this.currentTxtLine.str.substring(0,
						this.currentTxtLine.str.length() - 2);
				currentLineWidth -= font.charWidth(' ');
			}
			// 一行为空的处理
			if (this.currentTxtLine.str.length() <= 0 && smartComposingBean.isDeleteBlankLine()) {
				// An empty line at a paragraph break is not stored. Instead, provided at least two
				// lines are already stored, the previous line is marked with "\r" unless it
				// already ends that way.
				if (newParagraph && txtLine.size() - 1 > 0) {
					TextLineBean lastLine = txtLine.get(txtLine.size() - 1);
					if (lastLine != null && lastLine.str != null && !lastLine.str.endsWith("\r")) {
						lastLine.str = lastLine.str + "\r";
						stringBuffer.delete(0, stringBuffer.length());

						// newParagraph标识段落分隔，加入一个空行
						if (smartComposingBean.isBlankLineBetweenParagraph()) {
							this.currentTxtLine = new TextLineBean(currentCharOffset);
							this.currentTxtLine.str += "\r";
							addLine(this.currentTxtLine);
						}
						initCurrentTxtLine(newParagraph);
					}
				}
				// The empty line's start moves past the consumed break so the next text line
				// reports the right offset.
				this.currentTxtLine.offset = currentCharOffset + 1;
			} else {
				// A non-empty line records its width and is stored. A paragraph end also gets "\r"
				// and, if configured, a separate blank line ending in "\r".
				this.currentTxtLine.stringLength = currentLineWidth;
				if (newParagraph) {
					this.currentTxtLine.str += "\r";
				}
				addLine(this.currentTxtLine);
				stringBuffer.delete(0, stringBuffer.length());

				// newParagraph标识段落分隔，加入一个空行
				if (newParagraph && smartComposingBean.isBlankLineBetweenParagraph()) {
					this.currentTxtLine = new TextLineBean(currentCharOffset);
					this.currentTxtLine.str += "\r";
					addLine(this.currentTxtLine);
				}

				initCurrentTxtLine(newParagraph);
			}
		}
	}

	/**
	 * Stores the unfinished last line without a paragraph mark; an empty buffer adds nothing.
	 */
	private void addLastLine() {
		currentTxtLine.str = stringBuffer.toString();
		if (currentTxtLine.str.length() > 0) {
			currentTxtLine.stringLength = currentLineWidth;
			addLine(currentTxtLine);
		}
	}

	private void addLine(TextLineBean oneTextLine) {
		txtLine.add(oneTextLine);
	}

	// 根据指定的宽度，获取在当前字体下能显示的字符数
	private int getSuiteChars(String word, float width, Font font) {
		// Counts leading characters whose summed widths stay within width; for example, widths of
		// 10 each against width 25 give 2.
		int count = 0;
		for (int i = 0; i < word.length(); i++) {
			width -= font.charWidth(word.charAt(i));
			if (width < 0) {
				break;
			}
			++count;
		}
		return count;
	}
}
