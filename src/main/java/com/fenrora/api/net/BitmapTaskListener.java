/*
 * Callback for a bitmap load that supplies a Context and receives status changes and the loaded
 * bitmap.
 */
package com.fenrora.api.net;

import android.content.Context;
import android.graphics.Bitmap;

public interface BitmapTaskListener {

	public Context getContext();
	
	public void onStatus(TaskStatus status);

	public void onBitmapLoaded(String url, Bitmap bitmap);
	
}
