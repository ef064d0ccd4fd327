/*
 * Keeps one int and, when asked for a drawable, passes it with true to
 * ResManager.loadDrawableFromPath.
 */
package com.fenrora.res;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ScaledResourceDrawable extends DrawableProvider
{
    private int resId;

    public ScaledResourceDrawable(int resId)
    {
        this.resId = resId;
    }

    @Override
    Drawable createDrawable(Context context)
    {
        // true requests the tiled drawable.
        return ResManager.loadDrawableFromPath(context, this.resId, true);
    }
}
