/*
 * Reads a chapter from a cache file under the temp directory, named by book id and current chapter
 * id. loadEncoding first reuses the encoding, BOM length and position saved in reading history,
 * and only without a record sniffs the start of the archive entry through the byte reader.
 * getContentLength and readChunk both read the cached chapter file.
 */
package com.fenrora.reader;

import android.content.Context;

import com.fenrora.api.BaseConstants;
import com.fenrora.core.OriReaderActivity;
import com.fenrora.core.util.AppPaths;
import com.fenrora.data.HistoryManager;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.util.ArchiveEntryReader;
import com.fenrora.util.TextUtils2;

import java.io.File;

public class FileContentLoader extends ContentSource {

    private OriReaderActivity.ChapterLoader fileInfo;

    public static final int MAX_PREVIEW_BYTES = 100 * 1024;
    private ArchiveEntryReader byteReader;

    private int readOffset = 0;

    public FileContentLoader(Context mContext, OriReaderActivity.ChapterLoader fileInfo, ArchiveEntryReader reader) {
        this.fileInfo = fileInfo;
        // Without a byte reader the encoding defaults to UTF-8 instead of the base class's UTF-16.
        if (reader == null) {
            this.encoding = BaseConstants.ENCODE_UTF8;

        }
        this.byteReader = reader;
    }

    @Override
    public int getContentLength() {
        String cachePath = AppPaths.TEMP_DIR + fileInfo.bookId + "/" + fileInfo.currentChapterId;
        File file = new File(cachePath);
        // 3 matches the three-space fallback that readChunk returns when the cache file can't be
        // read.
        int sz = 3;
        if (file.exists() && file.canRead()) {
            sz = (int) file.length();
        }
        return sz;
    }

    /**
     * 得到文件编码
     */
    public boolean loadEncoding(Context context, String path) {
        ReaderHistoryBean readerBean = HistoryManager.getOriginalRecordByPath(context, path);
        if (readerBean != null) {
            readPosition = readerBean.getLastReaderPosition();
            bom = readerBean.getBom();
            encoding = readerBean.getEncoding();

        } else {// 假如没有保存
            byteReader.skipTo(0);
            byte[] previewBytes = byteReader.readBytes(1024);
            if (previewBytes == null) {
                return false;
            }
            int testLength = previewBytes.length;
            // Previews of two bytes or fewer count as failure, since the BOM tests below read up
            // to the third byte.
            if (testLength <= 2) {
                return false;
            }
            try {
                // FF FE is the UTF-16 little-endian BOM (2 bytes) and EF BB BF the UTF-8 BOM (3
                // bytes); without either, a preview that passes the UTF-8 check is UTF-8 and
                // anything else is taken as GBK.
                if (testLength > 2 && previewBytes[0] == (byte) 0xff && previewBytes[1] == (byte) 0xfe) {
                    bom = 2;
                    encoding = BaseConstants.ENCODE_UNICODE;
                } else if (testLength > 2 && previewBytes[0] == (byte) 0xef && previewBytes[1] == (byte) 0xbb && previewBytes[2] == (byte) 0xbf) {
                    bom = 3;
                    encoding = BaseConstants.ENCODE_UTF8;

                } else {
                    if (TextUtils2.isValidUtf8(previewBytes)) {
                        encoding = BaseConstants.ENCODE_UTF8;
                    } else {
                        encoding = BaseConstants.ENCODE_GBK;
                    }
                    bom = 0;
                }
                // Reading starts just past the BOM, e.g. at byte 3 for UTF-8 with a BOM, or at 0
                // without one.
                readPosition = bom;// 刚开始读入

            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    public byte[] readChunk(int offset, int cnt) {
        String cachePath = AppPaths.TEMP_DIR + fileInfo.bookId + "/" + fileInfo.currentChapterId;
        // The whole cached chapter is returned; off and cnt don't limit it.
        byte[] data = ArchiveEntryReader.readFileBytes(cachePath);
        if (data != null) {
            return data;
        } else {
            return "   ".getBytes();
        }
    }

    public void close() {

        if (byteReader != null) {

            byteReader.close();
        }
    }


}
