/*
 * Presents a parsed UMD book to the text reader as one UTF-16LE byte stream with no BOM. checkFile
 * parses the UMDFile, stores chapter marks and the cover when needed, and then restores or creates
 * the reading history. getByte serves ranges of the decompressed text by inflating 32 KB blocks on
 * demand and joining them across block boundaries. Offsets and getFileLength both count
 * decompressed document bytes, not bytes of the file on disk.
 */
package com.dravirio.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenrora.api.BaseConstants;
import com.fenrora.core.util.PathHolder;
import com.fenrora.data.ChapterManagement;
import com.fenrora.data.HistoryManagement;
import com.fenrora.reader.UMDFile;
import com.fenrora.reader.bean.MarkPointBean;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.res.CoverBuilder;
import com.fenrora.util.RandomFile;

import java.io.ByteArrayOutputStream;
import java.util.zip.Inflater;

public class UMDHelper extends TextHelper {
    private UMDFile umd = null;
    /**
     * Every block inflates to 0x8000 = 32768 bytes, except the last, which holds the remainder.
     */
    private static final int BLOCKSIZE = 0x8000;

    public UMDHelper(RandomFile raf) {
        super();
        this.umd = new UMDFile(raf);
        super.ENCODING = BaseConstants.ENCODE_UNICODE; // UTF-16LE
        super.BOM_LENGTH = 0;
    }

    public UMDFile getUMDFile() {
        return this.umd;
    }

    @Override
    public boolean checkFile(Context mContext, String fullPath) {
        boolean openSuccessfully = true;
        try {
            this.umd.parse();
            byte[] data = ChapterManagement.loadData(fullPath);
            if (data == null) {//没有章节数据，就写上
                // Chapter marks are written only when none are stored yet; a null title list gives
                // an empty array. Mark i pairs offset i with title i.
                MarkPointBean[] mps = new MarkPointBean[umd.cptitle == null ? 0 : umd.cptitle.size()];
                for (int i = 0; i < mps.length; i++) {
                    MarkPointBean markPointBean = new MarkPointBean(0, 1, umd.cpOffsets.get(i),umd.cptitle.get(i));
                    mps[i] = markPointBean;
                }
                ChapterManagement.writeChapters(fullPath, mps);
            }

            //封面
            if (umd.cover != null) {
                try {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(umd.cover, 0, umd.cover.length);
                    CoverBuilder.saveCover(mContext, PathHolder.RES, fullPath, bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            openSuccessfully = false;
        }

        if (openSuccessfully) {
            ReaderHistoryBean rh = HistoryManagement.findReaderHistory(mContext, fullPath);
            if (rh == null) {
                jumpToPosition = 0;
                // The stored file length is the decompressed document length, because
                // getFileLength returns documentLen.
                rh = new ReaderHistoryBean(fullPath, this.getFileLength(), this.ENCODING);
                rh.setBom(this.BOM_LENGTH);
                rh.setDocmentsize(umd.documentLen);
                rh.setLastReaderPosition(jumpToPosition);
                try {
                    HistoryManagement.addHistory(mContext, rh);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // A book opened before resumes at its saved position.
                jumpToPosition = rh.getLastReaderPosition();
            }
        }
        return openSuccessfully;
    }

    @Override
    public int getFileLength() {
        return this.umd.documentLen;
    }

    @Override
    public byte[] getByte(int offset, int loadLength) {
        // An offset equal to documentLen passes this check and gives an empty array.
        if (offset < 0 || offset > this.umd.documentLen) return null;

        // Both values are rounded down to even numbers so reads never split a two-byte UTF-16LE
        // unit; for example, offset 7 and length 5 become offset 6 and length 4.
        offset = 2 * (offset / 2);//纠偏
        loadLength = 2 * (loadLength / 2);

        if (offset + loadLength > this.umd.documentLen) {
            loadLength = this.umd.documentLen - offset;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int item_offset = offset;
        int item_length = loadLength;
        while (item_length > 0) {
            // For example, offset 40000 is in block 1, at 40000 - 32768 = 7232 inside it.
            int block_num = item_offset / BLOCKSIZE;
            int offset_inside_block = item_offset - block_num * BLOCKSIZE;
            byte[] currentBlockBytes = readBlockData(block_num);
            // If a block is missing or fails to inflate, the loop stops and returns the bytes
            // gathered so far, which may be none.
            if (currentBlockBytes == null) {
                break;
            }
            int read_len = Math.min(item_length, BLOCKSIZE);
            // The read stops at the end of the current block, so the next pass starts at offset 0
            // of the following block.
            read_len = Math.min(read_len, currentBlockBytes.length - offset_inside_block);
            if (read_len <= 0) {
                break;
            }
            baos.write(currentBlockBytes, offset_inside_block, read_len);
            item_offset += read_len;
            item_length -= read_len;
        }
        return baos.toByteArray();
    }


    private byte[] readBlockData(int blockid) {
        if (umd == null || !umd.verify || blockid > umd.maxblockcount || blockid < 0) {
            return null;
        }

        // The last block is shorter: with documentLen 70000, block 2 holds 70000 - 65536 = 4464
        // bytes.
        int decompressedByteCount = this.umd.documentLen - blockid * BLOCKSIZE;
        decompressedByteCount = decompressedByteCount < BLOCKSIZE ? decompressedByteCount : BLOCKSIZE;
        // A block id past the end of the text gives a negative count here.
        if (decompressedByteCount < 0) {
            return null;
        }
        byte[] compressedBytes = umd.getChapter(blockid);//索引从0开始
        if (compressedBytes == null) {
            return null;
        }

        // Decompress the bytes
        Inflater decompresser = new Inflater();
        decompresser.setInput(compressedBytes, 0, compressedBytes.length);
        byte[] decompressedBytes = new byte[decompressedByteCount];
        try {
            // If inflating gives fewer bytes than expected, the block is treated as corrupt and
            // null is returned.
            if (decompresser.inflate(decompressedBytes) != decompressedByteCount) {
                throw new AssertionError();
            }
        } catch (Exception | AssertionError e) {
            e.printStackTrace();
            return null;
        } finally {
            // end() frees the Inflater's native memory on success and on failure.
            decompresser.end();
        }

        //修正
        adjust(decompressedBytes);
        return decompressedBytes;
    }

    /**
     * Rewrites each even-aligned UTF-16LE unit 0x2029 (PARAGRAPH SEPARATOR, stored as 29 20) to a
     * line feed, 0x000A. A lone trailing byte is never checked.
     */
    private void adjust(byte[] bytes) {
        for (int i = 0; bytes != null && i < bytes.length - 1; i += 2) {
            if (bytes[i] == ')' && bytes[i + 1] == 0x20) {
                bytes[i] = 0x0a;
                bytes[i + 1] = 0x00;
            }
        }
    }

    /**
     * There is nothing to release, since each Inflater is already ended inside readBlockData.
     */
    @Override
    public void destroy() {
    }
}
