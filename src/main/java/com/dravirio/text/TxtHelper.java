/*
 * Reads a plain-text file through a RandomFile. checkFile must run first to set the encoding, BOM
 * length and start position, after which getByte seeks and reads raw bytes and destroy closes the
 * file.
 */
package com.dravirio.text;

import android.content.Context;

import com.fenrora.api.BaseConstants;
import com.fenrora.data.HistoryManagement;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.util.RandomFile;
import com.fenrora.util.StringUtil;

public class TxtHelper extends TextHelper{
	public RandomFile randomFile = null;

	public TxtHelper(RandomFile randomFile) {
		this.randomFile = randomFile;
	}
	
	public boolean checkFile(Context mContext, String fullPath) {
		boolean result = true;
		
		// A saved reading history wins over detection, restoring the last position, BOM length and
		// encoding without reading the file.
		ReaderHistoryBean readerHistory = HistoryManagement.findReaderHistory(mContext, fullPath);
		if (readerHistory != null) {
			jumpToPosition = readerHistory.getLastReaderPosition();
			BOM_LENGTH = readerHistory.getBom();
			ENCODING = readerHistory.getEncoding();
		} else {
			randomFile.locate(0);
			byte[] buff = randomFile.read(1024);
			if (buff != null) {		
				try{
					// At least three bytes are needed because the UTF-8 check below reads buff[2].
					if(buff.length <= 2){
						return false;
					}
					
					// 0xFF 0xFE is the UTF-16 little-endian byte order mark and 0xEF 0xBB 0xBF the
					// UTF-8 one; without a mark, the sampled first 1024 bytes decide between UTF-8
					// and GBK.
					if ((buff[0] == -1) && (buff[1] == -2)) {
						ENCODING = BaseConstants.ENCODE_UNICODE;
						BOM_LENGTH = 2;
					} else if ((buff[0] == -17) && (buff[1] == -69) && (buff[2] == -65)) {
						ENCODING = BaseConstants.ENCODE_UTF8;
						BOM_LENGTH = 3;
					} else {
						ENCODING = (StringUtil.isUTF8(buff) ? BaseConstants.ENCODE_UTF8 : BaseConstants.ENCODE_GBK);
						BOM_LENGTH = 0;
					}
					
					// A newly detected file starts reading just past the mark, for example at
					// offset 3 for UTF-8 with a BOM.
					jumpToPosition = BOM_LENGTH;	
				}catch(Exception ex){
					return false;
				}
			} else {
				result = false;
			}
		}
		return result;
	}	
	
	public int getFileLength(){
		return randomFile.getLength();
	}
	
	@Override
	public byte[] getByte(int offset, int amount) {
		randomFile.locate(offset);
		return randomFile.read(amount);
	}
	
	@Override
	public void destroy() {
		if(randomFile != null){
			randomFile.close();
		}
	}
}
