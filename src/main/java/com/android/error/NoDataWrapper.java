/*
 * Groups the icon, text and layout views of an empty-data display with an icon resource id and a
 * text string.
 */
package com.android.error;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class NoDataWrapper {
	public ImageView icon;
	public TextView text;
	public RelativeLayout relative;
	int iconResId;
	String textStr;
	
	void setData(final int iconResId, final String textStr) {
	}
}
