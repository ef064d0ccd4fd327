/*
 * Auto-reading page view: a horizontal line at autoReadYOffset divides the screen. Above the line
 * the current page bitmap is shown, below it the previous page bitmap, each drawn 1:1 in its own
 * band. The speed is read from shared preferences in dip and converted to pixels. A centred speed
 * overlay is drawn while isShowSpeed is set, and handler message 1 clears that flag.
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
import com.fenrora.data.SharedPreferenceHelper;
import com.dravirio.read.Read;

public class TurnAuto extends TurnPaper
{
	/**
	 * One rectangle reused as both source and destination for the two page bands.
	 */
	private Rect bitmapRect = null;
	private Bitmap autoLine = null;
	/**
	 * Half the height of the line image, used to centre the line on autoReadYOffset.
	 */
	private int autoLineHeightOffset = 0;
	// 在本例中只关心 竖向偏移。
	protected float autoReadYOffset = 0;
	public float autoReadRawSpeed = -1; // 需要一个缺省的速度
	// show speed
	public boolean isShowSpeed = false;
	public boolean speadAutoReadParse = false;
	private Paint showSpeedPaint = null;
	private Bitmap showSpeedBG = null;
	private Paint.FontMetrics fm = null;
	/**
	 * Set again in the constructor from autoReadRawSpeed: 2 dip on a screen of density 1.5 gives 3
	 * px.
	 */
	public float autoReadSpeed = 2;// 每次移动的像素
	private boolean hasShowMaxToast = false;
	private boolean hasShowMinToast = false;
	// message 1 hides the speed display
	public final Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				case 1:
					isShowSpeed = false;
					break;
				default:
					break;
			}
		};
	};

	/**
	 * The font metrics are measured once here for the speed text's vertical centring.
	 */
	public TurnAuto(Context context, Read read, PointF movePoint, PointF upPoint)
	{
		super(context, read, movePoint, upPoint);
		autoReadRawSpeed = SharedPreferenceHelper.getAutoReadSpeed(context);
		autoReadSpeed = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, autoReadRawSpeed, context.getResources().getDisplayMetrics());
		showSpeedPaint = new Paint();
		showSpeedPaint.setStyle(Paint.Style.FILL);
		showSpeedPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, context.getResources().getDisplayMetrics()));
		showSpeedPaint.setColor(Color.WHITE);
		showSpeedPaint.setAntiAlias(true);

		showSpeedBG = BitmapFactory.decodeResource(context.getResources(), R.drawable.auto_read_show_speed_bg);
		fm = new Paint.FontMetrics();
		showSpeedPaint.getFontMetrics(fm);
	}

	/**
	 * Puts the line back at the top, clears the pause flag and the speed overlay, and reloads the
	 * page bitmaps.
	 */
	public void reset()
	{
		speadAutoReadParse = false;
		isShowSpeed = false;
		autoReadYOffset = 0;
		setPaperBitmap();
	}

	@Override
	public void onSizeChanged(int w, int h)
	{
		super.onSizeChanged(w, h);

		// The band rectangle must match the new width and height before drawing.
		bitmapRect = new Rect(0, (int) autoReadYOffset, width, height);

		Bitmap sourceBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.auto_line_nor);
		// The line bitmap is the source image tiled across the full width. Its height is rounded
		// down to an even number: a 15 px source gives an offset of 7 and a 14 px line. The source
		// is recycled once it has been drawn into autoLine.
		autoLineHeightOffset = sourceBitmap.getHeight() / 2;
		autoLine = Bitmap.createBitmap(width, autoLineHeightOffset * 2, Bitmap.Config.ARGB_8888);
		BitmapDrawable corner2 = new BitmapDrawable(context.getResources(), sourceBitmap);
		corner2.setTileModeX(Shader.TileMode.REPEAT);
		corner2.setGravity(Gravity.FILL);
		corner2.setBounds(0, 0, width, autoLineHeightOffset * 2);
		Canvas canva = new Canvas(autoLine);
		corner2.draw(canva);
		sourceBitmap.recycle();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The base class sees every event, and this method returns true in every case so the view
		// keeps receiving the gesture.
		super.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			return true;
		}
		else if (event.getAction() == MotionEvent.ACTION_UP)
		{
		}
		return true;
	}

	@Override
	public void drawViewShowPapers(Canvas canvas, float distanceX)
	{
		// A negative offset is clamped to 0 so the top band never has a negative height.
		if (autoReadYOffset < 0)
			autoReadYOffset = 0;
		bitmapRect.top = 0;
		bitmapRect.bottom = (int) autoReadYOffset;
		canvas.drawBitmap(curBitmap.bitmap, bitmapRect, bitmapRect, null);// 顶部到移动线之间画当前页
		bitmapRect.top = (int) autoReadYOffset;
		bitmapRect.bottom = height;
		canvas.drawBitmap(preBitmap.bitmap, bitmapRect, bitmapRect, null);

		// 调整移动的那根线
		canvas.drawBitmap(autoLine, 0, autoReadYOffset - autoLineHeightOffset, null);
		// 显示速度
		if (isShowSpeed)
		{
			canvas.drawBitmap(showSpeedBG, (width - showSpeedBG.getWidth()) / 2, (height - showSpeedBG.getHeight()) / 2, null);
			// Shown as the raw speed times ten, truncated: 1.25 shows as "12".
			String speedString = String.valueOf((int) (autoReadRawSpeed * 10));
			float x = (width - showSpeedPaint.measureText(speedString)) / 2f;
			if (fm == null)
			{
				fm = new Paint.FontMetrics();
				showSpeedPaint.getFontMetrics(fm);
			}
			// The ascent is negative, so this baseline centres the text vertically. Height 800,
			// ascent -20 and descent 5 give 407.5.
			float y = (height - fm.ascent - fm.descent) / 2f;
			canvas.drawText(String.valueOf((int) (autoReadRawSpeed * 10)), x, y, showSpeedPaint);
		}
	}
}
