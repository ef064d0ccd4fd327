/*
 * Holds the reader's display and input settings as public mutable fields with defaults, along with
 * the nested smart typesetting options and the current theme; getTTFName derives a font name from
 * ttfPath.
 */
package com.fenrora.reader.bean;

import android.text.TextUtils;

public class ReadConfigureBean {
	/**阅读器简洁视图 **/
	public boolean readerViewCompact = false;
	/**全屏设置**/
	public boolean fullScreen = true;
	/**保持最后一行完整**/
	public boolean keepLastLine= false;
	/**隐藏书城**/
	public boolean hideAkbookstore = false;
	/**适应屏幕**/
	public boolean fitScreen = true;
	
	/** 左边距 **/
	public int	leftPadding = 10;
	/** 顶边距 **/
	public int topPadding = 10;
	/** 右边距 **/
	public int rightPadding = 10;
	/** 底边距 **/
	public int bottomPadding = 10;
	
	/**
	 * 行间距，按字体高度的百分比追加。
	 */
	public int lineSpace = 38;

	/**
	 * 字体大小。
	 */
	public int fontSize = 20;
	
	// 提示字体值
	public int msgFontSize = 20;
	
	/** 显示下划线 **/
	public boolean showUnderline = true;
	/** 显示提示 **/
	public boolean showHint = true;
	/** 显示高亮选择框 **/
	public boolean showSelectHint = true;
	
	// 屏幕方向
	public int screenOrientation = 1;
	/** 屏幕亮度 **/
	public int brightness = 0;
	
	/** 自定义字体路径 **/
	public String ttfPath = "";
	/** 使用音量键翻页 **/
	public boolean useVolumeKey = true;
	
	/** 翻页样式 **/
	public int animateMode = 1;
	/**智能排版开关对象**/
	public SmartComposingBean smartComposingBean = null;
	/** 阅读样式 **/
	public ThemeBean currentTheme;
	/** 阅读样式 名称 **/
	public String useThemeName = "";
	
	
	// 获取自定义字体文件名称
	public String getTTFName(){
		// Returns the text between the last slash and the last dot of ttfPath, so "/fonts/kai.ttf"
		// gives "kai"; a path with no slash (start 0), or whose last dot comes before its last
		// slash, gives "".
		if (TextUtils.isEmpty(ttfPath)) {	
			return "";
		} else {
			int start = ttfPath.lastIndexOf("/") + 1;
			int end = ttfPath.lastIndexOf(".");
			if (start > 0 && end > 0 && end > start) {
				return ttfPath.substring(start,end);
			}
		}
		return "";
	}	
}
