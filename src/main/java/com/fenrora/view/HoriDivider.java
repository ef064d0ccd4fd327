package com.fenrora.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class HoriDivider extends View {

	public HoriDivider(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * EXACTLY takes the spec size, AT_MOST caps d and flags it too small (a negative d takes the spec size),
	 * and UNSPECIFIED keeps d (a negative d becomes 0).
	 * The high byte of childState is carried into the result.
	 */
	int measureDimension(int d, int measureSpec, int childState) {
		int result = d;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		switch (specMode) {
		case MeasureSpec.EXACTLY:
			result = specSize;
			break;
		case MeasureSpec.AT_MOST:
			if (result < 0)
				result = specSize;
			else if (specSize < result)
				result = specSize | MEASURED_STATE_TOO_SMALL;
			break;
		case MeasureSpec.UNSPECIFIED:
			if (result < 0)
				result = 0;
			break;
		}
		return (childState & 0xff000000) | result;
	}

	/**
	 * Package-private so that a subclass in this package can return true.
	 */
	boolean isVertical() {
		return false;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		setBackgroundDrawable(new DividerDrawable(isVertical()));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		ViewGroup.LayoutParams lp = getLayoutParams();
		// The layout-params size is the wanted size, so the view must sit in a parent that
		// supplies layout params.
		setMeasuredDimension(measureDimension(lp.width, widthMeasureSpec, 0), measureDimension(lp.height,
				heightMeasureSpec, 0));
	}
}
