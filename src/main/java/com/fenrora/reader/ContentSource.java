/*
 * Base for chapter sources: a subclass detects encoding and BOM length, records where reading
 * starts, and returns content as byte chunks.
 */
package com.fenrora.reader;

import android.content.Context;

import com.fenrora.api.BaseConstants;

public abstract class ContentSource {
    public int readPosition;
    public boolean isLoaded ;

    public int bom = 0;

    public int encoding = BaseConstants.ENCODE_UNICODE;//utf-16

    public abstract int getContentLength();

    /**
     * 获取编码
     */
    public abstract boolean loadEncoding(Context context, String path);

    public abstract byte[] readChunk(int off, int cnt);

    public abstract void close();
}
