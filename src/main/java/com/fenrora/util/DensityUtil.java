package com.fenrora.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewConfiguration;

/**
 * dp/sp to pixel conversion and system bar sizes.
 */
public class DensityUtil {

	public static int dip2px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int dpToPx(Context context, float dp) {
		return dip2px(context, dp);
	}

	public static int sp2px(Context context, float sp) {
		return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
	}

	public static int getScreenWidth(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels;
	}

	private static int getDimenByName(Context context, String name) {
		Resources res = context.getResources();
		int id = res.getIdentifier(name, "dimen", "android");
		return id > 0 ? res.getDimensionPixelSize(id) : 0;
	}

	public static int getStatusBarHeight(Context context) {
		int height = getDimenByName(context, "status_bar_height");
		return height > 0 ? height : dip2px(context, 24);
	}

	public static int statusBarHeight(Context context) {
		return getStatusBarHeight(context);
	}

	/**
	 * Height of the action bar, or 48 dp when the theme gives none.
	 */
	public static int getBarHeight(Context context) {
		TypedValue tv = new TypedValue();
		if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			return TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
		}
		return dip2px(context, 48);
	}

	public static int navigationBarHeight(Context context) {
		return getDimenByName(context, "navigation_bar_height");
	}

	/**
	 * A device without hardware menu key draws an on-screen navigation bar.
	 */
	public static boolean hasNavigationBar(Context context) {
		return !ViewConfiguration.get(context).hasPermanentMenuKey();
	}

	public static boolean isNavBarShown(Context context) {
		return hasNavigationBar(context) && navigationBarHeight(context) > 0;
	}
}
