/*
 * Serves a chapter's text from a file cached under the temp directory at TEMP/bookId/cId.
 * checkFile sets the encoding, BOM length and start position in one of two ways. It reuses them
 * from reading history when an entry exists; otherwise it sniffs the first 1024 bytes of the
 * RandomFile. getFileLength and getByte read that same cached file, and when it is missing they
 * fall back to a length of 3 and three spaces. The RandomFile passed to the constructor is used
 * only for sniffing.
 */
package com.fenrora.reader;

import android.content.Context;

import cn.tormedex.sdk.AkBookInfo;

import com.fenrora.api.BaseConstants;
import com.fenrora.core.util.PathHolder;
import com.fenrora.data.HistoryManagement;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.util.RandomFile;
import com.fenrora.util.StringUtil;

import java.io.File;

public class AikanHelper extends TextHelper {


    public static final int FILE_SIZE = 1024 * 100;

    private int filesize = 0;

    private RandomFile mRandomFile;

    private AkBookInfo bookInfo;

    public AikanHelper(Context mContext, AkBookInfo bookInfo, RandomFile randomFile) {
        this.bookInfo = bookInfo;
        // Without a RandomFile there are no bytes to sniff, so UTF-8 is assumed, matching the
        // UTF-8 bytes AikanService writes to the cached chapter file.
        if (randomFile == null) {
            ENCODING = BaseConstants.ENCODE_UTF8;
        }
        this.mRandomFile = randomFile;
    }

    @Override
    public boolean checkFile(Context mContext, String fullPath) {
        boolean ret = false;
        // Saved reading history takes precedence over sniffing, and its position, BOM length and
        // encoding are reused unchanged.
        ReaderHistoryBean rh = HistoryManagement.findReaderHistory(mContext, fullPath);
        if (rh != null) {
            jumpToPosition = rh.getLastReaderPosition();
            BOM_LENGTH = rh.getBom();
            ENCODING = rh.getEncoding();
            ret = true;
        } else if (mRandomFile == null) {
            // No bytes to sniff; keep the encoding chosen in the constructor.
            ret = true;
        } else {
            mRandomFile.locate(0);
            byte[] abytes = mRandomFile.read(1024);
            if (abytes == null) {
                // A failed read ends the check with false before any encoding is chosen.
                return false;
            }
            try {
                byte[] buffer = abytes;
                // Detect the encoding from the byte order mark, falling back to content sniffing
                if (buffer.length > 2) {
                    // At least three bytes are needed, so a read of two or fewer leaves ret false.
                    // FF FE is the UTF-16 little-endian byte order mark, two bytes long.
                    if (buffer[0] == -1 && buffer[1] == -2) {
                        ENCODING = BaseConstants.ENCODE_UNICODE;
                        BOM_LENGTH = 2;
                    } else if (buffer[0] == -17 && buffer[1] == -69 && buffer[2] == -65) {
                        // EF BB BF is the UTF-8 byte order mark, three bytes long.
                        ENCODING = BaseConstants.ENCODE_UTF8;
                        BOM_LENGTH = 3;
                    } else {
                        // With no mark, the content test picks UTF-8 or GBK and no leading bytes
                        // are skipped.
                        ENCODING = StringUtil.isUTF8(buffer) ? BaseConstants.ENCODE_UTF8 : BaseConstants.ENCODE_GBK;
                        BOM_LENGTH = 0;
                    }
                    ret = true;

                    // Reading starts just past the mark, for example at byte 3 for a UTF-8 BOM and
                    // at 0 when there is none.
                    jumpToPosition = BOM_LENGTH;
                }
            } catch (Exception e) {
            }
        }
        return ret;
    }

    @Override
    public int getFileLength() {
        // This is the same TEMP/bookId/cId path that AikanService writes and getByte reads.
        String path = PathHolder.TEMP + bookInfo.bookId + "/" + bookInfo.cId;
        File file = new File(path);
        if (file.exists() && file.canRead()) {
            return (int) file.length();
        }
        // The value 3 matches the three spaces getByte returns for a missing file, so the length
        // and the content stay consistent.
        return 3;
    }

    @Override
    public byte[] getByte(int startOffset, int size) {
        String path = PathHolder.TEMP + bookInfo.bookId + "/" + bookInfo.cId;
        // The whole file is read on every call, and startOffset and size do not affect the result.
        byte[] abytes = RandomFile.read(path);
        if (abytes == null) {
            abytes = "   ".getBytes();
        }
        return abytes;
    }

    @Override
    public void destroy() {
    }

}
