// Stand-in for the bookstore SDK's dp-to-px helper.
package com.iss.util;

import android.content.Context;

public class DensityUtils {
	public static int dip2px(Context context, float dp) {
		return (int) (dip2pxFloat(context, dp) + 0.5f);
	}

	public static float dip2pxFloat(Context context, float dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}
}
