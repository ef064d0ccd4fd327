/*
 * Reads and writes single preference values in a private SharedPreferences file whose name is the
 * app's version name, taken from AppInfo on every call. Values saved under one version name are
 * not seen once the version name changes: the getters return their default until the value is
 * written again. Each setter opens its own editor and commits one key synchronously, returning
 * whether the write succeeded.
 */
package com.fenrora.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.fenrora.core.util.AppInfo;

public class PrefUtils {
    /**
     * Returns defValue when the key is absent from the current version's file.
     */
    public static final int getInt(Context context, String key, int defValue) {
        String version = AppInfo.getVersionName(context);
        SharedPreferences prefs = context.getSharedPreferences(version, Context.MODE_PRIVATE);
        return prefs.getInt(key, defValue);
    }

    public static final long getLong(Context context, String key, long defValue) {
        String version = AppInfo.getVersionName(context);
        SharedPreferences prefs = context.getSharedPreferences(version, Context.MODE_PRIVATE);
        return prefs.getLong(key, defValue);
    }

    /**
     * If a value of another type is stored under the same key, SharedPreferences throws
     * ClassCastException rather than returning defValue.
     */
    public static final String getString(Context context, String key, String defValue) {
        String version = AppInfo.getVersionName(context);
        SharedPreferences prefs = context.getSharedPreferences(version, Context.MODE_PRIVATE);
        return prefs.getString(key, defValue);
    }

    public static final boolean getBoolean(Context context, String key, boolean defValue) {
        String version = AppInfo.getVersionName(context);
        SharedPreferences prefs = context.getSharedPreferences(version, Context.MODE_PRIVATE);
        return prefs.getBoolean(key, defValue);
    }

    /**
     * commit writes to disk before returning, so true means the value was stored.
     */
    public static final boolean putInt(Context context, String key, int value) {
        String version = AppInfo.getVersionName(context);
        SharedPreferences prefs = context.getSharedPreferences(version, Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putInt(key, value);
        return editor.commit();
    }

    public static final boolean putLong(Context context, String key, long value) {
        String version = AppInfo.getVersionName(context);
        SharedPreferences prefs = context.getSharedPreferences(version, Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putLong(key, value);
        return editor.commit();
    }

    public static final boolean putString(Context context, String key, String value) {
        String version = AppInfo.getVersionName(context);
        SharedPreferences prefs = context.getSharedPreferences(version, Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putString(key, value);
        return editor.commit();
    }

    public static final boolean putBoolean(Context context, String key, boolean value) {
        String version = AppInfo.getVersionName(context);
        SharedPreferences prefs = context.getSharedPreferences(version, Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }
}
