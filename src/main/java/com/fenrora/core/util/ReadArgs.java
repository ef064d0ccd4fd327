package com.fenrora.core.util;

import android.content.Context;
import android.widget.TextView;

import com.dravirio.log.AppLog;

public final class ReadArgs {
	public static final int MAX_LEVEL = 100;
	public static final int BUFFER_SIZE = 16 * 1024;
	public static final int PAGE_BUFFER_SIZE = BUFFER_SIZE / 4;
	// the text size of TextView.textAppearanceLarge style
	public static float largeTextSize = 36f;
	// the text size of TextView.textAppearanceMedium style
	public static float mediumTextSize = 24f;
	// the text size of TextView.textAppearanceSmall style
	public static float smallTextSize = 12f;
	public static int batteryScale = 100;
	public static int level = batteryScale;

	public static void initTextSizes(Context context){
		AppLog.logWarn("ReadArg", "init read arg");
		TextView label = new TextView(context, null, android.R.attr.textAppearanceLarge);
		largeTextSize = label.getTextSize();
		label = new TextView(context, null, android.R.attr.textAppearanceMedium);
		mediumTextSize = label.getTextSize();
		label = new TextView(context, null, android.R.attr.textAppearanceSmall);
		smallTextSize = label.getTextSize();
	}
}
