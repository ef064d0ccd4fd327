/*
 * Measures and draws one layout unit of a line: a run of text, an image, or a horizontal rule. The
 * kind is chosen by whether the content item has an image and whether that image's path is
 * non-empty. initContentBox must run before drawContentBox, because it sets the shown width,
 * ascent and descent that drawing and the line's getAscent, getDescent and getBoxWidth depend on.
 * The padding fields add to the shown size to give the box's outer extent used by ContentLineBean
 * when fitting and drawing.
 */
package com.dravirio.bean;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.dravirio.layout.BookSource2;
import com.dravirio.layout.TextStylePaint;
import com.dravirio.log.BitmapUtil;

import java.io.InputStream;

public class ContentBoxBean{
	
	public ContentLineBean parent = null;//父内容行
	public int idInParent = 0;            //在父内容行中的序号
	
	/**
	 * Rewritten on every drawContentBox call with the x after left padding, so it reflects the
	 * most recent draw.
	 */
	public float linePixelX = 0;          //本内容块在内容行中的x坐标
	
	public float paddingLeft = 0;		  //本内容块的左边内边距
	public float paddingTop = 0;		  //本内容块的上边内边距
	public float paddingRight = 0;		  //本内容块的右边内边距
	public float paddingBottom = 0;		  //本内容块的下边内边距
	
	/**
	 * Width without padding; getBoxWidth adds left and right padding to it.
	 */
	private float showWidth = 0;          //本内容块的显示宽度
	/**
	 * For images and rules this holds the full drawn height; showDescent is only set for text
	 * boxes.
	 */
	private float showAscent = 0;		  //本内容块的顶部至基准线的距离
	private float showDescent = 0;	      //本内容块的底部至基准线的距离
	
	private TextStylePaint paint = null;  //本内容块的风格
	
	private ContentItemBean contentItem = null;//本内容块的内容条目
	
	/**
	 * The paint stored here is used for drawing and link detection, while initContentBox measures
	 * with the paint passed to it.
	 */
	public ContentBoxBean(ContentItemBean contentItem, TextStylePaint paint){
		this.contentItem = contentItem;
		this.paint = paint;
	}
	
	/**
	 * Stretches the source's placeholder bitmap over the box area, whose bottom sits on the
	 * baseline startY and whose top is showAscent above it.
	 */
	private void drawDamagedImage(float startX,float startY,PaperContentBean paperContent,BookSource2 source){
		Bitmap pic = source.getDamagedImage();
		paperContent.drawBitmap(pic, 
				new Rect(0,0,pic.getWidth(),pic.getHeight())
				, new RectF(startX,startY-showAscent,startX+showWidth,startY));
	}
	
	/**
	 * Returns the x where the next box starts, startX + paddingLeft + showWidth + paddingRight;
	 * for example startX 10, padding 2 each side and width 50 gives 64. Text is drawn on the
	 * baseline and images are bottom-aligned to it. The placeholder is drawn when the image size
	 * is unknown, the stream is null or decoding fails.
	 */
	public float drawContentBox(float startX,float startY,PaperContentBean paperContent,
			BookSource2 source){
		
		startX+=paddingLeft;
		linePixelX = startX;//记录本内容块在内容行中的x坐标
		
		if(contentItem.image == null){
			paperContent.drawText(contentItem.contentString, startX, startY, paint);
		}else if(!TextUtils.isEmpty(contentItem.image.path)){
			if(contentItem.image.width<=0 || contentItem.image.height<=0){
				drawDamagedImage(startX,startY,paperContent,source);
			}else{
				InputStream is = source.openStream(contentItem.image.path);
				if(is!=null){
					Bitmap pic = BitmapUtil.decodeBitmap(is,contentItem.image);
					if(pic!=null){
						paperContent.drawBitmap(pic, 
								new Rect(0,0,pic.getWidth(),pic.getHeight())
								, new RectF(startX,startY-showAscent,startX+showWidth,startY));
						// The bitmap is decoded again on each draw and its pixels are freed right
						// after use.
						pic.recycle();
					}else
						drawDamagedImage(startX,startY,paperContent,source);
				}else
					drawDamagedImage(startX,startY,paperContent,source);
			}
		}else{
			// A rule's ascent is the stroke width, so the line sits half a stroke above the
			// baseline.
			paperContent.drawLine(startX,startY-showAscent/2,startX+showWidth,startY-showAscent/2, paint);
		}
		return startX+showWidth+paddingRight;
	}

	public float getAscent() {
		return paddingTop+showAscent;
	}

	public float getBoxWidth(){
		return paddingLeft+showWidth+paddingRight;
	}
	
	public ContentItemBean getContentItem() {
		return contentItem;
	}

	public float getDescent() {
		return paddingBottom+showDescent;
	}
	
	public int getFilePosition(){
		return contentItem.filePosition;
	}

	public TextStylePaint getPaint() {
		return paint;
	}

	public float getShowAscent() {
		return showAscent;
	}

	public float getShowDescent() {
		return showDescent;
	}

	public float getShowWidth() {
		return showWidth;
	}

	/**
	 * For image boxes this gives the owning tag's content, which for an img tag is its src
	 * attribute or "".
	 */
	public String getStringContent(){
		return isImage()?contentItem.parentTag.getTagContent():contentItem.contentString;
	}
	
	/**
	 * An image is scaled by ratio = max(width/maxW, height/maxH). For example, an 800x600 image
	 * with maxW 400 and maxH 600 gives ratio 2, so inSampleSize 2 and a 400x300 box. A ratio of
	 * 2.7 would give inSampleSize 2, since it is truncated, while the shown size still divides by
	 * 2.7. With a ratio below 1 the image keeps its own size.
	 */
	public void initContentBox(float maxWidth,float maxHeight,
			TextStylePaint paint, float scaledDensity){
		if(contentItem.image == null){
			showWidth = paint.measureText(contentItem.contentString);
			showAscent = -paint.ascent();
			showDescent = paint.descent();
		}else if(!TextUtils.isEmpty(contentItem.image.path)){
			// Image padding is fixed at 2 scaled pixels per side and is subtracted from the limits
			// below.
			paddingTop = 2*scaledDensity;
			paddingBottom = 2*scaledDensity;
			paddingLeft = 2*scaledDensity;
			paddingRight = 2*scaledDensity;
			
			float maxW = maxWidth-paddingLeft-paddingRight-2;
			float maxH = maxHeight-paddingTop-paddingBottom-showDescent-5;
			if(contentItem.image.width<=0 || contentItem.image.height<=0){
				// With an unknown size the placeholder is a square, a third of the smaller limit,
				// capped at 100 scaled pixels.
				showWidth = Math.min(Math.min(maxH,maxW)/3,100*scaledDensity);
				showAscent = showWidth;
			}else{
				float ratioW = contentItem.image.width/maxW;
				float ratioH = contentItem.image.height/maxH;
				float ratio = Math.max(ratioW, ratioH);
				if(ratio<1){
					showWidth = contentItem.image.width;
					showAscent = contentItem.image.height;
				}else{
					contentItem.image.inSampleSize = (int)ratio;
					showWidth = contentItem.image.width/ratio;
					showAscent = contentItem.image.height/ratio;					
				}
			}
		}else{
			//水平分隔线
			showWidth = maxWidth;
			showAscent = paint.getStrokeWidth();
			paddingTop=5*scaledDensity;
			paddingBottom=5*scaledDensity;
		}
	}
	
	public boolean isChinesePunctuation(){
		return contentItem.isChinesePunctuation();
	}

	public boolean isEmptySpace(){
		return contentItem.isEmptySpace();
	}
	
	public boolean isEnglishPunctuation(){
		return contentItem.isEnglishPunctuation();
	}
	
	/**
	 * An image with an empty path is treated as a rule, not an image, here and in drawing.
	 */
	public boolean isImage(){
		return contentItem.image!=null && !TextUtils.isEmpty(contentItem.image.path);
	}
	
	/**
	 * Depends only on the stored paint's link field.
	 */
	public boolean isLinked(){
		return paint!=null && paint.link!=null;
	}

	@Override
	public String toString() {
		return "ContentBoxBean [paddingLeft=" + paddingLeft + ", paddingTop=" + paddingTop + ", paddingRight="
				+ paddingRight + ", paddingBottom=" + paddingBottom + ", showWidth=" + showWidth + ", showAscent="
				+ showAscent + ", showDescent=" + showDescent + ", contentItem=" + contentItem.contentString + "]";
	}
}
