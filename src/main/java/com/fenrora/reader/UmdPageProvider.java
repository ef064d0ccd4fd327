/*
 * Presents a UMD book as a flat run of uncompressed UTF-16 text that readChunk serves by byte
 * offset. loadEncoding must run first: it parses the header, stores chapter marks if none are
 * saved for the path, saves the cover, and creates or restores a reading-history record. readChunk
 * maps an offset to a 32 KiB block, inflates that block's compressed segment through decodeBlock,
 * and caches both the current block and the one after it, so reads in order across a boundary do
 * not inflate twice.
 */
package com.fenrora.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenrora.api.BaseConstants;
import com.fenrora.core.util.AppPaths;
import com.fenrora.data.ChapterPointStore;
import com.fenrora.data.HistoryManager;
import com.fenrora.mine.BookSyncTask;
import com.fenrora.reader.bean.MarkPointBean;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.res.CoverBuilder;
import com.fenrora.util.ArchiveEntryReader;

import java.io.ByteArrayOutputStream;
import java.util.zip.Inflater;

/**
 * 
 * UMD档的文字分页内容显示
 * 
 *
 */
public class UmdPageProvider extends ContentSource {

	/**
	 * 一段文字内容的长度 UMD格式的话，读取档的区块大小0x8000，所以设定为0x8000
	 */
	private static final int BLOCK_SIZE = 0x8000;

	private UmdDocument parser = null;

	/**
	 * Index and bytes of the inflated block that readChunk serves from; an index of -1 means
	 * nothing is cached.
	 */
	public int currentBlockIndex = -1;
	public int nextBlockIndex = -1;
	/**
	 * nextBlock holds the inflated block after the current one, filled when a read crosses into
	 * it.
	 */
	public byte[] cachedBlock;
	public byte[] nextBlock;

	/**
	 * Creates new reader
	 */
	public UmdPageProvider(ArchiveEntryReader entry) {
		parser = new UmdDocument(entry);
		currentBlockIndex = -1;
		encoding = BaseConstants.ENCODE_UNICODE;
		bom = 0;
	}

	/**
	 * 将所有的段落分隔符(U+2029)替换为换行符
	 * 
	 * @param buff
	 *            byte buffer
	 */
	private void replaceSeparators(byte[] buff) {
		// Steps through aligned little-endian UTF-16 code units; the pair 0x29 0x20 is U+2029, and
		// it becomes the newline unit 0x0A 0x00.
		for (int i = 0; buff != null && i < buff.length - 1; i += 2) {
			if (buff[i] == 0x29 && buff[i + 1] == 0x20) {
				buff[i] = '\n';
				buff[i + 1] = 0;
			}
		}
	}

	/**
	 * 解压一段UMD的压缩文字段落
	 * 
	 * @param pageNumber
	 *            类似于分页BOOK中pageNumber的东西
	 * @return byte buffer
	 */
	private byte[] decodeBlock(int pageNumber) {

		byte[] buffer = null;

		// Check if parser instance is fine and if we have the requested blockNo
		if (parser != null && parser.valid
				&& pageNumber < parser.blockCount && pageNumber >= 0) {
			// Check if we need to handle the last block which is probably only
			// a part of BLOCK_SIZE
			int abyRead = Math.min(parser.fileLength - pageNumber * BLOCK_SIZE,
					BLOCK_SIZE);
			if (abyRead < 0)
				return null;
			// Parser has interface to read chunks of data directly
			byte[] compressedData = parser.readDataBlock(pageNumber);
			Inflater inflater = new Inflater();
			inflater.setInput(compressedData, 0, compressedData.length);

			byte[] result = new byte[abyRead];
			try {
				// A short inflate is treated as a failed block and gives null, so callers never
				// see partial text.
				if (inflater.inflate(result) != abyRead) {
					throw new AssertionError();
				}
			} catch (Exception | AssertionError e) {
				e.printStackTrace();
				return null;
			} finally {
				inflater.end();
			}

			buffer = result;

			// Replace separators
			replaceSeparators(buffer);
		}

		return buffer;
	}

	@Override
	public int getContentLength() {
		return parser.fileLength;
	}

	@Override
	public boolean loadEncoding(Context cx, String path) {
		boolean b=false;
		try {
			parser.parseHeader();
			if (!parser.valid) {
				return false;
			}
			// Chapter marks are built only when none are stored for this path, each pairing a
			// chapter offset with its title.
			if (ChapterPointStore.loadChapterBytes(path) == null) {
				MarkPointBean[] ps = new MarkPointBean[parser.chapterTitles == null ? 0
						: parser.chapterTitles.size()];
				for (int i = 0; i < ps.length; i++) {
					ps[i] = new MarkPointBean(0, 1,
							parser.chapterOffsets.get(i),  parser.chapterTitles.get(i));
				}
				ChapterPointStore.saveChapters(path, ps);
			}
			if (parser.cover != null) {
				try {
					Bitmap bm = BitmapFactory.decodeByteArray(parser.cover,0,
							parser.cover.length);
					CoverBuilder.saveCover(cx,
							AppPaths.RES_DIR, path,bm);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			b=true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (b) {
			ReaderHistoryBean r = HistoryManager.getRecordByPath(
					cx, path);
			// With no history, reading starts at 0, and a new record is saved and handed to a
			// BookSyncTask; otherwise the last position is restored.
			if (r == null) {
				readPosition = 0;
				r = new ReaderHistoryBean(path,
						getContentLength(), encoding);
				r.setBom(bom);
				r.setDocmentsize(parser.fileLength);
				r.setLastReaderPosition(readPosition);
				try {
					HistoryManager.saveRecord(cx, r);
				} catch (Exception e) {
					e.printStackTrace();
				}
				BookSyncTask t = new BookSyncTask(r);
				t.start();
			} else {
				readPosition = r.getLastReaderPosition();
			}
		}
		return b;
	}

	/**
	 * 读取从start开始、长度为length的一段文字内容
	 */
	@Override
	public byte[] readChunk(int start, int length) {
		byte[] b;
		if (start < 0 || start > parser.fileLength) {
			b = null;
		} else {
			// Offsets are rounded down to whole UTF-16 units, and length is cut so the range ends
			// at fileLength.
			int evenStart = start / 2 * 2;
			int pageNumber = start / BLOCK_SIZE;
			length = length / 2 * 2;
			if (length + evenStart > parser.fileLength)
				length = parser.fileLength - evenStart;
			// A needed block already inflated as nextBlock is promoted without inflating it again.
			if (currentBlockIndex != pageNumber) {
				if (nextBlockIndex == pageNumber && nextBlock != null) {
					currentBlockIndex = nextBlockIndex;
					cachedBlock = nextBlock;
					nextBlockIndex = -1;
					nextBlock = null;
				} else {
					currentBlockIndex = pageNumber;
					cachedBlock = decodeBlock(currentBlockIndex);
					if (cachedBlock == null) {
						currentBlockIndex = -1;
						return null;
					}
				}
			}
			// bRead is the number of bytes left in the cached block from evenStart. For start
			// 32767 and length 5, evenStart is 32766, length becomes 4 and bRead is 2: two bytes
			// come from the end of block 0, and two from the start of block 1.
			int bRead = currentBlockIndex * BLOCK_SIZE + cachedBlock.length
					- evenStart;
			ByteArrayOutputStream ost = new ByteArrayOutputStream();
			if (bRead < length) {
				ost.write(cachedBlock, cachedBlock.length - bRead, bRead);
				if (nextBlockIndex != currentBlockIndex + 1 || nextBlock == null) {
					nextBlockIndex = currentBlockIndex + 1;
					nextBlock = decodeBlock(nextBlockIndex);
				}
				ost.write(nextBlock, 0, length - bRead);
			} else {
				ost.write(cachedBlock, cachedBlock.length - bRead, length);
			}
			b = ost.toByteArray();
		}
		return b;
	}

	@Override
	public void close() {
		// Drops both inflated block buffers.
		nextBlock=null;
		cachedBlock=null;
	}

	public UmdDocument getParser() {
		return parser;
	}
}
