/*
 * Holds one decoded window of file text and splits it into paragraphs of ContentItemBean words and
 * characters. setData decodes bytes into charArray and records each character's absolute byte
 * offset in positionArray. Items hold a virtual index equal to the array index plus indexAdjust;
 * adjustIndex changes indexAdjust after a reload so that virtual indices already handed out still
 * land on the same characters. getNextParagraph does the splitting, and the next and previous
 * methods first find a paragraph boundary and then call it. hasStart and hasEnd are set by
 * StringBlockManager and mark paragraphs at the file's edges.
 */
package com.dravirio.text;

import android.text.TextUtils;

import com.fenrora.util.StringUtil;
import com.dravirio.bean.ContentItemBean;
import com.dravirio.read.ContentParagraph;

import java.io.UnsupportedEncodingException;

public class StringBlockStorage {
	/**
	 * Window size in bytes and array capacity; the number of decoded characters must not exceed
	 * it.
	 */
	public final static int ARRAY_LENGTH = 100 * 1024;
	
	private int     encoding      = 2;
	private char[]  charArray     = null; // 读出字符存储数组
	private int[]   positionArray = null; // 读取字符字节位置索引数组
	private int     blockLength   = 0;    // 字符数组有效长度
	/**
	 * Virtual index minus this value gives the charArray index; it is 0 right after a fresh
	 * location.
	 */
	private int     indexAdjust   = 0;    // 获取段落时对应charArray起始点调整值
	
	// 标记是否为文件的开头段落
	public  boolean hasStart      = false;
	// 标记是否为文件的尾部段落（不包括文件尾部换行回车符）
	public  boolean hasEnd        = false;
	
	
	/**
	 * encoding uses the same codes as StringBlockManager.ENCODING: 1 is GBK, 2 is the two-byte
	 * encoding, and 3 is UTF-8.
	 */
	public StringBlockStorage(int encoding) {
		charArray        = new char[ARRAY_LENGTH];
		positionArray    = new int[ARRAY_LENGTH];
		this.encoding    = encoding;
	}
	
	/**
	 * 调整一个索引和当前charArray[arrayIndex]对应文件指针filePosition
	 * @param arrayIndex 数组中位置
	 * @param filePosition 对应filePosition文件中指针位置
	 * */
	public void adjustIndex(int arrayIndex, int filePosition) {
		// 重新计算调整值
		if (arrayIndex < 0 || filePosition < 0) {
			// Either argument negative means a fresh window whose virtual indices equal array
			// indices.
			indexAdjust = 0;
		} 
		else {
			for (int i = 0; i < blockLength; i++) {
				if (positionArray[i] >= filePosition) {
					// The first character at or after filePosition takes the old virtual index.
					// For example, an item with index 5000 found at slot 1200 gives indexAdjust
					// 3800, so 5000 maps back to 1200. If no character qualifies, indexAdjust is
					// unchanged.
					indexAdjust = arrayIndex - i;
					break;
				}
			}
		}
	}
	
	/**
	 * 根据文件位置向前寻找段落开始位置
	 * @param filePosition 数据所在的文件指针位置
	 * */
	public int getEnterIndexBackword(int filePosition) {
		// 用来存储本段在数据块中位置
		int point = 0;
		
		// 当前指针所指数据在本数据块起始之后才需要查找，否则返回起始的索引
		if (filePosition > positionArray[0]) {
			// 如果当前指针所指数据在本数据块末尾之后直接取最后的索引
			if (filePosition >= positionArray[blockLength - 1]) {
				// Needs a loaded block: with blockLength 0 this index is -1. Positions strictly
				// increase because each character takes at least one byte, which the binary search
				// relies on.
				point = blockLength - 1;
			}
			else {
				// 采用二分法查找提高寻找速度
				int start = 0, end = blockLength - 1;
				// On an exact hit start and end meet and the loop ends with end on that character;
				// otherwise end settles on a slot bracketing filePosition.
				while (end - start > 1) {
					point = (start + end) / 2;
					if (positionArray[point] > filePosition) {
						end = point;
					}
					else if (positionArray[point] < filePosition) {
						start = point;
					}
					else {
						start = point;
						end = point;
					}
				}
				
				point = end;
			}
			
			// 是否跳过一段文字
			boolean isSkipParagraph = false;
			// 向前找到段落开始位置
			for (; point > 0; point--) {
				// Walks left through line breaks and then through text; the first break found
				// after some text marks the paragraph start. Starting on a break therefore yields
				// the start of the paragraph before it. If no break is found, point reaches 0.
				char tempChar = charArray[point];
				// 找到换行符之后找出第一个前面不是换行符的字符位置
				if (tempChar == '\r' || tempChar == '\n') {
					// 只有跳过一段文字后才能记录段落开始位置
					if (isSkipParagraph) {
						point++;
						break;
					}
				}
				// 找到指定指针位置之前的段落标识位置索引
				else {
					isSkipParagraph = true;
				}
			}
		}
		
		return point;
	}
	
	/**
	 * 获取数据块中最后一个字符的文件指针位置
	 * @return position
	 * */
	public int getLastPosition() {
		// Needs blockLength greater than 0.
		return positionArray[blockLength - 1];
	}
	
	/**
	 * 获取实际字节索引
	 * @param index 索引位置
	 * @return postion
	 * */
	public int getPositionByIndex(int index) {
		return positionArray[index];
	}
	
	/**
	 * 根据指定当前段落位置获取下一段文本信息
	 * @param contentItemBean 一个段落位置元素
	 * @return paragraph 段落
	 * */
	public ContentParagraph getNextParagraphAffterEnter(ContentItemBean contentItemBean) {
		// 换算为charArray中的下标
		int arrayIndex = contentItemBean.indexInArray - indexAdjust;
		// 找到段落尾部
		for (; arrayIndex < blockLength; arrayIndex++) {
			// Scans to the first break after the item. If none exists, arrayIndex ends at
			// blockLength, getNextParagraph finds nothing and returns null, and that null makes
			// the manager reload.
			char tempChar = charArray[arrayIndex];
			if (tempChar == '\r' || tempChar == '\n')
				break;
		}

		// Starts one past the break; getNextParagraph skips any further breaks itself.
		return getNextParagraph(indexAdjust + arrayIndex + 1);
	}
	
	/**
	 * 根据指定当前段落位置获取上一段文本信息
	 * @param contentItemBean 一个段落位置元素
	 * @return paragraph 段落
	 * */
	public ContentParagraph getPreviousParagraphBeforeEnter(ContentItemBean contentItemBean) {
	    // 换算为charArray中的下标
		int arrayIndex = contentItemBean.indexInArray - indexAdjust;
		// Steps left of the item, skips the breaks before it, then skips the previous paragraph's
		// text to the break before that text or to -1, so the result starts at index 0 when no
		// break is found.
		arrayIndex--;
		// 从前一段段尾部向前寻找起始部位
		for (; arrayIndex >= 0; arrayIndex--) {
			char tempChar = charArray[arrayIndex];
			// 找到前一段最后一个文字
			if (tempChar != '\r' && tempChar != '\n')
				break;
		}
		// 找到上一段的段首
		for (; arrayIndex >= 0; arrayIndex--) {
			char tempChar = charArray[arrayIndex];
			if (tempChar == '\r' || tempChar == '\n')
				break;
		}
		return getNextParagraph(indexAdjust + arrayIndex + 1);
	}
	
	/**
	 * 从指定位置开始获取一个段落数据对象
	 * @param arrayIndex 本段落所在数组起始位置
	 * @return paragraph 段落，没有可显示内容时为null
	 * */
	public ContentParagraph getNextParagraph(int arrayIndex) {
		// 本段落对象
		StringBuilder wordStringBuilder = new StringBuilder();
		// Gathers ASCII letters, digits and apostrophes that follow them into one word item; every
		// other non-break character (CJK, space, punctuation) becomes its own item. For example,
		// "don't stop!" yields "don't", " ", "stop" and "!".
		TextParagraph paragraph = new TextParagraph();
		
		// 当前单词或字符内容项对象
		ContentItemBean  tempContentItem = null;
		// 当前单词或字符的起始下标
		int startIndex = 0;

		// 记录开始指针
		int point = 0;
		
		// 换算为charArray中的下标
		point = arrayIndex - indexAdjust;
		char tempChar = 0;
		
		// Line breaks before any content are skipped; the first break after content ends the
		// paragraph, so point is where the scan stopped.
		for (; point < blockLength; point++) {
			tempChar = charArray[point];
			if (tempChar == '\r' || tempChar == '\n') {
				// 已有内容时遇到换行符则本段落结束
				if (paragraph.hasShowContent())
					break;
			} else {
				// 构建一个新的单词字符对象
				if (tempContentItem == null) {
					// 由于不完整单词的存储，构建一个新的存储字符单词
					tempContentItem = new ContentItemBean();
					// startIndex marks the first character of the pending item, giving its
					// filePosition and virtual index.
					startIndex = point;
				}
				
				if ((charArray[point] >= '0' && charArray[point] <= '9')
					|| (charArray[point] >= 'A' && charArray[point] <= 'Z')
					|| (charArray[point] >= 'a' && charArray[point] <= 'z')
					|| (wordStringBuilder.length() > 0 && charArray[point] == '\'')) {
					wordStringBuilder.append(charArray[point]);
				}
				// 出现其它字符（有可能是标点符号标记一个单词的结束）
				else {
					// 当字符或单词的缓存区不为空,加入标点符号
					if (wordStringBuilder.length() > 0) {
						// 字符或单词在文件中的位置
						tempContentItem.filePosition = positionArray[startIndex];
						// 一个段落由几个字符组成,为快速字符位置定位存储charArray[]索引
						tempContentItem.indexInArray = indexAdjust + startIndex;
						// 获取字符或单词存储在内容对象中
						tempContentItem.contentString = wordStringBuilder.toString();
						// 清理单词字符缓存区
						wordStringBuilder.delete(0, wordStringBuilder.length());
						
						// 当前字符或单词增加到本段落中
						paragraph.addContentItem(tempContentItem);
						
						// The pending word is flushed first, and a fresh item then takes the
						// current character at this index.
						tempContentItem = new ContentItemBean();
						startIndex = point;
					}
					// 字符或单词在文件中的位置
					tempContentItem.filePosition = positionArray[startIndex];
					// 一个段落由几个字符组成,为快速字符位置定位存储charArray[]索引
					tempContentItem.indexInArray = indexAdjust + startIndex;
					// 获取字符或单词存储在内容对象中
					tempContentItem.contentString = String.valueOf(tempChar);
					// 当前字符或单词增加到本段落中
					paragraph.addContentItem(tempContentItem);
					
					// A null pending item makes the next character start a new one.
					tempContentItem = null;
				}
			}
		}

		// 达到字符末尾,数据暂存到段落中
		if (wordStringBuilder.length() > 0) {
			// 字符或单词在文件中的位置
			tempContentItem.filePosition = positionArray[startIndex];
			// 一个段落由几个字符组成,为快速字符位置定位存储charArray[]索引
			tempContentItem.indexInArray = indexAdjust + startIndex;
			// 获取字符或单词存储在内容对象中
			tempContentItem.contentString = wordStringBuilder.toString();
			// 当前字符或单词增加到本段落中
			paragraph.addContentItem(tempContentItem);
		}
		
		// 段落包含内容才有意义返回段落对象
		if (paragraph.hasShowContent()) {
			// 段落是所在文件尾部
			if (hasEnd && blockLength == point) {
				// Only a paragraph whose scan reached the end of a block flagged hasEnd is marked
				// as the file's end.
				paragraph.setPartEnd(true);
			}
			// 段落是所在文件开始
			else if (hasStart && point == 0){
				paragraph.setPartStart(true);
			}
		} else {
			// Null means the range held only line breaks or nothing at all; callers treat it as no
			// paragraph.
			paragraph = null;
		}
		return paragraph;
	}
	
	/**
	 * 设置读取的文件数据
	 * @param dataChar byte[] 读取到的字节数据
	 * @param bytesStart 当前读取字段开始位置字节
	 * @param paragraphStart 本段落开始位置
	 * @param paragraphEnd 本段落结束位置
	 * */
	public boolean setData(byte[] dataChar, int bytesStart, int paragraphStart, int paragraphEnd) {
		// 存储转换字符串
		String dataString = null;
		// 转换为字符串
		try {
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
		// blockLength is cleared before decoding, so a failed decode leaves an empty block and
		// returns false.
		blockLength = 0;
		if (!TextUtils.isEmpty(dataString)) {
			char[] chars = dataString.toCharArray();
			blockLength = chars.length;
			int position = bytesStart + paragraphStart;
			char ch;
			for (int i = 0; i < blockLength; i++) {
				ch = chars[i];
				charArray[i] = ch;
				positionArray[i] = position;
				// Offsets accumulate from bytesStart + paragraphStart using each character's
				// encoded byte length.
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
		int byteLength = 1;
		// GBK编码
		if (1 == encoding) {
			// GBK: ASCII takes 1 byte and anything above 0x7F takes 2.
			byteLength = ch > 0x7f ? 2 : 1;
		} 
		// UTF8编码
		else if (3 == encoding) {
			// UTF-8: a character up to U+007F takes 1 byte, up to U+07FF takes 2, other BMP
			// characters take 3, and each surrogate half counts 2.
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
}
