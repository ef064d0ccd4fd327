package com.tormedex.skin;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 书城图片：按下时蒙上一层颜色
 */
public class DzImageView extends ImageView {
    private int pressedMask;

    public DzImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DzImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @param pressedMask 按下时的蒙层颜色（ARGB）
     */
    public DzImageView(Context context, int pressedMask) {
        super(context);
        this.pressedMask = pressedMask;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (pressedMask != 0) {
            if (isPressed()) {
                setColorFilter(pressedMask, PorterDuff.Mode.SRC_ATOP);
            } else {
                clearColorFilter();
            }
        }
    }
}
