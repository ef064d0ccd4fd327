/*
 * Scroll view for the left menu. Each time its window becomes visible, its background is applied
 * again from the skin under key "com_left_menu_scroll_bg_view", with ab_shelf_left_menu_bg_icon as
 * the fallback. Drawing is left to ScrollView.
 */
package com.tormedex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import com.tormedex.util.SkinUtils;
import com.melroro.R;

public class ComLeftMenuScrollBgView extends ScrollView {

    private Context context;

    public ComLeftMenuScrollBgView(Context context) {
        super(context);
        this.context = context;
    }

    public ComLeftMenuScrollBgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Only the VISIBLE state triggers the skin call; hiding the window changes nothing.
        if (visibility == View.VISIBLE) {
            SkinUtils.applySkinBackground(context, this,
                    "com_left_menu_scroll_bg_view", R.drawable.ab_shelf_left_menu_bg_icon);
        }
    }
}
