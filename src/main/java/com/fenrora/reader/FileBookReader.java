/*
 * Serves a single downloaded chapter, the file TEMP_DIR/bookId/cId, as a ContentSource.
 * loadEncoding restores position and encoding from reading history, or sniffs them from the first
 * 1024 bytes of fileStore. readChunk ignores its size arguments and returns the whole file on each
 * call.
 */
package com.fenrora.reader;

import android.content.Context;

import cn.tormedex.sdk.AkBookInfo;

import com.fenrora.api.BaseConstants;
import com.fenrora.core.util.AppPaths;
import com.fenrora.data.HistoryManager;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.util.ArchiveEntryReader;
import com.fenrora.util.TextUtils2;

import java.io.File;

/**
 * Content source that reads a downloaded chapter of an {@link AkBookInfo} from the temp directory.
 */
public class FileBookReader extends ContentSource {
    public static final int PROBE_SIZE = 100 * 1024;
	private int offset=0;
	private ArchiveEntryReader fileStore;
	private AkBookInfo bookInfo;
	public FileBookReader(Context c, AkBookInfo bookInfo, ArchiveEntryReader fileStore) {
		this.bookInfo = bookInfo;
		// Chapters are saved as UTF-8, so encoding is preset to 3, also for a chapter not there yet.
		encoding = BaseConstants.ENCODE_UTF8;
		this.fileStore = fileStore;
	}

	@Override
	public int getContentLength() {
		File f = new File(AppPaths.TEMP_DIR+bookInfo.bookId+"/"+bookInfo.cId);
		if (f.exists() && f.canRead()) {
			return (int) f.length();
		} else {
			// 3 is the length of the three-space chunk that readChunk returns when the file is
			// missing.
			return 3;
		}
	}

	@Override
	public boolean loadEncoding(Context c, String fullpath) {
		boolean result = true;
		ReaderHistoryBean rh = HistoryManager.getRecordByPath(c, fullpath);
		// A saved record wins, so the bytes are not examined.
		if (rh!=null) {
			readPosition = rh.getLastReaderPosition();
			bom = rh.getBom();
			encoding = rh.getEncoding();
		} else {
			fileStore.skipTo(0l);
			byte[] bs = fileStore.readBytes(1024);
			try {
				// At least three bytes are needed for the checks; fewer, or none, returns false
				// and keeps the preset encoding.
				if(bs!=null && bs.length>2) {
					if (bs[0]==(byte)0xff && bs[1]==(byte)0xfe) {
						encoding = BaseConstants.ENCODE_UNICODE;
						bom = 2;
					} else if (bs[0]==(byte)0xef && bs[1]==(byte)0xbb && bs[2]==(byte)0xbf) {
						encoding = BaseConstants.ENCODE_UTF8;
						bom = 3;
					} else {
						if (TextUtils2.isValidUtf8(bs)) {
							encoding = BaseConstants.ENCODE_UTF8;
						} else {
							encoding = BaseConstants.ENCODE_GBK;
						}
						bom = 0;
					}
					// Reading starts after the BOM: FF FE gives 2, EF BB BF gives 3, and text
					// without a BOM starts at 0.
					readPosition = bom;
				} else {
					result = false;
				}
			} catch (Exception e) {
				result = false;
			}
		}
		return result;
	}

	@Override
	public byte[] readChunk(int msize, int overlap) {
		byte[] chunk = ArchiveEntryReader.readFileBytes(AppPaths.TEMP_DIR+bookInfo.bookId+"/"+bookInfo.cId);
		if (chunk==null) {
				chunk = "   ".getBytes();
		}
		return chunk;
	}

	@Override
	public void close() {
	}
}
