package com.fenrora.api.net;

import android.content.Context;
import android.graphics.Bitmap;

public interface OnImageReadyListener {

	/**
	 * 返回图片加载所用的Context
	 */
	public Context getContext();

	/**
	 * 图片下载或者加载完成时，回调此方法
	 * 
	 * @param key
	 * @param bitmap
	 */
	public void onImageReady(String key, Bitmap bitmap);

	/**
	 * 图片加载失败
	 */
	void onImageFailure(TaskStatus status);
}
