/*
 * An image path with its pixel size, and the sample size that layout sets when the image must
 * shrink.
 */
package com.dravirio.bean;

public class ImageBean {

	public float width = 0;
	public float height = 0;
	public String path = null;
	/**
	 * 1 decodes at full resolution; ContentBoxBean.initContentBox raises it for oversized images.
	 */
	public int inSampleSize = 1;
	
	public ImageBean(String path){
		this.path = path;
	}

	@Override
	public String toString() {
		return "ImageBean [width=" + width + ", height=" + height + ", path="
				+ path + ", inSampleSize=" + inSampleSize + "]";
	}
}
