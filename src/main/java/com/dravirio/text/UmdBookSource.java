/*
 * Presents a UMD book as one continuous byte stream for the reader. open parses the wrapped
 * UmdFile, stores chapter points and a cover when present, and loads or creates the history
 * record. readBytes maps an absolute offset to 32 KB blocks, inflates each needed block whole
 * through readChunk, and copies out the wanted slice. getLength and readBytes depend on open
 * having parsed the file, since length stays -1 until the parser sets it.
 */
package com.dravirio.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenrora.api.BaseConstants;
import com.fenrora.core.util.AppPaths;
import com.fenrora.data.ChapterPointStore;
import com.fenrora.data.HistoryManager;
import com.fenrora.reader.bean.MarkPointBean;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.res.CoverBuilder;
import com.fenrora.util.ArchiveEntryReader;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * UMD电子图书
 * 
 */
public class UmdBookSource extends TextSource {
	
	/**
	 * 分区大小
	 */
	private static final int BLOCK_SIZE = 32 * 1024;
	/**
	 * UMD格式
	 */
	private UmdFile umdFile = null;

	public UmdBookSource( ArchiveEntryReader reader) {
		umdFile = new UmdFile(reader);
		// No detection is done: text starts at offset 0 and always uses the Unicode encoding
		// constant.
		encoding = BaseConstants.ENCODE_UNICODE;
		startPos = 0;
	}
	
	/**
	 * 替换文本内的系统标记
	 * @param data 数据
	 */
	private void replaceMarkers(byte[] data) {
		if (null != data) {
			// Steps in two-byte units from offset 0, so a pair that starts at an odd offset is not
			// replaced. The length - 1 bound keeps a trailing odd byte out of the loop.
			for (int i = 0; i < data.length - 1; i += 2) {
				if (data[i] == 0x29 && data[i + 1] == 0x20) {
					data[i] = 0x0a;
					data[i + 1] = 0x00;
				}
			}
		}

	}
	
	/**
	 * 读取文件分区(32K)
	 * @param i 分区号
	 * @return 分区数据
	 */
	private byte[] readChunk(int i) {
		byte[] data = null;
		if (umdFile != null && umdFile.valid) {
			if (i <= umdFile.chunkCount && i >= 0) {
				// 解压大小，默认是32K
				int dstLen = Math.min(BLOCK_SIZE, umdFile.length - i * BLOCK_SIZE);
				if(dstLen >= 0) {
					// 读取压缩数据
					byte[] srcData = umdFile.getBlock(i);
					if (srcData == null) {
						return null;
					}
					
					// 一口气解压32K或更少的数据
					Inflater dec = new Inflater();
					dec.setInput(srcData, 0, srcData.length);
					data = new byte[dstLen];
					try {
						int inflatedLength = dec.inflate(data);
						// A short inflate is treated as a format error, so the whole block is
						// dropped and null is returned.
						if (inflatedLength != dstLen) {
							throw new DataFormatException();
						}
					} catch (Exception e) {
						e.printStackTrace();
						// end() is called on both the error path and the success path to free the
						// Inflater's native resources.
						dec.end();
						return null;
					}
					dec.end();
					
					// 替换文本内的系统标记
					replaceMarkers(data);
				}
			}
		}
		return data;
	}

	@Override
	public int getLength() {
		return umdFile.length;
	}

	@Override
	public boolean open(Context context, String path) {
		boolean success = false;
		
		// 解析UMD文件
		try {
			umdFile.parse();
			if (!umdFile.valid) {
				return false;
			}
			
			// Chapter points are built only when none are stored for this path yet. Offsets and
			// titles are paired by index, one entry per title.
			if(ChapterPointStore.loadChapterBytes(path) == null) {
				//章节信息
				MarkPointBean[] chapters = null;
				int len = umdFile.chapterTitles == null ? 0 : umdFile.chapterTitles.size();
				chapters = new MarkPointBean[len];
				for(int i = 0; i < chapters.length; i++) {
					chapters[i] = new MarkPointBean(0, 1, umdFile.chapterOffsets.get(i), umdFile.chapterTitles.get(i));
				}
				
				ChapterPointStore.saveChapters(path, chapters);
			}

			// A cover that fails to decode or save is only logged and does not fail the open.
			if (umdFile.cover != null) {
				try {
					//  封面
					Bitmap cover = BitmapFactory.decodeByteArray(umdFile.cover, 0, umdFile.cover.length);
					CoverBuilder.saveCover(context, AppPaths.RES_DIR, path, cover);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		if(success) {
			ReaderHistoryBean data = HistoryManager
					.getRecordByPath(context, path);
			if (data != null) {// 存在历史记录时直接加载历史记录中的信息
				lastReadPosition = data.getLastReaderPosition();
			} else {
				// On a first open, position 0 is saved in a new record together with the encoding,
				// the start offset and the decoded length. A save failure is only logged.
				lastReadPosition = 0;
				ReaderHistoryBean newRecord = new ReaderHistoryBean(path, getLength(), encoding);
				newRecord.setBom(startPos);
				newRecord.setDocmentsize(umdFile.length);
				newRecord.setLastReaderPosition(lastReadPosition);
				try {
					HistoryManager.saveRecord(context, newRecord);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}	
		}

		return success;
	}

	@Override
	public byte[] readBytes(int start, int length) {
		// A start equal to length is accepted and yields an empty array.
		if(start < 0 || start > umdFile.length) return null;
		
		//start, dstLen需为2的倍数
		start = (start / 2) * 2;
		length = (length / 2) * 2;
		if(length + start > umdFile.length) length = umdFile.length - start;
		
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		while(length > 0){
			//计算需要读取的分区
			int index = start / BLOCK_SIZE;
			int offInBlock = start - BLOCK_SIZE * index;
			byte[] tmp = readChunk(index);
			// A missing block ends the loop, so the result can be shorter than requested.
			if (tmp == null) {
				break;
			}
			int nCopied = Math.min(Math.min(length, BLOCK_SIZE), tmp.length - offInBlock);
			if (nCopied <= 0) {
				break;
			}
			bytes.write(tmp, offInBlock, nCopied);
			start += nCopied;
			length -= nCopied;
		}
		return bytes.toByteArray();
	}

	@Override
	public void close() {
	}

	/**
	 * @return the umdFile
	 */
	public UmdFile getUmdFile() {
		return umdFile;
	}

}
