package com.tormedex.util;

import android.content.Context;

/**
 * dp与像素换算
 */
public class DimenUtils {

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
