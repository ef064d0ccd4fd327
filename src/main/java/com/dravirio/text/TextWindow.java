/*
 * Manages the 100KB byte window that TextParser works on. loadWindow reads a chunk around a byte
 * position, trims it to whole lines and has the parser decode it. findContent loads afresh for an
 * absolute position. findNextContent and findPreviousContent first ask the current window, and
 * reload and rebase indices with setOffsetBase only when it gives no line and the parser has not
 * reached that file edge. release closes the shared TextSource.
 */
package com.dravirio.text;

import com.fenrora.api.BaseConstants;
import com.dravirio.bean.ContentItemBean;
import com.dravirio.layout.Paragraph;
import com.dravirio.log.AppLog;

public class TextWindow {
	public int startPos = 0;	
	public int encoding = BaseConstants.ENCODE_UNICODE;
    public int fileLength = 0;
	
    private TextParser parser = null;
    private TextSource source;
    
	public TextWindow(TextSource source) {
		this.source = source;
        fileLength = source.getLength();
		startPos = source.startPos;
		encoding = source.encoding;
		
		parser = new TextParser(encoding);
	}
	
	/**
	 * percent runs from 0 to 100: 25.0 in a 400000-byte file gives byte 100000.
	 */
	public int percentToOffset(float percent) {
		return (int) (source.getLength() * percent / 100);
	}
	
	public Paragraph findContent(int pos) {
        Paragraph p;
        
		if (loadWindow(pos)) {
            // A fresh load for an absolute position has no old item indices to keep, so logical
            // indices start equal to array indices.
            parser.setOffsetBase(-1, -1);
            
            pos = parser.findLineStart(pos);
            
            p = parser.parseFrom(pos);
		} else {
            p = null;
        }
        
        return p;
	}
	
	
	public Paragraph findNextContent(ContentItemBean item) {
        Paragraph p;
        
		p = parser.findNextLine(item);
		if (p == null && !parser.atFileEnd) {
			// The new window is loaded around the item's byte position. setOffsetBase then maps
			// the item's old index into the new arrays before the retry.
			if (loadWindow(item.filePosition)) {
                parser.setOffsetBase(item.indexInArray, item.filePosition);
                
                p = parser.findNextLine(item);
			}
		}
        
        return p;
	}
    
    public TextSource getSource() {
        return source;
    }

	public Paragraph findPreviousContent(ContentItemBean item ) {
        Paragraph p;
        
		p = parser.findPreviousLine(item);
		if (p == null && (!parser.atFileStart)) {
			if (loadWindow(item.filePosition)) {
                parser.setOffsetBase(item.indexInArray, item.filePosition);
				
                p = parser.findPreviousLine(item);
			}
		}
        
        return p;
	}
	
	public void release() {
		if (null != source) {
			source.close();
		}
	}
    
    private static final int CHUNK_SIZE = 100 * 1024; // 100KB
	/**
	 * Returns false when the trimmed range is empty or decoding fails; the parser's file flags
	 * change only on success.
	 */
	public boolean loadWindow(int pos) {
        // load text window around pos
        boolean result;
        boolean beginOfFile;
        boolean endOfFile;
        int begin;
        int end;
        
        byte[] byteArr;
		
		AppLog.logVerbose("发生一次数据获取");

        result = true;
        
		boolean encounter;
        
        // A position at or past the end is moved to 100 bytes before the end.
        if (pos >= fileLength) {
            pos = fileLength - 100;
        }
		
        // Positions within half a chunk of startPos load from startPos itself. With startPos 0,
        // byte 40000 loads from 0, while byte 300000 loads from 248800.
        if (pos == startPos || pos - CHUNK_SIZE / 2 <= startPos) {
			pos = startPos;
            
			// skip the line-breaks at the beginning of the file
            byteArr = source.readBytes(pos, CHUNK_SIZE);
            
            switch (encoding) {
            case BaseConstants.ENCODE_GBK:
            case BaseConstants.ENCODE_UTF8:
                for (begin = 0; begin < byteArr.length; begin++) {
                    if (byteArr[begin] != '\r' && byteArr[begin] != '\n') {
                        break;
                    }
                }
                break;
            case BaseConstants.ENCODE_UNICODE:
            	begin = 0;
            	// For UTF-16, only every second byte is tested; begin starts at 1 when pos is odd.
            	if (pos%2==1)
            	{
            		begin = 1;
            	}
                for (; begin < byteArr.length; begin += 2) {
                    if (byteArr[begin] != '\r' && byteArr[begin] != '\n') {
                        break;
                    }
                }
                break;
            default:
                begin = 0;
                break;
            }
            
            beginOfFile = true;
		} else {
			pos = pos - CHUNK_SIZE / 2;

			// start at the first line that follows a line-break
            byteArr = source.readBytes(pos, CHUNK_SIZE);

			// Skips the partial line at the window start: for "xy\r\nab", begin passes x and y,
			// then the breaks, and stops at a.
			encounter = false;
            switch (encoding) {
            case BaseConstants.ENCODE_GBK:
            case BaseConstants.ENCODE_UTF8:
                for (begin = 0; begin < byteArr.length; begin++) {
                    if (byteArr[begin] == '\r' || byteArr[begin] == '\n') {
                        encounter = true;
                        continue;
                    }
                
                    if (encounter) {
                        break;
                    }
                }
                break;
            case BaseConstants.ENCODE_UNICODE:
            	begin = 0;
            	if ((pos%2)==1) {
            		begin = 1;
            	}
                for (; begin < byteArr.length; begin += 2) {
                    if (byteArr[begin] == '\r' || byteArr[begin] == '\n') {
                        encounter = true;
                        continue;
                    }
                
                    if (encounter) {
                        break;
                    }
                }
                break;
            default:
                begin = 0;
                break;
            }
            
            beginOfFile = false;
		}

        end = byteArr.length - 1;
		// A chunk that reaches the file end keeps its last line and marks the window as the file
		// end.
		if (pos + CHUNK_SIZE >= fileLength) {
			// strip the line-breaks at the end of the file
			switch (encoding) {
            case BaseConstants.ENCODE_GBK:
            case BaseConstants.ENCODE_UTF8:
                while (end >= 0) {
                    if ((byteArr[end] != '\r') && (byteArr[end] != '\n')) {
                        break;
                    }
                    
                    end--;
                }
                break;
            case BaseConstants.ENCODE_UNICODE:
                // For UTF-16, the backward scan starts 2 bytes before the last index when pos is
                // odd, otherwise 3, and steps by 2.
                if (pos % 2 == 1) {
                    end = end - 2;
                } else {
                    end = end - 3;
                }
                
                while (end >= 0) {
                    if ((byteArr[end] != '\r') && (byteArr[end] != '\n')) {
                        break;
                    }
                    
                    end = end - 2;
                }
                break;
            }
            
			endOfFile = true;
		} else {
			// end before the last line-break, dropping the incomplete last line
            switch (encoding) {
            case BaseConstants.ENCODE_GBK:
            case BaseConstants.ENCODE_UTF8:
                // Walks back over the partial last line and then the breaks before it, stopping at
                // the last text byte before them: "ab\ncd" ends at b.
                encounter = false;
                while (end >= 0) {
                    if (byteArr[end] == '\r' || byteArr[end] == '\n') {
                        encounter = true;
                        end--;
                        continue;
                    }
                    
                    if (encounter) {
                        break;
                    }
                    
                    end--;
                }
                break;
            case BaseConstants.ENCODE_UNICODE:
                if (pos % 2 == 1) {
                    // The last char is the first parts of a word
                    end = end - 2;
                    encounter = false;
                } else {
                    // The last char is a comlete word
                    end = end - 3;
                    encounter = false;
                }
                
                while (end >= 0) {
                    if (byteArr[end] == '\r' || byteArr[end] == '\n') {
                        encounter = true;
                        end = end - 2;
                        continue;
                    }
                    
                    if (encounter) {
                        break;
                    }
                    
                    end = end - 2;
                }
                break;
            }
            
			endOfFile = false;
		}
        
		// begin and end are inclusive indices into byteArr, and pos is the chunk's file position,
		// so the parser's offsets are absolute byte positions.
		if (end - begin > 0) {
            if (!parser.parseBytes(byteArr, pos, begin, end)) {
                return false;
            }
            
			parser.atFileStart = beginOfFile;
			parser.atFileEnd = endOfFile;
		} else {
            result = false;
		}

        return result;
	}
}
