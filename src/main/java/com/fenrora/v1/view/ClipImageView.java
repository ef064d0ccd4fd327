package com.fenrora.v1.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * The picture under a ClipView frame: dragged and pinched by the user, then cut to the frame
 * (a square ClipView.MARGIN from the sides, centred).
 */
public class ClipImageView extends ImageView {

	private final Matrix matrix = new Matrix();
	private ScaleGestureDetector scaleDetector;
	private float lastX, lastY;
	private boolean fitted;

	public ClipImageView(Context context) {
		this(context, null);
	}

	public ClipImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	/** Height of the frame for its width. */
	protected float frameRatio() {
		return 1f;
	}

	protected int frameWidth() {
		return getWidth() - 2 * ClipView.MARGIN;
	}

	protected int frameHeight() {
		return (int) (frameWidth() * frameRatio());
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitted = false;
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitted = false;
		fit();
	}

	/** Scales the picture to cover the frame, centred. */
	private void fit() {
		Drawable d = getDrawable();
		if (fitted || d == null || getWidth() <= 0 || frameWidth() <= 0 || d.getIntrinsicWidth() <= 0) {
			return;
		}
		float s = Math.max((float) frameWidth() / d.getIntrinsicWidth(), (float) frameHeight() / d.getIntrinsicHeight());
		matrix.reset();
		matrix.postScale(s, s);
		matrix.postTranslate((getWidth() - d.getIntrinsicWidth() * s) / 2f, (getHeight() - d.getIntrinsicHeight() * s) / 2f);
		setImageMatrix(matrix);
		fitted = true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!scaleDetector.isInProgress()) {
				matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
				setImageMatrix(matrix);
			}
			lastX = event.getX();
			lastY = event.getY();
			break;
		default:
			break;
		}
		return true;
	}

	/** What the frame shows, as a bitmap of the frame's size. */
	public Bitmap getClipBitmap() {
		int w = Math.max(getWidth(), 1);
		int h = Math.max(getHeight(), 1);
		Bitmap whole = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		draw(new Canvas(whole));
		int fw = Math.max(1, Math.min(frameWidth(), w));
		int fh = Math.max(1, Math.min(frameHeight(), h));
		int left = (w - fw) / 2;
		int top = (h - fh) / 2;
		Bitmap clip = Bitmap.createBitmap(whole, left, top, fw, fh);
		if (clip != whole) {
			whole.recycle();
		}
		return clip;
	}
}
