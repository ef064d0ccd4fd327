/*
 * Serves a book's bytes from an ArchiveEntryReader, seeking before each read. On load it either
 * restores encoding, BOM and read position from the saved reading history or sniffs them from the
 * first 1024 bytes.
 */
package com.fenrora.reader;

import android.content.Context;

import com.fenrora.api.BaseConstants;
import com.fenrora.data.HistoryManager;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.util.ArchiveEntryReader;
import com.fenrora.util.TextUtils2;

public class StreamTextSource extends ContentSource {
	public ArchiveEntryReader source = null;

	public StreamTextSource(ArchiveEntryReader readerSource) {
		source = readerSource;
	}

	@Override
	public int getContentLength() {
		return source.getLength();
	}

	@Override
	public boolean loadEncoding(Context context,String bookPath) {
		boolean result = true;
		ReaderHistoryBean historyBean = HistoryManager.getRecordByPath(context,bookPath);
		// Sniffing runs only when there is no history or its encoding is unknown; otherwise the
		// stored values are assigned unchanged.
		if (null == historyBean || historyBean.getEncoding() == BaseConstants.ENCODE_UNKNOW) {
			source.skipTo(0);
			byte[] buffers = source.readBytes(1024);
			if (null == buffers) {
				return false;
			}
			try {
				// A sample of fewer than three bytes fails the load.
				if (buffers.length > 2) {
					if (buffers[0] == (byte) 0xff && buffers[1] == (byte) 0xfe) {
						bom = encoding = BaseConstants.ENCODE_UNICODE;
					} else if (buffers[0] == (byte) 0xef && buffers[1] == (byte) 0xbb
							&& buffers[2] == (byte) 0xbf) {
						bom = encoding = BaseConstants.ENCODE_UTF8;
					} else {
						// With no byte order mark, the sample is tested as UTF-8 and otherwise
						// taken as GBK, and reading starts at offset 0.
						encoding = TextUtils2.isValidUtf8(buffers) ? BaseConstants.ENCODE_UTF8 : BaseConstants.ENCODE_GBK;
						bom = 0;
					}
					readPosition = bom;
				} else {
					return false;
				}
			} catch (Exception e) {
				result = false;
			}
		} else {
			readPosition = historyBean.getLastReaderPosition();
			bom = historyBean.getBom();
			encoding = historyBean.getEncoding();

		}
		return result;
	}

	@Override
	public byte[] readChunk(int position, int length) {
		source.skipTo(position);
		return source.readBytes(length);
	}

	@Override
	public void close() {
		if (null != source) {
			source.close();
		}
	}

}
