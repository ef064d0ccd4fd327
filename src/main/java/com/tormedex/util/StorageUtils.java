/*
 * Checks whether external storage is mounted and how much space it has free. hasAvailableSpace is
 * true only when storage is mounted and its free bytes exceed the requested count; hasEnoughSpace
 * asks for 10 MB.
 */
package com.tormedex.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageUtils
{
    public static boolean isExternalStorageMounted()
    {
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED))
        {
            return true;
        }

        return false;
    }

    /**
     * 获取SD卡是否拥有足够的空间
     */
    public static boolean hasAvailableSpace(long requiredBytes)
    {
        StatFs fs;

        if (isExternalStorageMounted())
        {
            try
            {
                fs = new StatFs(Environment.getExternalStorageDirectory()
                        .getPath());
            }
            catch (Exception e)
            {
                // If StatFs rejects the path, it is tried again with a trailing slash; a second
                // failure propagates to the caller.
                fs = new StatFs(Environment.getExternalStorageDirectory()
                        .getPath() + "/");
            }

            // Casting before the multiplication keeps it in long, so large volumes don't overflow
            // int: 4096-byte blocks times 1,000,000 blocks is 4,096,000,000.
            long freeSpace = (long) fs.getBlockSize() * fs.getAvailableBlocks();

            // The test is strict, so exactly requiredBytes free bytes is not enough.
            if (freeSpace > requiredBytes)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * 包含10M的预留空间
     */
    public static boolean hasEnoughSpace()
    {
        // 10 * 1024 * 1024 = 10,485,760 bytes.
        return hasAvailableSpace(10 * 1024 * 1024);
    }

    public static File getExternalStorageDir()
    {
        return Environment.getExternalStorageDirectory();
    }
}
