/*
 * Static text helpers for a book reader, with no shared state: each call builds its own buffers
 * and formatters. The central path is wrapText, which walks a content string char by char, asks a
 * TextMeter for widths, and cuts it into TextLineBean lines that fit a width, using fitCharCount
 * to split over-wide Latin words and isBlankLine to drop blank lines. Each line carries its start
 * as a byte offset counted at two bytes per char. The other methods convert between strings and
 * GBK, UTF-8 or little-endian UTF-16 bytes, check byte arrays for UTF-8 or GBK validity, and cut
 * paths and URLs into names, extensions, parents and hosts.
 */
package com.fenrora.util;

import android.annotation.SuppressLint;

import com.fenrora.api.BaseConstants;
import com.fenrora.reader.bean.TextLineBean;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtils2 {
	// 返回在给定宽度内能放下的字符个数
	private static int fitCharCount(StringBuffer sb, float threshold, TextMeter tm)
	{
		int i;
		// Subtracts each char's width from the remaining threshold and stops at the first char
		// that drives it below zero, which is not counted: widths 5, 5, 5 with threshold 12 leave
		// 7, 2, -3 and return 2. If every char fits the result is sb.length(), and a threshold at
		// or below zero returns 0 for a char of positive width.
		for(i = 0; i < sb.length(); i++)
		{
			threshold -= tm.measureChar(sb.charAt(i));
			if(threshold < 0)
				break;
		}
		return i;
	}

	@SuppressLint("SimpleDateFormat")
	public static String currentTimestamp()
	{
		// Minute precision in the default time zone; a new formatter is built on each call, so no
		// SimpleDateFormat instance is shared between threads.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date curDate = new Date(System.currentTimeMillis()); //获取当前时间
		return dateFormat.format(curDate);
	}


	public static String formatDecimal(double num)
	{
		// One digit after the point with DecimalFormat's default half-even rounding, so 3.25 gives
		// "3.2"; the decimal separator follows the default locale.
		DecimalFormat df = new DecimalFormat("0.0");
		return df.format(num);
	}



	public final static String formatHundredths(long hundredths)
	{
		StringBuffer sb = new StringBuffer();
		// Splits a count of hundredths into whole part and remainder, zero-padding the remainder
		// to two digits: 1205 gives "12.05" and 1250 gives "12.50".
		long shi = hundredths / 100;
		long ge = hundredths % 100;
		if(ge < 10)
			return sb.append(shi).append(".0").append(ge).toString();
		return sb.append(shi).append(".").append(ge).toString();
	}

	public static String getLastSegment(String path, char separator)
	{
		if(path == null)
			return null;
		// With a '?', the segment runs from the last separator at or before it up to the '?':
		// "a/b.html?x=1/2" with '/' gives "b.html", ignoring separators in the query.
		int index = path.indexOf('?');
		if(index >= 0)
		{
			int pos = path.lastIndexOf(separator, index);
			if(pos >= 0)
				path = path.substring(pos + 1, index);
			else
				path = path.substring(0, index);
		}
		else
		{
			// Without a query, a trailing separator yields "" and a path with no separator is
			// returned whole.
			index = path.lastIndexOf(separator);
			if(index >= 0)
			{
				if(index < path.length() - 1)
					path = path.substring(index + 1);
				else
					path = "";
			}
		}
		return path;
	}

	public static final String cleanAndTruncate(String html, int maxCount)
	{
		if(html != null)
		{
			StringBuffer sb = new StringBuffer();
			char[] chars = html.toCharArray();
			int count = 0;
			// CR, LF and tab are dropped without counting; the count test follows the append, so
			// up to maxCount + 1 chars are kept: maxCount 3 on "ab\ncde" gives "abcd". Null input
			// gives "".
			for(int i = 0; i < chars.length; i++)
			{
				char c = chars[i];
				switch(c)
				{
				case '\r':
				case '\n':
				case '\t':
					continue;
				}
				sb.append(c);
				count++;
				if(count > maxCount)
					break;
			}
			html = sb.toString();
		}
		else
			html = "";
		return html;
	}

	public static String encodeHighChars(String str, String enc) throws UnsupportedEncodingException
	{
		if(str != null)
		{
			// Each char goes back to one byte through ISO-8859-1 and the bytes are decoded again
			// in enc, so text first decoded as Latin-1 is read again in its real charset.
			byte[] bs = str.getBytes("ISO-8859-1");
			String tmp = new String(bs, enc);
			StringBuffer sb = new StringBuffer();
			StringBuffer sbCached = new StringBuffer();
			char[] chars = tmp.toCharArray();
			// Chars below 256 are copied as they are; each run of higher chars gathers in sbCached
			// and is written as one URL-encoded UTF-8 chunk when a low char arrives, so "a", a run
			// of CJK chars, "b" becomes a, percent-encoded bytes, b.
			for(int i = 0; i < chars.length; i++)
			{
				char c = chars[i];
				if(c < 256)
				{
					if(sbCached.length() > 0)
					{
						String s = URLEncoder.encode(sbCached.toString(), "UTF-8");
						sb.append(s);
						sbCached.delete(0, sbCached.length());
					}
					sb.append(c);
				}
				else
					sbCached.append(c);
			}
			// Flushes a run still pending at the end of the string; here an encoding failure is
			// caught and the run is left out of the result.
			if(sbCached.length() > 0)
			{
				try
				{
					String s = URLEncoder.encode(sbCached.toString(), "UTF-8");
					sb.append(s);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			str = sb.toString();
		}
		return str;
	}

	public final static String getFileName(String path, boolean keepExt)
	{
		// Uses index > 0, so a path with no '/' or only one at position 0 is returned unchanged,
		// extension included. "dir/a.tar.gz" with keepExt false gives "a.tar", and a name starting
		// with '.' keeps it.
		int index = path.lastIndexOf('/');
		if(index > 0)
		{
			path = path.substring(index + 1);
			if(!keepExt)
			{
				index = path.lastIndexOf('.');
				if(index > 0)
					path = path.substring(0, index);
			}
		}
		return path;
	}

	public final static String decodeGbk(byte[] data)
	{
		// Null or empty input gives "" without decoding.
		return data == null || data.length == 0 ? "" : decodeGbkRange(data, 0, data.length);
	}

	public final static String decodeGbkRange(byte[] cache, int offset, int length)
	{
		String ret = "";
		try
		{
			// A bad offset or length, or a missing charset, is caught and logged, leaving "".
			ret = new String(cache, offset, length, "GBK");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}

	private static final boolean isBlankLine(TextLineBean line)
	{
		if(line.str != null)
		{
			// A line is blank when its text is null, empty, or holds only space, tab, CR, LF or
			// the char 0xe591; the first other char makes it non-blank.
			char[] chars = line.str.toCharArray();
			for(int i = 0; i < chars.length; i++)
			{
				char c = chars[i];
				boolean b = false;
				if(c < 0x7f)
				{
					if(c == ' ' || c == '\t' || c == '\r' || c == '\n')
						b = true;
				}
				else if(c == (char) 0xe591)
					b = true;
				if(!b)
					return false;
			}
		}
		return true;
	}

	public static boolean isSupportedBook(String file)
	{
		// Extension matching is case-sensitive, so a name ending in ".TXT" is not accepted.
		return file.endsWith(".epub") || file.endsWith(".txt") || file.endsWith(".rar") || file.endsWith(".zip");
	}

	/**
	 * Lays content out into lines no wider than width as measured by tm. Runs of chars from 'A' to
	 * 'z' are gathered in wordBuffer and placed as one word, and a word wider than width is cut with
	 * fitCharCount. Each line starts at contIndex plus offset, where offset counts 2 bytes per
	 * char: a line after 3 chars starts at contIndex + 6.
	 */
	public static TextLineBean[] wrapText(int contIndex, String content, int width, TextMeter tm, boolean removeBlankLines)
	{
		int lineBytes = 0; // 当前行已累计的字节数
		int offset = 0; // 当前行首字符的偏移
		String word = "";
		Vector<TextLineBean> vec = new Vector<TextLineBean>();
		char[] chars = content.toCharArray();
		// cx is the measured width of the text in sb, the current line, and lineBytes its byte
		// length; wordBuffer holds a Latin word not yet placed on any line.
		float cx = 0;
		StringBuffer sb = new StringBuffer();
		StringBuffer wordBuffer = new StringBuffer();
		tm.measureChar('张');
		for(int i = 0; i < chars.length;)
		{
			char c = chars[i++];
			// The range 'A' to 'z' also covers the six chars between 'Z' and 'a', such as '_' and
			// '^', so they join words too.
			if(c >= 'A' && c <= 'z')
			{
				wordBuffer.append(c);
				continue;
			}
			switch(c)
			{
			case '\r':
			{
				// A CR with no pending word emits nothing; its 2 bytes are added to lineBytes, so
				// they count toward the next line emitted even though the CR is not in its text.
				if(wordBuffer.length() <= 0)
				{
					lineBytes += 2;
					break;
				}
				String wrd = wordBuffer.toString();
				float wordWidth = tm.measureText(wrd);
				// Each pass takes as many leading chars as fit in the space left on the line
				// (width - cx), appends them to sb, emits the line, and advances offset by those
				// chars plus the bytes sb already held.
				while(wordWidth > width)
				{
					int count = fitCharCount(wordBuffer, width - cx, tm);
					for(int j = 0; j < count; j++)
					{
						sb.append(wordBuffer.charAt(j));
					}
					TextLineBean l = new TextLineBean(contIndex + offset, sb.toString());
					vec.addElement(l);
					offset += count * 2 + lineBytes;
					sb.delete(0, sb.length());
					wordBuffer.delete(0, count);
					cx = 0;
					lineBytes = 0;
					wrd = wordBuffer.toString();
					wordWidth = tm.measureText(wrd);
				}
				// The '\r', and a '\n' right after it, are kept in the line text and counted
				// through wordBuffer.length() * 2.
				wordBuffer.append(c);
				if(i < chars.length)
				{
					char c2 = chars[i];
					if(c2 == '\n')
					{
						wordBuffer.append(c2);
						i++;
					}
				}
				// If the rest of the word does not fit beside the line, the line is emitted as is
				// and the word with its line break becomes a line of its own; otherwise both go on
				// the current line, which is then emitted. The next line starts empty either way.
				if(wordWidth + cx > width)
				{
					TextLineBean l = new TextLineBean(contIndex + offset, sb.toString());
					vec.addElement(l);
					offset += lineBytes;
					int byteCount = wordBuffer.length() * 2;
					l = new TextLineBean(contIndex + offset, wordBuffer.toString());
					vec.addElement(l);
					offset += byteCount;
				}
				else
				{
					sb.append(wordBuffer.toString());
					lineBytes += wordBuffer.length() * 2;
					TextLineBean l = new TextLineBean(contIndex + offset, sb.toString());
					vec.addElement(l);
					offset += lineBytes;
				}
				sb.delete(0, sb.length());
				wordBuffer.delete(0, wordBuffer.length());
				cx = 0;
				lineBytes = 0;
			}
				break;
			case 0x0a:
			{
				// An LF ends the line like a CR, but the LF itself is not put into the text; the +
				// 2 below adds its bytes to the count so offset still moves past it.
				float wordWidth = tm.measureText(wordBuffer.toString());
				while(wordWidth > width)
				{
					int count = fitCharCount(wordBuffer, width - cx, tm);
					for(int j = 0; j < count; j++)
					{
						sb.append(wordBuffer.charAt(j));
					}
					TextLineBean l = new TextLineBean(contIndex + offset, sb.toString());
					vec.addElement(l);
					offset += count * 2 + lineBytes;
					lineBytes = 0;
					cx = 0;
					sb = new StringBuffer();
					wordBuffer.delete(0, count);
					wordWidth = tm.measureText(wordBuffer.toString());
				}
				if(wordWidth + cx > width)
				{
					TextLineBean l = new TextLineBean(contIndex + offset, sb.toString());
					vec.addElement(l);
					offset += lineBytes;
					int byteCount = wordBuffer.length() * 2 + 2;
					l = new TextLineBean(contIndex + offset, wordBuffer.toString());
					vec.addElement(l);
					offset += byteCount;
				}
				else
				{
					sb.append(wordBuffer.toString());
					lineBytes += wordBuffer.length() * 2 + 2;
					TextLineBean l = new TextLineBean(contIndex + offset, sb.toString());
					vec.addElement(l);
					offset += lineBytes;
				}
				sb.delete(0, sb.length());
				wordBuffer.delete(0, wordBuffer.length());
				lineBytes = 0;
				cx = 0;
			}
				break;
			default:
			{
				// Any other char first places the pending word: split if wider than width, then
				// appended to the line, or, when it does not fit, the line is emitted and the word
				// starts the next one with cx and lineBytes set to its width and bytes.
				if(wordBuffer.length() > 0)
				{
					word = wordBuffer.toString();
					float wordWidth = tm.measureText(word);
					while(wordWidth > width)
					{
						int need = fitCharCount(wordBuffer, width - cx, tm);
						for(int j = 0; j < need; j++)
						{
							sb.append(wordBuffer.charAt(j));
						}
						TextLineBean l = new TextLineBean(contIndex + offset, sb.toString());
						vec.addElement(l);
						offset += need * 2 + lineBytes;
						sb.delete(0, sb.length());
						wordBuffer.delete(0, need);
						word = wordBuffer.toString();
						wordWidth = tm.measureText(word);
						cx = 0;
						lineBytes = 0;
					}
					if(wordWidth + cx > width)
					{
						TextLineBean l = new TextLineBean(contIndex + offset, sb.toString());
						vec.addElement(l);
						offset += lineBytes;
						cx = wordWidth;
						lineBytes = wordBuffer.length() * 2;
						sb = new StringBuffer(wordBuffer.toString());
					}
					else
					{
						sb.append(wordBuffer.toString());
						lineBytes += wordBuffer.length() * 2;
						cx += wordWidth;
					}
					wordBuffer.delete(0, wordBuffer.length());
				}
				// The char is then placed the same way: with width 100 and cx 95, a char of width
				// 10 emits the line and starts a new one at cx 10 and 2 bytes.
				float charWidth = tm.measureChar(c);
				if(charWidth + cx > width)
				{
					TextLineBean l = new TextLineBean(contIndex + offset, sb.toString());
					vec.addElement(l);
					offset += lineBytes;
					lineBytes = 2;
					sb.delete(0, sb.length());
					sb.append(c);
					cx = charWidth;
				}
				else
				{
					sb.append(c);
					cx += charWidth;
					lineBytes += 2;
				}
				break;
			}
			}
		}
		// A word still pending at the end is flushed as in the default case, but the last lines
		// are emitted at once and offset is not advanced since nothing follows.
		if(wordBuffer.length() > 0)
		{
			float wordWidth = tm.measureText(wordBuffer.toString());
			while(wordWidth > width)
			{
				int count = fitCharCount(wordBuffer, width - cx, tm);
				for(int j = 0; j < count; j++)
				{
					sb.append(wordBuffer.charAt(j));
				}
				TextLineBean l = new TextLineBean(contIndex + offset, sb.toString());
				vec.addElement(l);
				offset += count * 2 + lineBytes;
				lineBytes = 0;
				cx = 0;
				sb.delete(0, sb.length());
				wordBuffer.delete(0, count);
				wordWidth = tm.measureText(wordBuffer.toString());
			}
			if(wordWidth + cx > width)
			{
				TextLineBean l = new TextLineBean(contIndex + offset, sb.toString());
				vec.addElement(l);
				// The last word goes on its own line, lineBytes bytes after the start of the line
				// before it.
				l = new TextLineBean(contIndex + offset + lineBytes, wordBuffer.toString());
				vec.addElement(l);
			}
			else
			{
				sb.append(wordBuffer.toString());
				TextLineBean l = new TextLineBean(contIndex + offset, sb.toString());
				vec.addElement(l);
			}
		}
		else if(lineBytes > 0)
		{
			// lineBytes above 0 means chars are still pending, so a final line is emitted; otherwise
			// no empty trailing line is added.
			TextLineBean l = new TextLineBean(contIndex + offset, sb.toString());
			vec.addElement(l);
		}

		//删除页面中的空行
		Vector<TextLineBean> keptLines = new Vector<TextLineBean>();
		// With removeBlankLines false every line is kept; otherwise lines that isBlankLine accepts
		// are dropped, and the offsets of kept lines still include the bytes of dropped ones.
		int size = vec.size();
		for(int i = 0; i < size; i++)
		{
			TextLineBean line = vec.elementAt(i);

			if(!removeBlankLines || removeBlankLines && !isBlankLine(line))
				keptLines.add(line);
		}
		TextLineBean[] arr = new TextLineBean[keptLines.size()];
		for(int i = 0; i < arr.length; i++)
		{
			arr[i] = keptLines.elementAt(i);
		}
		return arr;
	}

	/**
	 * 根据字符串和编码获取字节长度
	 * 
	 * @param src
	 * @param encode
	 *            2：UTF-16；3：UTF-8；其它：GBK
	 * @return
	 */
	public final static int byteLength(String src, int encode)
	{
		int ret = 0;
		if(src != null)
		{
			char[] chars = src.toCharArray();
			switch(encode)
			{
			default:
				// GBK applies to any code other than the two constants; null src, or a charset
				// failure, leaves 0.
				try
				{
					ret = src.getBytes("GBK").length;
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				break;
			case BaseConstants.ENCODE_UNICODE:
				// Two bytes per char with no byte-order mark, the same count encodeUtf16 produces;
				// a surrogate pair counts 4.
				ret = chars.length * 2;
				break;
			case BaseConstants.ENCODE_UTF8:
				try
				{
					ret = src.getBytes("UTF-8").length;
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				break;
			}
		}
		return ret;
	}

	public static String decodeUtf16(byte[] cache)
	{
		return cache == null ? "" : decodeUtf16Range(cache, 0, cache.length);
	}

	public static String decodeUtf16Range(byte[] cache, int offset, int length)
	{
		// Here length acts as an end index into cache, compared with i, not as a count; offset
		// past length or length past the array gives "".
		if(cache == null || offset > length || length > cache.length)
			return "";
		StringBuffer sb = new StringBuffer();
		// Reads pairs low byte first: bytes 0x41 0x00 give 'A'. The loop stops once i reaches
		// length, so an odd trailing byte is dropped.
		for(int i = offset; cache != null && i < cache.length && offset < length;)
		{
			int m = cache[i] & 0xff;
			i++;
			offset++;
			if(i >= length)
				break;
			int u = (cache[i] & 0xff) << 8;
			char c = (char) (m + u);
			sb.append(c);
			i++;
			offset++;
			if(i >= length)
				break;
		}
		return sb.toString();
	}

	public final static byte[] encodeUtf16(String str)
	{
		byte[] results = null;
		if(str == null)
			results = null;
		else
		{
			// Writes each char as two bytes, low byte first and with no byte-order mark, the order
			// decodeUtf16 reads; null gives null, not an empty array.
			char[] chars = str.toCharArray();
			results = new byte[chars.length * 2];
			for(int i = 0; i < chars.length; i++)
			{
				char c = chars[i];
				results[i * 2 + 1] = (byte) (c >> 8);
				results[i * 2] = (byte) (c & 0xff);
			}
		}
		return results;
	}

	public final static String getParentPath(String path)
	{
		String name = path;
		// Acts only when a '.' lies past position 0: "books/a.txt" gives "books/", keeping the
		// slash. When the part before the '.' has no '/' past position 0, that part is returned,
		// so "a.txt" gives "a".
		int n = path.lastIndexOf('.');
		if(n > 0)
		{
			name = path.substring(0, n);
			n = name.lastIndexOf('/');
			if(n > 0)
			{
				name = path.substring(0, n + 1);
			}
		}
		return name;
	}

	public static String decodeUtf8(byte[] data)
	{
		String ret = null;
		try
		{
			// On failure, including null data, the exception's toString() text is returned in
			// place of decoded text.
			ret = new String(data, "UTF-8");
		}
		catch(Exception e)
		{
			ret = e.toString();
		}
		return ret;
	}

	public final static String getFileExtension(String path)
	{
		// Directories are stripped first so a '.' in a folder name is ignored; the result keeps
		// the dot and is lower-cased: "Dir.v2/Book.EPUB" gives ".epub", while ".hidden" or
		// "readme" give "".
		int n = path.lastIndexOf('/');
		if(n > -1)
			path = path.substring(n + 1);
		n = path.lastIndexOf('.');
		if(n > 0)
			path = path.substring(n).toLowerCase();
		else
			path = "";
		return path;
	}

	/**
	 * 检测字节数组是否符合UTF-8的要求
	 * 
	 * @param input
	 * @return
	 */
	public final static boolean isValidUtf8(byte[] input)
	{
		// Arrays shorter than 3 bytes are rejected outright.
		if(input == null || input.length < 3)
			return false;
		int check10 = 0xBF;
		int check1X = 0xDF;
		int check2X = 0xEF;
		int check3X = 0xF7;
		int check4X = 0xFB;
		int check5X = 0xFD;
		// 跳过开头最多5个第6位为0的字节
		int testMax = 5;
		int testCurrent = 0;
		int i = 0;
		for(; testCurrent < testMax && i < input.length; i++)
		{
			int data0 = input[i] & 0xff;
			if((data0 & check10) != data0)
				break;
			testCurrent++;
		}
		while(i < input.length)
		{
			// 字节数组没读取完
			int leadCount = 0;
			int data0 = input[i++] & 0xff;
			// Each mask holds the bits a byte may keep in that class, and a byte matches when (b &
			// mask) == b. The tests run in order, so each only sees bytes the earlier ones
			// rejected: 0xE5 fails 0x7F and 0xDF but passes 0xEF, so 2 trailing bytes follow.
			if((data0 & 0x7f) == data0)
				// 一字节编码
				leadCount = 0;
			else if((data0 & check1X) == data0)
				// 二字节编码
				leadCount = 1;
			else if((data0 & check2X) == data0)
				// 三字节编码
				leadCount = 2;
			else if((data0 & check3X) == data0)
				// 四字节编码
				leadCount = 3;
			else if((data0 & check4X) == data0)
				// 五字节编码
				leadCount = 4;
			else if((data0 & check5X) == data0)
				// 六字节编码
				leadCount = 5;
			else
				// 超过6字节编码，返回false
				return false;
			// Each trailing byte must have bit 6 clear, the same test as the leading skip loop.
			for(int k = 0; k < leadCount && i < input.length; k++)
			{
				int data_ = input[i++] & 0xff;
				if((data_ & check10) != data_)
					return false;
			}
		}
		return true;
	}

	/**
	 * 检查指定字节数组开头的字节序列
	 * 
	 * @param bc
	 *            指定的字节数组
	 * @return 字节数组参数null返回-1；遇到单字节字符返回其索引+1；遇到不合法的GBK双字节返回1；否则返回0
	 */
	public final static int findInvalidGbkIndex(byte[] bc)
	{
		if(bc == null)
			return -1;
		int pos = 0;
		int length = bc.length;
		while(pos < length)
		{
			if(bc[pos] >= 0)
				return pos + 1;
			// 对于一个GBK编码的汉字，第一个字节c1范围为0x81~0xFE，而第二个字节c2的范围为0x40~0xFE
			int c1 = bc[pos++] & 0x0ff;
			if(pos >= length)
				return 0;
			int c2 = bc[pos++] & 0x0ff;
			// A pair passes when it lies in any of the five ranges tested; 0xB0 0xA1 passes the
			// second, while 0x81 0x30 fails all five and returns 1.
			if(!(c1 >= 0xa1 && c1 <= 0xa9 && c2 >= 0xa1 && c2 <= 0xfe) && !(c1 >= 0xb0 && c1 <= 0xf7 && c2 >= 0xa1 && c2 <= 0xfe))
			{
				if(!(c1 >= 0x81 && c1 <= 0xa0 && c2 >= 0x40 && c2 <= 0xfe) && !(c1 >= 0xaa && c1 <= 0xfe && c2 >= 0x40 && c2 <= 0xa0)
						&& !(c1 >= 0xa8 && c1 <= 0xa9 && c2 >= 0x40 && c2 <= 0xa0))
				{
					return 1;
				}
			}
		}
		return 0;
	}

	public static byte[] toGbkBytes(String src)
	{
		if(src == null || src.equals(""))
		{
			src = "";
		}

		byte[] bytes = null;
		try
		{
			// Null or empty input gives an empty array; if GBK is unavailable the platform default
			// charset is used.
			bytes = src.getBytes("GBK");
		}
		catch(Exception e)
		{
			bytes = src.getBytes();
		}
		return bytes;
	}

	public static String getHostName(String urlString)
	{
		if(urlString == null)
			return null;
		if(urlString.toLowerCase().startsWith("http://"))
			urlString = urlString.substring(7);
		else if(urlString.toLowerCase().startsWith("https://"))
			urlString = urlString.substring(8);
		int pos = urlString.indexOf('/');
		if(pos > -1)
			urlString = urlString.substring(0, pos);
		pos = urlString.lastIndexOf('?');
		if(pos > -1)
			urlString = urlString.substring(0, pos);
		pos = urlString.lastIndexOf('#');
		if(pos > -1)
			urlString = urlString.substring(0, pos);
		return urlString;
	}

	public final static void printHex(byte[] data)
	{
		if(data != null)
		{
			StringBuffer sb = new StringBuffer();
			for(int i = 0; i < data.length; i++)
			{
				// Hex is upper-case without zero padding, so 0x0A prints as "A"; a line is printed
				// after every 16 bytes and once more at the end.
				sb.append(Integer.toHexString(data[i] & 0xff).toUpperCase()).append(" ");
				if(i % 16 == 15)
				{
					System.out.println(sb.toString());
					sb.delete(0, sb.length());
				}
			}
			System.out.println(sb.toString());
			sb.delete(0, sb.length());
		}
	}

	public final static String removeLineBreaks(String src)
	{
		if(src == null || src.length() == 0)
			return "";
		StringBuffer ret = new StringBuffer();
		// Walks by index and stops after the last char; CR and LF are removed and every other char
		// kept in order.
		for(int i = 0; src != null; i++)
		{
			char c = src.charAt(i);
			if(c != '\r' && c != '\n')
			{
				ret.append(c);
			}
			if(i + 1 > src.length() - 1)
			{
				break;
			}
		}
		return ret.toString();
	}

	public static byte[] replaceInvalidGbk(byte[] content)
	{
		if(content != null)
		{
			int length = content.length;
			for(int i = 0; i < length; i++)
			{
				if(i == 397)
					System.out.println();
				// A negative byte is 0x80 or above and starts a pair, checked with the byte after
				// it against the same ranges as findInvalidGbkIndex; a pair in none is overwritten
				// in place with two spaces, and the same array is returned.
				if(content[i] < 0)
				{
					// This i++ together with the loop's step moves past both bytes of the pair; a
					// lead byte that is the last byte is left as it is.
					int c1 = content[i++] & 0x0ff;
					if(i >= length)
					{
						break;
					}
					int c2 = content[i] & 0x0ff;
					boolean pass = true;
					if(!(c1 >= 0xa1 && c1 <= 0xa9 && c2 >= 0xa1 && c2 <= 0xfe) && !(c1 >= 0xb0 && c1 <= 0xf7 && c2 >= 0xa1 && c2 <= 0xfe))
					{
						pass = false;
					}
					if(!pass)
					{
						if(!(c1 >= 0x81 && c1 <= 0xa0 && c2 >= 0x40 && c2 <= 0xfe) && !(c1 >= 0xaa && c1 <= 0xfe && c2 >= 0x40 && c2 <= 0xa0))
						{
							pass = false;
						}
						else
							pass = true;
					}
					if(!pass)
					{
						if(!(c1 >= 0xa8 && c1 <= 0xa9 && c2 >= 0x40 && c2 <= 0xa0))
						{
							pass = false;
						}
						else
							pass = true;
					}
					if(!pass)
					{
						content[i - 1] = ' ';
						content[i] = ' ';
					}
				}

			}
		}
		return content;
	}

	public static String replaceNonCjkWithSpaces(String text)
	{
		if(text != null)
		{
			StringBuffer sb = new StringBuffer();
			char[] chars = text.toCharArray();
			for(int i = 0; i < chars.length; i++)
			{
				char c = chars[i];
				// ASCII below 0x7F, the full-width stop, the listed CJK ranges and the full-width
				// forms pass through; any other char, 0x7F included, becomes two spaces, so each
				// such char makes the text one char longer.
				if(c < 0x7f
						|| c == '。' // 全角句号
						|| c >= 0x3400 && c <= 0x4db5 // 第一区，共6582个
						|| c >= 0x4e00 && c <= 0x9fa5 // 第二区，共20902个
						|| c >= 0x9fa6 && c <= 0x9fbb // 第二区，共22个
						|| c >= 0xf900 && c <= 0xfa2d // 第四区，共302个
						|| c >= 0xfa30 && c <= 0xfa6a // 第四区，共59个
						|| c >= 0xfa70 && c <= 0xfad9 // 第四区，共106个
						|| c >= 0xff00 && c <= 0xffef // 与日文共用，半角符号
						|| c >= 0x2e80 && c <= 0x2eff // 第五区，共115个
						|| c >= 0x31c0 && c <= 0x31ef // 第五区，共48个
				)
				{
					sb.append(c);
				}
				else
				{
					sb.append("  ");
				}
			}
			text = sb.toString();
		}
		return text;
	}

	public static boolean isEmail(String strEmail)
	{
		if(strEmail == null || "".equals(strEmail))
			return false;
		String strPattern = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
		Pattern p = Pattern.compile(strPattern);
		Matcher m = p.matcher(strEmail);
		return m.matches();
	}

}
