/*
 * Measures and draws text with a single shared Paint. The font size is given in sp and converted
 * to pixels with the context's display metrics. Each size or typeface change recomputes the line
 * height from the font metrics. getPaint and getAltPaint return that same Paint object after
 * recoloring it, so a Paint obtained earlier changes color too.
 */
package com.fenrora.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;

import java.io.File;

public class TextMeter {
	private int color;
	/**
	 * Stays 0, which is fully transparent, until setAltColor is called.
	 */
	private int altColor;
	private float lineHeight = 24;
	/**
	 * Stored in sp, not pixels, so getTextSize returns the sp value.
	 */
	private int textSize;
	public Paint paint = new Paint();
	public TextMeter(Context context, int textSize, int lightColor) {
		paint.setStrokeCap(Paint.Cap.BUTT);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(1);
		
		this.color = lightColor;
		paint.setColor(lightColor);
		// Must run after the Paint is set up, because it reads font metrics for the line height.
		setTextSize(context,textSize);
	}
	
	public float measureChar(char c)
	{
		return paint.measureText(new char[]{c}, 0, 1);
	}
	
	public float measureText(String text)
	{
		return paint.measureText(text);
	}
	/**
	 * Adds up the width of each character measured alone, so the result can differ from
	 * measureText on the whole string. Returns 0 for null.
	 */
	public float measureWidth(String s)
	{
		float width = 0;
		if (s != null)
		{
			char[] chars = s.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				width += measureChar(chars[i]);
			}
		}
		return width;
	}
	
	public Paint getPaint()
	{
		paint.setColor(color);
		return paint;
	}
	
	public void setShadow(float shadowRadius, float dx, float dy, int shadowColor)
	{
		paint.setShadowLayer(shadowRadius, dx, dy, shadowColor);
	}
	
	public Paint getAltPaint()
	{
		paint.setColor(altColor);
		return paint;
	}
	
	public void setColor(int color){
		this.color = color;
		paint.setColor(color);
	}
	
	public void setAltColor(int altColor)
	{
		this.altColor = altColor;
	}
	
	/**
	 * 按 sp 设置字号，并更新行高
	 * @param context
	 * @param textSizePix
	 */
	public void setTextSize(Context context, int textSizePix)
	{
		this.textSize = textSizePix;
		// Example: 16 sp with a scaled density of 2 gives 32 px, truncated to an int.
		textSizePix = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizePix, context.getResources().getDisplayMetrics());
		paint.setTextSize(textSizePix);
		Paint.FontMetrics metrics = paint.getFontMetrics();
		// Line height is the ascent-to-descent span rounded up. getLineHeight truncates it again
		// to an int.
		lineHeight = (float) Math.ceil(metrics.descent - metrics.ascent);
	}
	
	/**
	 * 设置指定字体文件的字体样式
	 * @param context
	 * @param fontPath
	 */
	public void setFontFromFile(Context context, String fontPath) {
		if (null == fontPath || fontPath.length() <= 0) {
			return;
		}
		if (!(new File(fontPath)).exists()) {
			return;
		}
		try {
			Typeface tf=Typeface.createFromFile(fontPath);
			paint.setTypeface(tf);
			// Setting the text size again recomputes the line height, because the new typeface has
			// different metrics.
			setTextSize(context, textSize);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 设置text渲染方式
	 * @param isAntiAlias true抗锯齿填充渲染，false方形线条渲染。
	 */
	public void setStrokeStyle(boolean isAntiAlias) {
		if(isAntiAlias){
			//抗锯齿
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeWidth(1);
		}else{
			//方形线条，线条渲染
			paint.setStrokeCap(Paint.Cap.SQUARE);
			paint.setAntiAlias(false);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1);
		}
	}
	
	public int getLineHeight(){
		return (int) lineHeight;
	}
	
	public float getTextSize() {
		return textSize;
	}
}
