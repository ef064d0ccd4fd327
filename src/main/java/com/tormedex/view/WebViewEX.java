package com.tormedex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 书城网页：可让父视图不拦截触摸（页面内横向滑动时）
 */
public class WebViewEX extends WebView {

    public WebViewEX(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void preventParentTouchEvent() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }
}
