/*
 * Holds the path of a cover zip and the key naming its XML entry. The key is looked up with
 * ResManager.findXmlEntryName when it is not given, or on first use if it is empty. hasFile tells
 * whether the path names an existing regular file.
 */
package com.fenrora.res;

import android.text.TextUtils;

import java.io.File;

/**
 * 封面配置
 */
public class CoverConfig
{
    CoverConfig(String path)
    {
        this.path = path;
        this.key = ResManager.findXmlEntryName(path);
    }

    CoverConfig(String path, String key)
    {
        this.path = path;
        this.key = key;
    }

    String getKey()
    {
        if (TextUtils.isEmpty(key))
        {
            key = ResManager.findXmlEntryName(path);
        }

        return key;
    }

    boolean hasFile()
    {
        if (!TextUtils.isEmpty(path))
        {
            File file = new File(path);
            return file.exists() && file.isFile();
        } else
        {
            return false;
        }
    }

    private String key;
    public String path;
}
