/*
 * Draws a reading-history entry: the cover bitmap from CoverBuilder at the top left, then a row of
 * ten progress dots and a percentage label centered in the view. Nothing is drawn until
 * setReaderHistory gives it a history. applyTheme sets the paint colors and scales dotSize by the
 * screen density; each call multiplies dotSize again.
 */
package com.fenrora.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.res.CoverBuilder;

public class FrontCoverView extends View {

	/**
	 * Ten dots are drawn; the two extra units widen the spacing to leave room for the label.
	 */
	private final int dotTotal = 12;

	private ReaderHistoryBean readerHistory;

	private Paint filledPaint = new Paint();
	private Paint emptyPaint = new Paint();
	private Rect dotRect = new Rect();

	private int dotSize = 2;

	public FrontCoverView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void drawCover(Canvas canvas) {
		Bitmap img = CoverBuilder.getCover(getContext(), readerHistory);
		if (img != null)
			canvas.drawBitmap(img, 0, 0, null);
	}

	private void drawProgress(Canvas canvas) {
		canvas.save();
		// 进度数字，从0——100，10个点
		int percentage = (int) (100.0 * readerHistory.getLastReaderPosition() / readerHistory.getFilesize());
		if (percentage < 0 || percentage > 100)
			percentage = 0;

		// 画图 点
		int validDots = percentage / (dotTotal - 2);
		if (percentage - validDots * (dotTotal - 2) > 0)
			validDots ++;

		int size = dotSize;

		int textwidth = (int) emptyPaint.measureText(percentage + "%");
		// 10格点+text的空间
		int space = (int) (((CoverBuilder.screenWidth / 3f) - CoverBuilder.density * ((dotTotal - 2) * size + textwidth)) / (dotTotal))
				+ size;
		int left = 0;
		int top = 0;
		// The row starts half its estimated width left of center; each loop pass moves x one space
		// before drawing, and the label follows one space after the last dot.
		int x = left + ((getWidth() - left) >> 1) - ((textwidth + dotTotal * space) >> 1);
		int y = ((getHeight() - top) >> 1) + top;

		int i = 0;
		for (i = 0; i < dotTotal - 2; i++) {
			x += space;
			dotRect.set(x, y, x + size, y + size);
			if (i < validDots)
				canvas.drawRect(dotRect, filledPaint);
			else
				canvas.drawRect(dotRect, emptyPaint);
		}

		canvas.drawText(percentage + "%", x + space, y + 6, emptyPaint);
		canvas.restore();
	}

	public void applyTheme(Context context) {
		filledPaint.setColor(Color.argb(0xff, 0xff, 153, 0));
		emptyPaint.setColor(Color.argb(0xff, 0x99, 0x99, 0x99));
		emptyPaint.setAntiAlias(true);
		emptyPaint.setTextSize(12);

		dotSize = (int) (dotSize * CoverBuilder.density);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (readerHistory != null) {
			drawCover(canvas);
			drawProgress(canvas);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	public void setReaderHistory(ReaderHistoryBean readerHistory) {
		this.readerHistory = readerHistory;
	}
}
