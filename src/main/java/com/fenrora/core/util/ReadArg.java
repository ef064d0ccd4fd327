/*
 * Holds reader-wide constants and font sizes; initialize replaces the three default sizes with the
 * text sizes of the platform's large, medium and small text appearances.
 */
package com.fenrora.core.util;

import android.content.Context;
import android.widget.TextView;

import com.dravirio.util.PLog;

public final class ReadArg{
    /**
     * These defaults are used until initialize runs.
     */
    public static float FONT_LARGE_SIZE = 36;
    public static float FONT_MEDIUM_SIZE = 24;
    public static float FONT_SMALL_SIZE = 12;
    /**
	 * 用户登录时的注册或登录界面标识，100用于和注册页面进行区别
	 * */
	public final static int LOGIN_FORM = 100;
	
	/**
	 * 读取二进制数据流方法的缓存容量
	 */
	public final static int READ_BUFFER_SIZE = 4096<<2;
	
	/** 读取器中缓存的字符行数 */
	public final static int CACHE_LINES = 4096;
	
	/** 电池最大值 */
	public static int BATTERY_SCALE = 100;
	
	/** 电池当前可用值 */
	public static int BATTERY_LEVEL = BATTERY_SCALE;
	
	public static void initialize(final Context context){
		PLog.v("ReadArg", "init read arg");
		// getTextSize returns pixels, so after initialize these values follow the device's
		// density.
		TextView largeLabel=new TextView(context,null,android.R.attr.textAppearanceLarge);
		FONT_LARGE_SIZE = largeLabel.getTextSize();
		
		TextView mediumLabel=new TextView(context,null,android.R.attr.textAppearanceMedium);
		FONT_MEDIUM_SIZE = mediumLabel.getTextSize();
		
		TextView smallLabel=new TextView(context,null,android.R.attr.textAppearanceSmall);
		FONT_SMALL_SIZE = smallLabel.getTextSize();
	}
}
