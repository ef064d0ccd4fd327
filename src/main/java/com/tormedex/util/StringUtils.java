/*
 * Null-tolerant string helpers: trimming of half-width and full-width spaces, extracting text
 * between two markers, and setting one query parameter in a URL. The public trim methods call
 * private ones that return null for null input or on error, and then turn null into "".
 */
package com.tormedex.util;

import android.text.TextUtils;

/**
 * Null safe helpers for {@link String}.
 */
public class StringUtils
{
    /**
     * <p>
     * The empty value <code>""</code>.
     * </p>
     */
    private static final String EMPTY = "";

    public StringUtils()
    {
        super();
    }

    /**
     * <p>
     * An empty immutable {@code String} array.
     * </p>
     */
    public static final String[] EMPTY_STRINGS = new String[0];

    /**
     * <p>
     * Trims half width and full width spaces, returning "" for null.
     * </p>
     * 
     * <pre>
     * StringUtils.nullToEmptyTrim(null)      = ""
     * StringUtils.nullToEmptyTrim("")        = ""
     * StringUtils.nullToEmptyTrim("   ")   = ""
     * StringUtils.nullToEmptyTrim("abc")     = "abc"
     * </pre>
     */
    public static String nullToEmptyTrim(String str)
    {
        str = trimFullWidth(str);
        return str == null ? EMPTY : str;
    }

    public static String substringBetween(String str, String open, String close)
    {
        if (str == null || open == null || close == null)
        {
            return null;
        }
        // Example: ("x[ab]y", "[", "]") finds "[" at 1, then searches for "]" from 2 and finds it
        // at 4, returning "ab". A missing marker returns null.
        int start = str.indexOf(open);
        if (start != -1)
        {
            int end = str.indexOf(close, start + open.length());
            if (end != -1)
            {
                return str.substring(start + open.length(), end);
            }
        }
        return null;
    }

    public static String nullToEmptyTrimLines(String str)
    {
        str = trimFullWidthLines(str);
        return str == null ? EMPTY : str;
    }

    /**
     * 更改URL中参数值
     */
    public static String setUrlParam(String url, String key, String name)
    {
        // If any argument is null or empty, the URL comes back unchanged.
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(name))
        {
            String lowCaseURL = url.toLowerCase();
            String lowCaseKey = key.toLowerCase();
            // The key matches case-insensitively and only right after '?' or '&', so the key "id"
            // does not match "uid=". Only the first match is changed.
            int startIndex = lowCaseURL.indexOf("?" + lowCaseKey + "=");

            if (-1 == startIndex)
            {
                startIndex = lowCaseURL.indexOf("&" + lowCaseKey + "=");
            }

            if (-1 == startIndex)
            {
                // 不存在则追加到最后
                url += ((-1 == lowCaseURL.indexOf('?')) ? '?' : '&') + key + "=" + name;
            }
            else
            {
                int endIndex = lowCaseURL.indexOf("&", startIndex + lowCaseKey.length() + 2);
                if (-1 == endIndex)
                {
                    endIndex = lowCaseURL.length();
                }

                url = url.substring(0, startIndex + lowCaseKey.length() + 2) + name
                        + url.substring(endIndex);
            }
        }

        return url;
    }

    /**
     * 去除首尾的半角和全角空格，null返回null。
     */
    private static String trimFullWidth(String str)
    {
        String result = null;
        try
        {
            // Only ASCII spaces and the full-width ideographic space are stripped, and only at the
            // two ends; tabs stay.
            result = str != null ? str.replaceAll("^[　 ]*", "").replaceAll("[　 ]*$", "") : null;
        }
        catch (Exception e)
        {
            LogUtil.printStackTrace(e);
        }
        return result;
    }

    /**
     * 去除首尾的半角和全角空格，并删除所有换行和回车，null返回null。
     */
    private static String trimFullWidthLines(String str)
    {
        String result = null;
        try
        {
            // After the ends are trimmed, every \n and \r is removed wherever it occurs, so
            // "a\r\nb" becomes "ab".
            result = str != null ? str.replaceAll("^[　 ]*", "").replaceAll("[　 ]*$", "")
                    .replaceAll("\n", "").replaceAll("\r", "") : null;
        }
        catch (Exception e)
        {
            LogUtil.printStackTrace(e);
        }

        return result;
    }

}
