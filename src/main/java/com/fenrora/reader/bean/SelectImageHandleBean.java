/*
 * Tracks a draggable selection handle drawn as a bitmap. It keeps the handle's top-left position,
 * the offset from that corner to the point where it was pressed, and the offset to the text point
 * it marks. When isOnImage reports a hit, it records the press offset. After that,
 * setImageLocationByPress keeps the same spot of the handle under the finger, and
 * setImageLocationByContent places the handle relative to a text point.
 */
package com.fenrora.reader.bean;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;

/**
 * 高亮显示的选择框
 */
public class SelectImageHandleBean {
	
	/** 高亮显示的图像 */
	public Bitmap selectImage = null;
	/** 普通状态的滑块图像 */
	public Bitmap selectImageNormal = null;
	
	public int mWidth, mHeight;
	/** 最近一次判断的坐标是否在滑块上 */
	public boolean isOnImage = false;
	/** 滑块左上角的位置 */
	public PointF locationPoint = null;
	
	/** 按压到坐标点距离滑块左上角的偏移量 */
	private PointF pressOffset = null;
	/** 文本点距离滑块左上角的偏移量 */
	private PointF contentOffset = null;
	
	/**
	 * 构造函数。
	 * 
	 * @param context 上下文对象。
	 * @param resIdNormalImage 普通滑块显示的资源id。
	 */
	public SelectImageHandleBean(Context context, int resIdNormalImage) {
		selectImageNormal = BitmapFactory.decodeResource(context.getResources(), resIdNormalImage);
		// After construction both fields refer to the same bitmap object.
		selectImage = selectImageNormal;
		
		mWidth = selectImage.getWidth();
		mHeight = selectImage.getHeight();
		
		locationPoint = new PointF();
		pressOffset = new PointF();
		contentOffset = new PointF();
	}
	
	public PointF getContentLocation(){
		return new PointF( locationPoint.x+contentOffset.x, locationPoint.y+contentOffset.y);
	}
	
	public PointF getContentPointF() {
		return new PointF( locationPoint.x+contentOffset.x, locationPoint.y+contentOffset.y);
	}
	
	public PointF getImageLocation() {
		return locationPoint;
	}
	
	public PointF getPressLocation() {
		return new PointF( locationPoint.x+pressOffset.x, locationPoint.y+pressOffset.y);
	}
	
	public PointF getPressOffset() {
		return pressOffset;
	}
	
	/**
	 * 判断指定坐标是否在该图片区域。
	 * 
	 * @param x X。
	 * @param y Y。
	 * 
	 * @return true: 指定区域在图片内；false: 不在。
	 */
	public boolean isOnImage(float x, float y) {
		// The strict comparisons exclude the edges. With the handle at (100, 200) and a size of 40
		// by 60, a press at (110, 230) is a hit and sets the press offset to (10, 30); a later
		// setImageLocationByPress(150, 260) moves the corner to (140, 230).
		isOnImage = locationPoint.x < x && locationPoint.y < y 
					&& x < locationPoint.x + mWidth 
					&& y < locationPoint.y + mHeight;
		
		if(isOnImage) {
			pressOffset.x = x - locationPoint.x;
			pressOffset.y = y - locationPoint.y;
		}
		
		return isOnImage;
	}
	
	/**
	 * 位置的变化。
	 * 
	 * @param x X轴的变化
	 * @param y Y轴的变化
	 */
	public void locationChange(float x, float y) {
		// Adds deltas, whereas the setters place the corner at an absolute position.
		locationPoint.x += x;
		locationPoint.y += y;
	}
	
	/**
	 * 释放内存。
	 */
	public void recycle() {
		// After construction selectImage is the same bitmap, so the isRecycled check below keeps
		// it from being recycled twice.
		if(selectImageNormal != null && !selectImageNormal.isRecycled()) {
			selectImageNormal.recycle();
		}
		selectImageNormal = null;
		
		if(selectImage != null && !selectImage.isRecycled()) {
			selectImage.recycle();
		}
		
		selectImage = null;
	}
	
	public void setContentOffset(float x, float y) {
		contentOffset.x = x; 
		contentOffset.y = y;
	}
	
	public void setImageLocationByContent(float x, float y) {
		locationPoint.x = x - contentOffset.x;
		locationPoint.y = y - contentOffset.y;
	}
	
	public void setImageLocationByPress(float x, float y) {
		locationPoint.x = x - pressOffset.x;
		locationPoint.y = y - pressOffset.y;
	}

	public void setPressOffset(float x, float y) {
		pressOffset.x = x; 
		pressOffset.y = y;
	}
	

}
