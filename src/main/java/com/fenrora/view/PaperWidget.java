/*
 * Renders page-turn animations for a reader view from two full-size bitmaps, curPage and nextPage,
 * which a BaseReader paints through renderPage and which onSizeChanged must allocate before any
 * drawing. startTurn or handleTouch set cornerPoint, downPoint, touchPoint and touchState;
 * startAnimation then either cancels by swapping the bitmaps back or starts the Scroller, whose
 * positions continueScroll copies into touchPoint before invalidating. drawFrame draws each frame
 * by animType: horizontal scroll and cover move whole bitmaps by an x offset, slide and curl
 * rebuild a folded-corner geometry from touchPoint and cornerPoint and clip, mirror and shade the
 * pages along it, and auto-read splits the view at scrollOffsetY under a line bitmap. The fold
 * helpers share pagePath, regionPath, rotationAngle and the point fields, so within a frame the
 * point calculation, drawFrontPage and the under-page step must run before the shadow and
 * back-side steps.
 */
package com.fenrora.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.fenrora.R;
import com.fenrora.reader.BaseReader;
import com.fenrora.res.ResManager;
import com.dravirio.log.AppLog;

/**
 * 翻页控件
 */
public class PaperWidget extends View {

	/**
	 * Compared with cornerPoint.y in startAnimation to tell a top corner (y 0) from a bottom one
	 * (y viewHeight), which decides which vertical drag direction counts as cancelling the turn.
	 */
	public static final int CORNER_THRESHOLD = 10;

	/**
	 * Time in ms for a full view-width scroll or cover finish; startAnimation scales it by the
	 * remaining distance, so with viewWidth 1000 and 700 px left the scroll takes 700 ms.
	 */
	protected static final int FAST_DURATION = 1000;// 毫秒

	/**
	 * Fixed finish time for slide and curl, used whatever distance the corner still has to travel.
	 */
	protected static final int SLIDE_DURATION = 1300;// 毫秒

	/**
	 * Values of animType; drawFrame and startAnimation switch on them, and ANIM_NOT_SET and
	 * ANIM_NONE fall to drawFrame's default branch, so it returns false for them.
	 */
	public static final int ANIM_NOT_SET = 0;

	public static final int ANIM_SLIDE = 1;

	public static final int ANIM_COVER = 2;

	public static final int ANIM_NONE = 3;

	public static final int ANIM_SCROLL = 4;

	public static final int ANIM_CURL = 5;
	
	public static final int ANIM_AUTO_READ = 6;

	/**
	 * turnDirection values; renderPage passes the value on to BaseReader.drawPage when painting
	 * nextPage.
	 */
	public static final int DIRECTION_NONE = 0;

	public static final int DIRECTION_PREV = -1;

	public static final int DIRECTION_NEXT = 1;
	
	public static final int MIN_OFFSET = -99;
	
	public static final int MAX_OFFSET = 99;
	
	public static boolean sDebugEnabled = false;
	
	/**
	 * Frame countdown for the auto-read speed hint: each auto-read frame with a count above 1
	 * draws the hint and decrements it, so a count of 3 shows the hint on two frames and then
	 * stops at 1.
	 */
	public static int sSpeedHintCount = 0;

	/**
	 * Stays -1 until onSizeChanged or setViewSize runs; clampToView, setTouchCorner and every
	 * offset calculation use it, so they assume a laid-out size.
	 */
	public int viewWidth = -1;// view 宽

	public int viewHeight = -1;// view 高

	/**
	 * Drives the finishing motion after release; continueScroll copies its current x and y into
	 * touchPoint, so the fold geometry follows the scroller as it would a finger.
	 */
	public Scroller scroller;

	/**
	 * DIRECTION_NONE means no turn is in progress: handleTouch ignores events and drawFrame draws
	 * nothing except in auto-read.
	 */
	public int turnDirection;// 标识是否正在翻页 和翻页方向

	/* 背景图片 */
	private String bgPath = null;

	/**
	 * Together with a non-empty bgPath, enables drawing bgDrawable over bgColor in drawBackground.
	 */
	private boolean hasBackground = true;

	/**
	 * Passed to ResManager.loadDrawableFromPath whenever the background drawable is loaded or
	 * reloaded.
	 */
	private boolean bgTiled = true;

	/**
	 * Loaded in setBackground and again lazily in drawBackground after recycleBitmaps sets it to
	 * null.
	 */
	protected Drawable bgDrawable = null;

	/**
	 * Fills each page bitmap before the reader draws on it and clears the screen at the start of
	 * slide and curl frames.
	 */
	protected int bgColor;

	/**
	 * Page being left; renderPage and startAnimation exchange this reference with nextPage rather
	 * than copying pixels.
	 */
	protected Bitmap curPage = null;

	/**
	 * Page being turned to, painted by the reader with turnDirection.
	 */
	protected Bitmap nextPage = null;
	
	/**
	 * Reused for painting both bitmaps by switching its target with setBitmap; null tells
	 * renderPage to repaint both pages instead of swapping them.
	 */
	protected Canvas pageCanvas = null;
	
	/**
	 * Chooses both the drawFrame branch and the finishing scroll in startAnimation; cover is the
	 * default.
	 */
	public int animType = ANIM_COVER;

	/**
	 * Corner being turned, always one of the four view corners as set by setTouchCorner; the fold
	 * geometry measures every point relative to it.
	 */
	private final PointF cornerPoint = new PointF();

	/**
	 * Finger or scroller position that the turned corner follows; calcSlidePoints and
	 * calcCurlPoints may pull it back toward cornerPoint to keep the fold inside the view.
	 */
	private PointF touchPoint = new PointF();// 当前触点

	/**
	 * Drag baseline; scroll and cover offsets are touchPoint.x minus this x.
	 */
	private PointF downPoint = new PointF();// 初始点（起始点）

	/**
	 * Start of the first quadratic curve on the corner's horizontal edge, half again as far from
	 * the corner as foldCtrl; with corner (1000,1600) and foldCtrl (600,1600) it is (400,1600).
	 */
	private final PointF foldStart = new PointF();

	/**
	 * Where the perpendicular bisector of touchPoint and cornerPoint meets the corner's horizontal
	 * edge; control point of the first curve and pivot of the mirror matrix.
	 */
	private final PointF foldCtrl = new PointF();

	/**
	 * Point at t = 0.5 on the first curve, since a quadratic Bezier there equals (start + 2 *
	 * control + end) / 4; used as a vertex of the clipping regions.
	 */
	private final PointF foldCtrlA = new PointF();

	/**
	 * End of the first curve, where the line from touchPoint to foldCtrl meets the line from
	 * foldStart to rightPoint; replaced with a new object on each calculation, so it cannot be
	 * final.
	 */
	private PointF foldCtrlB = new PointF();

	/**
	 * Start of the second curve on the corner's vertical edge, half again as far from the corner
	 * as bottomPoint.
	 */
	PointF rightPoint = new PointF();

	/**
	 * Where the bisector meets the corner's vertical edge; control point of the second curve.
	 */
	PointF bottomPoint = new PointF();

	/**
	 * Point at t = 0.5 on the second curve, computed like foldCtrlA.
	 */
	PointF bottomCtrl = new PointF();

	/**
	 * Where the line from touchPoint to bottomPoint meets the line from foldStart to rightPoint;
	 * end of the straight edge before the second curve.
	 */
	PointF topCtrl = new PointF();

	/**
	 * 3x3 values for Matrix.setValues; indices 0, 1, 3 and 4 are overwritten with the reflection
	 * each frame, while the translation entries stay 0 and the last row stays 0, 0, 1.
	 */
	float[] mirrorMatrixValues = new float[] {
			0,0,0,
			0,0,0,
			0,0,1
	};

	/**
	 * Evaluated at field initialisation while both sizes are still -1 and recomputed in
	 * onSizeChanged; shadow strips use it as a length that spans the whole view after rotation.
	 */
	float maxDiagonal = (float) Math.hypot(viewWidth, viewHeight);

	// 画笔 画路径
	private RecordedPath pagePath;

	// 画路径
	private RecordedPath regionPath;

	// 画笔 画渐变阴影
	Paint paint;

	/**
	 * Outer shadows use frontColors and fall on the revealed next page: left and right ones in
	 * slide, top and bottom ones in curl, picked by isDiagonalCorner.
	 */
	GradientDrawable shadowLeftOut;

	GradientDrawable shadowRightOut;

	GradientDrawable shadowTopOut;

	GradientDrawable shadowBottomOut;

	/**
	 * Inner shadows use the translucent gray pair and shade the mirrored back of the folded page.
	 */
	GradientDrawable shadowLeftIn;

	GradientDrawable shadowRightIn;

	GradientDrawable shadowTopIn;

	GradientDrawable shadowBottomIn;

	/**
	 * Corner shadows use cornerColors and are drawn outside the lifted region along the two
	 * straight fold edges.
	 */
	GradientDrawable cornerShadowBottom;

	GradientDrawable cornerShadowTop;

	GradientDrawable cornerShadowLeft;

	GradientDrawable cornerShadowRight;

	/**
	 * Midpoint of touchPoint and cornerPoint, the point the fold line passes through.
	 */
	float midX;

	float midY;

	/**
	 * Set by drawSlideUnderPage or drawCurlUnderPage and read by drawSlideFrontPage or
	 * drawCurlFrontPage in the same frame, so the under-page step has to run first.
	 */
	float rotationAngle;

	/**
	 * Distance from touchPoint to cornerPoint; the outer shadow is one fifth of it thick, so a 565
	 * px drag gives a 113 px shadow.
	 */
	float foldDistance;// 两触点的距离

	/**
	 * Dims the mirrored back of the page: each colour channel becomes 0.55 times itself plus 80
	 * and alpha becomes 0.2 times itself, so white gives about 220, black gives 80 and alpha 255
	 * gives 51.
	 */
	ColorMatrixColorFilter dimFilter;

	/**
	 * Holds the reflection about the fold line used to draw the back of the page.
	 */
	Matrix shadowMatrix;

	/**
	 * Opaque dark gray to fully transparent, for the outer shadows.
	 */
	int[] frontColors;

	/**
	 * Half-alpha dark gray to transparent, for the corner shadows.
	 */
	int[] cornerColors;

	/** 为真时每个触摸事件都按按下处理 */
	public boolean isTouchLocked;

	/** 触摸状态 松开 滑动.. */
	public int touchState = -1;

	/** 覆盖翻页松手后的绘制计数 */
	int flipCount;

	/** 位置用于绘制lineBitmap */
	protected float scrollOffsetY = 0;

	/** 用于绘制速度提示 */
	public float speedValue = 0;

	/** 对角 */
	boolean isDiagonalCorner;

	/**
	 * 22 dp white anti-aliased text for the auto-read speed value.
	 */
	private Paint speedPaint = null;
	
	/**
	 * Image drawn centred in the view under the speed text.
	 */
	private Bitmap speedBitmap = null;
	
	/**
	 * Filled from speedPaint on first use and then reused to centre the speed text vertically.
	 */
	private Paint.FontMetrics fontMetrics = null;

	/**
	 * All three constructors only add initPaints to the View constructor; sizes stay -1 until
	 * layout calls onSizeChanged.
	 */
	public PaperWidget(Context context) {
		super(context);
		initPaints();
	}

	public PaperWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	public PaperWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}

	/**
	 * Intersects two infinite lines, each given by two points, via slope and intercept, and
	 * returns a new PointF. Example: (0,0)-(2,2) has slope 1 and intercept 0, (0,2)-(2,0) has
	 * slope -1 and intercept 2, so x = (2 - 0) / (1 + 1) = 1 and y = 1. A vertical input line or
	 * parallel lines divide by zero and give infinite or NaN coordinates, which drawFrontPage
	 * checks for in foldCtrlB.
	 */
	private PointF intersectLines(PointF a1, PointF a2, PointF b1, PointF b2) {

		PointF c = new PointF();

		// 斜率
		float ka1 = (a2.y - a1.y) / (a2.x - a1.x);
		// 截距
		float ca1 = (a1.x * a2.y - a2.x * a1.y) / (a1.x - a2.x);
		float ka2 = (b2.y - b1.y) / (b2.x - b1.x);
		float ca2 = (b1.x * b2.y - b2.x * b1.y) / (b1.x - b2.x);

		// 两直线交点
		c.x = (ca2 - ca1) / (ka1 - ka2);
		c.y = ka1 * c.x + ca1;

		return c;
	}

	/**
	 * Draws the vertical shadow at the moving page edge for cover turns: a narrow dark band and a
	 * fading band to its right. nullRectX = viewWidth + reverseXOffset is the x of that edge,
	 * because the moving bitmap is drawn at reverseXOffset and is viewWidth wide.
	 */
	private void drawPageShadow(Canvas canvas, int reverseXOffset,
			int turnDirection) {

		/* 阴影默认的范围 */
		int shadowWidth = viewWidth / 2;// 默认阴影范围
		// With viewWidth 1000 the fade is between 20 and 50 px wide and the dark band 10 px.
		int outRange = viewWidth / 20;// 外边 灰到浅灰
		int inRange = viewWidth / 50;//内边 灰到浅灰

		//暗区线的宽度
		int rectWidth = viewWidth / 100;

		// Both gradients are allocated on each call rather than kept in fields.
		GradientDrawable lGrayToFullDraw = new GradientDrawable(
				GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0x99000000,
						0x66000000 });
		GradientDrawable rFullToGrayDraw = new GradientDrawable(
				GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0x66000000,
						0x09333333 });

		// 画暗区
		int nullRectX = viewWidth + reverseXOffset;
		
		// Skipped while the edge is within one band width of x = 0, where the page is almost fully
		// off or has not yet moved in.
		if (Math.abs(nullRectX) > rectWidth) {// 判断滑动距离>控件阴影宽度,是否显示全阴影

			lGrayToFullDraw.setBounds(nullRectX, 0, nullRectX + rectWidth,
					viewHeight);

			// 动态判断灰到黑的渐变宽度，离中线越远越窄
			int jianbianX = outRange
					- (((outRange - inRange) * Math.abs(nullRectX
							- shadowWidth)) / shadowWidth);
			// The fade is widest at mid-screen and narrows toward the sides: with viewWidth 1000
			// it is 50 px at x 500, 32 px at x 800 and 20 px at x 0 or 1000.
			rFullToGrayDraw.setBounds(nullRectX + rectWidth, 0, nullRectX + rectWidth + jianbianX,
					viewHeight);

			lGrayToFullDraw.draw(canvas);
			rFullToGrayDraw.draw(canvas);

		}
	}



	/**
	 * Draws the part of nextPage revealed under the lifted corner for slide turns plus its outer
	 * shadow, and sets rotationAngle for drawSlideFrontPage; it relies on pagePath as built by
	 * drawFrontPage in the same frame.
	 */
	private void drawSlideUnderPage(Canvas canvas, Bitmap underBitmap) {

		regionPath.reset();
		// Region from the curve midpoints to the corner; intersected with pagePath it leaves only
		// the wedge between the curled edge and the corner.
		regionPath.moveTo(foldStart.x, foldStart.y);
		regionPath.lineTo(foldCtrlA.x, foldCtrlA.y);
		regionPath.lineTo(bottomCtrl.x, bottomCtrl.y);
		regionPath.lineTo(rightPoint.x, rightPoint.y);
		regionPath.lineTo(cornerPoint.x, cornerPoint.y);
		regionPath.close();

		// 旋转角度
		rotationAngle = (float) Math.toDegrees(Math.atan2(foldCtrl.x - cornerPoint.x,
				bottomPoint.y - cornerPoint.y));

		int left;

		int right;

		GradientDrawable sDraw;

		// The shadow strip is built upright at foldStart and then rotated by rotationAngle about
		// foldStart onto the fold; isDiagonalCorner puts it on the other side of that point and
		// picks the matching gradient direction.
		if (isDiagonalCorner) {
			left = (int) foldStart.x;
			right = (int) (foldStart.x + foldDistance / 5);
			sDraw = shadowLeftOut;
		} else {
			left = (int) (foldStart.x - foldDistance / 5);
			right = (int) foldStart.x;
			sDraw = shadowRightOut;
		}

		canvas.save();

		canvas.clipPath(pagePath);

		canvas.clipPath(regionPath, Region.Op.INTERSECT);

		canvas.drawBitmap(underBitmap, 0, 0, null);

		// Rotation comes after the bitmap is drawn, so only the shadow is turned while the clip
		// stays in screen coordinates.
		canvas.rotate(rotationAngle, foldStart.x, foldStart.y);

		// maxDiagonal as the length lets the strip reach past the view edge at any angle; the clip
		// trims it.
		sDraw.setBounds(left, (int) foldStart.y, right, (int) (maxDiagonal + foldStart.y));

		sDraw.draw(canvas);
		canvas.restore();

		pagePath.drawOn(canvas, Color.RED);
		regionPath.drawOn(canvas, Color.BLUE);

	}

	/**
	 * 翻页动画时绘制当前页未被翻起的部分
	 * 
	 * @param canvas
	 * @param foregroundBitmap
	 * @param windowPath
	 */
	private void drawFrontPage(Canvas canvas, Bitmap foregroundBitmap,
			RecordedPath windowPath) {

		// Degenerate geometry (see intersectLines) skips the whole step, leaving pagePath as the
		// previous frame built it for the later steps.
		if (Float.isNaN(foldCtrlB.x) || Float.isNaN(foldCtrlB.y)) {
			return;
		}

		// pagePath outlines the lifted corner: curve foldStart to foldCtrlB, straight to
		// touchPoint and topCtrl, curve to rightPoint, then the corner itself; later steps clip to
		// it, so this method must run first in a slide or curl frame.
		pagePath.reset();

		// 连接各个点
		pagePath.moveTo(foldStart.x, foldStart.y);
		pagePath.quadTo(foldCtrl.x, foldCtrl.y, foldCtrlB.x, foldCtrlB.y) ;

		pagePath.lineTo(touchPoint.x, touchPoint.y);
		pagePath.lineTo(topCtrl.x, topCtrl.y);

		// 贝塞尔曲线
		pagePath.quadTo(bottomPoint.x, bottomPoint.y, rightPoint.x,
				rightPoint.y);

		pagePath.lineTo(cornerPoint.x, cornerPoint.y);
		pagePath.close();// 闭合路径 变成区域

		// Saved and restored so the XOR clip, which on a full canvas keeps everything outside
		// windowPath, affects only this bitmap draw; every caller passes pagePath as windowPath.
		canvas.save();

		// 挖个洞 透出页面layout
		canvas.clipPath(windowPath, Region.Op.XOR);

		canvas.drawBitmap(foregroundBitmap, 0, 0, null);

		canvas.restore();

	}

	/**
	 * Creates the paths, gradient drawables, paints, speed hint bitmap, dim filter, reflection
	 * matrix and scroller that every frame reuses.
	 */
	private void initPaints() {

		pagePath = new RecordedPath();

		regionPath = new RecordedPath();

		initDrawables();

		paint = new Paint();
		// 渐变透明画笔
		paint.setStyle(Paint.Style.FILL);

		speedPaint = new Paint();

		speedPaint.setStyle(Paint.Style.FILL);
		// 22 dp converted to pixels for the current display density, for example 44 px at density
		// 2.
		speedPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22,
				getContext().getResources().getDisplayMetrics()));
		speedPaint.setColor(Color.WHITE);
		speedPaint.setAntiAlias(true);
		
		speedBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.auto_read_show_speed_bg);
		
		ColorMatrix colorMatrix = new ColorMatrix();
		// 4*5 的颜色矩阵，决定了要转化的颜色
		float m = 0.55f;
		// Row-major 4x5 matrix: each of R, G and B is scaled by m and offset by 80, and alpha is
		// scaled by 0.2.
		colorMatrix.set(new float[] {
			m, 0, 0, 0, 80,
			0, m, 0, 0, 80,
			0, 0, m, 0, 80,
			0, 0, 0, 0.2f, 0
		});
		dimFilter = new ColorMatrixColorFilter(colorMatrix);
		shadowMatrix = new Matrix();

		scroller = new Scroller(getContext());

		touchPoint.x = 0.01f;
		touchPoint.y = 0.01f;

	}

	/**
	 * 计算滑动翻页的各个折线点
	 */
	private void calcSlidePoints() {

		// Fold geometry for slide turns. With cornerPoint (1000,1600) and touchPoint (600,1200):
		// mid (800,1400), foldCtrl (600,1600), bottomPoint (1000,1200), foldStart (400,1600),
		// rightPoint (1000,1000) and foldDistance about 566. The divisions by cornerPoint.x - midX
		// and cornerPoint.y - midY need touchPoint off both corner coordinates; clampToView and
		// startTurn keep touch-driven points at least one pixel inside the view.
		midX = (touchPoint.x + cornerPoint.x) / 2;
		midY = (touchPoint.y + cornerPoint.y) / 2;

		// 确定经过触摸点的折线坐标
		foldCtrl.x = midX - (cornerPoint.y - midY) * (cornerPoint.y - midY)
				/ (cornerPoint.x - midX);
		// foldCtrl.x solves the bisector equation for y = cornerPoint.y: x = midX - (cornerY -
		// midY)^2 / (cornerX - midX); bottomPoint does the same for x = cornerPoint.x.
		foldCtrl.y = cornerPoint.y;

		bottomPoint.x = cornerPoint.x;
		bottomPoint.y = midY - (cornerPoint.x - midX) * (cornerPoint.x - midX)
				/ (cornerPoint.y - midY);

		foldStart.x = foldCtrl.x - (cornerPoint.x - foldCtrl.x) / 2;
		foldStart.y = cornerPoint.y;

		// 折叠起点越出视图时，按比例把触点收回，再重新计算
		if (touchPoint.x > 0 && (touchPoint.x < viewWidth)) {
			if (foldStart.x < 0 || (foldStart.x > viewWidth)) {

				if (foldStart.x < 0) {
					foldStart.x = viewWidth - foldStart.x;
				}

				float touchToCornerDis = Math.abs(cornerPoint.x
						- touchPoint.x);
				float foldPoint = viewWidth * touchToCornerDis / foldStart.x;

				touchPoint.x = Math.abs(cornerPoint.x - foldPoint);

				touchPoint.y = Math.abs(cornerPoint.x - touchPoint.x)
						* Math.abs(cornerPoint.y - touchPoint.y)
						/ touchToCornerDis;
				touchPoint.y = Math.abs(cornerPoint.y - touchPoint.y);

				midX = (touchPoint.x + cornerPoint.x) / 2;
				midY = (touchPoint.y + cornerPoint.y) / 2;

				foldCtrl.x = midX - (cornerPoint.y - midY)
						* (cornerPoint.y - midY) / (cornerPoint.x - midX);
				foldCtrl.y = cornerPoint.y;

				bottomPoint.x = cornerPoint.x;
				bottomPoint.y = midY - (cornerPoint.x - midX)
						* (cornerPoint.x - midX) / (cornerPoint.y - midY);

				foldStart.x = foldCtrl.x - (cornerPoint.x - foldCtrl.x) / 2;

			}

		}

		// 另一个贝塞尔曲线点
		rightPoint.x = cornerPoint.x;
		// rightPoint sits half the corner-to-bottomPoint distance beyond bottomPoint, matching
		// foldStart on the other edge.
		rightPoint.y = bottomPoint.y - (cornerPoint.y - bottomPoint.y) / 2;

		// 触点间的距离
		foldDistance = (float) Math.hypot((touchPoint.x - cornerPoint.x),
				(touchPoint.y - cornerPoint.y));

		//求出折叠的两条线
		foldCtrlB = intersectLines(touchPoint, foldCtrl, foldStart, rightPoint);

		// Both curve endpoints lie on the line foldStart-rightPoint, so these intersections must
		// come after the clamp has fixed those two points.
		topCtrl = intersectLines(touchPoint, bottomPoint, foldStart,
				rightPoint);
		foldCtrlA.x = (foldStart.x + 2 * foldCtrl.x + foldCtrlB.x) / 4;

		foldCtrlA.y = (2 * foldCtrl.y + foldStart.y + foldCtrlB.y) / 4;
		bottomCtrl.x = (rightPoint.x + 2 * bottomPoint.x + topCtrl.x) / 4;
		bottomCtrl.y = (2 * bottomPoint.y + rightPoint.y + topCtrl.y) / 4;

	}

	/**
	 * 计算卷曲翻页的各个折线点
	 */
	private void calcCurlPoints() {

		// Same fold construction as calcSlidePoints, but the clamp works on the vertical edge:
		// rightPoint is computed before the check and foldStart only after it.
		midX = (touchPoint.x + cornerPoint.x) / 2;
		midY = (touchPoint.y + cornerPoint.y) / 2;

		// 确定经过触摸点的折线坐标
		foldCtrl.x = midX - (cornerPoint.y - midY) * (cornerPoint.y - midY)
				/ (cornerPoint.x - midX);
		foldCtrl.y = cornerPoint.y;

		bottomPoint.x = cornerPoint.x;
		bottomPoint.y = midY - (cornerPoint.x - midX) * (cornerPoint.x - midX)
				/ (cornerPoint.y - midY);

		// 另一个贝塞尔曲线点
		rightPoint.x = cornerPoint.x;
		rightPoint.y = bottomPoint.y - (cornerPoint.y - bottomPoint.y) / 2;

		// 贝塞尔曲线点越出视图时，按比例把触点收回，再重新计算
		if ((touchPoint.y > 0) && (touchPoint.y < viewHeight)) {
			if (rightPoint.y < 0 || (rightPoint.y > viewHeight)) {
				if (rightPoint.y < 0) {
					rightPoint.y = viewHeight - rightPoint.y;
				}
				float touchToCornerDis = Math.abs(cornerPoint.y
						- touchPoint.y);
				float foldPoint = viewHeight * touchToCornerDis
						/ rightPoint.y;
				touchPoint.y = Math.abs(cornerPoint.y - foldPoint);
				touchPoint.x = Math.abs(cornerPoint.y - touchPoint.y)
						* Math.abs(cornerPoint.x - touchPoint.x)
						/ touchToCornerDis;
				touchPoint.x = Math.abs(cornerPoint.x - touchPoint.x);
				midX = (touchPoint.x + cornerPoint.x) / 2;
				midY = (touchPoint.y + cornerPoint.y) / 2;

				// 确定经过触摸点的折线坐标
				foldCtrl.x = midX - (cornerPoint.y - midY)
						* (cornerPoint.y - midY) / (cornerPoint.x - midX);
				foldCtrl.y = cornerPoint.y;

				bottomPoint.x = cornerPoint.x;
				bottomPoint.y = midY - (cornerPoint.x - midX)
						* (cornerPoint.x - midX) / (cornerPoint.y - midY);

				// 另一个贝塞尔曲线点
				rightPoint.y = bottomPoint.y - (cornerPoint.y
						- bottomPoint.y) / 2;
			}
		}

		// foldStart is set after the clamp so it uses the corrected foldCtrl.
		foldStart.x = foldCtrl.x - (cornerPoint.x - foldCtrl.x) / 2;
		foldStart.y = cornerPoint.y;

		// 触点间的距离
		foldDistance = (float) Math.hypot((touchPoint.x - cornerPoint.x),
				(touchPoint.y - cornerPoint.y));

		foldCtrlB = intersectLines(touchPoint, foldCtrl, foldStart, rightPoint);
		topCtrl = intersectLines(touchPoint, bottomPoint, foldStart,
				rightPoint);
		foldCtrlA.x = (foldStart.x + 2 * foldCtrl.x + foldCtrlB.x) / 4;
		foldCtrlA.y = (2 * foldCtrl.y + foldStart.y + foldCtrlB.y) / 4;
		bottomCtrl.x = (rightPoint.x + 2 * bottomPoint.x + topCtrl.x) / 4;
		bottomCtrl.y = (2 * bottomPoint.y + rightPoint.y + topCtrl.y) / 4;
	}

	/**
	 * Creates the twelve reusable strips, one per side in each of the inner, outer and corner
	 * sets; the orientation names where the first colour starts.
	 */
	private void initDrawables() {

		// The first entry has no alpha byte and so is fully transparent; inner shadows fade from
		// transparent to a translucent gray.
		int[] colors = { 0x333333, 0xB0333333 };

		// 画笔画影子

		shadowRightIn = new GradientDrawable(
				GradientDrawable.Orientation.RIGHT_LEFT, colors);
		shadowRightIn.setGradientType(GradientDrawable.LINEAR_GRADIENT);

		shadowLeftIn = new GradientDrawable(
				GradientDrawable.Orientation.LEFT_RIGHT, colors);
		shadowLeftIn.setGradientType(GradientDrawable.LINEAR_GRADIENT);

		shadowTopIn = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, colors);
		shadowTopIn.setGradientType(GradientDrawable.LINEAR_GRADIENT);

		shadowBottomIn = new GradientDrawable(
				GradientDrawable.Orientation.BOTTOM_TOP, colors);
		shadowBottomIn.setGradientType(GradientDrawable.LINEAR_GRADIENT);

		frontColors = new int[] { 0xFF111111, 0x111111 };

		shadowRightOut = new GradientDrawable(
				GradientDrawable.Orientation.RIGHT_LEFT, frontColors);
		shadowRightOut.setGradientType(GradientDrawable.LINEAR_GRADIENT);

		shadowLeftOut = new GradientDrawable(
				GradientDrawable.Orientation.LEFT_RIGHT, frontColors);
		shadowLeftOut.setGradientType(GradientDrawable.LINEAR_GRADIENT);

		shadowTopOut = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, frontColors);
		shadowTopOut.setGradientType(GradientDrawable.LINEAR_GRADIENT);

		shadowBottomOut = new GradientDrawable(
				GradientDrawable.Orientation.BOTTOM_TOP, frontColors);
		shadowBottomOut.setGradientType(GradientDrawable.LINEAR_GRADIENT);

		cornerColors = new int[] { 0x80111111, 0x111111 };

		// 边角阴影

		cornerShadowLeft = new GradientDrawable(
				GradientDrawable.Orientation.LEFT_RIGHT, cornerColors);
		cornerShadowLeft.setGradientType(GradientDrawable.LINEAR_GRADIENT);

		cornerShadowRight = new GradientDrawable(
				GradientDrawable.Orientation.RIGHT_LEFT, cornerColors);
		cornerShadowRight.setGradientType(GradientDrawable.LINEAR_GRADIENT);

		cornerShadowTop = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, cornerColors);
		cornerShadowTop.setGradientType(GradientDrawable.LINEAR_GRADIENT);

		cornerShadowBottom = new GradientDrawable(
				GradientDrawable.Orientation.BOTTOM_TOP, cornerColors);
		cornerShadowBottom.setGradientType(GradientDrawable.LINEAR_GRADIENT);

	}

	/**
	 * Clamps in place to 1..viewWidth-1 and 1..viewHeight-1 and returns the same object; with
	 * viewWidth 1080, x -5 becomes 1 and x 1200 becomes 1079. Staying off the edges keeps touch
	 * points away from the corner coordinates 0 and viewWidth, whose differences the fold formulas
	 * divide by.
	 */
	protected PointF clampToView(PointF point) {
		point.x = point.x < 1 ? 1 : point.x;
		point.x = point.x > viewWidth - 1 ? viewWidth - 1 : point.x;
		point.y = point.y < 1 ? 1 : point.y;
		point.y = point.y > viewHeight - 1 ? viewHeight - 1 : point.y;
		return point;
	}

	/**
	 * Chooses the corner in the quadrant of (x, y); points exactly on a midline go to the 0 side.
	 * In a 1000x1600 view, (700,300) gives (1000,0), a diagonal corner.
	 */
	public void setTouchCorner(float x, float y) {
		cornerPoint.set(x <= viewWidth / 2 ? 0 : viewWidth, y <= viewHeight / 2 ? 0
				: viewHeight);
		// True for bottom-left and top-right; the drawing methods use it to put each shadow strip
		// on the correct side of its fold edge and to pick the gradient direction.
		if ((cornerPoint.x == 0 && cornerPoint.y == viewHeight)
				|| (cornerPoint.x == viewWidth && cornerPoint.y == 0)) {
			// 左下或右上角翻页时为对角
			isDiagonalCorner = true;
		} else {
			isDiagonalCorner = false;
		}

	}

	/**
	 * Only stores the size; maxDiagonal, clipRect and the page bitmaps are rebuilt only in
	 * onSizeChanged.
	 */
	public void setViewSize(int wid, int height) {
		this.viewWidth = wid;
		this.viewHeight = height;
	}

	/**
	 * Always takes the non-clearing path, so with an existing canvas the bitmaps are swapped and
	 * only nextPage is repainted.
	 */
	public void renderPages(BaseReader reader) {
		AppLog.logVerbose("bitmap转化canvas");
		renderPage(reader, false);
	}

	/**
	 * 启动翻页动画：确定翻页角落、设定翻页方向、渲染页面后开始滚动
	 */
	public void startTurn(BaseReader reader, int direction) {

		// Stops any running finish and returns touchPoint to the old corner before the new turn
		// replaces it.
		abortFlip();

		if (direction == DIRECTION_NONE) {
			return;
		}

		// Next turns start from the bottom-right corner and previous ones from the top-left;
		// setTouchCorner maps (viewWidth-1, viewHeight-1) to (viewWidth, viewHeight) and (1,1) to
		// (0,0).
		PointF corner = new PointF(1, 1);// 打算翻页的角落坐标
		if (direction == DIRECTION_NEXT) {
			corner.x = viewWidth - 1;
			corner.y = viewHeight - 1;
		}
		setTouchCorner(corner.x, corner.y);// 触摸角落 决定是哪个角落要开始翻页

		turnDirection = direction; 

		// turnDirection is set first so renderPage hands the reader the right direction and does
		// not reset touchState.
		renderPages(reader);

		corner = clampToView(corner);
		// State 1 is the released state, so drawFrame draws the moving pages; with touchPoint
		// equal to downPoint, startAnimation's strict cancel tests fail and the finish scroll
		// starts.
		touchState = 1;

		touchPoint.x = corner.x;
		touchPoint.y = corner.y;
		downPoint.x = corner.x;
		downPoint.y = corner.y;
		startAnimation();
	}

	/**
	 * Paints the page bitmaps through the reader. With no canvas yet, or with defClear, the reader
	 * draws curPage with DIRECTION_NONE and nextPage with turnDirection; otherwise the bitmaps are
	 * swapped so the former next page becomes current, and only the new nextPage is painted. Both
	 * bitmaps must have been allocated by onSizeChanged.
	 */
	public void renderPage(BaseReader reader, boolean defClear) {
		// Without a turn the touch state is reset to idle.
		if (turnDirection == DIRECTION_NONE) {
			touchState = -1;
		}
		if (pageCanvas == null) {// 第一次翻页时或刷新后	
			AppLog.logVerbose("bitmap转化canvas---null");
			pageCanvas = new Canvas();
			
			pageCanvas.setBitmap(curPage);
			
			drawBackground(pageCanvas);
			reader.drawPage(this, pageCanvas, DIRECTION_NONE);
			
			pageCanvas.setBitmap(nextPage);
			
			drawBackground(pageCanvas);
			reader.drawPage( this, pageCanvas, turnDirection);
			
		} else {
			if (defClear) {
				pageCanvas.setBitmap(curPage);
				
				drawBackground(pageCanvas);

				reader.drawPage(this, pageCanvas, DIRECTION_NONE);
				
				pageCanvas.setBitmap(nextPage);
				drawBackground(pageCanvas);
				reader.drawPage(this, pageCanvas, turnDirection);
				
			} else {
				AppLog.logVerbose("bitmap转化canvas---object");
				AppLog.logVerbose("info", "move ---- 交换()");
				Bitmap temp = curPage;
				curPage = nextPage;
				nextPage = temp;
				pageCanvas.setBitmap(nextPage);
				
				drawBackground(pageCanvas);
				AppLog.logVerbose(turnDirection+"");
				reader.drawPage(this, pageCanvas, turnDirection);
			}
		}
	}

	/**
	 * Stores the settings and loads the drawable at once; its bounds use the current view size,
	 * which is -1 by -1 before the first size change.
	 */
	public void setBackground(boolean hasBg, String bg, boolean tiled, int color) {
		bgColor = color;
		hasBackground = hasBg;
		bgPath = bg;
		bgTiled = tiled;
		bgDrawable = ResManager.loadDrawableFromPath(getContext(), bg, tiled);
		if (bgDrawable != null) {
			bgDrawable.setBounds(0, 0, viewWidth, viewHeight);
		}
	}

	/**
	 * Advances the finishing scroll by one step: the scroller position becomes touchPoint and
	 * invalidate schedules the frame that draws it. Returns false only for ANIM_NONE and true even
	 * after the scroller has finished, so the end has to be read from isScrollFinished.
	 */
	public boolean continueScroll() {
		super.computeScroll();

		if (animType == ANIM_NONE) {
			return false;
		}

		if (!scroller.isFinished()) {
			if (scroller.computeScrollOffset()) {
				float tX = scroller.getCurrX();
				float tY = scroller.getCurrY();
				
				Log.d("", "我在背循环调用");

				touchPoint.x = tX;
				touchPoint.y = tY;
				invalidate();
				return true;
			}
		}
		return true;
	}

	/**
	 * 按当前动画类型绘制一帧
	 * 
	 * @param canvas
	 * @return 是否绘制了翻页帧
	 */
	protected boolean drawFrame(Canvas canvas) {
		boolean handled  = false;
		// touchState values across the class: -1 idle, 0 finger down, 2 dragging, 1 released or
		// animating; scroll and cover draw moving pages only in states 1 and 2.
		if ((turnDirection == DIRECTION_NONE) && (animType != ANIM_AUTO_READ)) {
			touchState = -1;
		} else {

			int reverseXOffset;

			switch (animType) {

			case ANIM_SCROLL:// 平移

				if (turnDirection == DIRECTION_NEXT) {

					// Horizontal scroll, next: the offset is clamped to -viewWidth..0; with
					// viewWidth 1000, down 800 and touch 500 it is -300, so curPage is drawn at x
					// -300 and nextPage at x 700.
					reverseXOffset = (int) (touchPoint.x - downPoint.x);
					if (reverseXOffset < -viewWidth) {
						reverseXOffset = -viewWidth;
					}
					if (reverseXOffset>0) {
						reverseXOffset=0;
					}
					AppLog.logVerbose("temp", "dx:"+reverseXOffset);

					if ((touchState == 2) || (touchState == 1)) {

						canvas.drawBitmap(nextPage, viewWidth + reverseXOffset, 0, null);

						// 画下一页
						canvas.drawBitmap(curPage, reverseXOffset, 0, null);

					} else {
						canvas.drawBitmap(curPage, 0, 0, null);
					}

				} else if (turnDirection == DIRECTION_PREV) {

					// Previous: the offset is shifted by one width; down 200 and touch 500 give
					// -700, so nextPage is drawn at -700 with its right edge at 300 and curPage
					// follows from x 300.
					reverseXOffset = (int) (touchPoint.x - downPoint.x
							- viewWidth);

					if (reverseXOffset > 0) {
						reverseXOffset = 0;
					}

					if (reverseXOffset < -viewWidth) {
						reverseXOffset = -viewWidth;
					}
					if ((touchState == 2) || (touchState == 1)) {
						
						canvas.drawBitmap(curPage, viewWidth + reverseXOffset, 0, null);
						canvas.drawBitmap(nextPage, reverseXOffset, 0, null);
						
					} else {
						canvas.drawBitmap(curPage, 0, 0, null);
					}
				}
				handled = true;
				break;
			case ANIM_COVER:// 覆盖
				// Cover, next: nextPage stays still underneath while curPage slides left by the
				// offset, capped at 0 so it cannot move right.
				if (turnDirection == DIRECTION_NEXT) {
					reverseXOffset = (int) (touchPoint.x - downPoint.x);
					if (reverseXOffset > 0) {
						reverseXOffset = 0;
					}
					
					if ((touchState == 2) || (touchState == 1)) {
						canvas.drawBitmap(nextPage, 0, 0, null);
						
						canvas.drawBitmap(curPage, reverseXOffset, 0, null);
						// Counts and logs frames drawn in the released state.
						if (touchState==1) {
							Log.d("", flipCount++ +"次");
						}
						drawPageShadow(canvas, reverseXOffset,turnDirection);
						
					} else {
						canvas.drawBitmap(curPage, 0, 0, null);
					}
				} else if (turnDirection == DIRECTION_PREV) {
					// Previous: curPage stays still and nextPage slides in from the left; this
					// offset is not clamped.
					reverseXOffset = (int) (touchPoint.x - downPoint.x - viewWidth);
					
					if ((touchState == 2) || (touchState == 1)) {
						
						canvas.drawBitmap(curPage, 0, 0, null);
						canvas.drawBitmap(nextPage, reverseXOffset, 0, null);
						
						drawPageShadow(canvas, reverseXOffset,turnDirection);
					} else {
						canvas.drawBitmap(curPage, 0, 0, null);
						
					}
				}
				handled = true;
				break;
				
			case ANIM_SLIDE: // 滑动

				// Order matters: points first, then drawFrontPage builds pagePath, the under-page
				// step sets rotationAngle, and the shadow and back-side steps clip to pagePath and
				// reuse that angle.
				calcSlidePoints();

				// 清屏
				canvas.drawColor(bgColor);

				// 画出前页
				drawFrontPage(canvas, curPage, pagePath);

				drawSlideUnderPage(canvas, nextPage);

				// 画出边角阴影 和 对角的水平和垂直方向的阴影
				drawSlideShadows(canvas);

				drawSlideFrontPage(canvas, curPage);
				handled = true;
				break;

			case ANIM_CURL: // 卷曲

				// Same order as the slide branch, with the curl geometry and horizontal shadow
				// strips.
				calcCurlPoints();

				canvas.drawColor(bgColor);

				drawFrontPage(canvas, curPage, pagePath);

				drawCurlUnderPage(canvas, nextPage);

				drawCurlShadows(canvas);

				drawCurlFrontPage(canvas, curPage);
				handled  = true;
				break;

			case ANIM_AUTO_READ://自动阅读
				// Auto-read: rows above scrollOffsetY come from nextPage, rows below from curPage,
				// and the line bitmap is centred on the split; with scrollOffsetY 400 and
				// lineHalfHeight 10, rows 0 to 399 show nextPage and the line starts at y 390.
				// clipRect exists only after onSizeChanged has run.
				if (scrollOffsetY < 0) {
					scrollOffsetY = 0;
				}	
				
				clipRect.top = 0;
				clipRect.bottom = (int) scrollOffsetY;
				canvas.drawBitmap(nextPage, clipRect, clipRect, null);
				
				clipRect.top = (int) scrollOffsetY;
				clipRect.bottom = getHeight();
				
				canvas.drawBitmap(curPage, clipRect, clipRect, null);						
				canvas.drawBitmap(lineBitmap, 0,  scrollOffsetY - lineHalfHeight,  null);
				if (sSpeedHintCount > 1) {
					sSpeedHintCount--;
					canvas.drawBitmap(speedBitmap, (getWidth() -  speedBitmap.getWidth()) / 2, (getHeight() -   speedBitmap.getHeight()) / 2,  null);
					
					// speedValue 1.5 is shown as 15; anything below a tenth is cut off by the int
					// cast.
					String speedText = String.valueOf((int) (speedValue * 10));
					float x = (getWidth() - speedPaint.measureText(speedText)) / 2;
					float y = 0;
					if (fontMetrics == null) {
						fontMetrics = new Paint.FontMetrics();
						speedPaint.getFontMetrics(fontMetrics);
					}
					
					// ascent is negative, so this baseline centres the text box vertically in the
					// view.
					y = (getHeight() - fontMetrics.ascent - fontMetrics.descent) / 2;//baseLine
					canvas.drawText(speedText, x, y, speedPaint);
				}
				handled =true;
				break;
			default: {
				break;
			}
			}

		}
		
		return handled; 
	}

	/**
	 * Created in onSizeChanged with the full view width; auto-read frames rewrite only its top and
	 * bottom.
	 */
	Rect clipRect = null;
	/**
	 * Line image tiled across the view width at its own height, drawn at the auto-read split.
	 */
	Bitmap lineBitmap = null;
	/**
	 * Half the line image height rounded down, so an odd height of 21 gives 10 and a 20-row line
	 * bitmap.
	 */
	int lineHalfHeight = 0;

	/**
	 * Feeds a touch event into the turn and returns false only when no turn is set. It only
	 * updates points and state and invalidates; starting the finish scroll after release is left
	 * to startAnimation.
	 */
	public boolean handleTouch(MotionEvent event) {
		boolean result = false;
		if (turnDirection == DIRECTION_NONE) {
			return result;
		}
		// Down events, and every event while isTouchLocked is set, restart the drag with both
		// points at the clamped finger position.
		if (isTouchLocked || !(event.getAction() != MotionEvent.ACTION_DOWN)) {
			touchState = 0;

			touchPoint.x = event.getX();
			touchPoint.y = event.getY();

			downPoint.x = event.getX();
			downPoint.y = event.getY();

			touchPoint = clampToView(touchPoint);

			downPoint = clampToView(downPoint);

		} else {

			// 手指移动
			if (event.getAction() == MotionEvent.ACTION_MOVE) {

				// Moves are ignored unless a down or startTurn has put touchState at 0 or above.
				if (touchState >= 0) {
					touchState = 2;
					//两个点必须不同，因为需要求中心点，不能为0
					if ((animType == ANIM_COVER || animType == ANIM_SCROLL)
							&& touchPoint.x == downPoint.x
							&& touchPoint.y == downPoint.y) {
						// On the first move of a cover or scroll drag the baseline is re-anchored
						// one pixel behind the new finger position: down 500 then a move to 300
						// sets downPoint.x to 301, so the offset starts at -1 instead of jumping.
						if (event.getX() < downPoint.x) {
							downPoint.x = event.getX() + 1;
						} else {
							downPoint.x = event.getX() - 1;
						}
					}

					touchPoint.x = event.getX();
					touchPoint.y = event.getY();
					touchPoint = clampToView(touchPoint);
					AppLog.logVerbose("我在move时 被调用");
					invalidate();//引起重绘刷新界面
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// Release marks state 1 and applies the same one-pixel re-anchoring when the
				// finger never moved, so release point and baseline always differ for cover and
				// scroll.
				if (touchState >= 0) {
					touchState = 1;
					// 两个点必须不同，因为需要求中心点，不能为0
					if ((animType == ANIM_COVER || animType == ANIM_SCROLL)
							&& touchPoint.x == downPoint.x
							&& touchPoint.y == downPoint.y) {
						if (event.getX() < downPoint.x) {
							downPoint.x = event.getX() + 1;
						} else {
							downPoint.x = event.getX() - 1;
						}
					}
					invalidate();
				}
			}
		}
		AppLog.logVerbose("总之我被调用了");
		result = true;
		return result;
	}

	/**
	 * Fills bgColor, then draws the background image only when hasBackground is set and bgPath is
	 * non-empty, reloading it first if recycleBitmaps dropped it.
	 */
	protected void drawBackground(Canvas canvas) {
		canvas.drawColor(bgColor);
		if (hasBackground && bgDrawable == null && (!TextUtils.isEmpty(bgPath))) {
			bgDrawable = ResManager.loadDrawableFromPath(getContext(), bgPath,
					bgTiled);
		}
		if (hasBackground && bgDrawable != null
				&& (!TextUtils.isEmpty(bgPath))) {
			bgDrawable.draw(canvas);
		}
	}

	/**
	 * 松开手指后启动翻页滚动动画
	 */
	public boolean startAnimation() {
		// Finishes or cancels a turn after release; returns false when there is no turn or the
		// turn is cancelled, and true otherwise, even for types that start no scroll.
		boolean result = false;
		if (!scroller.isFinished()) {
			AppLog.logVerbose("info", "PaperWidget ---- abortAnimation()");
			this.scroller.abortAnimation();
		}

		if (turnDirection != DIRECTION_NONE) {
			

			if (turnDirection == DIRECTION_NEXT) {

				// Next turns are cancelled when the finger ends right of where it went down and
				// has moved vertically downward for a bottom corner or upward for a top one;
				// cancelling swaps the two bitmaps, marks the state idle and returns before any
				// scroll or invalidate.
				if ((downPoint.x - touchPoint.x < 0)
						&& (((cornerPoint.y > CORNER_THRESHOLD) && (downPoint.y
								- touchPoint.y < 0)) || 
								((cornerPoint.y < CORNER_THRESHOLD) && 
										(downPoint.y
										- touchPoint.y > 0)))) {
					Bitmap temp = curPage;
					curPage = nextPage;
					nextPage = temp;
					touchState = -1;
					AppLog.logVerbose("info", "UP ---- 松开手时交换()");
					return result;
				}
			}
			
			else if (turnDirection == DIRECTION_PREV) {

				// Previous turns use the mirrored test: the finger ends left of where it went
				// down, with the same vertical rule.
				if ((downPoint.x - touchPoint.x > 0)
						&& ((cornerPoint.y > CORNER_THRESHOLD && downPoint.y
								- touchPoint.y < 0) || 
								(cornerPoint.y < CORNER_THRESHOLD && 
										downPoint.y
										- touchPoint.y > 0))) {
					
					Bitmap temp = curPage;
					curPage = nextPage;
					nextPage = temp;
					touchState = -1;
					return result;
				}
			}

			int dx, dy;
			switch (animType) {

			case ANIM_SCROLL:
				if (turnDirection == DIRECTION_NEXT) {

					// dx is the distance left until the offset reaches -viewWidth: with viewWidth
					// 1000, down 800 and touch 500, dx is 700, the scroll moves touch from 500 to
					// -200 in 700 ms, and the final offset is exactly -1000.
					dx = viewWidth - (int) (downPoint.x - touchPoint.x);
					
					int fastDuration = (dx * FAST_DURATION) / viewWidth;
					scroller.startScroll((int) (touchPoint.x),
							0, -dx, 0, fastDuration);

				} else if (turnDirection == DIRECTION_PREV) {
					// For previous, dx is what remains until the offset reaches 0: down 200 and
					// touch 500 give dx 700, touch ends at 1200, the offset 1200 - 200 - 1000 is
					// 0, and the duration is 700 - 200 = 500 ms.
					dx = viewWidth + (int) (downPoint.x - touchPoint.x);
					
					int fastDuration = (dx * FAST_DURATION) / viewWidth - 200;
					scroller.startScroll((int) (touchPoint.x),
							0, dx, 0, fastDuration);

				} else {
					return result;
				}
				break;

			case ANIM_COVER:
				if (turnDirection == DIRECTION_NEXT) {

					// Cover uses the same distances and durations as the scroll branch above.
					dx = viewWidth - (int) (downPoint.x - touchPoint.x);
					int fastDuration = (dx * FAST_DURATION) / viewWidth;
					scroller.startScroll((int) (touchPoint.x),
							0, -dx, 0, fastDuration);

				} else if (turnDirection == DIRECTION_PREV) {
					dx = viewWidth + (int) (downPoint.x - touchPoint.x);

					int fastDuration = (dx * FAST_DURATION) / viewWidth - 200;
					scroller.startScroll((int) (touchPoint.x),
							0, dx, 0, fastDuration);

				} else {
					return result;
				}
				break;
				
			case ANIM_NONE:
				break;

			case ANIM_SLIDE:

				// Slide drives the corner horizontally off the opposite side: from a right corner
				// touch x ends at -viewWidth, from a left corner at 2 * viewWidth - 1; vertically
				// it ends one pixel inside the corner's own horizontal edge.
				if (cornerPoint.x > 0) {
					dx = -(int) (viewWidth + touchPoint.x);
				} else {
					dx = (int) (viewWidth - touchPoint.x + viewWidth - 1);
				}

				if (cornerPoint.y > 0) {
					dy = (int) (viewHeight-1 - touchPoint.y);

				} else {
					dy = (int) (1 - touchPoint.y);
				}

				scroller.startScroll((int) (touchPoint.x), (int) (touchPoint.y), dx, dy,
						SLIDE_DURATION);
				break;

			case ANIM_CURL:
				// Curl keeps x one pixel inside the corner's own side and drives y past the
				// opposite edge: from a bottom corner to 1 - viewHeight, from a top corner to 2 *
				// viewHeight - 1.
				if (cornerPoint.x > 0) {
					dx = (int) (viewWidth- touchPoint.x - 1);
				} else {
					dx = (int) (1 - touchPoint.x);
				}

				if (cornerPoint.y > 0) {
					dy = (int) (1 - touchPoint.y- viewHeight);

				} else {
					dy = (int) (viewHeight + viewHeight - touchPoint.y - 1);
				}

				scroller.startScroll((int) (touchPoint.x),
						(int) (touchPoint.y), dx, dy, SLIDE_DURATION);
				break; 
			case ANIM_AUTO_READ:

				break;
			}
			// Reached for every animType not ended by an early return, including ones that start
			// no scroll.
			result = true;
			invalidate();
		}

		return result;

	}
	
	/**
	 * Stops the scroller and snaps touchPoint onto cornerPoint, which collapses the fold, then
	 * marks the state idle; cornerPoint itself is kept.
	 */
	public void abortFlip() {
		if (!scroller.isFinished()) {
			scroller.abortAnimation();
		}
		touchPoint.x = cornerPoint.x;
		touchPoint.y = cornerPoint.y;
		touchState = -1;
	}

	/**
	 * Draws the two corner shadows for curl turns outside the lifted region, one along the edge
	 * from touchPoint to foldCtrl and one along the edge to bottomPoint. Each is a 15 px strip
	 * clipped to a quadrilateral whose extra vertex lies 15 * 1.414, about 21 px, from touchPoint
	 * at an angle taken from the fold edge, with its sign set by isDiagonalCorner.
	 */
	private void drawCurlShadows(Canvas canvas) {
		int shadowWidth = 15;
		// 阴影视线与角度之间夹角
		double shadowSAngel = Math.PI / 4
				- Math.atan2(foldCtrl.y - touchPoint.y, touchPoint.x
						- foldCtrl.x);

		if (!isDiagonalCorner) {
			shadowSAngel = Math.PI / 4
					- Math.atan2(touchPoint.y - foldCtrl.y, touchPoint.x
							- foldCtrl.x);
		}
		
		// 根据一个两个点来计算出阴影的起始点(发出影子的顶点)
		double shadowYOffset = shadowWidth * 1.414 * Math.sin(shadowSAngel);
		double shadowXOffset = shadowWidth * 1.414 * Math.cos(shadowSAngel);
		float shadowSPx = (float) (touchPoint.x + shadowXOffset);
		float shadowSPy;
		if (isDiagonalCorner) {
			shadowSPy = (float) (touchPoint.y + shadowYOffset);
		} else {
			shadowSPy = (float) (touchPoint.y - shadowYOffset);
		}

		// /////////////左右的灰阶阴影坐标///////////////
		int left;
		int right;

		int top;
		int bottom;
		GradientDrawable shadowDrawable;

		// Region from that vertex through touchPoint, foldCtrl and foldStart; the XOR clip against
		// pagePath leaves only the area outside the lifted corner.
		regionPath.reset();
		regionPath.moveTo(shadowSPx, shadowSPy);// 移动画笔
		regionPath.lineTo(touchPoint.x, touchPoint.y);
		regionPath.lineTo(foldCtrl.x, foldCtrl.y);
		regionPath.lineTo(foldStart.x, foldStart.y);
		regionPath.close();

		canvas.save();

		// 移除不在截区域内容
		canvas.clipPath(pagePath, Region.Op.XOR);
		canvas.clipPath(regionPath, Region.Op.INTERSECT);

		// 左右侧阴影
		if (isDiagonalCorner) {
			// The strip starts at foldCtrl and extends right for diagonal corners, or ends just
			// past it extending left otherwise, before the rotation lays it along the
			// touchPoint-foldCtrl edge.
			left = (int) foldCtrl.x;
			right = (int) foldCtrl.x + shadowWidth;
			shadowDrawable = cornerShadowLeft;
		} else {
			left = (int) (foldCtrl.x - shadowWidth);
			right = (int) foldCtrl.x + 1;
			shadowDrawable = cornerShadowRight;
		}

		// 旋转角度=两个影浮力点的角度
		canvas.rotate((float) Math.toDegrees(Math.atan2(touchPoint.x
				- foldCtrl.x, foldCtrl.y - touchPoint.y)), foldCtrl.x, foldCtrl.y);

		// 计算左侧的影子范围
		// 取消旋转之后影子的顶点
		int distance = (int) Math.sqrt((touchPoint.x - foldCtrl.x)
				* (touchPoint.x - foldCtrl.x) + (foldCtrl.y - touchPoint.y)
				* (foldCtrl.y - touchPoint.y));

		// The strip's top is set the edge length plus 15 px above foldCtrl.y; when foldCtrl.y is 2
		// or less it is treated as 0.
		if (foldCtrl.y <= 2) {
			// 处理因为翻页导航触点而落到手机的顶部
			top = distance * -1 - shadowWidth;
		} else {
			top = (int) foldCtrl.y - distance - shadowWidth;
		}

		shadowDrawable.setBounds(left, top, right, (int) (top + maxDiagonal));
		shadowDrawable.draw(canvas);

		canvas.restore();

		// ////////////////////////////
		// //////////上下的范围///////////////////
		// ////////////////////////////

		regionPath.reset();
		// Second shadow: same clipping, along the edge from touchPoint to bottomPoint.
		regionPath.moveTo(shadowSPx, shadowSPy);
		regionPath.lineTo(touchPoint.x, touchPoint.y);
		regionPath.lineTo(bottomPoint.x, bottomPoint.y);
		regionPath.lineTo(rightPoint.x, rightPoint.y);
		regionPath.close();

		canvas.save();

		canvas.clipPath(pagePath, Region.Op.XOR);
		canvas.clipPath(regionPath, Region.Op.INTERSECT);

		// Strip below bottomPoint for diagonal corners, above it otherwise.
		if (isDiagonalCorner) {
			top = (int) bottomPoint.y;
			bottom = (int) (bottomPoint.y + shadowWidth);
			shadowDrawable = cornerShadowTop;
		} else {
			top = (int) (bottomPoint.y - shadowWidth);
			bottom = (int) (bottomPoint.y + 1);
			shadowDrawable = cornerShadowBottom;
		}

		// 计算旋转角度
		canvas.rotate((float) Math.toDegrees(Math.atan2(bottomPoint.y
				- touchPoint.y, bottomPoint.x - touchPoint.x)), bottomPoint.x, bottomPoint.y);

		
		// 取消旋转之后影子的顶点
		distance = (int) Math.hypot(bottomPoint.x,(bottomPoint.y<0?(bottomPoint.y-viewHeight):bottomPoint.y));
		
		// distance is bottomPoint's distance from the origin, with a negative y first shifted down
		// by viewHeight; beyond the diagonal the strip is shifted left by that distance, otherwise
		// it spans maxDiagonal to the left of bottomPoint.
		if (distance > maxDiagonal) {
			shadowDrawable.setBounds((int) (bottomPoint.x - shadowWidth)
					- distance, top, (int) (bottomPoint.x + maxDiagonal)
					- distance, bottom);
		} else {
			shadowDrawable.setBounds((int) (bottomPoint.x - maxDiagonal), top,
					(int) bottomPoint.x, bottom);
					
		}

		shadowDrawable.draw(canvas);

		canvas.restore();
	}

	/**
	 * Resets only the horizontal baseline, so the next scroll or cover offset counts from the
	 * current finger position and starts at 0.
	 */
	public void syncStartPoint() {
		downPoint.x = touchPoint.x;
	}

	/**
	 * 绘制卷曲翻页时露出的下一页及其阴影
	 * @param canvas
	 * @param nextBitmap
	 */
	private void drawCurlUnderPage(Canvas canvas, Bitmap nextBitmap) {

		// Curl counterpart of drawSlideUnderPage: same revealed wedge, but the outer shadow is a
		// horizontal strip anchored at rightPoint and rotated about it, and rotationAngle here is
		// measured from the corner's horizontal edge for drawCurlFrontPage.
		regionPath.reset();
		regionPath.moveTo(foldStart.x, foldStart.y);
		regionPath.lineTo(foldCtrlA.x, foldCtrlA.y);
		regionPath.lineTo(bottomCtrl.x, bottomCtrl.y);
		regionPath.lineTo(rightPoint.x, rightPoint.y);
		regionPath.lineTo(cornerPoint.x, cornerPoint.y);
		regionPath.close();

		// 旋转角度
		rotationAngle = -1* (float) Math.toDegrees(Math.atan2(bottomPoint.y
				- cornerPoint.y, foldCtrl.x - cornerPoint.x));

		int left;
		int top;
		int bottom;
		GradientDrawable shadowDrawable;

		// Strip below rightPoint for diagonal corners, above it otherwise, one fifth of
		// foldDistance thick and reaching maxDiagonal to the right.
		if (isDiagonalCorner) {
			left = (int) rightPoint.x;
			top = (int) rightPoint.y;
			bottom = (int) (rightPoint.y + foldDistance / 5);
			shadowDrawable = shadowTopOut;
		} else {
			left = (int) rightPoint.x;
			top = (int) (rightPoint.y - foldDistance / 5);
			bottom = (int) rightPoint.y;
			shadowDrawable = shadowBottomOut;
		}

		canvas.save();

		canvas.clipPath(pagePath);
		canvas.clipPath(regionPath, Region.Op.INTERSECT);

		canvas.drawBitmap(nextBitmap, 0, 0, null);
		canvas.rotate(rotationAngle, rightPoint.x, rightPoint.y);

		shadowDrawable.setBounds(left, top, (int) (maxDiagonal + rightPoint.x),
				bottom);

		shadowDrawable.draw(canvas);
		canvas.restore();
	}

	/**
	 * 绘制滑动翻页时边角的阴影
	 * @param canvas
	 */
	private void drawSlideShadows(Canvas canvas) {

		// Slide counterpart of drawCurlShadows with the same vertex and clipping; only the strip
		// bounds differ.
		int shadowWidth = 15;
		// 阴影视线与角度之间夹角
		double shadowSAngel;
		if (!isDiagonalCorner) {
			shadowSAngel = Math.PI / 4 - Math.atan2(touchPoint.y - foldCtrl.y,
					touchPoint.x - foldCtrl.x);
		} else {
			shadowSAngel = Math.PI / 4 - Math.atan2(foldCtrl.y - touchPoint.y,
					touchPoint.x - foldCtrl.x);
		}

		// 根据一个两个点来计算出阴影的起始点(发出影子的顶点)
		double shadowYOffset = shadowWidth * 1.414 * Math.sin(shadowSAngel);
		double shadowXOffset = shadowWidth * 1.414 * Math.cos(shadowSAngel);
		float shadowSPx = (float) (touchPoint.x + shadowXOffset);
		float shadowSPy;

		if (isDiagonalCorner) {
			shadowSPy = (float) (touchPoint.y + shadowYOffset);
		} else {
			shadowSPy = (float) (touchPoint.y - shadowYOffset);
		}

		// /////////////左右的灰阶阴影坐标///////////////
		int left;
		int right;

		int top;
		int bottom;
		GradientDrawable shadowDrawable;

		regionPath.reset();
		regionPath.moveTo(shadowSPx, shadowSPy);
		regionPath.lineTo(touchPoint.x, touchPoint.y);
		regionPath.lineTo(foldCtrl.x, foldCtrl.y);
		regionPath.lineTo(foldStart.x, foldStart.y);
		regionPath.close();

		canvas.save();

		// 移除不在截区域内容
		canvas.clipPath(pagePath, Region.Op.XOR);
		canvas.clipPath(regionPath, Region.Op.INTERSECT);

		// 左右侧阴影
		if (isDiagonalCorner) {
			left = (int) foldCtrl.x;
			right = (int) foldCtrl.x + shadowWidth;
			shadowDrawable = cornerShadowLeft;
		} else {
			left = (int) (foldCtrl.x - shadowWidth);
			right = (int) foldCtrl.x + 1;
			shadowDrawable = cornerShadowRight;
		}

		// 旋转角度=两个影浮力点的角度
		canvas.rotate((float) Math.toDegrees(Math.atan2(touchPoint.x
				- foldCtrl.x, foldCtrl.y - touchPoint.y)), foldCtrl.x, foldCtrl.y);

		// 计算左侧的影子范围
		top = (int) (foldCtrl.y - maxDiagonal);
		bottom = (int) foldCtrl.y;

		// Here the first strip simply runs a full diagonal up from foldCtrl, with no special case
		// near the top edge.
		shadowDrawable.setBounds(left, top, right, bottom);

		shadowDrawable.draw(canvas);

		canvas.restore();

		// ////////////////////////////
		// //////////上下的范围///////////////////
		// ////////////////////////////

		regionPath.reset();
		regionPath.moveTo(shadowSPx, shadowSPy);
		regionPath.lineTo(touchPoint.x, touchPoint.y);
		regionPath.lineTo(bottomPoint.x, bottomPoint.y);
		regionPath.lineTo(rightPoint.x, rightPoint.y);
		regionPath.close();

		canvas.save();

		canvas.clipPath(pagePath, Region.Op.XOR);
		canvas.clipPath(regionPath, Region.Op.INTERSECT);

		if (isDiagonalCorner) {
			top = (int) bottomPoint.y;
			bottom = (int) (bottomPoint.y + shadowWidth);
			shadowDrawable = cornerShadowTop;
		} else {
			top = (int) (bottomPoint.y - shadowWidth);
			bottom = (int) (bottomPoint.y + 1);
			shadowDrawable = cornerShadowBottom;
		}

		// 计算旋转角度
		canvas.rotate((float) Math.toDegrees(Math.atan2(bottomPoint.y
				- touchPoint.y, bottomPoint.x - touchPoint.x)), bottomPoint.x, bottomPoint.y);

		// 取消旋转之后影子的顶点
		int h = (int) Math.hypot(bottomPoint.x, bottomPoint.y<0?(bottomPoint.y-viewHeight):bottomPoint.y);

		// Same placement rule as in drawCurlShadows, with h as the distance from the origin.
		if (h > maxDiagonal) {
			shadowDrawable.setBounds(
					(int) (bottomPoint.x - shadowWidth) - h,
					top,
					(int) (bottomPoint.x + maxDiagonal) - h,
					bottom);

		} else {
			shadowDrawable.setBounds((int) (bottomPoint.x - maxDiagonal),
					top, (int) bottomPoint.x, bottom);
		}

		shadowDrawable.draw(canvas);

		canvas.restore();
	}

	/**
	 * Draws the back of the lifted corner for slide turns: curPage mirrored across the fold line
	 * and dimmed, clipped to the part of pagePath beyond the curve midpoints, plus an inner shadow
	 * at foldStart. maxLen is the smaller half-gap between each curve's start and control point;
	 * in the 1000x1600 example both are 100, so the shadow is 104 px wide. The (int) cast applies
	 * to the sum before halving.
	 */
	private void drawSlideFrontPage(Canvas canvas, Bitmap bitmap) {
		
		int left;
		int right;

		float maxLen = Math.min(Math.abs((int) (foldStart.x + foldCtrl.x) / 2
				- foldCtrl.x), Math.abs((int) (rightPoint.y + bottomPoint.y) / 2
				- bottomPoint.y));

		regionPath.reset();

		regionPath.moveTo(bottomCtrl.x, bottomCtrl.y);
		regionPath.lineTo(foldCtrlA.x, foldCtrlA.y);
		regionPath.lineTo(foldCtrlB.x, foldCtrlB.y);

		regionPath.lineTo(touchPoint.x, touchPoint.y);
		regionPath.lineTo(topCtrl.x, topCtrl.y);
		regionPath.close();

		GradientDrawable pDraw;

		if (!isDiagonalCorner) {
			left = (int) (foldStart.x - maxLen - 4);
			right = (int) (foldStart.x);
			pDraw = shadowRightIn;
		} else {
			left = (int) foldStart.x;
			right = (int) (maxLen + foldStart.x + 4);
			pDraw = shadowLeftIn;
		}

		canvas.save();

		// 把不是显示的区域部分排除
		canvas.clipPath(pagePath);
		canvas.clipPath(regionPath, Region.Op.INTERSECT);

		// The filter stays on the shared paint only for this bitmap draw and is cleared right
		// after.
		paint.setColorFilter(dimFilter);

		// 以折线为轴镜像绘制翻起页的背面
		float cornerDist = (float) Math.hypot((cornerPoint.x - foldCtrl.x),
				(bottomPoint.y - cornerPoint.y));

		// (cos, sin) is the unit direction from foldCtrl to bottomPoint, because bottomPoint.x
		// equals cornerPoint.x and foldCtrl.y equals cornerPoint.y.
		float nMatrixCornerCos = (cornerPoint.x - foldCtrl.x) / cornerDist;

		float nMatrixCornerSin = (bottomPoint.y - cornerPoint.y) / cornerDist;

		// For a unit direction 1 - 2 sin² equals 2 cos² - 1, so these entries form the reflection
		// about a line with that direction. Example: foldCtrl (600,1600) and bottomPoint
		// (1000,1200) give (0.707, -0.707) and entries 0, -1, -1, 0; the corner (1000,1600),
		// relative (400,0), maps to (0,-400), i.e. (600,1200), exactly touchPoint.
		mirrorMatrixValues[0] = 1 - 2 * nMatrixCornerSin * nMatrixCornerSin;
		
		mirrorMatrixValues[1] = 2 * nMatrixCornerCos * nMatrixCornerSin;
		
		mirrorMatrixValues[3] = mirrorMatrixValues[1];
		
		mirrorMatrixValues[4] = 1 - 2 * nMatrixCornerCos * nMatrixCornerCos;
		
		shadowMatrix.reset();
		shadowMatrix.setValues(mirrorMatrixValues);
		
		// Translating by -foldCtrl before and +foldCtrl after moves the reflection axis to pass
		// through foldCtrl.
		shadowMatrix.preTranslate(-foldCtrl.x, -foldCtrl.y);// 以 foldCtrl 为镜像中心
		shadowMatrix.postTranslate(foldCtrl.x, foldCtrl.y);
		
		canvas.drawBitmap(bitmap, shadowMatrix, paint);
		paint.setColorFilter(null);

		// Reuses rotationAngle from drawSlideUnderPage; the clip is still active, so the inner
		// shadow shows only on the back side.
		canvas.rotate(rotationAngle, foldStart.x, foldStart.y);

		pDraw.setBounds(left, (int) foldStart.y, right, (int) (foldStart.y
				+ maxDiagonal));

		pDraw.draw(canvas);

		canvas.restore();

	}

	/**
	 * Curl counterpart of drawSlideFrontPage with the same clipped, dimmed reflection; its inner
	 * shadow is a horizontal strip at rightPoint, maxLen + 4 thick, rotated by the angle
	 * drawCurlUnderPage set.
	 */
	private void drawCurlFrontPage(Canvas canvas, Bitmap bitmap) {

		regionPath.reset();

		regionPath.moveTo(bottomCtrl.x, bottomCtrl.y);
		regionPath.lineTo(foldCtrlA.x, foldCtrlA.y);
		regionPath.lineTo(foldCtrlB.x, foldCtrlB.y);
		regionPath.lineTo(touchPoint.x, touchPoint.y);
		regionPath.lineTo(topCtrl.x, topCtrl.y);
		regionPath.close();

		
		canvas.save();

		// 把不是显示的区域部分排除
		canvas.clipPath(pagePath);
		canvas.clipPath(regionPath, Region.Op.INTERSECT);

		paint.setColorFilter(dimFilter);

		float cornerDist = (float) Math.hypot((cornerPoint.x - foldCtrl.x),
				(bottomPoint.y - cornerPoint.y));
		float nMatrixCornerCos = (cornerPoint.x - foldCtrl.x) / cornerDist;
		float nMatrixCornerSin = (bottomPoint.y - cornerPoint.y) / cornerDist;

		mirrorMatrixValues[0] = 1 - 2 * nMatrixCornerSin * nMatrixCornerSin;
		
		mirrorMatrixValues[1] = 2 * nMatrixCornerCos * nMatrixCornerSin;
		
		mirrorMatrixValues[3] = mirrorMatrixValues[1];
		
		mirrorMatrixValues[4] = 1 - 2 * nMatrixCornerCos * nMatrixCornerCos;
		
		
		
		shadowMatrix.reset();
		
		shadowMatrix.setValues(mirrorMatrixValues);
		
		
		shadowMatrix.preTranslate(-foldCtrl.x, -foldCtrl.y);// 以 foldCtrl 为镜像中心
		
		
		shadowMatrix.postTranslate(foldCtrl.x, foldCtrl.y);
		

		canvas.drawBitmap(bitmap, shadowMatrix, paint);
		
		paint.setColorFilter(null);

		float maxLen = Math.min(
				Math.abs((int) (foldStart.x + foldCtrl.x) / 2 - foldCtrl.x),
				Math.abs((int) (rightPoint.y + bottomPoint.y) / 2
						- bottomPoint.y));

		// 贝塞尔曲线的影子指定区域
		int left;
		int right;
		int top;
		int bottom;
		GradientDrawable pDraw;

		// Strip below rightPoint for diagonal corners, above it otherwise.
		if (isDiagonalCorner) {
			left = (int) rightPoint.x;
			right = (int) (rightPoint.x + maxDiagonal);
			top = (int) rightPoint.y;
			bottom = (int) (maxLen + rightPoint.y + 4);
			pDraw = shadowTopIn;
		} else {
			left = (int) rightPoint.x;
			right = (int) (rightPoint.x + maxDiagonal);
			top = (int) (rightPoint.y - maxLen - 4);
			bottom = (int) (rightPoint.y);
			pDraw = shadowBottomIn;
		}

		canvas.rotate(rotationAngle, rightPoint.x, rightPoint.y);

		pDraw.setBounds(left, top, right, bottom);
		pDraw.draw(canvas);

		canvas.restore();

	}

	/**
	 * True once the finishing scroll has ended or been aborted; continueScroll does not report
	 * this.
	 */
	public boolean isScrollFinished() {
		return scroller.isFinished();
	}

	public boolean isPrevDirection() {
		return turnDirection == DIRECTION_PREV;
	}

	/**
	 * After this, drawFrame draws nothing except in auto-read and handleTouch ignores events; the
	 * next renderPage also resets touchState.
	 */
	public void resetDirection() {
		turnDirection = DIRECTION_NONE;
	}

	/**
	 * Forces the next renderPage to repaint both bitmaps instead of swapping them.
	 */
	public void clearCanvas() {
		pageCanvas = null;
		AppLog.logVerbose("Canvas  is  null");
	}

	/**
	 * Frees both page bitmaps and drops the canvas and background drawable; the pages stay null
	 * until onSizeChanged allocates new ones, and drawBackground reloads the drawable lazily.
	 */
	public void recycleBitmaps() {
		bgDrawable = null;
		if (curPage != null && !curPage.isRecycled()) {
			curPage.recycle();
		}
		curPage = null;
		if (nextPage != null && !nextPage.isRecycled()) {
			nextPage.recycle();
		}
		nextPage = null;
		pageCanvas = null;
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// A zero width or height returns before super.onSizeChanged and keeps all current bitmaps.
		if (w * h == 0) { // in case zero-sized view
			return;
		}
		super.onSizeChanged(w, h, oldw, oldh);

		// Rebuilds only when the width changes or the height grows; shrinking the height alone,
		// such as 1080x1920 to 1080x1200, keeps the existing bitmaps, which are then taller than
		// the view.
		if (!((viewWidth == w && viewHeight >= h))) {
			viewWidth = w;
			viewHeight = h;

			maxDiagonal = (float) Math.hypot(viewWidth, viewHeight);

			// Top starts at scrollOffsetY; auto-read frames overwrite top and bottom anyway.
			clipRect = new Rect(0, (int) scrollOffsetY, viewWidth, viewHeight);

			Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.auto_line_nor);
			// The line image is tiled horizontally into a view-wide bitmap at its own height, and
			// the decoded source is recycled once copied.
			lineHalfHeight = bitmap.getHeight() / 2;
			lineBitmap = Bitmap.createBitmap(viewWidth, lineHalfHeight * 2, Bitmap.Config.ARGB_8888);
			BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
			drawable.setTileModeX(Shader.TileMode.REPEAT);
			drawable.setGravity(Gravity.FILL);
			drawable.setBounds(0, 0, viewWidth, lineHalfHeight * 2);
			Canvas bitmapCanvas = new Canvas(lineBitmap);
			
			drawable.draw(bitmapCanvas);
			
			bitmap.recycle();

			// Old pages are freed before the new pair is allocated; if allocation runs out of
			// memory the error is only printed and one or both page fields stay null.
			recycleBitmaps();

			try {
				curPage = Bitmap.createBitmap(viewWidth, viewHeight,
						Bitmap.Config.ARGB_8888);

				nextPage = Bitmap.createBitmap(viewWidth, viewHeight,
						Bitmap.Config.ARGB_8888);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}

			// Any turn in progress is dropped; the null canvas left by recycleBitmaps makes the
			// next renderPage repaint both pages.
			turnDirection = DIRECTION_NONE;
		}
	}

	/**
	 * Message what 1 triggers computeScroll and other messages are ignored; the no-argument
	 * constructor binds it to the looper of the thread that constructs the view.
	 */
	protected Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 1) {
				computeScroll();
			}

		}

	};

	/**
	 * Only switches the type; a turn already in progress is drawn with the new type from the next
	 * frame.
	 */
	public void setAnimation(int animType) {
		this.animType = animType;
	}

}
