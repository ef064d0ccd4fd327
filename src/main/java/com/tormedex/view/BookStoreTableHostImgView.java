/*
 * Image view whose background is taken again from the skin each time its window becomes visible.
 * Only the constructor that takes cacheKey and defaultResId fills those fields. The two XML
 * constructors leave them at null and 0, and those values are still passed to
 * SkinUtils.applySkinBackground.
 */
package com.tormedex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.tormedex.skin.DzImageView;
import com.tormedex.util.SkinUtils;

/**
 * 换肤图片控件
 */
public class BookStoreTableHostImgView extends DzImageView {

    private int defaultResId;
    private String cacheKey;
    private Context context;

    public BookStoreTableHostImgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public BookStoreTableHostImgView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public BookStoreTableHostImgView(Context context, String cacheKey, int defaultResId) {
        super(context, 0xAA000000);
        this.defaultResId = defaultResId;
        this.cacheKey = cacheKey;
        this.context = context;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) {
            SkinUtils.applySkinBackground(context, this, cacheKey, defaultResId);
            // Forces a redraw so the background just applied is shown.
            invalidate();
        }
    }
}
