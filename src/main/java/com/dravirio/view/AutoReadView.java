/*
 * Shows auto-reading as a moving horizontal boundary: above scrollY the curPage bitmap is drawn,
 * below it the prevPage bitmap, with a tiled line image centred on the boundary. setPageSize must
 * run before drawPage, because it creates the bounds rectangle and the line bitmap that drawPage
 * uses. The speed is read from AppPreferences and converted from dip into speedPixels. While
 * showSpeed is set, a centred box shows the speed times ten, and speedHandler clears showSpeed
 * when it gets a message whose what is 1. restartScroll puts scrollY back to 0 and takes a fresh
 * snapshot of the three pages.
 */
package com.dravirio.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;

import com.fenrora.R;
import com.fenrora.data.AppPreferences;
import com.dravirio.layout.PageController;

public class AutoReadView extends PageTurnView {
	private Bitmap lineBitmap = null;
	/**
	 * Half the line image height, by integer division; it both sizes lineBitmap and centres the
	 * line on scrollY.
	 */
	private int lineHalfHeight = 0;
	/**
	 * Boundary row in pixels between the curPage and prevPage regions; drawPage clamps negative
	 * values to 0.
	 */
	protected float scrollY = 0.0F;
	/**
	 * Read from AppPreferences in the constructor and shown as (int)(speed * 10), so a speed of
	 * 1.5 displays as 15.
	 */
	public float speed = -1.0F;
	public boolean showSpeed = false;
	public boolean paused = false;

	private Paint textPaint = null;
	private Bitmap speedBackground = null;
	private Paint.FontMetrics fontMetrics = null;

	/** 当前根据滚动速度 计算出来的滚动距离 */
	public float speedPixels = 2.0f;

	private boolean autoStarted = false;
	private boolean autoPaused = false;

	private Rect bounds = null;

	public AutoReadView(Context context, PageController reader, PointF startPoint, PointF currentPoint) {
		super(context, reader, startPoint, currentPoint);
		speed = AppPreferences.getAutoReadSpeed(context);
		// Treats speed as a dip value, so at density 2.0 a speed of 1.5 becomes 3 pixels.
		speedPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, speed, context.getResources()
				.getDisplayMetrics());
		textPaint = new Paint();
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, context.getResources()
				.getDisplayMetrics()));
		textPaint.setColor(Color.WHITE);
		textPaint.setAntiAlias(true);
		speedBackground = BitmapFactory.decodeResource(context.getResources(), R.drawable.auto_read_show_speed_bg);
		fontMetrics = new Paint.FontMetrics();
		// Metrics are fetched once here so that drawPage can centre the speed text; drawPage
		// fetches them again only if the field was cleared.
		textPaint.getFontMetrics(fontMetrics);
	}

	public final Handler speedHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A message with what 1 hides the speed box, so the next drawPage skips it.
			if (msg.what == 1) {
				showSpeed = false;
			}
		}
	};

	public void restartScroll() {
		paused = false;
		showSpeed = false;
		scrollY = 0;
		// Takes prevPage, curPage and nextPage from the reader again, so later frames draw the
		// latest pages.
		savePages();
	}

	@Override
	public void setPageSize(int w, int h) {
		super.setPageSize(w, h);
		// bounds serves as both source and destination rectangle in drawPage, which changes only
		// its top and bottom.
		bounds = new Rect(0, (int)scrollY, pageWidth, pageHeight);
		
		Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.drawable.auto_line_nor);
		lineHalfHeight = b.getHeight() / 2;
		lineBitmap = Bitmap.createBitmap(pageWidth, lineHalfHeight * 2, Bitmap.Config.ARGB_8888);
		// 按照宽度填充图片
		BitmapDrawable bd = new BitmapDrawable(context.getResources(), b);
		bd.setTileModeX(Shader.TileMode.REPEAT);
		bd.setGravity(Gravity.FILL);
		bd.setBounds(0, 0, pageWidth, lineHalfHeight * 2);
		bd.draw(new Canvas(lineBitmap));
		// The source can be recycled here because its pixels were already drawn into lineBitmap.
		b.recycle();
	}

	@Override
	public void drawPage(Canvas canvas, float moveX) {
		if (scrollY < 0) scrollY = 0;
		
		bounds.top = 0;
		bounds.bottom = (int) scrollY;
		// Using the same rectangle for source and destination copies the strip without scaling;
		// rows 0 to scrollY come from curPage.
		canvas.drawBitmap(curPage.bitmap, bounds, bounds, null);
		
		bounds.top = (int) scrollY;
		bounds.bottom = pageHeight;
		canvas.drawBitmap(prevPage.bitmap, bounds, bounds, null);
		
		// Shifted up by lineHalfHeight so the line is centred on scrollY.
		canvas.drawBitmap(lineBitmap, 0, scrollY - lineHalfHeight, null);

		// 显示速度的提示框
		if (showSpeed) {
			canvas.drawBitmap(speedBackground, (pageWidth - speedBackground.getWidth()) / 2,
					(pageHeight - speedBackground.getHeight()) / 2, null);

			// 提示框中显示的内容
			String speedText = String.valueOf((int) (speed * 10.0F));
			float x;
			x = (pageWidth - textPaint.measureText(speedText)) / 2;
			float y=0;
			if (null == fontMetrics) {
				fontMetrics = new Paint.FontMetrics();
				textPaint.getFontMetrics(fontMetrics);
			}

			// ascent is negative, so with pageHeight 800, ascent -20 and descent 5 the baseline is
			// (800 + 20 - 5) / 2 = 407.5, which centres the glyphs vertically.
			y = (pageHeight - fontMetrics.ascent - fontMetrics.descent) / 2;
			canvas.drawText(String.valueOf((int) (speed * 10.0F)), x, y, textPaint);
		}
	}

	@Override
	public boolean handleTouch(MotionEvent event) {
		super.handleTouch(event);
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
		} else
		if(event.getAction() != MotionEvent.ACTION_UP) {
		} else {
		}
		// Consumes every event after the base class has updated dragging and the page snapshot.
		return true;
	}
}
