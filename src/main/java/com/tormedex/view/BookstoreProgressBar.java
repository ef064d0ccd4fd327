/*
 * Layout that holds the relative_progressbar layout. Each of the three constructors inflates it
 * into this view, so the view is built the same way in code or from XML.
 */
package com.tormedex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.melroro.R;

public class BookstoreProgressBar extends RelativeLayout {

	public BookstoreProgressBar(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.relative_progressbar, this);
	}
	public BookstoreProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.relative_progressbar, this);
	}
	public BookstoreProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater.from(context).inflate(R.layout.relative_progressbar, this);
	}
	
}
