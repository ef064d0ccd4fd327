/*
 * Draws the curl along the vertical axis, driven by the horizontal drag. dragX is scaled by
 * pageHeight / pageWidth into a fold row, moveY. backPage fills the area above the fold and
 * frontPage the area below, and a dimmed, vertically mirrored image of backPage sits just above
 * the fold. A non-negative drag pairs prevPage as back with curPage as front; a negative drag
 * pairs curPage with nextPage, and the fold row is then counted up from the bottom.
 */
package com.dravirio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;

import com.dravirio.bean.PaperContentBean;
import com.dravirio.layout.PageController;

/** 垂直方向翻页*/
public class VerticalCurlView extends PageTurnView {
	private PaperContentBean frontPage = null;
	private PaperContentBean backPage = null;
	private final Paint shadowPaint = new Paint();

	private Matrix flipMatrix = new Matrix();
	private ColorMatrixColorFilter dimFilter;//颜色转换
	private GradientDrawable shadowDrawable;//阴影
	private GradientDrawable edgeShadow;//边缘阴影

	public VerticalCurlView(Context context, PageController reader, PointF startPoint, PointF currentPoint) {
		super(context, reader, startPoint, currentPoint);
		ColorMatrix dimMatrix = new ColorMatrix();
		dimMatrix.set(new float[] { 0.55f, 0.0f, 0.0f, 0.0f, 80.0f, 0.0f, 0.55f, 0.0f, 0.0f, 80.0f, 0.0f, 0.0f,
				0.55f, 0.0f, 80.0f, 0.0f, 0.0f, 0.0f, 0.2f, 0.0f });//设置透明度和灰阶
		dimFilter = new ColorMatrixColorFilter(dimMatrix);
		shadowDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0x333333, 0xb0333333 });//阴影是垂直方向线性渐变
		shadowDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);//渐变类型是线性渐变
		edgeShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xff111111, 0x111111 });//边缘阴影是从上到下，线性渐变
		edgeShadow.setGradientType(GradientDrawable.LINEAR_GRADIENT);
	}

	@Override
	public void drawPage(Canvas canvas, float dragX) {
		// With pageHeight 1600 and pageWidth 1000, dragX 250 gives moveY 400, and dragX -250 gives
		// -400 + 1600 = 1200.
		int moveY = (int) (pageHeight * dragX / pageWidth);
		if (moveY >= 0) {
			frontPage = curPage;
			backPage = prevPage;
		} else {
			moveY += pageHeight;
			frontPage = nextPage;
			backPage = curPage;
		}
		// 所有画的内容是：上背面->前面的内容->边缘阴影->（背面的阴影+背面的内容）

		canvas.save();
		canvas.clipRect(0, 0, pageWidth, moveY);//指定要显示的垂直方向区域
		// 背面的内容
		drawPageContent(canvas, backPage);//先画背面在上面的内容

		// 画前面的内容
		canvas.restore(); canvas.save(); canvas.clipRect(0, moveY, pageWidth, pageHeight);
		drawPageContent(canvas, frontPage);//再画正面在下面的内容

		// 前景和背景之间的阴影边缘
		int shadowSizeY = (int) ((pageWidth - dragX) * 3.0f / 5); //阴影大小相对于dragX线性缩小
		shadowSizeY = (shadowSizeY > pageWidth / 7) ? pageWidth / 7 : shadowSizeY;
		shadowSizeY = (shadowSizeY > moveY) ? moveY: shadowSizeY;
		// Drawn under the clip below the fold, so only the lower half of this gradient shows.
		edgeShadow.setBounds(0, moveY - shadowSizeY, pageWidth, moveY + shadowSizeY);//这个是和翻到正面的部分之间的阴影
		edgeShadow.draw(canvas);
		canvas.restore();

		//翻到的部分的背面内容
		canvas.save();
		// 按照移动距离的两倍来绘制，确保所有的是按照手指走的。
		// 背面其实是翻过来的那部分。
		canvas.clipRect(0, pageHeight - (pageHeight - moveY) * 2, pageWidth, moveY);
		// 背面被颜色过滤器调暗一些
		canvas.drawColor(reader.getBackgroundColor());
		shadowPaint.setColorFilter(dimFilter);
		flipMatrix.reset();

		//将刚翻的面当成一面镜子，那么显示的内容是镜子中的内容
		flipMatrix.postScale(1.0f, -1.0f);//垂直翻转
		// Maps y to 2 * moveY - y, so with moveY 1200 the clip from 800 to 1200 shows bitmap rows
		// 1200 to 1600 mirrored.
		flipMatrix.postTranslate(0.0f, moveY * 2);//翻转后，平移

		// For a page that is not STATUS_OK, only the background fill shows.
		if (backPage.status == PaperContentBean.STATUS_OK)
			canvas.drawBitmap(backPage.bitmap, flipMatrix, shadowPaint);
		shadowPaint.setColorFilter(null);

		// 画背面翻过来的阴影。
		shadowDrawable.setBounds(0, moveY - shadowSizeY / 2, pageWidth, (shadowSizeY/2 + moveY));
		shadowDrawable.draw(canvas);
		
		canvas.restore();
	}
}
