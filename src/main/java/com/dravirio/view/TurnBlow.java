/*
 * Vertical flip page turn. A boundary row, curViewOffsetY, comes from the drag distance: the upper
 * page is shown above it and the lower page below it. A mirrored, colour-filtered copy of the
 * upper page is then drawn above the boundary, with shadows at the fold. A non-negative offset
 * pairs the previous page on top with the current page below. A negative offset is shifted down by
 * height and pairs the current page on top with the next page below.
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

public class TurnBlow extends TurnPaper 
{
	private PaperContentBean downBitmap = null;
	private PaperContentBean upBitmap = null;
	private final Paint mPaint = new Paint();
	private Matrix mMatrix = new Matrix();
	private ColorMatrixColorFilter mColorMatrixFilter;
	private GradientDrawable mFolderShadowDrawableTB;
	private GradientDrawable mBackShadowDrawableTB;
	
	public TurnBlow(Context context, Read read, PointF movePoint, PointF upPoint) 
	{
		super(context, read, movePoint, upPoint);
		
		ColorMatrix cm = new ColorMatrix();
		float array[] = {  
                0.55f, 0, 0, 0, 80.0f,
                0, 0.55f, 0, 0, 80.0f,  
                0, 0, 0.55f, 0, 80.0f,  
                0, 0, 0, 0.2f, 0 };  
		cm.set(array);
		mColorMatrixFilter = new ColorMatrixColorFilter(cm);

		mFolderShadowDrawableTB = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x333333,0xB0333333});
		mFolderShadowDrawableTB.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		
		mBackShadowDrawableTB = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF111111,0x111111});
		mBackShadowDrawableTB.setGradientType(GradientDrawable.LINEAR_GRADIENT);
	}

	@Override
	public void drawViewShowPapers(Canvas canvas, float distanceY)
	{
		
		// The distance is scaled by height over width: with height 1600 and width 800, a distance
		// of 200 gives row 400.
		int curViewOffsetY = (int)(height * distanceY / width);
		
		if(curViewOffsetY >= 0)
		{
			downBitmap = curBitmap;
			upBitmap = preBitmap;
		}
		else
		{
			// A distance of -200 gives -400, shifted to row 1200.
			curViewOffsetY += height;
			downBitmap = nexBitmap;
			upBitmap = curBitmap;
		}
		
		//绘制上一页		
		canvas.save();
        canvas.clipRect(0, 0, width, curViewOffsetY);
        drawBitmap(canvas, upBitmap);
        
        //绘制下一页
        canvas.clipRect(0, curViewOffsetY, width, height, Region.Op.REPLACE);
		drawBitmap(canvas, downBitmap);
		
		//当前页的底部阴影
		int shadowWidth = (int)((width - distanceY) * 3f / 5f);
			if(shadowWidth > width / 7)
				shadowWidth = width / 7;
			
			if(shadowWidth > curViewOffsetY)
				shadowWidth = curViewOffsetY;
			
			mBackShadowDrawableTB.setBounds(0, curViewOffsetY - shadowWidth, width, curViewOffsetY + shadowWidth);
			mBackShadowDrawableTB.draw(canvas);
		canvas.restore();
		
		//绘制上一页翻牌
		//一屏高度 = height； 则 2 *  (height - curViewOffsetY) =  上一页翻牌高度
		canvas.save();
			// The band above the boundary is as tall as the area below it: height 1600 and
			// boundary 1200 give rows 800..1200.
			canvas.clipRect(0, height - (height - curViewOffsetY)*2, width, curViewOffsetY);
			canvas.drawColor(read.getBGColor());
			mPaint.setColorFilter(mColorMatrixFilter);
			mMatrix.reset();
			// Scaling by -1 and then moving down by twice the boundary maps y to 2*curViewOffsetY
			// - y, mirroring the page about the boundary.
			mMatrix.postScale(1f, -1f);
			mMatrix.postTranslate(0, curViewOffsetY * 2);
			// The mirrored page is drawn only when its status is 0; otherwise the band shows just
			// the background colour.
			if(upBitmap.status == 0)
				canvas.drawBitmap(upBitmap.bitmap, mMatrix, mPaint);
			mPaint.setColorFilter(null);
			
			//当前页的上部阴影
			mFolderShadowDrawableTB.setBounds(0, curViewOffsetY - shadowWidth / 2, width, curViewOffsetY + shadowWidth / 2);
			mFolderShadowDrawableTB.draw(canvas);
			
		canvas.restore();
	}
}
