/*
 * Gives a reader the text of one downloaded chapter and decides how to decode it. checkFile first
 * tries saved history for the encoding, byte-order-mark length and start position. Without history
 * it reads these from the first bytes of the RandomFile. getFileLength and getByte read the
 * chapter from a temp path built from the book info's id and cid, and destroy closes the
 * RandomFile.
 */
package com.fenrora.reader;

import android.content.Context;

import com.fenrora.api.BaseConstants;
import com.fenrora.core.OriReaderActivity;
import com.fenrora.core.util.PathHolder;
import com.fenrora.data.HistoryManagement;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.util.RandomFile;
import com.fenrora.util.StringUtil;

import java.io.File;

public class OriginalHelper extends TextHelper{
	
	public final static int FILE_SIZE = 100*1024;
	
	    private int filesize = 0;
		
	    private OriReaderActivity.OriginalBookInfo originalBookInfo;
	    
	    private RandomFile mRandomFile;

		public OriginalHelper(Context mContext,
				OriReaderActivity.OriginalBookInfo originalBookInfo, RandomFile randomFile) {
			 this.originalBookInfo = originalBookInfo;
			 // Without a RandomFile the encoding is fixed to the value the UTF-8 checks produce,
			 // and checkFile keeps it when no saved history entry exists.
			 if (randomFile==null ){
				 ENCODING = BaseConstants.ENCODE_UTF8;
			 } 
			 
			 this.mRandomFile = randomFile;
		}

		@Override
		public boolean checkFile(Context mContext, String fullPath) {
	    	boolean result = true;
	    	// Saved history comes first: a reopened chapter resumes at its stored position, with
	    	// the encoding and BOM length found the first time, and no bytes are read.
	    	ReaderHistoryBean readerHistoryBean = HistoryManagement.findOrigialHistory(mContext,fullPath);
			if (readerHistoryBean != null) {
				jumpToPosition = readerHistoryBean.getLastReaderPosition();
				BOM_LENGTH = readerHistoryBean.getBom();
				ENCODING = readerHistoryBean.getEncoding();
			} else if (mRandomFile != null) {
				mRandomFile.locate(0);
				int BUFFER_LENGTH = 1024;
				// Only the first 1024 bytes are examined; a null read counts as failure to open.
				byte[] buffer = mRandomFile.read(BUFFER_LENGTH);
				if (buffer == null) {
					return false;
				}
				try {
					// At least three bytes are needed to test the three-byte mark, so shorter
					// files fail here.
					if (buffer.length > 2) {
						if (buffer[0] == (byte)0xFF && buffer[1] == (byte)0xFE) {
							ENCODING = BaseConstants.ENCODE_UNICODE;
							BOM_LENGTH = 2;
						} else if (buffer[0] == (byte)0xEF
								&& buffer[1] == (byte)0xBB
								&& buffer[2] == (byte)0xBF) {
							ENCODING = BaseConstants.ENCODE_UTF8;
							BOM_LENGTH = 3;
						} else {
							// With no mark, StringUtil.isUTF8 chooses between UTF-8 and GBK, and
							// nothing is skipped.
							ENCODING = StringUtil.isUTF8(buffer) ? BaseConstants.ENCODE_UTF8 : BaseConstants.ENCODE_GBK;
							BOM_LENGTH = 0;
						}
					}else{
						return false;
					}
				} catch (Exception e) {
					return false;
				}
				// Reading starts just past the mark, e.g. offset 3 after EF BB BF and 0 when there
				// is no mark.
				jumpToPosition=BOM_LENGTH;
	    	}
			return result;
		}

		@Override
		public int getFileLength() {
			String path = PathHolder.TEMP + originalBookInfo.id + "/" + originalBookInfo.cid ;
			File file = new File(path);
			// A missing or unreadable chapter reports length 3, which matches the three spaces
			// getByte returns in that case.
			return file.exists() && file.canRead() ? (int)file.length() : 3;
		}

		@Override
		public byte[] getByte(int pos, int lengh) {
			String path = PathHolder.TEMP + originalBookInfo.id + "/" + originalBookInfo.cid ;
			byte[] srcb = RandomFile.read(path);
			if(srcb == null){
				srcb = "   ".getBytes();
			}
			return srcb;
		}

		@Override
		public void destroy() {
			if(mRandomFile != null) mRandomFile.close();
		}

}
