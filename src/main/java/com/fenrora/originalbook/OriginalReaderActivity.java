/*
 * Activity that only runs the base Activity setup on creation and sets no layout.
 */
package com.fenrora.originalbook;

import android.app.Activity;
import android.os.Bundle;

public class OriginalReaderActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
