/*
 * Supplies the reader with paragraphs from a large file by keeping one roughly 100 KB decoded
 * window in a StringBlockStorage. jumpToPosition reads the bytes around a file offset, drops the
 * partial paragraphs at both edges, and loads the rest together with flags for whether the window
 * touches the file's start or end. locationData opens a window at an offset and returns the
 * paragraph found there. The next and previous calls ask the current window first, and only when
 * it has no answer and is not already at that edge of the file do they reload around the given
 * item and re-map its stored index with adjustIndex. Items keep an indexInArray that stays valid
 * across reloads because the storage keeps an offset for it.
 */
package com.dravirio.text;

import com.dravirio.bean.ContentItemBean;
import com.dravirio.read.ContentParagraph;
import com.dravirio.util.PLog;

/**
 * 文件随机存取存储数据类
 * */
public class StringBlockManager {
	/**
	 * Leading bytes skipped before text; positions are never moved below this.
	 */
	public int BOM_LENGTH  = 0;
	/**
	 * Copied from TextHelper; 1 is GBK, 2 is the two-byte encoding, and 3 is UTF-8.
	 */
	public int ENCODING    = 2;
	public int FILE_LENGTH = 0;
	
	private StringBlockStorage stringBlockStorage = null;
	private TextHelper         textHelper         = null;
	
	/**
	 * 构造函数
	 * @param textHelper 文件信息描述对象
	 * */
	public StringBlockManager(TextHelper textHelper) {
		this.textHelper  = textHelper;
		this.FILE_LENGTH = textHelper.getFileLength();
		this.BOM_LENGTH  = textHelper.BOM_LENGTH;
		this.ENCODING    = textHelper.ENCODING;
		stringBlockStorage = new StringBlockStorage(ENCODING);
	}
	
	/**
	 * 根据给定位置定位数据
	 * @param position 文件开始位置
	 * @return ContentParagraph 根据起始位置取出的数据第一段落信息
	 * */
	public ContentParagraph locationData(int position) {
		// Passing -1,-1 sets the index offset to 0, so the array index found next is also the
		// index stored in items.
		ContentParagraph result = null;
		// 读取当前位置前后最大范围字节数据
		if (jumpToPosition(position)) {
			// 根据文件开始位置得到需要的存储字节索引
			stringBlockStorage.adjustIndex(-1, -1);
			// Steps back to the start of the paragraph holding position, so reading resumes at a
			// paragraph boundary.
			int startIndex = stringBlockStorage.getEnterIndexBackword(position);
			// 取出本段落书内容数据
			result = stringBlockStorage.getNextParagraph(startIndex);
		}
		return result;
	}
	
	/**
	 * 根据指定当前段落位置获取下一段文本信息
	 * @param contentItemBean 一个段落位置元素
	 * @return paragraph 段落
	 * */
	public ContentParagraph getNextParagraphAffterEnter(ContentItemBean contentItemBean) {
		// A null result from the storage means either no further paragraph or the end of the
		// loaded window; only the second case triggers a reload.
		ContentParagraph result = stringBlockStorage.getNextParagraphAffterEnter(contentItemBean);
		// 没有下一段落接着向后读取文件数据
		if (result == null && !stringBlockStorage.hasEnd) {
			// 读取当前位置前后最大范围字节数据
			if (jumpToPosition(contentItemBean.filePosition)) {
				// 根据文件开始位置得到需要的存储字节索引
				stringBlockStorage.adjustIndex(contentItemBean.indexInArray, contentItemBean.filePosition);
				// After reloading around the item's file position, adjustIndex maps the item's old
				// indexInArray onto its new array slot before retrying.
				result = stringBlockStorage.getNextParagraphAffterEnter(contentItemBean);
			}
		}
		return result;
	}
	/**
	 * 根据指定当前段落位置获取上一段文本信息
	 * @param contentItemBean 一个段落位置元素
	 * @return paragraph 段落
	 * */
	public ContentParagraph getPreviousParagraphBeforeEnter(ContentItemBean contentItemBean) {
		// Mirrors the forward case, using hasStart to tell the file's start apart from the
		// window's start.
		ContentParagraph result = stringBlockStorage.getPreviousParagraphBeforeEnter(contentItemBean);
		// 没有上一段落接着向前读取文件数据
		if (result == null && !stringBlockStorage.hasStart) {
			// 读取当前位置前后最大范围字节数据
			if (jumpToPosition(contentItemBean.filePosition)) {
				// 根据文件开始位置得到需要的存储字节索引
				stringBlockStorage.adjustIndex(contentItemBean.indexInArray, contentItemBean.filePosition);
				result = stringBlockStorage.getPreviousParagraphBeforeEnter(contentItemBean);
			}
		}
		return result;
	}
	
	/**
	 * 根据指定文件位置信息获取有浮点小数的百分值获取对应位置的实际文件指针字节
	 * @param percent 百分位置
	 * @return int 指针位置
	 * */
	public int getFilePosition(float percent) {
		// Converts a percentage to a byte offset, e.g. 25.5 percent of a 1000000-byte file gives
		// 255000.
		return (int) (textHelper.getFileLength() * percent / 100);
	}
	
	/**
	 * 获取文件信息描述对象
	 * @return TextHelper 文件信息
	 * */
	public TextHelper getTextSource() {
		return textHelper;
	}
	
	/**
	 * 跳到文件的指定位置，读取此点附近的一大段字节的文字，选择这样做
	 * 主要是为了使屏幕能够寻找到段落的开头，如<br />
	 *   中国 语言<br />
	 *   你好 QQ<br />
	 * 这里仅做一个简单的处理，使用\r和\n来判断一个段落的开头
	 * @param position p位置
	 * @return 是否成功设置数据
	 * */
	public boolean jumpToPosition(int position) {
		// Each call decodes up to ARRAY_LENGTH bytes, so reloads are logged.
		PLog.i("发生一次数据获取");
		
		// Kept local and copied into the storage only if the new window loads, so a failed load
		// leaves the old flags in place.
		boolean hasStart = false;
		boolean hasEnd   = false;
		
		// 如果设置的的范围大于了文件的结尾
		if (position >= FILE_LENGTH) position = FILE_LENGTH - 100;
		
		// 段落的开始位置
		int start = 0;
		
		// 位置不能在BOM之前
		position = Math.max(position, BOM_LENGTH);
		
		// 文件指针开始处
		int bytesStart;
		
		// 取出数据
		byte[] tempBytes;
		
		// Within half a window of the BOM the read starts at the BOM, marks the file start, and
		// skips only the leading line breaks, since nothing before it can be a partial paragraph.
		if (position == BOM_LENGTH || position - StringBlockStorage.ARRAY_LENGTH / 2 <= BOM_LENGTH) {
			start      = 0;
			bytesStart = BOM_LENGTH;
			tempBytes  = textHelper.getByte(bytesStart, StringBlockStorage.ARRAY_LENGTH);
			hasStart   = true;
			
			// 调整跳过段首换行符标记
			switch (ENCODING) {
				case 1:
				case 3:
					while (start < tempBytes.length && (tempBytes[start] == '\r' || tempBytes[start] == '\n')) {
						start++;
					}
					break;
				case 2:
					// 计算需要向后移动的字节数，以确定字节针对Unicode多字节2对齐
					if (bytesStart % 2 == 1) start = 1;
					while (start < tempBytes.length && (tempBytes[start] == '\r' || tempBytes[start] == '\n')) {
						start += 2;
					}
					break;
			}
		} else {
			// 根据设定位置获取一大段文本的段落
			bytesStart = position - StringBlockStorage.ARRAY_LENGTH / 2;
			// Centres the window on position, e.g. position 300000 reads from 248800. The first
			// bytes may belong to a paragraph that started earlier.
			tempBytes  = textHelper.getByte(bytesStart, StringBlockStorage.ARRAY_LENGTH);
			
			// 是否已经越过换行符
			boolean haveEnterStart = false;
			// 跳过开头不完整的段落，找到下一段落的开头
			switch (ENCODING) {
				case 1:
				case 3:
					// start moves past the first run of line breaks to the first byte after it,
					// dropping the leading partial paragraph.
					for (; start < tempBytes.length; start++) {
						if (tempBytes[start] == '\r' || tempBytes[start] == '\n') {
							haveEnterStart = true;
						} else if (haveEnterStart) {
							break;
						}
					}
					break;
				case 2:
					// 计算需要向后移动的字节数，以确定字节针对Unicode多字节2对齐
					if (bytesStart % 2 == 1) start = 1;
					// For encoding 2, start begins at 0 or 1 so that bytesStart + start is even,
					// and moves in 2-byte steps.
					for (; start < tempBytes.length; start += 2) {
						if (tempBytes[start] == '\r' || tempBytes[start] == '\n') {
							haveEnterStart = true;
						} else if (haveEnterStart) {
							break;
						}
					}
					break;
			}
		}
		
		// 计算段落的结束位置
		int end = tempBytes.length - 1;
		
		// A window reaching FILE_LENGTH marks the file end and trims only the trailing line
		// breaks.
		if (bytesStart + StringBlockStorage.ARRAY_LENGTH >= FILE_LENGTH) {
			// 文件中最后一段文本，跳过尾部换行符标记
			hasEnd = true;
			switch (ENCODING) {
				case 1:
				case 3:
					while (end >= 0 && (tempBytes[end] == '\r' || tempBytes[end] == '\n')) {
						end--;
					}
					break;
				case 2:
					// 计算需要向前移动的字节数，以确定字节针对Unicode多字节2对齐
					end = bytesStart % 2 == 1 ? end - 2 : end - 3;
					while (end >= 0 && (tempBytes[end] == '\r' || tempBytes[end] == '\n')) {
						end -= 2;
					}
					break;
			}
		} else {
			// 是否找到一段结束标记
			boolean haveEnterEnd = false;
			// 不是文件中最后一段文本时，向前舍去尾部不完整的段落
			switch (ENCODING) {
				// Otherwise end steps back through any trailing text and the last run of line
				// breaks, stopping on the last character of the previous paragraph, so the cut-off
				// tail is dropped.
				case 1:
				case 3:
					for (; end >= 0; end--) {
						if (tempBytes[end] == '\r' || tempBytes[end] == '\n') {
							haveEnterEnd = true;
						} else if (haveEnterEnd) {
							break;
						}
					}
					break;
				case 2:
					// 计算需要向前移动的字节数，以确定字节针对Unicode多字节2对齐
					end = bytesStart % 2 == 1 ? end - 2 : end - 3;
					// Same aligned start index as in SearchInText: bytesStart + end is even when
					// the window length is even, then end moves in 2-byte steps.
					for (; end >= 0; end -= 2) {
						if (tempBytes[end] == '\r' || tempBytes[end] == '\n') {
							haveEnterEnd = true;
						} else if (haveEnterEnd) {
							break;
						}
					}
					break;
			}
		}
		
		// Fails if trimming left no range or nothing decoded; the storage's old flags then stay as
		// they were.
		boolean result = false;
		
		// 设置需要的数据
		if (end - start > 0 && stringBlockStorage.setData(tempBytes, bytesStart, start, end)) {
			stringBlockStorage.hasStart = hasStart;
			stringBlockStorage.hasEnd   = hasEnd;
			result = true;
		}
		
		return result;
	}
	
	/**
	 * 回收对象
	 * */
	public void recycle() {
		// The field is not cleared, so a second call calls destroy again.
		if (textHelper != null) {
			textHelper.destroy();
		}
	}
}
