/*
 * Background view for shelf items that picks its background each time its window becomes visible.
 * In night mode it uses a night color; otherwise it uses the skin background under key
 * "com_shelf_bg_view", with ab_shelf_bg as the fallback.
 */
package com.tormedex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.tormedex.NightMode;
import com.tormedex.util.SkinUtils;
import com.melroro.R;

public class ComHomeShelfItemBgView extends View {

    public ComHomeShelfItemBgView(Context context) {
        super(context);
        // Setting a listener, even null, makes a View clickable, so taps on it are consumed here
        // and do not reach views behind it.
        setOnClickListener(null);
    }

    public ComHomeShelfItemBgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(null);
    }

    public ComHomeShelfItemBgView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnClickListener(null);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) {
            // The mode is checked on every visibility change, so a mode switch shows once the
            // window is visible again.
            boolean isNightMode = NightMode.isNightMode();
            if (isNightMode) {
                setBackgroundResource(R.color.night_main_bg);
            } else {
                SkinUtils.applySkinBackground(getContext(), this, "com_shelf_bg_view", R.drawable.ab_shelf_bg);
            }
        }
    }
}
