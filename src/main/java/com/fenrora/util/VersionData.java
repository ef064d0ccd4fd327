/*
 * Stores and reads simple typed values in private shared preferences whose file is named by
 * VersionInfo.getVerName(context), so each version name keeps a separate set. Each getter returns
 * def when the key is absent. Each setter commits one value straight away and returns whether the
 * write succeeded.
 */
package com.fenrora.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.fenrora.core.util.VersionInfo;

/**
 * 版本数据.每个版本中的数据应该是独立，不能共用。
 */
public class VersionData {

	/**
	 * Get the boolean type data.
	 */
	public static final boolean getBoolean(Context context, String k, boolean def){
		// Mode 0 is MODE_PRIVATE. A key stored under another type makes the getter throw
		// ClassCastException.
		SharedPreferences sp = context.getSharedPreferences(VersionInfo.getVerName(context), 0);
		return sp.getBoolean(k, def);
	}

	/**
	 * Write boolean type data.
	 */
	public static final boolean setBoolean(Context context, String k, boolean v){
		Editor editor = context.getSharedPreferences(VersionInfo.getVerName(context), 0).edit();
		editor.putBoolean(k, v);
		// commit() writes synchronously on the calling thread, so the setter blocks until the
		// value is stored.
		return editor.commit();
	}

	/**
	 * Get the int type data.
	 */
	public static final int getInt(Context context, String k, int def){
		SharedPreferences sp = context.getSharedPreferences(VersionInfo.getVerName(context), 0);
		return sp.getInt(k, def);
	}

	/**
	 * Write int type data.
	 */
	public static final boolean setInt(Context context, String k, int v){
		Editor editor = context.getSharedPreferences(VersionInfo.getVerName(context), 0).edit();
		editor.putInt(k, v);
		return editor.commit();
	}

	/**
	 * Get the long type data.
	 */
	public static final long getLong(Context context, String k, long def){
		SharedPreferences sp = context.getSharedPreferences(VersionInfo.getVerName(context), 0);
		return sp.getLong(k, def);
	}

	/**
	 * Write long type data.
	 */
	public static final boolean setLong(Context context, String k, long v){
		Editor editor = context.getSharedPreferences(VersionInfo.getVerName(context), 0).edit();
		editor.putLong(k, v);
		return editor.commit();
	}

	/**
	 * Get the string type data.
	 */
	public static final String getString(Context context, String k, String def){
		SharedPreferences sp = context.getSharedPreferences(VersionInfo.getVerName(context), 0);
		return sp.getString(k, def);
	}

	/**
	 * Write string type data.
	 */
	public static final boolean setString(Context context, String k, String v){
		Editor editor = context.getSharedPreferences(VersionInfo.getVerName(context), 0).edit();
		editor.putString(k, v);
		return editor.commit();
	}


}
