/*
 * Computes image sizes in pixels from the display: 23 dp for the small size and twice that for the
 * large. Call initParams before reading either field.
 */
package com.fenrora;

import android.content.Context;
import android.util.TypedValue;

public class Configurationses {
    public static int SMALL_IMAGE_SIZE;
    public static int LARGE_IMAGE_SIZE;

    public static void initParams(Context context) {
        SMALL_IMAGE_SIZE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                23, context.getResources().getDisplayMetrics());

        //########分辨率=分辨率*2
        LARGE_IMAGE_SIZE = SMALL_IMAGE_SIZE * 2;
    }
}
