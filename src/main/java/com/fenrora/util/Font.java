/*
 * Wraps a single Android Paint set up for filled, anti-aliased text whose size is given in sp and
 * converted to pixels for the current display. setSize stores the size, applies it to the paint
 * and recomputes the line height from the font metrics. setTypeface calls setSize again so the
 * height matches the new face. Normal and selected colors share the same Paint, so getPaint and
 * getSelectPaint each recolor it before returning it.
 */
package com.fenrora.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;

import java.io.File;

/**
 * 定义以sp为单位的字号
 * 如果设置了ttf字库字体，则使用该字体，否则使用paint默认字体
 *
 */
public class Font {
	
	/**
	 * Line height in pixels, kept in step with the paint by setSize; 24 holds only until the
	 * constructor calls setSize.
	 */
	private float fontHeight = 24;// 文字高度
	public Paint paint = new Paint();// 画笔
	private int size;
	private int paintColor;
	private int paintSelectColor;

	public Font(Context context, int size, int color) {
		paint.setStrokeCap(Paint.Cap.BUTT);// 绘制结尾
		paint.setAntiAlias(true);// 是否抗锯齿
		paint.setStyle(Paint.Style.FILL);// 样式，空心或是实心
		paint.setStrokeWidth(1);// 填充样式为STROKE时，画笔宽度
		paintColor = color;
		paint.setColor(color);// 画笔颜色
		setSize(context, size);
	}

	/**
	 * 让文字呈现阴影效果
	 * @param radius 模糊范围
	 * @param dx 阴影相对于文字的水平偏移量
	 * @param dy 阴影对于文字的垂直偏移量
	 * @param color 阴影颜色
	 */
	public void setShadowLayer(float radius, float dx, float dy, int color) {
		paint.setShadowLayer(radius, dx, dy, color);
	}

	public void setTypeface(Context context, String ttf) {
		try {
			if(ttf != null && ttf.length() > 0){
				File font = new File(ttf);
				if(font.exists()) {
					Typeface typeface = Typeface.createFromFile(ttf);
					paint.setTypeface(typeface);
					// Metrics depend on the typeface, so the stored size is reapplied to refresh
					// fontHeight.
					setSize(context, size);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setSelectColor(int color) {
		paintSelectColor = color;
	}

	public void setFontColor(int color) {
		paintColor = color;
		paint.setColor(color);
	}

	public Paint getPaint() {
		paint.setColor(paintColor);
		return paint;
	}

	/**
	 * Returns the same Paint object as getPaint, so a caller holding it sees whichever color was
	 * set last; until setSelectColor is called the color is 0, fully transparent.
	 */
	public Paint getSelectPaint() {
		paint.setColor(paintSelectColor);
		return paint;
	}

	public void setSize(Context context, int size) {
		this.size = size;
		// Scales sp to pixels and truncates, e.g. size 16 with a scaled density of 2.0 gives 32.0.
		float fontSize = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_SP, size, context.getResources().getDisplayMetrics());
		paint.setTextSize(fontSize);// 设置字体大小
		// 基线在y处顶端与底部高度差
		Paint.FontMetrics fm = paint.getFontMetrics();
		// ascent is negative, so descent minus ascent is the full glyph height, rounded up to
		// whole pixels.
		fontHeight = (float) Math.ceil(fm.descent - fm.ascent);
	}

	public int getFontHeight() {
		return (int) fontHeight;
	}

	/**
	 * 返回一个字符显示的像素宽度
	 * @param ch 显示的字符
	 */
	public float charWidth(char ch) {
		char[] temp=new char[1];
		temp[0]= ch;
		return paint.measureText(temp, 0,1);
	}

	/**
	 * 返回一个字符串显示的像素宽度
	 * @param str 显示的字符串
	 */
	public float stringWidth(String str) {
		return paint.measureText(str);
	}

	/**
	 * 返回英文字符串的显示宽度
	 * @param word 英文名词
	 */
	public float englishWidth(String word) {
		// Adds the width of each character measured alone; null or empty input gives 0.
		if(word==null)
		{
			return 0;
		}
		float width = 0;
		char[] temp = word.toCharArray();
		for(char ch:temp)
		{
			width+= charWidth(ch);
		}
		return width;
	}

	/**
	 * 设置文字样式
	 * @param style true为圆润的样式，false为简洁样式
	 */
	public void setStyle(boolean style) {
		if (style) {
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeWidth(1);
		} else {
			paint.setStrokeCap(Paint.Cap.SQUARE);
			paint.setAntiAlias(false);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1);
		}
	}

	public float getSize() {
		return size;
	}
}
