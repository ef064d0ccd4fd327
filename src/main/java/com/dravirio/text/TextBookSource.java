/*
 * Supplies a plain-text book to the reader as raw bytes from an ArchiveEntryReader, and decides
 * both its encoding and the byte offset where the text starts. open either restores the read
 * position, start offset and encoding from a saved history record, or works them out from the
 * first 1024 bytes. readBytes and getLength then go straight through the same reader.
 */
package com.dravirio.text;

import android.content.Context;

import com.fenrora.api.BaseConstants;
import com.fenrora.data.HistoryManager;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.util.ArchiveEntryReader;
import com.fenrora.util.TextUtils2;

/**
 * TXT格式的电子图书
 * 
 */
public class TextBookSource extends TextSource {

	/**
	 * TXT阅读器
	 */
	public ArchiveEntryReader reader = null;
	
	/**
	 * 构造TXT文档
	 * @param reader 阅读器
	 */
	public TextBookSource(ArchiveEntryReader reader) {
		this.reader = reader;
	}

	@Override
	public int getLength(){
		return reader.getLength();
	}
	
	@Override
	public boolean open(Context context, String path){
		// 先从历史记录中加载
		boolean success = true;
		// When a history record exists, no bytes are read and the encoding check below is skipped
		// entirely.
		ReaderHistoryBean data = HistoryManager
				.getRecordByPath(context, path);
		if (data != null) {
			lastReadPosition = data.getLastReaderPosition();
			startPos = data.getBom();
			encoding = data.getEncoding();
		} else {
			// 读取头部内容，检测BOM信息
			reader.skipTo(0);
			byte[] temp = reader.readBytes(1024);
			if(temp == null)
				return false;

			// 判断文本编码
			try {
				// 检测boom
				if (temp.length > 2){
					// Checks run in this order: the FF FE mark (skip 2 bytes), the UTF-8 byte
					// order mark EF BB BF (skip 3), bytes that pass the UTF-8 check (skip 0), else
					// GBK. E.g. a file starting EF BB BF 41 gives UTF-8 with startPos 3.
					if (temp[0] == (byte) 0xFF && temp[1] == (byte) 0xFE) {
						encoding = BaseConstants.ENCODE_UNICODE;
						startPos = 2;
					} else if (temp[0] == (byte) 0xEF && temp[1] == (byte) 0xBB
							&& temp[2] == (byte) 0xBF) {
						encoding = BaseConstants.ENCODE_UTF8;
						startPos = 3;
					} else if(TextUtils2.isValidUtf8(temp)){
						encoding = BaseConstants.ENCODE_UTF8;
						startPos = 0;
					} else {
						encoding = BaseConstants.ENCODE_GBK;
						startPos = 0;
					}
					// Reading begins at the first text byte, after any mark.
					lastReadPosition = startPos;
				}else{
					// A source shorter than three bytes fails the open.
					success = false;
				}
			} catch (Exception e) {
				success = false;
			}
		}
		return success;
	}


	@Override
	public byte[] readBytes(int start, int length) {
		// Seeks and then reads, so each call moves the shared reader. start is an absolute byte
		// offset, and startPos is not added here.
		reader.skipTo(start);
		return reader.readBytes(length);
	}
 
	@Override
	public void close() {
		if(reader != null) reader.close();
	}

}
