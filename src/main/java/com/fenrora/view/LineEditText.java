/*
 * EditText that draws a one-pixel line along its bottom row in the theme's dark text colour.
 */
package com.fenrora.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

import com.fenrora.res.ThemeManager;

public class LineEditText extends EditText {

	private Paint paint;

	public LineEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		paint.setAlpha(20);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(ThemeManager.darkTextColor);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Drawn after the text so it lies on top; height - 1 is the last pixel row.
		canvas.drawLine(0, this.getHeight() - 1, this.getWidth() - 1, this.getHeight() - 1, paint);
	}
}
