package com.tormedex.skin;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * 书城文字
 */
public class DzTextView extends TextView {

    /**
     * @param singleLine 单行
     * @param textSizeSp 字号（sp）
     */
    public DzTextView(Context context, boolean singleLine, int textSizeSp) {
        super(context);
        setSingleLine(singleLine);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
    }
}
