package com.fenrora.core.util;

import com.fenrora.api.BaseConstants;
import com.fenrora.reader.UmdDocument;
import com.dravirio.log.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.zip.Inflater;

/**
 * 全文搜索：在后台线程里按块读取文字（txt 文件或 UMD 的文字块），把每个匹配的字节位置交给监听者。
 * 编码与阅读器相同：1 GBK，2 UTF-16LE，3 UTF-8。
 */
public class TextPaginator implements Runnable {
	private static final String TAG = "TextPaginator";
	private static final int CHUNK_SIZE = 64 * 1024;

	/** 搜索的监听者 */
	public interface PaginationListener {
		/** 找到一处，offset 为字节位置；返回 true 时停止搜索 */
		boolean onMatch(int offset, String keyword);

		void onSearchStart();

		void onSearchFinish();
	}

	private final PaginationListener listener;
	private String path;
	private UmdDocument parser;
	private int encoding = BaseConstants.ENCODE_UTF8;
	private int startOffset = 0;
	private boolean firstOnly = false;
	private String keyword;
	private volatile boolean cancelled = false;

	public TextPaginator(UmdDocument parser, PaginationListener listener) {
		this.parser = parser;
		this.listener = listener;
		this.encoding = BaseConstants.ENCODE_UNICODE;
	}

	public TextPaginator(String path, PaginationListener listener) {
		this.path = path;
		this.listener = listener;
	}

	/** 编码、开始搜索的字节位置、是否找到第一处就停止 */
	public void configure(int encoding, int startOffset, boolean firstOnly) {
		// UMD 的文字总是 UTF-16LE
		if (parser == null) {
			this.encoding = encoding;
		}
		this.startOffset = Math.max(0, startOffset);
		this.firstOnly = firstOnly;
	}

	public void start(String keyword) {
		this.keyword = keyword;
		cancelled = false;
		listener.onSearchStart();
		new Thread(this, TAG).start();
	}

	public void cancel() {
		cancelled = true;
	}

	private Charset charset() {
		return Charset.forName(encoding == BaseConstants.ENCODE_GBK ? "GBK" : encoding == BaseConstants.ENCODE_UNICODE ? "UTF-16LE" : "UTF-8");
	}

	@Override
	public void run() {
		try {
			if (parser != null) {
				searchBytes(inflateUmdText(), 0);
			} else {
				RandomAccessFile file = new RandomAccessFile(path, "r");
				try {
					long length = file.length();
					int pos = startOffset;
					byte[] buffer = new byte[CHUNK_SIZE];
					while (!cancelled && pos < length) {
						file.seek(pos);
						int read = file.read(buffer);
						if (read <= 0) {
							break;
						}
						int end = read;
						if (pos + read < length) {
							end = cutAtLineEnd(buffer, read);
						}
						byte[] chunk = new byte[end];
						System.arraycopy(buffer, 0, chunk, 0, end);
						if (searchBytes(chunk, pos)) {
							break;
						}
						pos += end;
					}
				} finally {
					file.close();
				}
			}
		} catch (Exception e) {
			AppLog.logError(TAG, "search failed: " + e);
		}
		listener.onSearchFinish();
	}

	/** 块结尾截到最后一个换行之后，避免截断字符；没有换行时截到完整字符的边界 */
	private int cutAtLineEnd(byte[] b, int len) {
		for (int i = len - 1; i > 0; i--) {
			if (b[i] == '\n' && (encoding != BaseConstants.ENCODE_UNICODE || (i % 2 == 0 && i + 1 < len))) {
				return encoding == BaseConstants.ENCODE_UNICODE ? i + 2 : i + 1;
			}
		}
		int end = len;
		if (encoding == BaseConstants.ENCODE_UNICODE) {
			end = len / 2 * 2;
		} else if (encoding == BaseConstants.ENCODE_UTF8) {
			while (end > 1 && (b[end - 1] & 0xC0) == 0x80) {
				end--;
			}
			end--;
		} else {
			while (end > 1 && (b[end - 1] & 0x80) != 0) {
				end--;
			}
		}
		return Math.max(1, end);
	}

	/** 在一块字节里找关键字，返回是否应停止 */
	private boolean searchBytes(byte[] chunk, int base) {
		Charset cs = charset();
		String text = new String(chunk, cs);
		int from = 0;
		int index;
		while (!cancelled && (index = text.indexOf(keyword, from)) >= 0) {
			int offset = base + text.substring(0, index).getBytes(cs).length;
			if (offset >= startOffset) {
				if (listener.onMatch(offset, keyword) || firstOnly) {
					return true;
				}
			}
			from = index + keyword.length();
		}
		return cancelled;
	}

	/** 解压 UMD 的全部文字块（每块解压后 0x8000 字节） */
	private byte[] inflateUmdText() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[0x8000];
		for (int i = 0; i < parser.getBlockCount() && !cancelled; i++) {
			byte[] block = parser.readDataBlock(i);
			if (block == null) {
				break;
			}
			Inflater inflater = new Inflater();
			inflater.setInput(block);
			int n;
			while (!inflater.finished() && (n = inflater.inflate(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			inflater.end();
		}
		return out.toByteArray();
	}
}
