package com.tormedex.skin;

import android.content.Context;
import android.view.View;

/**
 * 书城分割线
 */
public class DzSeperateLine extends View {

    public DzSeperateLine(Context context) {
        super(context);
        setBackgroundColor(0xFFE0E0E0);
    }
}
