/*
 * List view with an alphabet index strip painted over its right edge, the 27 symbols of ALPHABET
 * spread over the full height. A touch in the strip is turned into a letter index for the
 * listener, using the letter size recomputed on each draw, and a pressed flag tints the strip
 * until the finger lifts.
 */
package com.fenrora.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.fenrora.res.CoverBuilder;

public class LocalView extends HeaderListView {
	public interface OnAlphabetListener {
		void onLetterSelected(int index);

		void onAlphabetReleased();
	}

	final String tag3 = "LocalView";
	private final Paint paint = new Paint();
	public static final String ALPHABET = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private OnAlphabetListener listener;
	private static final int PADDING = 6;
	private final Rect bounds = new Rect();

	private float letterGap = 5;
	private float letterHeight = 12;
	private boolean pressed;

	public LocalView(Context context, AttributeSet attrs) {
		super(context, attrs);
		letterGap = 2.5f * CoverBuilder.density;
		paint.setAntiAlias(true);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		canvas.save();

		final float top = 0;
		final float bottom = this.getHeight();

		// Each letter gets an equal share of the height left after the gaps; e.g. height 810 with
		// gap 5 gives (810 - 135) / 27 = 25.
		letterHeight = (bottom - top - letterGap * ALPHABET.length()) / ALPHABET.length();

		paint.setTextSize(letterHeight);
		final int end = this.getRight();
		// The strip is one letter wide plus PADDING on each side, flush with the right edge;
		// halfWidth is its centre line.
		int start = (int) (end - letterHeight - PADDING * 2.0f);

		final float halfWidth = start + PADDING + letterHeight / 2.0f;
		bounds.set(start, (int)top, end, (int)bottom);

		if (pressed) {
			paint.setColor(Color.argb(52, 255, 204, 51));
			canvas.drawRect(bounds, paint);
		}

		paint.setColor(Color.argb(255, 193, 156, 108));
		// yOffset is each letter's baseline, starting one letter height below the top.
		float yOffset = top + letterHeight;
		for (int i = 0; i < ALPHABET.length(); i++) {			
			float measure = paint.measureText(ALPHABET.substring(i, i + 1));
			canvas.drawText(ALPHABET.substring(i, i + 1), halfWidth - measure/2, yOffset, paint);
			yOffset += letterHeight + letterGap;
		}
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int act = event.getAction();
		float start = this.getRight() - letterHeight - PADDING * 2.0f;
		float x = event.getX() - start;
		if (x >= 0) {
			switch (act) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				pressed = true;
				if (listener != null) {
					// Row under the finger; e.g. y 100 with letter height 25 and gap 5 gives 3,
					// the letter C. Clamped to the alphabet's range.
					int index = (int) (event.getY() / (letterHeight + letterGap));
					if (index < 0) {
						index = 0;
					}
					if (index >= ALPHABET.length()) {
						index = ALPHABET.length() - 1;
					}
					listener.onLetterSelected(index);
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
				pressed = false;
				this.postInvalidate((int) start, 0, this.getRight(), this.getHeight());
				if (listener != null) {
					listener.onAlphabetReleased();
					return true;
				}
				break;
			}
		} else {
			// Outside the strip only a lift matters, clearing a press that began in the strip and
			// slid out of it.
			switch (act) {
			case MotionEvent.ACTION_UP:
				if (pressed) {
					pressed = false;
					this.postInvalidate((int) start, 0, this.getRight(), this.getHeight());
					if (listener != null) {
						listener.onAlphabetReleased();
						return true;
					}
				}
				break;
			}

		}
		return super.onTouchEvent(event);
	}

	public void setOnAlphabetListener(OnAlphabetListener listener) {
		this.listener = listener;
	}
}
