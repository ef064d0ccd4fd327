/*
 * Holds one decoded window of text and splits it into line paragraphs. parseBytes fills parallel
 * arrays of chars and their byte positions in the file, and parseFrom turns one line into a
 * TextResult of items. Item indices are logical, meaning array index plus offsetBase. After
 * TextWindow loads a new window, setOffsetBase maps indices from the old one onto it, so
 * findNextLine and findPreviousLine keep working across reloads.
 */
package com.dravirio.text;

import android.text.TextUtils;

import com.fenrora.api.BaseConstants;
import com.fenrora.util.TextUtils2;
import com.dravirio.bean.ContentItemBean;
import com.dravirio.layout.Paragraph;

import java.io.UnsupportedEncodingException;

public class TextParser {
	private int encoding = BaseConstants.ENCODE_UNICODE;
	private char[] charBuf = null;
	private int[] offsetBuf = null;
	private int count = 0;
    /**
     * Added to array indices to form the indexInArray stored in items, and subtracted again when
     * an index comes back in.
     */
    private int offsetBase = 0;
	public boolean atFileStart = false;
	public boolean atFileEnd = false;
	
    public static final int CHUNK_SIZE = 100 * 1024; // 100KB
    
    public TextParser(int encoding) {
        charBuf = new char[CHUNK_SIZE];
        offsetBuf = new int[CHUNK_SIZE];
        this.encoding = encoding;
    }
    
    /**
     * Byte position of the window's last char; needs count > 0.
     */
    public int lastOffset() {
        return offsetBuf[count - 1];
    }
	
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
     * Returns the array index where the line holding byte position pos starts. The binary search
     * leaves end at the char at pos or the first char past it. The backward walk then skips line
     * breaks until a text char is seen, and returns the index after the next break. For "ab\ncd"
     * with pos at 'd', it passes d and c, stops at the break at index 2 and returns 3; with no
     * earlier break it returns 0.
     */
    public int findLineStart(int pos) {
		int start;
		int mid;
		int end;
		boolean hasChar;
		
        if (pos <= offsetBuf[0]) {
            return 0;
        }
        
        end = count - 1;
        if (pos < offsetBuf[end]) {
            // Find the char at the pos by binary search
            start = 0;
            while (end - start > 1) {
                mid = (start + end) / 2;
				
                if (offsetBuf[mid] > pos) {
                    end = mid;
                } else if (offsetBuf[mid] < pos) {
                    start = mid;
                } else {
                    start = end = mid;
                }
            }
        }
        
        // go back to the first line-break before the pos
        hasChar = false;
        
        while (end >= 0) {
            if (charBuf[end] != '\r' && charBuf[end] != '\n') {
                hasChar = true;
            } else if (hasChar) {
                return end + 1;
            }
            
            end--;
        }
		
		return 0;
    }

	/**
	 * Scans forward from the item to the first line break or the window end, then parses from the
	 * index after it. parseFrom skips any further breaks and returns null when the window has no
	 * more content.
	 */
	public Paragraph findNextLine(ContentItemBean item) {
		int end = item.indexInArray - offsetBase;
        
		while (end < count) {
            if (charBuf[end] == '\r' || charBuf[end] == '\n') {
                break;
            }
			
			end++;
		}
		
        end += offsetBase + 1;
        
        return parseFrom(end);
	}
    
    public int offsetAt(int index) {
        return offsetBuf[index];
    }

    /**
     * Negative arguments reset offsetBase to 0, making logical indices equal array indices.
     * Otherwise the first char at or past filePosition takes logical index index. An item with
     * index 5000 at byte 80000, found at array 120 of the new window, gives offsetBase 4880, so
     * 5000 maps back to 120. If no char reaches filePosition, offsetBase is left unchanged.
     */
    public void setOffsetBase(int index, int filePosition) {
        int i;

        if (index < 0 || filePosition < 0) {
            offsetBase = 0;
            return;
        }
        
        for (i = 0; i < count; i++) {
            if (offsetBuf[i] >= filePosition) {
                offsetBase = index - i;
                return;
            }
        }
    }

	/**
	 * Starting just before the item, skips the breaks ending the previous line, then that line's
	 * chars, and parses from the index after the break found. If no break is found, the parse
	 * starts at array 0.
	 */
	public Paragraph findPreviousLine(ContentItemBean item) {
		int lastEnd = item.indexInArray - offsetBase - 1;
		
		// skip the line-breaks before the current line
        while (lastEnd >= 0) {
            if (charBuf[lastEnd] != '\r' && charBuf[lastEnd] != '\n') {
                break;
            }
            
            lastEnd--;
        }
		
		// then go back to the line-break before the previous line
        while (lastEnd >= 0) {
            if (charBuf[lastEnd] == '\r' || charBuf[lastEnd] == '\n') {
                break;
            }
            
            lastEnd--;
        }
		
		return parseFrom(lastEnd + offsetBase + 1);
	}
    
    public boolean parseBytes(byte[] bytes, int offset, int begin, int end) {
        String str = null;
		
		try {
            switch (encoding) {
                case BaseConstants.ENCODE_GBK:
                str = new String(bytes, begin, end - begin + 1, "GBK");
                break;
                case BaseConstants.ENCODE_UTF8:
                str = new String(bytes, begin, end - begin + 1, "UTF-8");
                break;
                case BaseConstants.ENCODE_UNICODE:
                str = TextUtils2.decodeUtf16Range(bytes, begin, end + 1);
                break;
            }
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		count = 0;
		if (TextUtils.isEmpty(str)) {
			return false;
		}
		
		char[] info = str.toCharArray();
		count = info.length;
		
		int filePosition = offset +begin;
        for (int i = 0; i < count; i++) {
            char ch = info[i];
            charBuf[i] = ch;
            offsetBuf[i] = filePosition;
            
            filePosition += charWidth(ch);
        }
		
		return true;
    }
    
	/**
	 * Takes a logical index, skips leading line breaks, and stops at the first break after content
	 * or at count. ASCII letters and digits form word items, an apostrophe continues a word
	 * already begun, and every other char becomes its own item: "don't go" yields "don't", " " and
	 * "go". Each item keeps the byte position and logical index of its first char. Returns null
	 * when the line yields no items.
	 */
	public Paragraph parseFrom(int pos) {
		StringBuilder string = new StringBuilder();
		TextResult lineInfo = new TextResult();
		
		int startPos = 0;
        
		pos = pos - offsetBase;
		
		ContentItemBean item = null;
		
		while (pos < count) {
            char ch = charBuf[pos];
            
            if (ch == '\r' || ch == '\n') {
                if (lineInfo.hasContent() || string.length() > 0) {
                    break;
                } else {
                	pos++;
                    continue;
                }
            }
			
			if ((item == null)) {
                item = new ContentItemBean();
                startPos = pos;
			}
            
			ch = charBuf[pos];
			
			if (((ch >= '0') && (ch <= '9')) || ((ch >= 'A') && (ch <= 'Z')) || ((ch >= 'a') && (ch <= 'z')) || (string.length() > 0 && ch == '\'')) {
                string.append(ch);
                pos++;
            } else {
				if (string.length() > 0) {
					item.filePosition = offsetBuf[startPos];
					item.indexInArray = startPos + offsetBase;
					item.contentString = string.toString();
					string.delete(0, string.length());
					lineInfo.addItem(item);
                    
                    item = new ContentItemBean();
					startPos = pos;
				}

				item.filePosition = offsetBuf[startPos];
				item.indexInArray = offsetBase + startPos;
				item.contentString = String.valueOf(ch);
				lineInfo.addItem(item);
				item = null;
				pos++;
			}
		}

		if (string.length() > 0) {
			item.filePosition = offsetBuf[startPos];
			item.indexInArray = startPos + offsetBase;
			item.contentString = string.toString();
			lineInfo.addItem(item);
		}
		
		if (!lineInfo.hasContent()) {
            return null;
		}
		
		// atFileEnd is copied onto a line that runs to the end of a window ending the file.
		if (atFileEnd && (count == pos)) {
			lineInfo.setAtFileEnd(true);
		} else if (atFileStart && (pos == 0)) {
			lineInfo.setAtFileStart(true);
		}
		
		return lineInfo;
	}
}
