/*
 * Draws a curl-style page turn for a horizontal offset: the turned page is cut at a fold line, the
 * page beneath shows to its right under a shadow, and the back of the turned page appears mirrored
 * and tinted to the fold's left. Negative offsets turn forward onto the next page, others turn
 * back onto the previous one.
 */
package com.dravirio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Region;
import android.graphics.drawable.GradientDrawable;

import com.dravirio.bean.PaperContentBean;
import com.dravirio.read.Read;

public class TurnTrue extends TurnPaper{
	private PaperContentBean downBitmap = null ; 
	private PaperContentBean upBitmap = null ; 

	private final Paint mPaint = new Paint();
	private Matrix mMatrix = null;
	private ColorMatrixColorFilter mColorMatrixFilter;		
	private GradientDrawable mFolderShadowDrawableLR ; 
	private GradientDrawable mBackShadowDrawableLR ; 

	public TurnTrue(Context context, Read read,PointF downPoint,PointF movePoint) {
		super(context,read,downPoint,movePoint);
		
		mMatrix = new Matrix();  
		
		ColorMatrix cm = new ColorMatrix(); 
		// Each RGB channel becomes 0.55·c + 80 (255 gives about 220, 0 gives 80) and alpha drops
		// to 0.2·a, so the back side looks washed out and translucent.
		float array[]=new float[]{
				0.55f,0,0,0,80.0f,
				0,0.55f,0,0,80.0f,
				0,0,0.55f,0,80.0f,
				0,0,0,0.2f,0 
		}; 
		cm.set(array);  
		mColorMatrixFilter = new ColorMatrixColorFilter(cm);  
		
		int[] mBackShadowColors = new int[] { 0xff111111, 0x00111111 };
		mBackShadowDrawableLR = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
				mBackShadowColors);
		mBackShadowDrawableLR.setGradientType(GradientDrawable.LINEAR_GRADIENT);

		int[] mFolderShadowColors = new int[] { 0x00333333, 0xb0333333 };
		mFolderShadowDrawableLR = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
				mFolderShadowColors);
		mFolderShadowDrawableLR
				.setGradientType(GradientDrawable.LINEAR_GRADIENT);
	}

	@Override
	public void drawViewShowPapers(Canvas canvas,float curViewOffsetX) {
		
		if (curViewOffsetX >= 0) {
			downBitmap = curBitmap;
			upBitmap = preBitmap;
		} else {
			// Turns the offset into the fold's x: width 1080 and offset −300 give 780, so the
			// current page shows on 0..780 and the next page on 780..1080.
			curViewOffsetX = width + curViewOffsetX;
			downBitmap = nexBitmap;
			upBitmap = curBitmap;
		}
		
		int shadowWidth;
		//画展开页面
		canvas.save();  
		{  
			canvas.clipRect(0, 0, curViewOffsetX, height);
			
			drawBitmap(canvas,upBitmap);
			
			// REPLACE discards the earlier clip, so this region is the right of the fold rather
			// than an intersection with the left part.
			canvas.clipRect(curViewOffsetX, 0, width, height, Region.Op.REPLACE);
			
			drawBitmap(canvas,downBitmap);
			
			//画下页的阴影
			shadowWidth = (int) ((width - curViewOffsetX)*3/5.0f);
			// At fold 780 of 1080 the raw width is 300·3/5 = 180, capped to 1080/7 = 154; the next
			// cap keeps it no wider than the fold's distance from the left edge.
			if(shadowWidth > width/7)
				shadowWidth = width/7;
			if(shadowWidth > curViewOffsetX)
				shadowWidth = (int) curViewOffsetX;
			
			mBackShadowDrawableLR.setBounds((int) curViewOffsetX - shadowWidth, 0,
					(int) curViewOffsetX + shadowWidth, height);
			mBackShadowDrawableLR.draw(canvas);
		}		
		canvas.restore();
		
		//画卷起页面
		canvas.save();  
		{  
			// The curled strip spans twice the turned width left of the fold (480..780 for fold
			// 780); its background is filled first so the translucent mirror shows over it.
			canvas.clipRect(width - (width - curViewOffsetX)*2, 0, curViewOffsetX, height); 
			canvas.drawColor(read.getBGColor());
			
			mPaint.setColorFilter(mColorMatrixFilter);  
			mMatrix.reset();  		
			mMatrix.postScale(-1, 1);  
			// Scale −1 then shift by 2·fold maps column u to 2·fold − u, mirroring the up page
			// about the fold, so column 1080 lands at 480.
			mMatrix.postTranslate(curViewOffsetX * 2, 0); 			
			// Only a page with status 0 gets a mirrored back; otherwise the strip keeps the plain
			// background.
			if(upBitmap.status == 0){
				canvas.drawBitmap(upBitmap.bitmap, mMatrix, mPaint);
			}			
			// Cleared so the paint carries no filter into later draws.
			mPaint.setColorFilter(null);  

			//画内页的阴影
			mFolderShadowDrawableLR.setBounds((int) curViewOffsetX - shadowWidth/2, 0, (int) curViewOffsetX + shadowWidth/2,
					height);
			mFolderShadowDrawableLR.draw(canvas);			
		}
		canvas.restore();  
		
		
	}

}
