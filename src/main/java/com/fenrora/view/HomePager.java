/*
 * A ViewPager that, during a fake drag, offers touch events to an attached Gallery before handling
 * them itself.
 */
package com.fenrora.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class HomePager extends ViewPager {
    private Gallery gallery;

    public HomePager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGallery(Gallery gallery) {
        this.gallery = gallery;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The Gallery sees events only while a fake drag runs and a gallery is set; if it consumes
        // one, the pager skips its own paging.
        if (isFakeDragging() && gallery!= null && gallery.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }
}
