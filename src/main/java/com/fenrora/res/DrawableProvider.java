/*
 * Abstract base for objects that build a Drawable for a given Context when asked.
 */
package com.fenrora.res;

import android.content.Context;
import android.graphics.drawable.Drawable;

public abstract class DrawableProvider {

    abstract Drawable createDrawable(Context context);
}
