/*
 * Declares the zoom and tap operations of a photo view: reading the current scale, the display
 * rectangle and the scale type, setting the minimum, middle and maximum scales, zooming to a scale
 * around a focal point, turning zoom on or off, letting the parent intercept at edges, and setting
 * long-click, matrix-change, photo-tap and view-tap listeners, whose types PhotoViewAttacher
 * defines.
 */
package com.fenrora.bookclub.view.photoview;

import android.graphics.RectF;
import android.view.View;
import android.widget.ImageView;

public interface PhotoViewApi
{
    boolean canZoom();

    RectF getDisplayRect();

    public float getMidScale();
    public float getMaxScale();
    public float getMinScale();
    public float getScale();

    public ImageView.ScaleType getScaleType();

    public void setAllowParentInterceptOnEdge(boolean allowParentIntercept);

    public void setMinScale(float minScale);

    public void setMidScale(float midScale);

    public void setMaxScale(float maxScale);

    public void setOnLongClickListener(View.OnLongClickListener listener);

    public void setOnMatrixChangeListener(PhotoViewAttacher.OnMatrixChangedListener listener);

    public void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener listener);

    public void setOnViewTapListener(PhotoViewAttacher.OnViewTapListener listener);

    public void setScaleType(ImageView.ScaleType scaleType);

    public void setZoomable(boolean zoomable);

    public void zoomTo(float scale, float focalX, float focalY);
}
