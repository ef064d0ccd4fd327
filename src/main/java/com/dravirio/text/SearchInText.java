/*
 * Searches a text file for a keyword on an AsyncTask worker thread and hands each hit to
 * ReadCover. doInBackground reads the file in 100 KB byte windows through TextHelper.getByte and
 * cuts each window back to a line break so that no character is split. setData then decodes the
 * window, filling charArray with the characters and positionArray with each character's absolute
 * file byte offset. Every match becomes a SearchItemBean holding its byte offset, a whole-number
 * percentage and a short snippet. onProgressUpdate and onPostExecute run on the main thread and
 * reach ReadCover only if the task was not cancelled.
 */
package com.dravirio.text;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.fenrora.util.StringUtil;
import com.dravirio.ReadCover;
import com.dravirio.bean.SearchItemBean;

import java.io.UnsupportedEncodingException;

public class SearchInText extends AsyncTask<String, Void, Void> {
	/**
	 * Window size in bytes and also the capacity of charArray and positionArray; setData writes
	 * one slot per decoded character, so a window must never decode to more characters than this.
	 */
	private final static int arrayLength = 100 * 1024;

	private int contentLength = 0; // 字符数组有效长度
	private char[] charArray  = null; // 读出字符存储数组
	/**
	 * positionArray[i] is the absolute file byte offset of charArray[i]; only the first
	 * contentLength entries belong to the current window.
	 */
	private int[]  positionArray = null; // 读取字符字节位置索引数组
	
	private TextHelper textSource       = null;
	private ReadCover  readCover        = null;
	private int        encoding;
	private int        fileLength;
	
	/**
	 * File byte offset of the next window to read; it advances by paragraphEnd after each pass.
	 */
	private int bytesStart = 0;
	
	/**
	 * 构造方法
	 * @param textSource 文件信息
	 * @param readCover readCover
	 * */
	public SearchInText(TextHelper textSource, ReadCover readCover) {
		this.textSource    = textSource;
		this.readCover     = readCover;
		charArray          = new char[arrayLength];
		positionArray      = new int[arrayLength];
		encoding           = textSource.ENCODING;
		fileLength         = textSource.getFileLength();
	}

	@Override
	protected Void doInBackground(String... params) {
		// 需要查找的字符
		char[] keyChars = params[0].toCharArray();
		
		main: while (true) {
			// 获取文件数据
			byte[] tempBytes = textSource.getByte(bytesStart, arrayLength);
			// 如果数据获取不到或数据长度小于查找字符数组长度则跳出循环结束本次查找
			if (tempBytes == null || tempBytes.length < keyChars.length)
				break;
			
			// 获取本次大段数据的结尾位置
			int paragraphEnd = tempBytes.length - 1;
			// 如果本段读取不是文件尾部则需要在向前寻找比较，已查明所取最后一个大段数据尾部字节位置
			if (bytesStart + tempBytes.length < fileLength) {
				// Only non-final windows are trimmed. Encoding 1 (GBK) and 3 (UTF-8) scan back one
				// byte at a time for '\r' or '\n'.
				switch (textSource.ENCODING) {
				// GBK编码和UTF8编码
				case 1:
				case 3:
					// 寻找大段数据段落结尾标记
					while (paragraphEnd >= 0 && tempBytes[paragraphEnd] != '\r' && tempBytes[paragraphEnd] != '\n') {
						paragraphEnd--;
					}
					break;
				// Unicode编码
				case 2:
					// 计算需要向前移动的字节数，以确定字节针对Unicode多字节2对齐不能截断一个字符
					paragraphEnd = bytesStart % 2 == 1 ? paragraphEnd - 2 : paragraphEnd - 3;
					// 寻找大段数据段落结尾标记
					while (paragraphEnd >= 0 && tempBytes[paragraphEnd] != '\r' && tempBytes[paragraphEnd] != '\n') {
						// Encoding 2 first moves to an index whose absolute offset bytesStart +
						// paragraphEnd is even when the window length is even (for a 102400-byte
						// window, bytesStart 7 gives index 102397, and bytesStart 8 gives 102396),
						// then tests only every second byte.
						paragraphEnd -= 2;
					}
					break;
				}
			}
			
			// 如果没找到足够的段落大小或寻找的段落值过小则结束查找
			if (paragraphEnd < keyChars.length)
				break;
			
			// 设置字符和对应字节位置数据
			if (setData(tempBytes, bytesStart, 0, paragraphEnd)) {
				// 几个位置应对应关系
				// !		paragraphStart(0) 	  keyChars.length   	 i     paragraphEnd(tempBytes.length-1)
				// !		-----------------------------------------------------------------
				// !		!	!	!	!	!	!	!	!	!	!	!	!	!	!
				// !-----------------------------------------------------------------
				// !		!第一次到这里两者重合	!		！第二次到这里字符串与结束位置重合
				int length = contentLength - keyChars.length;
				// A naive comparison at every start index; i stops at contentLength -
				// keyChars.length so that charArray[i + j] stays inside the decoded data.
				for (int i = 0; i <= length; i++) {
					int j = 0;
					for (; j < keyChars.length && keyChars[j] == charArray[i + j]; j++);
					// 查到给定的字符
					if (j == keyChars.length) {
						SearchItemBean searchItemBean = new SearchItemBean();
						searchItemBean.offset  = positionArray[i];
						// Integer percentage of the match's byte offset, e.g. offset 51200 in a
						// 204800-byte file gives "25%".
						searchItemBean.percent = String.valueOf(searchItemBean.offset * 100 / fileLength) + "%";
						// The snippet is the key followed by the characters after it up to index
						// 19 past i, so it is at most 20 characters long; a key of 20 or more
						// characters gets nothing appended.
						StringBuilder result = new StringBuilder(params[0]);
						// 获取包含查找字段在内最多20个字符
						for (j = keyChars.length; j < 10 * 2 && j + i < contentLength; j++) {
							result.append(charArray[j + i]);
						}
						searchItemBean.string = result.toString();
						// 是否停止查找
						if (isCancelled()) {
							// 结束最外层循环跳出循环，完成查找
							break main;
						}
						// 增加一个查找到的结果
						if (readCover.addSearchItem(searchItemBean))
							publishProgress();
					}
				}
			}
			
			if (isCancelled()) {
				// 结束最外层循环跳出循环，完成查找
				break;
			}
			// The next window starts at the line-break byte that ended this one, so a match cannot
			// run past that break into the next window. For example, if bytesStart is 0 and the
			// last break is at 102300, the next read starts at 102300.
			bytesStart += paragraphEnd;
		}
		return null;
	}
	
	/**
	 * 设置读取的文件数据
	 * @param dataChar 读取到的字节数据
	 * @param bytesStart 当前读取字段开始位置字节
	 * @param paragraphStart 本段落开始位置
	 * @param paragraphEnd 本段落结束位置
	 * */
	public boolean setData(byte[] dataChar, int bytesStart, int paragraphStart, int paragraphEnd) {
		// 存储转换字符串
		String dataString = null;
		// 转换为字符串
		try {
			// Encoding codes: 1 is GBK, 2 is the two-byte encoding decoded by StringUtil, and 3 is
			// UTF-8; any other code leaves dataString null.
			switch (encoding) {
				// GBK编码
				case 1:
					dataString = new String(dataChar, paragraphStart, paragraphEnd - paragraphStart + 1, "GBK");
					break;
				// Unicode编码
				case 2:
					dataString = StringUtil.unicodebytes2string(dataChar, paragraphStart, paragraphEnd + 1);
					break;
				// UTF8编码
				case 3:
					dataString = new String(dataChar, paragraphStart, paragraphEnd - paragraphStart + 1, "UTF-8");
					break;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		boolean result = false;
		// contentLength is reset before decoding, so a failed decode leaves no characters, and the
		// method returns false.
		contentLength = 0;
		if (!TextUtils.isEmpty(dataString)) {
			char[] chars = dataString.toCharArray();
			contentLength = chars.length;
			// Offsets accumulate from the window's file offset. For example, GBK "a中b" read at
			// byte 1000 gives positions 1000, 1001 and 1003.
			int position = bytesStart + paragraphStart;
			char ch;
			for (int i = 0; i < contentLength; i++) {
				ch = chars[i];
				charArray[i] = ch;
				positionArray[i] = position;
				position += getCharByteLength(ch);
			}
			result = true;
		}
		return result;
	}
	
	/**
	 * 获取字符的字节长度
	 * @param ch 字符
	 * @return byteLength 字节长度
	 * */
	public int getCharByteLength(char ch) {
		// Gives the bytes the character occupied in the file so that setData can build
		// positionArray; an unknown encoding counts 1 byte.
		int byteLength = 1;
		// GBK编码
		if (1 == encoding) {
			// GBK: ASCII takes 1 byte and anything above 0x7F takes 2.
			byteLength = ch > 0x7f ? 2 : 1;
		} 
		// UTF8编码
		else if (3 == encoding) {
			// UTF-8: '中' (U+4E2D) counts 3 bytes, and each half of a surrogate pair counts 2, so
			// the pair totals 4.
			if (ch <= 0x7F)        { byteLength = 1; }
			else if (ch <= 0x7FF)  { byteLength = 2; }
			else if (ch >= 0xD800 && ch <= 0xDFFF) { byteLength = 2; }
			else if (ch <= 0xFFFF) { byteLength = 3; }
			else if (ch <= 0x1FFFFF){ byteLength = 4; }
			else if (ch <= 0x3FFFFFF){ byteLength = 5; }
			else byteLength = 6;
		}
		// Unicode编码
		else if (2 == encoding) {
			byteLength = 2;
		}
		
		return byteLength;
	}
	
	@Override
	protected void onProgressUpdate(Void... values) {
		// Runs on the main thread after each publishProgress, which happens only when
		// addSearchItem accepted the hit.
		if (!isCancelled())
			readCover.updateSearchItems();
	}
	
	@Override
	protected void onPostExecute(Void v) {
		// Reports completion only for a search that ran to its end; a cancelled task stays silent.
		if (!isCancelled())
			readCover.searchEnd();
	}
}
