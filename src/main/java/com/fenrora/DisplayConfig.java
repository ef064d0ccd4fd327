/*
 * Converts 23 dp to pixels for the logo size and sets the banner height to twice that; both are 0
 * until initDimensions runs.
 */
package com.fenrora;

import android.content.Context;
import android.util.TypedValue;

public class DisplayConfig {
	
	public static int logoSizePx = 0;
	public static int bannerHeight = 0;
	
	public static void initDimensions(Context context) {
		logoSizePx = (int) (TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 23, context.getResources()
						.getDisplayMetrics()));
		bannerHeight = logoSizePx * 2;
	}
}
