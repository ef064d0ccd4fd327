/*
 * Keeps up to 50 decoded bitmaps, keyed by file path, in a Vector ordered from least to most
 * recently used. getBitmap locks the instance and tries getCached, which moves a hit to the back.
 * On a miss it decodes the file and hands the result to putCache, which drops the front entry when
 * the cache is full. A missing file yields the default bitmap, decoded once from a raw resource in
 * the constructor.
 */
package com.tormedex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class BitmapCache
{
    Bitmap defaultBitmap;

    Context context;

    /**
     * Upper bound on entries; once the Vector is full, putCache evicts one entry per insert, so it
     * never grows past this.
     */
    int capacity = 50;

    Vector cacheVector;

    public static Bitmap decodeRawBitmap(Context context, int id)
    {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // RGB_565 stores two bytes per pixel and no alpha; the purgeable and input-shareable flags
        // let the system free the pixel data and decode it again when needed.
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        opts.inPurgeable = true;
        opts.inInputShareable = true;

        InputStream in = context.getResources().openRawResource(id);
        Bitmap bitmap;
        try
        {
            bitmap = BitmapFactory.decodeStream(in, null, opts);
        }
        finally
        {
            // The stream is closed even when decoding throws; a failure to close is only logged.
            try
            {
                in.close();
            }
            catch (IOException e)
            {
                LogUtil.printStackTrace(e);
            }
        }

        return bitmap;
    }

    public BitmapCache(Context context, int defaultId)
    {
        this.context = context;
        cacheVector = new Vector(this.capacity);
        this.defaultBitmap = decodeRawBitmap(context, defaultId);
    }

    private void putCache(String url, Bitmap bitmap)
    {
        // When full, the front entry is evicted. Its bitmap is not recycled, because callers may
        // still be drawing it; it is left to the garbage collector.
        if (cacheVector.size() < capacity)
        {
            CacheEntry ce = new CacheEntry(this);
            ce.key = url;
            ce.bitmap = bitmap;
            cacheVector.add(ce);
        }
        else
        {
            CacheEntry ce = (CacheEntry) cacheVector.firstElement();
            ce.bitmap = null;
            cacheVector.remove(0);

            CacheEntry newEntry = new CacheEntry(this);
            newEntry.key = url;
            newEntry.bitmap = bitmap;
            cacheVector.add(newEntry);
        }
    }

    /**
     * Linear scan. Moving a hit to the end marks it most recently used, so the front entry that
     * putCache evicts is the one unused longest: with A, B, C stored, a hit on A gives B, C, A,
     * and the next insert when full evicts B.
     */
    private Bitmap getCached(String url)
    {
        for (int i = 0; i < cacheVector.size(); i++)
        {
            if (((CacheEntry) cacheVector.elementAt(i)).key.equals(url))
            {
                CacheEntry ce = (CacheEntry) cacheVector.elementAt(i);
                cacheVector.remove(i);
                cacheVector.add(ce);
                return ce.bitmap;
            }
        }

        return null;
    }

    /**
     * 不允许在UI线程执行getBitmap流程,否则会阻塞UI线程.
     */
    public Bitmap getBitmap(String url)
    {
        synchronized (this)
        {
            if (url == null)
            {
                return null;
            }

            Bitmap bitmap = getCached(url);
            if (bitmap == null)
            {
                File imageFile = new File(url);
                Bitmap ret = null;
                if (imageFile.exists())
                {
                    try
                    {
                        InputStream is = new FileInputStream(imageFile);
                        // The whole file is read into one buffer sized by available(), then
                        // decoded from memory.
                        byte[] buffer = new byte[is.available()];
                        is.read(buffer);
                        ret = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                        is.close();

                        // A file that fails to decode gives null and is not cached, so it is tried
                        // again on each call.
                        if (ret != null)
                        {
                            putCache(url, ret);
                        }
                    }
                    catch (Exception e)
                    {
                        LogUtil.printStackTrace(e);
                    }
                    catch (OutOfMemoryError e)
                    {
                        // Running out of memory fails this load and returns null.
                        ret = null;
                    }
                }
                else
                {
                    // The default bitmap is never cached, so a missing file is checked again on
                    // each call.
                    ret = defaultBitmap;
                }
                return ret;
            }
            else
            {
                return bitmap;
            }
        }
    }
}
