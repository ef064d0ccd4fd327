/*
 * Draws a horizontal page curl from the signed drag: the fold sits at flipMoveX, backPage fills
 * the area left of the fold, and frontPage fills the area right of it. A dimmed mirror image of
 * backPage is drawn just left of the fold. Dragging right (dragX >= 0) pairs prevPage as back with
 * curPage as front. Dragging left pairs curPage as back with nextPage as front, with the fold at
 * pageWidth + dragX. Each region is drawn under its own clip, and save/restore pairs keep the
 * clips from carrying over to the next region.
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

/** 水平方向翻页*/
/**
 * 水平方向的翻页效果
 */
public class HorizontalCurlView extends PageTurnView {
	private PaperContentBean frontPage = null;
	private PaperContentBean backPage = null;

	private final Paint shadowPaint = new Paint();
	private Matrix flipMatrix = new Matrix();
	private ColorMatrixColorFilter dimFilter;//颜色转换
	private GradientDrawable shadowDrawable;//阴影
	private GradientDrawable edgeShadow;//边缘阴影

	public HorizontalCurlView(Context context, PageController reader, PointF startPoint, PointF currentPoint) {
		super(context, reader, startPoint, currentPoint);
		ColorMatrix dimMatrix = new ColorMatrix();
		dimMatrix.set(new float[] { 0.55f, 0.0f, 0.0f, 0.0f, 80.0f, 0.0f, 0.55f, 0.0f, 0.0f, 80.0f, 0.0f, 0.0f,
				0.55f, 0.0f, 80.0f, 0.0f, 0.0f, 0.0f, 0.2f, 0.0f });//设置透明度和灰阶
		dimFilter = new ColorMatrixColorFilter(dimMatrix);
		// The first colour has zero alpha, so this shadow fades in from transparent on the left.
		shadowDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0x333333, 0xb0333333 });//阴影是水平方向线性渐变
		shadowDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);//渐变类型是线性渐变
		edgeShadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0xff111111, 0x111111 });//边缘阴影是从左到右，线性渐变
		edgeShadow.setGradientType(GradientDrawable.LINEAR_GRADIENT);
	}

	@Override
	public void drawPage(Canvas canvas, float dragX) {
		float flipMoveX = dragX;
		if (flipMoveX >= 0) {
			frontPage = curPage;
			backPage = prevPage;
		} else {
			// For pageWidth 1000 and dragX -300 the fold lands at 700: curPage shows left of it
			// and nextPage right of it.
			flipMoveX = pageWidth + dragX;
			frontPage = nextPage;
			backPage = curPage;
		}
		// 所有画的内容是：上背面->前面的内容->边缘阴影->（背面的阴影+背面的内容）

		canvas.save();
		// The back page is shown left of the fold, then a fresh clip lets the front
		// page fills the right side.
		canvas.clipRect(0, 0, flipMoveX, pageHeight);//指定要显示的水平方向区域
		// 背面的内容
		drawPageContent(canvas, backPage);//先画背面在上面的内容

		// 画前面的内容
		canvas.restore(); canvas.save(); canvas.clipRect(flipMoveX, 0, pageWidth, pageHeight);
		drawPageContent(canvas, frontPage);//再画正面在下面的内容

		// 前景和背景之间的阴影边缘
		int shadowWidth = (int) ((pageWidth - flipMoveX) * 3.0f / 5); //阴影大小相对于dragX线性缩小
		shadowWidth = (shadowWidth > pageWidth / 7) ? pageWidth / 7 : shadowWidth;
		shadowWidth = (shadowWidth > flipMoveX) ? (int) flipMoveX : shadowWidth;
		// Drawn while the clip still covers only the area right of the fold, so only the right
		// half of this gradient shows.
		edgeShadow.setBounds((int) flipMoveX - shadowWidth, 0, (int) flipMoveX + shadowWidth, pageHeight);//这个是和翻到正面的部分之间的阴影
		edgeShadow.draw(canvas);
		canvas.restore();

		//翻到的部分的背面内容
		canvas.save();
		// 按照移动距离的两倍来绘制，确保所有的是按照手指走的。
		// 背面其实是翻过来的那部分。
		canvas.clipRect(pageWidth - (pageWidth - flipMoveX) * 2, 0, flipMoveX, pageHeight);
		// 背面被颜色过滤器调暗一些
		canvas.drawColor(reader.getBackgroundColor());
		// The clip runs from pageWidth minus twice the turned width up to the fold, e.g. 400 to
		// 700 for fold 700. The clip is first filled with the reader's background colour.
		shadowPaint.setColorFilter(dimFilter);
		flipMatrix.reset();

		//将刚翻的面当成一面镜子，那么显示的内容是镜子中的内容
		flipMatrix.postScale(-1.0f, 1.0f);//水平翻转
		// Together the scale and translate map x to 2 * flipMoveX - x, so with the fold at 700,
		// bitmap columns 700 to 1000 land mirrored in 400 to 700.
		flipMatrix.postTranslate(2 * flipMoveX, 0.0f);//翻转后，平移

		// Only a ready bitmap is mirrored; for any other status just the background fill remains.
		if (backPage.status == PaperContentBean.STATUS_OK)
			canvas.drawBitmap(backPage.bitmap, flipMatrix, shadowPaint);
		shadowPaint.setColorFilter(null);

		// 画背面翻过来的阴影。
		shadowDrawable.setBounds((int) flipMoveX - shadowWidth / 2, 0, (shadowWidth / 2 + (int) flipMoveX), pageHeight);
		// The gradient is centred on the fold with total width shadowWidth, but the clip hides the
		// part right of the fold.
		shadowDrawable.draw(canvas);
		
		canvas.restore();
	}
}
