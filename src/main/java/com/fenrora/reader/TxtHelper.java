/*
 * Supplies TextHelper with raw bytes from a RandomFile and works out the file's encoding and BOM
 * length. checkFile first uses the encoding, BOM length and last position saved in reading
 * history; otherwise it inspects the first 1024 bytes. getByte seeks and then reads, and destroy
 * closes the file.
 */
package com.fenrora.reader;

import android.content.Context;

import com.fenrora.api.BaseConstants;
import com.fenrora.data.HistoryManagement;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.util.RandomFile;
import com.fenrora.util.StringUtil;

public class TxtHelper extends TextHelper {


    public RandomFile randomFile = null;

    public TxtHelper(RandomFile thisRandomFile) {
        randomFile = thisRandomFile;
    }


    /**
     * Returns false when the read yields null, holds 2 bytes or fewer, or throws. On success
     * jumpToPosition is set so that reading starts after the mark.
     */
    public boolean checkFile(Context mContext, String fullPath) {

        boolean openSuccessfully = true;
        ReaderHistoryBean rh = HistoryManagement.findReaderHistory(mContext, fullPath);
        if (rh != null && rh.getEncoding() != BaseConstants.ENCODE_UNKNOW) {
            jumpToPosition = rh.getLastReaderPosition();
            BOM_LENGTH = rh.getBom();
            ENCODING = rh.getEncoding();
        } else {
            randomFile.locate(0);
            byte[] bytes = randomFile.read(1024);
            if (bytes != null) {
                try {
                    if (bytes.length > 2) {
                        byte a = 0;
                        byte b = 0;
                        byte c = 0;
                        a = bytes[0];
                        b = bytes[1];
                        c = bytes[2];
                        // The leading bytes are compared with the marks mapped to ENCODE_UNICODE
                        // (2 bytes) and ENCODE_UTF8 (3 bytes), and the matched mark's length
                        // becomes BOM_LENGTH.
                        if (a == -1 && b == -2) {
                            ENCODING = BaseConstants.ENCODE_UNICODE;
                            BOM_LENGTH = 2;
                        } else if (a == -17 && b == -69 && c == -65) {
                            ENCODING = BaseConstants.ENCODE_UTF8;
                            BOM_LENGTH = 3;
                        } else {
                            // no BOM: guess the encoding from the content
                            ENCODING = StringUtil.isUTF8(bytes) ? BaseConstants.ENCODE_UTF8 : BaseConstants.ENCODE_GBK;
                            BOM_LENGTH = 0;
                        }
                        jumpToPosition = BOM_LENGTH;
                    } else {
                        openSuccessfully = false;
                    }
                } catch (Exception e) {
                    openSuccessfully = false;
                }
            } else {
                openSuccessfully = false;
            }
        }
        return openSuccessfully;
    }


    public int getFileLength() {
        return randomFile.getLength();
    }


    /**
     * Returns whatever randomFile.read gives for size bytes starting at startOffset.
     */
    public byte[] getByte(int startOffset, int size) {
        randomFile.locate(startOffset);
        byte[] temp = randomFile.read(size);

        return temp;
    }


    public void destroy() {
        if (null != randomFile) {
            randomFile.close();
        }
    }


}
