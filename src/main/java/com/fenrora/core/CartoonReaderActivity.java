/*
 * Reader screen for image books: it uses an ImageReader over the book file and adds night,
 * brightness, fit screen and rotate items to the base reader's menu.
 */
package com.fenrora.core;

import android.os.Bundle;

import com.fenrora.reader.ImageReader;

public class CartoonReaderActivity extends ReaderActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		reader = new ImageReader(this, book.getFilePath(), "", config);
	}

	@Override
	protected void initViews() {
		// The base items are set up first, and then the four image options are added after them.
		super.initViews();
		addNightItem();
		addBrightnessItem();
		addFitScreenItem();
		addRotateItem();
	}
}
