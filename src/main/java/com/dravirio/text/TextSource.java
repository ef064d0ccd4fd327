package com.dravirio.text;

import android.content.Context;

import com.fenrora.api.BaseConstants;

/**
 * Abstract byte source for a book file: readers take its encoding, text start position and length,
 * then fetch byte ranges through readBytes.
 */
public abstract class TextSource {
	public int startPos = 0;
	public int lastReadPosition;
	public int encoding = BaseConstants.ENCODE_UNICODE;
	
	public abstract boolean open(Context context, String filePath);
	public abstract byte[] readBytes(int startPos, int len);
	public abstract int getLength();
	public abstract void close();
}
