package com.dravirio.bean;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

import com.fenrora.R;

/**
 * A selection handle image, placed by an anchor point instead of its top-left corner.
 */
public class SelectHandleBean {
    private PointF topLeftCoordinate = null;
    private PointF offset = null;
    private int mWidth, mHeight;
    private Bitmap selectImage = null;

    /**
     * construction function
     * 
     * @param context
     *            context for loading the handle image
     * @param isUpHandle
     *            true for the up handle, false for the down handle
     */
    public SelectHandleBean(Context context, boolean isUpHandle) {
        topLeftCoordinate = new PointF();
        if (isUpHandle) {
            selectImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.selected_button_up);
            mWidth = selectImage.getWidth();
            mHeight = selectImage.getHeight();
            // The anchor sits at the bottom centre, so the image rises above it. For a 40x60 image
            // the offset is (20,60); the integer division turns width 41 into 20.
            offset = new PointF(mWidth / 2, mHeight);
        } else {
            selectImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.selected_button_dn);
            mWidth = selectImage.getWidth();
            mHeight = selectImage.getHeight();
            // The anchor sits at the top centre, so the image hangs below it.
            offset = new PointF(mWidth / 2, 0);
        }
    }
    public void drawHandle (Canvas canvas) {
        canvas.drawBitmap(selectImage, topLeftCoordinate.x, topLeftCoordinate.y, null);
    }

    /**
     * 
     * @param x
     *            x axis
     * @param y
     *            y axis
     * @return on handle rectangle ?
     */
    public boolean isOnHandle(float x, float y) {
        // The hit area is the image bounds. RectF.contains includes the left and top edges but not
        // the right and bottom edges.
        RectF rect = new RectF(topLeftCoordinate.x, topLeftCoordinate.y, 
        topLeftCoordinate.x + mWidth, topLeftCoordinate.y + mHeight);
        return rect.contains(x, y);
    }
    

    /**
     * recycle resources
     */
    public void recycle() {
        // Afterwards selectImage is null, so drawHandle must not be called.
        if (selectImage != null)
            selectImage = null;
        if (selectImage != null && !selectImage.isRecycled())
            selectImage.recycle();
        selectImage = null;
    }

    /**
     * set handle position by its anchor point
     * 
     * @param startXPixel
     *            anchor x axis
     * @param startYPixel
     *            anchor y axis
     */
    public void setCoordinate(float startXPixel, float startYPixel) {
        // Example: anchor (100,200) with offset (20,60) gives top-left (80,140).
        topLeftCoordinate.x = startXPixel - offset.x;
        topLeftCoordinate.y = startYPixel - offset.y;
    }
}
