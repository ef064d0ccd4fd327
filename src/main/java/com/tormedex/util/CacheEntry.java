/*
 * Holds one BitmapCache slot: path key, bitmap and owning cache.
 */
package com.tormedex.util;

import android.graphics.Bitmap;

class CacheEntry
{
    final BitmapCache owner;

    String key;

    Bitmap bitmap;

    CacheEntry(BitmapCache owner)
    {
        this.owner = owner;
    }
}
