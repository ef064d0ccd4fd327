/*
 * Serves byte ranges of a UMD book's decompressed text to the TextHelper reader, using UMDFile to
 * find the compressed blocks. checkFile must run first. On first open it parses the file and
 * stores chapter marks and the cover, and every time it restores or creates the reading history.
 * getByte maps an offset to a 32K block and inflates it through readBlockData. It keeps at most
 * two blocks cached, so reads that cross a block edge need no repeated inflation.
 */
package com.fenrora.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenrora.api.BaseConstants;
import com.fenrora.core.util.PathHolder;
import com.fenrora.data.ChapterManagement;
import com.fenrora.data.HistoryManagement;
import com.fenrora.mine.CheckExperience;
import com.fenrora.reader.bean.MarkPointBean;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.res.CoverBuilder;
import com.fenrora.util.RandomFile;

import java.io.ByteArrayOutputStream;
import java.util.zip.Inflater;

/**
 * UMD辅助类
 * 
 */
public class UMDHelper extends TextHelper {

	private static final int BLOCKSIZE = 32 * 1024;// 32K
	private UMDFile umd = null;
	public byte[] currentBlockBytes;
	/**
	 * Two-slot cache: the block being read and its neighbour, each -1 when empty; getByte promotes
	 * the neighbour when a read moves onto it.
	 */
	public int currentBlock = -1;
	public byte[] anotherBlockBytes;
	public int anotherBlock = -1;

	public UMDHelper(RandomFile randomFile) {
		umd = new UMDFile(randomFile);
		currentBlock = -1;
		// UMD的文本编码全部为UCS2/UTF16
		ENCODING = BaseConstants.ENCODE_UNICODE;

		BOM_LENGTH = 0;
	}

	public UMDFile getUMDFile() {
		return umd;
	}

	/**
	 * 扫描一个格式文件，将必要的内容缓存起来
	 * 
	 * @return true 处理成功, false 失败
	 */
	@Override
	public boolean checkFile(Context mContext, String fullPath) {
		boolean openSuccessfully = true;
		try {
			// 测试合法性
			umd.parse();

			// 读取章节信息,以fullPath为名的情况
			byte[] data = ChapterManagement.loadData(fullPath);

			// Marks are built only when none were stored for this path; parse adds one title per
			// offset, so cpOffsets index i matches cptitle index i.
			if (data == null) {
				MarkPointBean[] mps = new MarkPointBean[umd.cptitle == null ? 0 : umd.cptitle.size()];
				for (int i = 0; i < mps.length; i++) {
					MarkPointBean markPointBean = new MarkPointBean(0, 1, umd.cpOffsets.get(i).intValue(),
							umd.cptitle.get(i));
					mps[i] = markPointBean;
				}
				ChapterManagement.writeChapters(fullPath, mps);
			}

			if (umd.cover != null) {
				try {
					Bitmap bitmap = BitmapFactory.decodeByteArray(umd.cover, 0, umd.cover.length);
					CoverBuilder.saveCover(mContext, PathHolder.RES, fullPath, bitmap);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		} catch (Exception ex) {
			ex.printStackTrace();
			openSuccessfully = false;
		}
		// A wrong UMD header does not throw, so this branch still runs; verify then stays false
		// and every block read returns null.
		if (openSuccessfully) {
			ReaderHistoryBean rh = HistoryManagement.findReaderHistory(mContext, fullPath);
			if (rh == null) {
				// A first open starts at offset 0; a known file resumes at its saved position.
				jumpToPosition = 0;
				rh = new ReaderHistoryBean(fullPath, getFileLength(), ENCODING);
				rh.setBom(BOM_LENGTH);
				rh.setDocmentsize(umd.documentLen);
				rh.setLastReaderPosition(jumpToPosition);
				try {
					HistoryManagement.addHistory(mContext, rh);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				new CheckExperience(rh).start();
			} else {
				jumpToPosition = rh.getLastReaderPosition();
			}
		}

		return openSuccessfully;
	}

	/**
	 * 文件长度
	 */
	@Override
	public int getFileLength() {
		return umd.documentLen;
	}

	/**
	 * 如果指定长度比可读长度还多，那就停止到文件结尾
	 */
	@Override
	public byte[] getByte(int startOffset, int length) {

		if (startOffset < 0 || startOffset > umd.documentLen) {
			return null;
		}
		
		int block = startOffset / BLOCKSIZE;
		// The block is picked before rounding; offsets and lengths are then made even so a
		// two-byte character is never split: offset 32769 and length 7 give block 1, offset 32768,
		// length 6.
		startOffset = startOffset / 2 * 2;
		length = length / 2 * 2;
		if (startOffset + length > umd.documentLen) {
			length = umd.documentLen - startOffset;
		}
		if (currentBlock != block) {
			// Reusing the cached neighbour avoids inflating it again when reading moves forward
			// one block.
			if (anotherBlock == block && anotherBlockBytes != null) {
				currentBlock = anotherBlock;
				currentBlockBytes = anotherBlockBytes;
				anotherBlock = -1;
				anotherBlockBytes = null;
			} else {
				currentBlock = block;
				currentBlockBytes = readBlockData(currentBlock);
			}
		}
		if (currentBlockBytes == null) {
			currentBlock = -1;
			return null;
		}
		// rest counts bytes from startOffset to the end of the current block: block 1 holding
		// 32768 bytes with offset 65530 gives 6. A value outside 0..block length means the offset
		// is not in this block.
		int rest = currentBlockBytes.length + currentBlock * BLOCKSIZE - startOffset;
		if (rest < 0 || rest > currentBlockBytes.length) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// A read crossing the block edge takes the tail of this block and the head of the next,
		// cached as anotherBlock; only two blocks are used, so longer requests come back shorter.
		if (rest < length) {
			baos.write(currentBlockBytes, currentBlockBytes.length - rest, rest);
			if (anotherBlock != currentBlock + 1 || anotherBlockBytes == null) {
				anotherBlock = currentBlock + 1;
				anotherBlockBytes = readBlockData(anotherBlock);
			}
			if (anotherBlockBytes != null) {
				baos.write(anotherBlockBytes, 0, Math.min(length - rest, anotherBlockBytes.length));
			}
		} else {
			baos.write(currentBlockBytes, currentBlockBytes.length - rest, length);
		}
		byte[] bytes = baos.toByteArray();
		return bytes;
	}

	private byte[] readBlockData(int blockid) {
		if (umd == null || !umd.verify || blockid >= umd.maxblockcount || blockid < 0) {
			return null;
		}
		byte[] decompressedBytes;
		// UMD的数据是压缩过的,每个块的解开后的长度是32K
		int size = umd.documentLen - blockid * BLOCKSIZE;
		// Every block but the last inflates to 32768 bytes; the last holds the remainder, so
		// documentLen 70000 gives 4464 for block 2.
		size = Math.min(size, BLOCKSIZE);
		if (size < 0) {
			return null;
		}
		// The i-th indexed data block is taken as the i-th 32K slice of the text.
		byte[] b = umd.getChapter(blockid);
		if (b == null) {
			return null;
		}
		Inflater decompresser = new Inflater();
		decompresser.setInput(b, 0, b.length);
		decompressedBytes = new byte[size];
		try {
			// Any output size other than expected is treated as a failed block and returns null;
			// end() in finally frees the inflater's native memory either way.
			if (decompresser.inflate(decompressedBytes) != size) {
				throw new AssertionError();
			}
		} catch (Exception | AssertionError ex) {
			ex.printStackTrace();
			return null;
		} finally {
			decompresser.end();
		}
		adjust(decompressedBytes);
		return decompressedBytes;
	}

	/**
	 * 处理一般段落 替换换行符
	 * 
	 * @param bytes
	 */
	private void adjust(byte[] bytes) {
		// Steps over two-byte units; the pair 0x29 0x20 is the little-endian unit U+2029 and
		// becomes 0x0a 0x00, a newline.
		for (int i = 0; bytes != null && i < bytes.length - 1; i += 2) {
			if (bytes[i] == 0x29 && bytes[i + 1] == 0x20) {
				// 用换行符替换掉自定义的换行标识， 数据共2位
				bytes[i] = 0x0a;
				bytes[i + 1] = 0x00;
			}
		}
	}

	/**
	 * 销毁处理
	 */
	@Override
	public void destroy() {
		// Drops both cached blocks so their memory can be reclaimed.
		anotherBlockBytes = null;
		currentBlockBytes = null;
	}
}
