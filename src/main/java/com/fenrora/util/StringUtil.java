/*
 * Static helpers with no shared state: text conversion between Strings and GBK, UTF-8 or two-byte
 * little-endian byte arrays, encoding checks on raw bytes, file name and URL cutting, small
 * formatters, and a line-wrapping routine. splitUnicodeString measures text with Font.charWidth
 * and Font.stringWidth, uses getSuiteChars to cut runs of Latin letters that are too long, and
 * drops blank lines through isEmptyLine. Its line offsets count two bytes per char, the same
 * layout that string2unicode writes and unicodebytes2string reads.
 */
package com.fenrora.util;

import android.annotation.SuppressLint;

import com.fenrora.api.BaseConstants;
import com.fenrora.reader.bean.TextLineBean;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串处理类
 */
public class StringUtil {
	/**
	 * The "0.0" pattern keeps one decimal place, so 3.14159 gives "3.1"; DecimalFormat rounds
	 * half-even by default, so 2.25 gives "2.2".
	 */
	public static String format2Number(double ff) {   
	    DecimalFormat   df   =   new   DecimalFormat( "0.0");  
	    return df.format(ff);
	}  
	
	public static final String gbkbytes2string(final byte[] bytes, final int offset, final int length) {
		// Any exception, including a bad offset or length or a null array, is printed and leaves
		// the result as "".
		String str = "";

		try {
			str = new String(bytes, offset, length, "GBK");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return str;
	}
	
	/**
	 * Case-sensitive; each test includes the dot.
	 */
	public static boolean isEndsWith(String fullPath){
		// A null fullPath throws NullPointerException.
		return fullPath.endsWith(".epub")||fullPath.endsWith(".txt")||
				fullPath.endsWith(".rar")||fullPath.endsWith(".zip");
	}

	public static final String gbkbytes2string(final byte[] bytes) {
		// Null or empty input returns "" before the range overload is reached.
		if (bytes == null || bytes.length == 0) {
			return "";
		}
		return gbkbytes2string(bytes, 0, bytes.length);
	}

	public static String unicodebytes2string(byte[] b) {
		if (b == null) {
			return "";
		}

		return unicodebytes2string(b, 0, b.length);
	}

	/**
	 * Reads little-endian pairs from start up to the exclusive end, low byte first. For example
	 * {0x41,0x00} gives "A". A last odd byte is dropped, so start=0 and end=3 gives one char. The
	 * loop ends through the breaks, not through its condition.
	 */
	public static String unicodebytes2string(byte[] b, int start, int end) {
		if (b == null || start > end || end > b.length) {
			return "";
		}

		int i = start;
		StringBuffer sb = new StringBuffer();
		int j, k;
		char c;
		while (b != null && i < b.length && start < end) {
			j = b[i];
			j = j & 0xff;
			i++;
			if (i < end) {
				k = b[i];
				k = k & 0xff;
				c = (char) ((k << 8) + j);
				sb.append(c);
				i++;
			} else {
				break;
			}
			if (i >= end) {
				break;
			}
		}

		return sb.toString();
	}

	/**
	 * Writes the reverse of unicodebytes2string: the low byte at even indexes and the high byte at
	 * odd ones, so "A" becomes {0x41,0x00}; null returns null.
	 */
	public static final byte[] string2unicode(String str) {
		if (str == null) {
			return null;
		}

		char[] c = str.toCharArray();
		byte[] b = new byte[c.length * 2];
		for (int i = 0; i < c.length; i++) {
			b[i * 2 + 1] = (byte) (c[i] >> 8);
			b[i * 2] = (byte) (c[i] & 0x00ff);
		}

		return b;
	}

	public static String utf8bytes2string(byte[] b) {
		String str;
		try {
			// On failure, including a null array, the result is the exception's toString text, not
			// null.
			str = new String(b, "UTF-8");
		} catch (Exception e) {
			str = e.toString();
		}

		return str;
	}

	public static final boolean isUTF8(byte[] bytes) {
		// This is a heuristic: fewer than three bytes never count as UTF-8, and pure ASCII counts
		// as UTF-8.
		if (bytes == null || bytes.length < 3) {
			return false;
		}

		int i = 0;
		int j, k;

		// Skips up to five leading bytes with bit 0x40 clear, such as continuation bytes of a
		// sequence cut at the start of the buffer.
		for (j = 0; j < 5 && i < bytes.length; j++) {
			k = bytes[i] & 0xff;
			if ((k & 0xbf) == k) {
				i++;
			} else {
				break;
			}
		}

		while (i < bytes.length) {
			j = bytes[i++] & 0xff;
			// The count of trailing bytes is set by the first clear bit from 0x20 down to 0x02.
			// For 0xE4, the 0xdf test fails and the 0xef test holds, so k=2. A byte 0xFE or 0xFF
			// returns false.
			if ((j & 0x7f) == j) {
				k = 0;
			} else if ((j & 0xdf) == j) {
				k = 1;
			} else if ((j & 0xef) == j) {
				k = 2;
			} else if ((j & 0xf7) == j) {
				k = 3;
			} else if ((j & 0xfb) == j) {
				k = 4;
			} else if ((j & 0xfd) == j) {
				k = 5;
			} else {
				return false;
			}

			// Each trailing byte must have bit 0x40 clear. A sequence cut off by the end of the
			// array is still accepted.
			for (j = 0; j < k && i < bytes.length; j++) {
				int l = bytes[i++] & 0xff;
				if ((l & 0xbf) != l) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Returns -1 for null. It returns the index after the first ASCII byte once all pairs before
	 * it passed the range checks: {0xB0,0xA1,0x41} gives 3. It returns 1 when a pair fails the
	 * checks, and 0 when the bytes run out, including a lone high byte at the end.
	 */
	public static final int GBKstart(byte bytes[]) {
		if (bytes == null) {
			return -1;
		}

		int len = bytes.length;
		int i = 0;

		while (i < len) {
			if (bytes[i] >= 0) {
				return i + 1;
			}

			int a = bytes[i] & 0xff;
			i++;
			if (i >= len) {
				return 0;
			}

			int b = bytes[i] & 0xff;
			// gbk/1
			if (a >= 161 && a <= 169 && b >= 161 && b <= 254) {
			}

			// gbk/2
			else if (a >= 176 && a <= 247 && b >= 161 && b <= 254) {
			}

			// gbk/3
			else if (a >= 129 && a <= 160 && b >= 64 && b <= 254) {
			}

			// gbk/4
			else if (a >= 170 && a <= 254 && b >= 64 && b <= 160) {
			}

			// gbk/5
			else if (a >= 168 && a <= 169 && b >= 64 && b <= 160) {
			} else {
				return 1;
			}

			i++;
		}

		return 0;
	}

	/**
	 * Counts the leading chars whose summed width stays within remain; the char that makes it
	 * negative is not counted. For remain=20 and widths of 8: 12, 4, then -4, so the result is 2.
	 * A negative remain gives 0.
	 */
	private static int getSuiteChars(StringBuffer str, float remain, Font font) {
		int i;
		float w;

		for (i = 0, w = remain; i < str.length(); i++) {
			w -= font.charWidth(str.charAt(i));
			if (w < 0) {
				break;
			}
		}

		return i;
	}

	/**
	 * Wraps str into lines no wider than viewWidth. j is the offset where the current line starts,
	 * beginning at start, and len is its length at two bytes per char. Letters in 'A'..'z' are
	 * collected in english and placed as one word; other chars are measured one at a time. Each
	 * emitted TextLineBean gets j, then j moves on by len.
	 */
	public static TextLineBean[] splitUnicodeString(int start, String str,int viewWidth,
			Font font, boolean noBlankLine) {
		Vector txtLine = new Vector();
		char ch;
		float width = 0;
		StringBuffer sb = new StringBuffer();
		StringBuffer english = new StringBuffer();
		int i = 0;
		int j = start;
		int len = 0;

		// 获取该字体的字宽
		font.charWidth('张');

		while (i < str.length()) {
			ch = str.charAt(i);
			i++;

			// The range also takes the six punctuation chars between 'Z' and 'a'; digits and other
			// ASCII are measured singly.
			if ((ch >= 'A' && ch <= 'z')) {// 英文字符
				english.append(ch);
				continue;
			}

			if (ch == '\r') {// 为回车符时,单硬回车还用在,不另做处理
				if (english.length() > 0) {
					float ewidth = font.stringWidth(english.toString());
					// A word wider than the view is cut: each round fills what is left of the
					// current line, emits it, and resets width, so later pieces get the full
					// viewWidth.
					while(ewidth>viewWidth){
						int size=getSuiteChars(english, viewWidth-width, font);
						for(int s=0;s<size;s++){
							sb.append(english.charAt(s));
						}
						len+=size*2;
						txtLine.addElement(new TextLineBean(j, sb.toString()));
						j+=len;
						len=0;
						width=0;
						sb.delete(0, sb.length());
						english.delete(0, size);
						ewidth = font.stringWidth(english.toString());
					}
					// The '\r', and a '\n' right after it, join the word, so they count in len and
					// end up in the emitted text.
					english.append(ch);
					
					if(i<str.length()){//可能存在换行符\n
						if(str.charAt(i)=='\n'){
							english.append(str.charAt(i));
							i++;
						}						
					}
					
					// If the word does not fit, the current line and the word are emitted as two
					// lines. With three letters plus "\r\n", the second line covers 10 bytes.
					if (width + ewidth > viewWidth) {// 英文加上去后行满
						txtLine.addElement(new TextLineBean(j, sb.toString()));
						j += len;
						len=english.length()*2;
						txtLine.addElement(new TextLineBean(j, english.toString()));
						j+=len;						
					} else {// 英文加上去后行没满
						sb.append(english.toString());
						len+=english.length()*2;
						txtLine.addElement(new TextLineBean(j, sb.toString()));
						j+=len;
					}
					
					sb.delete(0, sb.length());
					english.delete(0, english.length());
					width = 0;
					len=0;
					continue;
				}else{
					// A '\r' with no pending word adds 2 to len but does not end the line or enter
					// its text.
					len+=2;
					continue;
				}
			}
			
			if (ch == '\n') {// 换行符                
				// This runs even with an empty english buffer. The '\n' adds 2 to len but is not
				// part of the text, so two CJK chars followed by '\n' give a 6-byte line.
				float ewidth = font.stringWidth(english.toString());
				while(ewidth>viewWidth){
					int size=getSuiteChars(english, viewWidth-width, font);
					for(int s=0;s<size;s++){
						sb.append(english.charAt(s));
					}
					len+=size*2;
					txtLine.addElement(new TextLineBean(j, sb.toString()));
					j+=len;
					len=0;
					width=0;
					sb = new StringBuffer();
					english.delete(0, size);
					ewidth = font.stringWidth(english.toString());
				}
				
				if (width + ewidth > viewWidth) {// 英文加上去后行满
					txtLine.addElement(new TextLineBean(j, sb.toString()));
					j += len;
					len=english.length()*2+2;
					txtLine.addElement(new TextLineBean(j, english.toString()));
					j+=len;					
					
				} else {// 英文加上去后行没满
					sb.append(english.toString());
					len+=english.length()*2+2;
					txtLine.addElement(new TextLineBean(j, sb.toString()));
					j+=len;
					
				}
				
				sb.delete(0, sb.length());
				english.delete(0, english.length());
				width = 0;
				len=0;
				continue;
			}
			
			// A pending word is placed before the char that ended it. If it overflows, the current
			// line is emitted and the word opens the next one with width=ewidth.
			if (english.length() > 0) {
				float ewidth = font.stringWidth(english.toString());
				while(ewidth>viewWidth){
					int size=getSuiteChars(english, viewWidth-width, font);
					for(int s=0;s<size;s++){
						sb.append(english.charAt(s));
					}
					len+=size*2;
					txtLine.addElement(new TextLineBean(j, sb.toString()));
					j+=len;
					len=0;
					width=0;
					sb.delete(0, sb.length());
					english.delete(0, size);
					ewidth = font.stringWidth(english.toString());
				}
				
				if (width + ewidth > viewWidth) {// 英文加上去后行满
					txtLine.addElement(new TextLineBean(j, sb.toString()));
					j += len;
					len=english.length()*2;
					
					sb.delete(0, sb.length());
					sb.append(english.toString());
					width=ewidth;
				} else {// 英文加上去后行没满
					sb.append(english.toString());
					width=width+ewidth;
					len=len+english.length()*2;
				}
				
				english.delete(0, english.length());
			}

			float wd = font.charWidth(ch);
			// When width is still 0 and a single char is wider than the view, an empty line is
			// emitted first.
			if (width + wd > viewWidth) {// 这个字加上去后行满了
				txtLine.addElement(new TextLineBean(j, sb.toString()));
				j += len;
				sb.delete(0, sb.length());
				sb.append(ch);
				len=2;
				width=wd;
			} else {// 这个字加上去后行没满
				sb.append(ch);
				width += wd;
				len+=2;
			}
		}

		// Flushes a word left at the end of the text the same way. A last line is emitted only if
		// it holds something (len > 0). j is not advanced because no line follows.
		if (english.length() > 0) {
			float ewidth = font.stringWidth(english.toString());
			while(ewidth>viewWidth){
				int size=getSuiteChars(english, viewWidth-width, font);
				for(int s=0;s<size;s++){
					sb.append(english.charAt(s));
				}
				len+=size*2;
				txtLine.addElement(new TextLineBean(j, sb.toString()));
				j+=len;
				len=0;
				width=0;
				sb.delete(0, sb.length());
				english.delete(0, size);
				ewidth = font.stringWidth(english.toString());
			}
			
			if (width + ewidth > viewWidth) {// 英文加上去后行满
				txtLine.addElement(new TextLineBean(j, sb.toString()));
				j += len;
				len=english.length()*2;
				txtLine.addElement(new TextLineBean(j, english.toString()));
			} else {// 英文加上去后行没满
				sb.append(english.toString());
				len=len+english.length()*2;
				txtLine.addElement(new TextLineBean(j, sb.toString()));
			}

		} else if (len > 0) {
			txtLine.addElement(new TextLineBean(j, sb.toString()));
		}

		// Dropping blank lines does not change the offsets of the kept lines, so gaps remain
		// between them.
		Vector tmptxtLine = new Vector();
		int lineCount = txtLine.size();
		for (i = 0; i < lineCount; i++) {
			TextLineBean line = (TextLineBean) txtLine.elementAt(i);
			if (noBlankLine && (noBlankLine && isEmptyLine(line))) {
				continue;
			}
			tmptxtLine.add(line);
		}

		txtLine = tmptxtLine;
		TextLineBean[] strs = new TextLineBean[txtLine.size()];
		for (i = 0; i < strs.length; i++) {
			strs[i] = (TextLineBean) txtLine.elementAt(i);
		}
		return strs;
	}

	/**
	 * 获取文件名
	 * 
	 * @param str
	 *            string
	 * @param showsuffix
	 *            boolean
	 * @return String
	 */
	public static final String getFilename(String str, boolean showsuffix) {
		// Cuts only when a '/' sits past index 0, so "book.txt" comes back whole even when
		// showsuffix is false. "/sd/book.txt" without the suffix gives "book"; a name starting
		// with '.' keeps it.
		int i = str.lastIndexOf('/');
		if (i > 0) {
			str = str.substring(i + 1);
			if (!showsuffix) {
				i = str.lastIndexOf('.');
				if (i > 0) {
					str = str.substring(0, i);
				}
			}
		}

		return str;
	}

	public static final String getPath(String str) {
		// "/sd/a/book.txt" gives "/sd/a/". A path with no dot past index 0 comes back unchanged.
		// "/sd/v1.2/book" is cut at the dot in the folder name and gives "/sd/".
		int i = str.lastIndexOf('.');
		if (i > 0) {
			str = str.substring(0, i);
			i = str.lastIndexOf('/');
			if (i > 0) {
				str = str.substring(0, i + 1);
			}
		}

		return str;
	}

	public static final String getSuffix(String str) {
		int i = str.lastIndexOf('/');
		// The dot is looked for only in the last path segment, and the result is lower-cased:
		// "/sd/Book.TXT" gives ".txt". A name starting with its only dot, such as ".cfg", gives
		// "".
		if (i > -1) {
			str = str.substring(i + 1);
		}

		i = str.lastIndexOf('.');
		return i > 0 ? str.substring(i).toLowerCase() : "";
	}

	public static byte[] string2gbkbytes(String str) {
		// Null maps to an empty array. If GBK is not supported, the platform default charset is
		// used.
		if (str == null || str.equals("")) {
			str = "";
		}

		byte[] b = null;
		try {
			b = str.getBytes("GBK");
		} catch (Exception e) {
			b = str.getBytes();
		}
		return b;
	}

	/**
	 * Null text counts as blank. Any char below 127 other than space, tab, CR or LF makes the line
	 * non-blank, and so does any char of 127 or above except 0xe591.
	 */
	private static final boolean isEmptyLine(TextLineBean line) {
		if (line.str != null) {
			char[] chars = line.str.toCharArray();
			int c;
			for (int i = 0; i < chars.length; i++) {
				c = chars[i];
				if (c < 127) {
					if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
						return false;
					}
				} else {
					if (c != 0xe591) { // 0xe591 也视为空白字符
						return false;
					}
				}
			}
		}

		return true;
	}

	/**
	 * Splits hundredths into whole and two-digit fraction: 1234 gives "12.34", 1205 gives "12.05",
	 * 7 gives "0.07". It is meant for non-negative input.
	 */
	public static final String getPercent(long per) {
		long wholePart = (per / 100);
		long hundredths = (per % 100);
		StringBuffer sb = new StringBuffer();
		if (hundredths < 10) {
			return sb.append(wholePart).append(".0").append(hundredths).toString();
		}

		return sb.append(wholePart).append(".").append(hundredths).toString();
	}

	/**
	 * Prints 16 bytes per row to stdout without zero padding, so 0x0A prints as "A". When the
	 * length is a multiple of 16, the last println prints an empty row.
	 */
	public static final void printArray(byte bytes[]) {
		if (bytes != null) {
			StringBuffer sb = new StringBuffer();
			int i;
			for (i = 0; i < bytes.length; i++) {
				sb.append(Integer.toHexString(bytes[i] & 0xff).toUpperCase())
						.append(" ");
				if (i % 16 == 15) {
					System.out.println(sb.toString());
					sb.delete(0, sb.length());
				}
			}
			System.out.println(sb.toString());
			sb.delete(0, sb.length());
		}
	}

	/**
	 * 获取文件名
	 * 
	 * @param uri
	 *            java.lang.String
	 * @param seperator
	 *            char
	 * @return java.lang.String
	 */
	public static String getName(String uri, char seperator) {
		// With a '?', the separator is searched only before it, and the query is dropped:
		// "a/b/c.txt?x=1" with '/' gives "c.txt". Without a query, a trailing separator gives "".
		if (uri == null)
			return null;

		// 获取文件名名称
		int index = uri.indexOf('?');
		int slashIndex;
		if (index >= 0) {
			slashIndex = uri.lastIndexOf(seperator, index);
			if (slashIndex >= 0) {
				uri = uri.substring(slashIndex + 1, index);
			} else {
				uri = uri.substring(0, index);
			}
		} else {
			slashIndex = uri.lastIndexOf(seperator);
			if (slashIndex >= 0) {
				if (slashIndex < uri.length() - 1) {
					uri = uri.substring(slashIndex + 1);
				} else {
					uri = "";
				}
			}
		}

		return uri;
	}

	public static String retrieveFileNameFromURL(String urlString) {
		if (urlString == null) {
			return null;
		}

		String url = urlString;
		if (url.toLowerCase().startsWith("http://")) {
			url = url.substring(7);
		}

		int index = url.lastIndexOf('/');
		if (index > -1) {
			url = url.substring(index + 1);
		}

		index = url.lastIndexOf('?');
		if (index > -1) {
			url = url.substring(0, index);
		}

		index = url.lastIndexOf('#');
		if (index > -1) {
			url = url.substring(0, index);
		}

		return url;
	}

	public static final String removeBR(String str) {
		if (str == null || str.length() == 0)
			return "";
		char ch;
		int i = 0;
		StringBuffer sb = new StringBuffer();
		// The loop ends only through the break once i passes the last index; the null check was
		// already done above.
		while (str != null) {
			ch = str.charAt(i);
			i++;
			if (ch == '\r' || ch == '\n') {

			} else {
				sb.append(ch);
			}

			if (i > str.length() - 1) {
				break;
			}
		}

		return sb.toString();
	}

	/**
	 * Drops CR, LF and tab, and keeps tlen+1 chars because the limit is tested after appending:
	 * tlen=3 and "abcdef" give "abcd". Null gives "".
	 */
	public static final String trim(String str, int tlen) {

		if (str != null) {
			char c;
			char[] chars;
			StringBuffer sb = new StringBuffer();
			int m = 0;

			chars = str.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				c = chars[i];
				if (c == '\r' || c == '\n' || c == '\t') {
					continue;
				} else {
					sb.append(c);
					m++;
				}

				if (m > tlen) {
					break;
				}
			}

			str = sb.toString();
		} else {
			str = "";
		}

		return str;
	}

	/**
	 * Gives the encoded byte length, or 0 for null. UTF-8 uses getBytes; the unicode code counts
	 * two bytes per char; any other code uses GBK. For "中a" that is 4, 4 and 3.
	 */
	public static final int getStringLength(String str, int encode) {
		int len = 0;
		byte[] b;
		char[] chars;

		if (str != null) {
			chars = str.toCharArray();
			switch (encode) {
			case BaseConstants.ENCODE_UTF8:
				try {
					b = str.getBytes("UTF-8");
					len = b.length;
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;

			case BaseConstants.ENCODE_UNICODE:
				len = (chars.length << 1);
				break;

			default:
				try {
					b = str.getBytes("GBK");
					len = b.length;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return len;
	}

	/**
	 * Works on the passed array and returns it. A high-byte pair that fails every range check is
	 * overwritten with two spaces. A lone high byte at the end is left as is.
	 */
	public static byte[] adjustGBKBytes(byte bytes[]) {
		if (bytes != null) {
			int len = bytes.length;
			int i = 0;

			while (i < len) {
				if (i == 397) {
					System.out.println();
				}

				if (bytes[i] < 0) {
					int a = bytes[i] & 0xff;
					i++;
					if (i >= len) {
						break;
					}

					int b = bytes[i] & 0xff;
					// gbk/1
					if (a >= 161 && a <= 169 && b >= 161 && b <= 254) {
					}

					// gbk/2
					else if (a >= 176 && a <= 247 && b >= 161 && b <= 254) {
					}

					// gbk/3
					else if (a >= 129 && a <= 160 && b >= 64 && b <= 254) {
					}

					// gbk/4
					else if (a >= 170 && a <= 254 && b >= 64 && b <= 160) {
					}

					// gbk/5
					else if (a >= 168 && a <= 169 && b >= 64 && b <= 160) {
					} else {
						bytes[i - 1] = ' ';
						bytes[i] = ' ';
					}
				}

				i++;
			}

		}

		return bytes;
	}

	/**
	 * Each char outside the listed ranges becomes two spaces. Char 127 is among them, and so is
	 * each half of a surrogate pair, so a pair becomes four spaces.
	 */
	public static String checkGBK(String str) {
		if (str != null) {
			StringBuffer sb = new StringBuffer();
			char[] chars = str.toCharArray();
			char ch;
			for (int i = 0; i < chars.length; i++) {
				ch = chars[i];
				if (ch < 127
						|| ch == 0x3002
						|| (ch >= 0x3400 && ch <= 0x4db5)
						|| (ch >= 0x4e00 && ch <= 0x9fa5)
						|| (ch >= 0x9fa6 && ch <= 0x9fbb)
						|| (ch >= 0xf900 && ch <= 0xfa2d)
						|| (ch >= 0xfa30 && ch <= 0xfa6a)
						|| (ch >= 0xfa70 && ch <= 0xfad9)
						|| (ch >= 0xff00 && ch <= 0xffef)
						|| (ch >= 0x2e80 && ch <= 0x2eff)
						|| (ch >= 0x31c0 && ch <= 0x31ef)) {
					sb.append(ch);
				} else {
					sb.append("  ");
				}
			}

			str = sb.toString();
		}

		return str;
	}

	public static String rebuildURL(String url, String srcEncoding)
			throws Exception {
		String result = null;
		if (url != null) {
			// Takes each char back to its Latin-1 byte and decodes those bytes with srcEncoding.
			// An unsupported srcEncoding throws.
			byte b[] = url.getBytes("ISO-8859-1");
			result = new String(b, srcEncoding);
			StringBuffer sb = new StringBuffer();
			StringBuffer sbForNon = new StringBuffer();

			char[] chars = result.toCharArray();
			char ch;
			for (int i = 0; i < chars.length; i++) {
				ch = chars[i];
				// Chars below 0x100 are kept as they are. Runs of higher chars are gathered and
				// percent-encoded as UTF-8 when the run ends or the string ends.
				if (ch < 0x100) {
					if (sbForNon.length() > 0) {
						sb.append(URLEncoder.encode(sbForNon.toString(),
								"UTF-8"));
						sbForNon.delete(0, sbForNon.length());

					}
					sb.append(ch);
				} else {
					sbForNon.append(ch);
				}
			}

			if (sbForNon.length() > 0) {
				try {
					sb.append(URLEncoder.encode(sbForNon.toString(),
							"UTF-8"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			result = sb.toString();
		}

		return result;
	}
	
	 /**
	  * Formats the current time as "yyyy-MM-dd HH:mm" in the default time zone.
	  */
	 @SuppressLint("SimpleDateFormat")
	public static String getLastTime() {  
	        long currentTime = System.currentTimeMillis();  
	        Date currentDateTime = new Date(currentTime);  
	        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");  
	        return df.format(currentDateTime);  
	    }  
	  
	    public static boolean isEmail(String string) {  
	        if (string == null)  
	            return false;  
	        String regEx = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";  
	        Pattern p ;  
	        Matcher m ;  
	        p = Pattern.compile(regEx);  
	        m = p.matcher(string);  
	        if (m.matches())  
	            return true;  
	        else  
	            return false;  
	    }
}
