/*
 * A color picker that keeps one color as hue (0 to 360), saturation and brightness (both 0 to 255)
 * and edits them by touch. The upper palette maps x to hue and y to brightness (255 at the top).
 * The bar below maps x to saturation (255 at the left). onSizeChanged lays out both areas, their
 * touch bounds and the pixel-per-unit scales, and places the handles from the stored values.
 * onTouchEvent turns a touch back into those values, notifies the listener and redraws.
 * setRGBValue only updates the stored values; the handles follow them at the next onSizeChanged.
 */
package com.fenrora.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.fenrora.R;
import com.fenrora.util.ColorUtils;
import com.fenrora.util.HslColor;
import com.fenrora.util.RgbColor;

/**
 * 颜色选择区域
 * 
 * <p>
 * 可以选择一种颜色
 * </p>
 * 
 */
public class ColorSelectView extends View {

	/**
	 * onTouchEvent calls onMove on this directly for every value change, so setMoveAction must run
	 * before the user can touch the view.
	 */
	private OnMoveListener moveListener;

	// 两个区域之间的空隙，距离也是由此决定的，单位：像素
	private int gap = 0;
	/**
	 * Height of the saturation bar in pixels (20dp); with gap it is also taken off the bottom of
	 * the palette.
	 */
	private int barHeight = 0;
	// Rect表示矩形的四条边定义，RectF表示其精确值
	private RectF paletteRect = null;
	/**
	 * Drawn saturation bar; its x range maps to saturation 255 down to 0.
	 */
	private RectF sliderRect = null;
	/**
	 * Touch area of the palette: paletteRect widened into the top, left and right padding, so
	 * touches there still hit and are clamped to the palette edge.
	 */
	private RectF paletteBounds = null;
	/**
	 * Touch area of the bar: sliderRect widened up by gap and into the side and bottom padding.
	 * Its top equals the palette's bottom, so the gap between the areas belongs to the bar.
	 */
	private RectF sliderBounds = null;

	/**
	 * Palette image at the palette's size; set to null on resize and rebuilt in onDraw.
	 */
	private Bitmap gradientBitmap = null;
	private Bitmap handleBitmap = null;

	// 色调缩放比例，单位像素/度，饱和度区域缩放比例，色彩区域缩放比例
	private float hueScale = 0, sliderScale = 0, paletteScale = 0;

	// 色调0-360度、饱和度、亮度
	private float hue = 0, saturation = 0, brightness = 0;
	// 调色板点
	private PointF palettePoint = new PointF(0, 0);
	// 饱和度选择区域选择点
	private PointF sliderPoint = new PointF(0, 0);
	public int state = 0;

	public ColorSelectView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ColorSelectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ColorSelectView(Context context) {
		super(context);
		init();
	}

	/**
	 * Setting the color here, before any layout, means the first onSizeChanged places the handles
	 * for that color.
	 */
	private void init() {
		// 两区域之间距离，单位：像素
		gap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
		// 饱和度选择区域高度
		barHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
		// 拖动图标bitmap
		handleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.reader_custom_color_select_handle_normal);
		// 默认是白色
		setRGBValue(0xFFFFFF);
	}

	/**
	 * Scales the palette resource to exactly the palette size with filtering, so it fills
	 * paletteRect pixel for pixel.
	 */
	private void createGradient(int width, int height) {
		gradientBitmap = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(getResources(), R.drawable.reader_custom_view_select_color), width, height, true);
	}

	/**
	 * Subtracting half the bitmap size centers each handle on its point.
	 */
	private void drawHandles(Canvas c) {
		c.drawBitmap(handleBitmap, palettePoint.x - handleBitmap.getWidth() / 2, palettePoint.y - handleBitmap.getHeight()
				/ 2, null);
		c.drawBitmap(handleBitmap, sliderPoint.x - handleBitmap.getWidth() / 2, sliderPoint.y - handleBitmap.getHeight()
				/ 2, null);
	}

	/**
	 * 画一个饱和度的区域
	 * 
	 * @param c
	 * @param rectF
	 *            饱和度区域位置
	 * @param hue
	 *            色调
	 * @param brightness
	 *            画面亮度
	 */
	private void drawSlider(Canvas c, RectF rectF, float hue, float brightness) {
		// 存储一个矩形数据
		RectF rectFSegment = new RectF();
		rectFSegment.left = rectF.left;
		rectFSegment.right = sliderScale;
		rectFSegment.top = rectF.top;
		rectFSegment.bottom = rectF.bottom;

		Paint paint = new Paint();

		// 256个梯度，从左到右饱和度递减
		for (int i = 0; i < 256; i++) {
			// Each of the 256 segments is sliderScale wide and together they fill the bar. For a
			// 512px bar each is 2px: segment i spans left+2i to left+2i+2.
			rectFSegment.left = rectF.left + i * sliderScale;
			rectFSegment.right = rectF.left + (i + 1) * sliderScale;

			// Saturation runs from 255 at the left to 0 at the right, the same mapping that
			// onTouchEvent and onSizeChanged use for the handle.
			RgbColor rgbValue = ColorUtils.hslToRgb(new HslColor(hue, 255 - i, brightness));
			paint.setARGB(0xFF, rgbValue.red, rgbValue.green, rgbValue.blue);
			c.drawRect(rectFSegment, paint);
		}
	}

	public int getRGBValue() {
		// Converts the stored HSL values back to an opaque RGB int.
		RgbColor rgb = ColorUtils.hslToRgb(new HslColor(hue, saturation, brightness));
		return Color.rgb(rgb.red, rgb.green, rgb.blue);
	}

	@Override
	protected void onDraw(Canvas c) {
		if (this.getBackground() != null) {
			this.getBackground().draw(c);
		}
		// The bitmap is built on the first draw after each size change, from paletteRect. This relies on
		// onSizeChanged having run before onDraw.
		if (gradientBitmap == null) {
			createGradient((int) paletteRect.width(), (int) paletteRect.height());
		}
		c.drawBitmap(gradientBitmap, (int) paletteRect.left, (int) paletteRect.top, null);
		// The bar is redrawn every frame because its colors depend on the current hue and
		// brightness.
		drawSlider(c, sliderRect, hue, brightness);
		drawHandles(c);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Clearing the bitmap makes the next onDraw rebuild it at the new palette size.
		gradientBitmap = null;
		// 设置各个属性值，后续有用
		paletteRect = new RectF(getPaddingLeft(),
				getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - gap - barHeight - getPaddingBottom());
		// The palette height is what remains above gap and bar. For example, a 400px view with no
		// padding and 40px each for gap and bar gives a palette bottom of 320.
		paletteBounds = new RectF(paletteRect);
		paletteBounds.top -= getPaddingTop();
		paletteBounds.left -= getPaddingLeft();
		paletteBounds.right += getPaddingRight();

		sliderRect = new RectF(getPaddingLeft(), getHeight() - getPaddingBottom() - barHeight, getWidth() - getPaddingRight(),
				getHeight() - getPaddingBottom());
		sliderBounds = new RectF(sliderRect);
		sliderBounds.top -= gap;
		sliderBounds.left -= getPaddingLeft();
		sliderBounds.bottom += getPaddingBottom();
		sliderBounds.right += getPaddingRight();
		sliderPoint.y = (sliderRect.top + sliderRect.bottom) / 2;
		// 缩放比例，单位像素/度
		hueScale = paletteRect.width() / 360;
		sliderScale = sliderRect.width() / 256;
		paletteScale = paletteRect.height() / 256;
		palettePoint.x = getPaddingLeft() + (hueScale * hue);
		sliderPoint.x = getPaddingLeft() + (sliderScale * (255 - saturation));
		// The y position is inverted, so brightness 255 is at the top and 0 at the bottom.
		palettePoint.y = getPaddingTop() + (paletteScale * (255 - brightness));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {

		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_DOWN:
			// The palette is tested first. Touches in the padding are clamped onto the palette
			// edge before conversion.
			if (paletteBounds.contains(x, y)) {
				// palette
				if (x < paletteRect.left) {
					palettePoint.x = paletteRect.left;
				} else if (x > paletteRect.right) {
					palettePoint.x = paletteRect.right;
				} else {
					palettePoint.x = x;
				}

				if (y < paletteRect.top) {
					palettePoint.y = paletteRect.top;
				} else if (y > paletteRect.bottom) {
					palettePoint.y = paletteRect.bottom;
				} else {
					palettePoint.y = y;
				}
				// This is the inverse of the placement in onSizeChanged. A touch on the right edge
				// gives hue 360, and a touch at mid-height gives brightness 127.5.
				hue = (palettePoint.x - paletteRect.left) / hueScale;
				brightness = 255 - (palettePoint.y - paletteRect.top) / paletteScale;
				moveListener.onMove();
				invalidate();
			} else if (sliderBounds.contains(x, y)) {
				if (x < sliderRect.left) {
					sliderPoint.x = sliderRect.left;
				} else if (x > sliderRect.right) {
					sliderPoint.x = sliderRect.right;
				} else {
					sliderPoint.x = x;
				}
				// On a 512px bar a touch 128px from the left gives 255 - 64 = 191.
				saturation = 255 - (sliderPoint.x - sliderRect.left) / sliderScale;
				moveListener.onMove();
				invalidate();
			}
			break;

		}
		// Returning true for every event keeps the gesture coming to this view, so later MOVE
		// events keep updating the color.
		return true;
	}

	/**
	 * 设置点击处理
	 * 
	 * @param action
	 */
	public void setMoveAction(OnMoveListener action) {
		moveListener = action;
	}

	public void setRGBValue(int rgb) {
		// The alpha byte of rgb is ignored.
		RgbColor rgbColor = new RgbColor(Color.red(rgb), Color.green(rgb), Color.blue(rgb));
		HslColor hslColor = ColorUtils.rgbToHsl(rgbColor);
		hue = hslColor.getHue();
		saturation = hslColor.getSaturation();
		brightness = hslColor.getLightness();
	}

	public interface OnMoveListener {
		public void onMove();
	}
}
