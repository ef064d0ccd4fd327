/*
 * Builds the ReadPaint objects that draw book text, each scaled by the factor given at
 * construction. setNormalPaint sets the base size, color and optional font file, then builds the
 * shared normal paint; setShadow and setNormalPaintSize change it later. getReadPaint derives a
 * paint for an HTML tag from the tag and its ancestors. It returns the shared normal paint when
 * nothing differs and a new paint otherwise. The message, battery and selection getters build a
 * new paint on every call.
 */
package com.dravirio.read;

import android.graphics.Color;
import android.graphics.Typeface;

import com.dravirio.bean.TagRawBean;
import com.dravirio.epub.HtmlTagUtil;

import java.io.File;
import java.util.ArrayList;

public class PaintFactory {
	private int normalTextSize = 0;
	private int normalTextColor = 0;
	private int normalStrokeWidth = 2;
	// ttf file路径
	private String ttfPath = "";
	// 用绝对值
	private float shadowRadius = 0;
	private float shadowDx = 1;
	private float shadowDy = 1;
	private int shadowColor = 0;
	// 首行缩进长度
	public float indentationLength = 0;
	private ReadPaint normalPaint = null;
	private float scale = 1;
	private ArrayList<TagRawBean> tagRawStorage = null;

	public PaintFactory(float scale) {
		this.scale = scale;
		tagRawStorage = new ArrayList<TagRawBean>();
	}

	public float getScale() {
		return scale;
	}

	public void setNormalPaint(int normalTextSize, int normalTextColor,
			String ttfPath) {
		this.ttfPath = ttfPath;
		this.normalTextSize = normalTextSize;
		this.normalTextColor = normalTextColor;
		createNormalPaint();
	}

	/**
	 * The font file is loaded only when the path is non-empty and the file exists; a load failure
	 * is printed and the default typeface is kept. indentationLength is the width of two
	 * full-width spaces measured in this paint, so it follows the size and the font.
	 */
	private void createNormalPaint() {
		normalPaint = new ReadPaint(scale, normalTextSize);
		normalPaint.setColor(normalTextColor);
		if (ttfPath != null && ttfPath.length() > 0
				&& new File(ttfPath).exists())
			try {
				Typeface typeface = Typeface.createFromFile(ttfPath);
				normalPaint.setTypeface(typeface);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		normalPaint.setShadowLayer(shadowRadius, shadowDx, shadowDy,
				shadowColor);
		indentationLength = normalPaint.measureText("　　");
	}

	public ReadPaint getMsgPaint() {
		ReadPaint msgPaint = new ReadPaint(scale, 11);
		msgPaint.setColor(normalTextColor);
		return msgPaint;
	}

	public ReadPaint getBatteryPaint() {
		ReadPaint batteryPaint = new ReadPaint(1,
				scale, 11);
		batteryPaint.setColor(normalTextColor);
		batteryPaint.setAntiAlias(true);
		return batteryPaint;
	}

	/**
	 * Paints built later by getReadPaint read these stored values, and the normal paint gets them
	 * at once if it exists. Paints already handed out keep their old shadow.
	 */
	public void setShadow(float shadowRadius, float shadowDx, float shadowDy,
			int shadowColor) {
		this.shadowRadius = shadowRadius;
		this.shadowDx = shadowDx;
		this.shadowDy = shadowDy;
		this.shadowColor = shadowColor;
		if (normalPaint != null)
			normalPaint
					.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
	}

	/**
	 * normalPaint must already exist, which means setNormalPaint or getNormalPaint has run. The
	 * indentation is measured again because it depends on the size.
	 */
	public void setNormalPaintSize(int normalTextSize) {
		this.normalTextSize = normalTextSize;
		normalPaint.setTextSize(this.scale * this.normalTextSize);
		indentationLength = normalPaint.measureText("　　");
	}

	public ReadPaint getNormalPaint() {
		if (normalPaint == null)
			createNormalPaint();
		return normalPaint;
	}

	public ReadPaint getSelectPaint() {
		ReadPaint tempPaint = new ReadPaint(scale, normalTextSize);
		tempPaint.setColor(Color.parseColor("#333333ff"));
		return tempPaint;
	}

	/**
	 * h1-h6，small，big，a，i em cite，b strong 对应的画笔
	 */
	public ReadPaint getReadPaint(TagRawBean tagRaw) {
		// The chain holds the tag itself (start tags only) and then its ancestors, going outward.
		// The shared list is cleared first so entries from the last call don't remain.
		tagRawStorage.clear();
		if (tagRaw.type == TagRawBean.TYPE_START)
			tagRawStorage.add(tagRaw);
		TagRawBean parentTagRaw = tagRaw.getParentTagRaw();
		while (parentTagRaw != null) {
			tagRawStorage.add(parentTagRaw);
			parentTagRaw = parentTagRaw.getParentTagRaw();
		}

		// The loop starts at size - 2, which skips the outermost ancestor, and applies tags from
		// outer to inner. An inner tag's size or color therefore overrides an outer one's.
		PaintAttribute paintAttribute = new PaintAttribute();
		String temp;
		TagRawBean chainTag = null;
		// 从后往前推
		for (int i = tagRawStorage.size() - 2; i >= 0; i--) {
			chainTag = tagRawStorage.get(i);
			if (chainTag.tagName.startsWith("h")) {
				temp = chainTag.tagName.substring(1);
				if (temp.length() > 0)
					try {
						// Headings scale with their level: h1 gives base + 15, h2 gives base + 12
						// and h6 gives the base size. A name such as "html" throws
						// NumberFormatException here, which is printed and changes nothing.
						paintAttribute.textSize = this.normalTextSize
								+ (6 - Integer.valueOf(temp).intValue()) * 3;
						paintAttribute.isBold = true;
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
			} else if ("small".equals(chainTag.tagName))
				paintAttribute.textSize = this.normalTextSize - 3;
			else if ("big".equals(chainTag.tagName))
				paintAttribute.textSize = this.normalTextSize + 3;
			else if ("b".equals(chainTag.tagName)
					|| "strong".equals(chainTag.tagName))
				paintAttribute.isBold = true;
			else if ("i".equals(chainTag.tagName)
					|| "em".equals(chainTag.tagName)
					|| "cite".equals(chainTag.tagName))
				paintAttribute.isItalic = true;
			else if ("a".equals(chainTag.tagName)) {
				paintAttribute.color = Color.parseColor("#0000ff");
				// A link's stroke width of 1 differs from the base width of 2, so text inside a
				// link always gets its own paint. The href is read from the raw tag text.
				paintAttribute.strokeWidth = 1;
				paintAttribute.linkHref = HtmlTagUtil.getTagKeyContent("href",
						chainTag.tagString);
			}
		}
		ReadPaint readPaint = null;
		// The shared normal paint itself is returned here, so any change a caller makes to it
		// affects all plain text.
		if (paintAttribute.isNoChange())
			readPaint = this.normalPaint;
		else {
			readPaint = new ReadPaint(paintAttribute.strokeWidth, scale,
					paintAttribute.textSize);
			readPaint.setColor(paintAttribute.color);
			readPaint.linkHref = paintAttribute.linkHref;
			readPaint.setShadowLayer(this.shadowRadius, shadowDx,
					this.shadowDy, this.shadowColor);
			readPaint.setFakeBoldText(paintAttribute.isBold);
			if (ttfPath != null && ttfPath.length() > 0
					&& new File(ttfPath).exists())
				try {
					Typeface typeface = Typeface.createFromFile(ttfPath);
					readPaint.setTypeface(typeface);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			// Italic is applied after the font is loaded, so it derives from the custom typeface
			// when there is one.
			if (paintAttribute.isItalic)
				readPaint.setTypeface(Typeface.create(readPaint.getTypeface(), Typeface.ITALIC));
		}
		return readPaint;
	}

	/**
	 * Collects the attributes for one tag chain; its initializers copy the factory's current base
	 * values. getReadPaint never changes the shadow or font fields, so only size, bold, italic,
	 * stroke width, color and link affect isNoChange.
	 */
	class PaintAttribute {
		public String linkHref = null;
		public int textSize = normalTextSize;
		public boolean isBold = false;
		public boolean isItalic = false;
		public int strokeWidth = normalStrokeWidth;
		public int color = normalTextColor;
		// ttf file路径
		public String ttfPath = PaintFactory.this.ttfPath;
		// 用绝对值
		public float shadowRadius = PaintFactory.this.shadowRadius;
		public float shadowDx = PaintFactory.this.shadowDx;
		public float shadowDy = PaintFactory.this.shadowDy;
		public int shadowColor = PaintFactory.this.shadowColor;

		public boolean isNoChange() {
			return (this.textSize == PaintFactory.this.normalTextSize
					&& !this.isBold && !this.isItalic
					&& this.strokeWidth == PaintFactory.this.normalStrokeWidth
					&& this.linkHref == null
					&& this.color == PaintFactory.this.normalTextColor
					&& this.shadowRadius == PaintFactory.this.shadowRadius
					&& this.shadowDx == PaintFactory.this.shadowDx
					&& this.shadowDy == PaintFactory.this.shadowDy && this.shadowColor == PaintFactory.this.shadowColor);
		}
	}

}
