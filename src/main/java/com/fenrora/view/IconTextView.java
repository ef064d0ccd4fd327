/*
 * Draws a string in up to two lines followed by a bitmap icon, placing the icon after the last
 * drawn line or, when it does not fit there, at the start of the following line. onMeasure
 * estimates the line count from the one-line text width plus the icon and writes the resulting
 * height into the layout params. onDraw wraps the text character by character through measureLine,
 * which leaves its result in the shared lineMeasure, and shortens the second line to leave room
 * for the icon. Each setter requests a new layout and a redraw.
 */
package com.fenrora.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.fenrora.R;

public class IconTextView extends View {
	final String tag = "IconTextView";
	private final Paint paint = new Paint();
	private final int maxLines = 2;
	private Bitmap icon = null;
	private String text = "";
	private LineMeasure lineMeasure = new LineMeasure();

	public IconTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
	}

	/**
	 * EXACTLY takes the spec size; AT_MOST keeps the content size unless the spec is smaller, in
	 * which case the spec size is returned flagged MEASURED_STATE_TOO_SMALL; UNSPECIFIED keeps the
	 * content size.
	 */
	private int resolveSize(int contentSize, int measureSpec, int childState){
		int measureSize = View.MeasureSpec.getSize(measureSpec);
		int resultSize = contentSize;
		switch (View.MeasureSpec.getMode(measureSpec)) {
		case View.MeasureSpec.EXACTLY:
			resultSize = measureSize;
			break;
		case View.MeasureSpec.AT_MOST:
			if (measureSize < contentSize) {
				resultSize = measureSize | View.MEASURED_STATE_TOO_SMALL;
			}
			break;
		default:
			break;
		}
		return (childState & View.MEASURED_STATE_MASK) | resultSize;
	}

	/**
	 * Sums single-character widths from start until the sum reaches availableWidth; on overshoot
	 * it steps back one character and reports width as availableWidth itself. E.g. width 100 with
	 * 30-pixel characters sums 30, 60, 90, 120, so end is start+3 and width is 100, not 90.
	 */
	private void measureLine(LineMeasure lm, String str, int start, int availableWidth){
		float av = availableWidth;
		int i;
		float w = 0;
		int count = str.length();
		for (i = start; (i < count) && (w < av); i++) {
			w += paint.measureText(str.substring(i, i + 1));
		}
		if (w > av) {
			// ok "i" is where we should stop.
			i--;
			w = av;
		}
		lm.end = i;
		lm.width = w;
	}

	/**
	 * Taken from the current layout bounds, so it is 0 before the first layout pass.
	 */
	private int getContentWidth() {
		return this.getRight() - this.getLeft() - (this.getPaddingLeft() + this.getPaddingRight());
	}

	/**
	 * 行距
	 * @return
	 */
	private int getLineSpace() {
		// A fixed 6 pixels, not scaled by screen density.
		return 6;
	}
	/**
	 * 文字大小
	 * @return
	 */
	private int getTextSize() {
		return this.getResources().getDimensionPixelSize(R.dimen.av_ui_font_size);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Both saves are undone at the end: restore pops the inner one and restoreToCount returns
		// to this level.
		final int save = canvas.save();
		Bitmap icon = this.icon;
		int linespace = getLineSpace();
		int textSize = getTextSize();
		String text = this.text;
		LineMeasure lm = lineMeasure;
		Paint fp = paint;
		int contentWidth = getContentWidth();
		int iconWidth = 0;
		if (icon != null) {
			iconWidth = icon.getWidth();
		}
		
		int xOffset = 0;
		int line2XOffset = xOffset;
		// The first baseline sits one text size below the top padding.
		int yOffset = textSize;

		canvas.translate(this.getPaddingLeft(), this.getPaddingTop());
		canvas.save();

		if (!TextUtils.isEmpty(text)) {
			fp.setTextSize(textSize);
			int lineStart = 0;
			int lineIndex;
			int availableWidth = contentWidth;
			for (lineIndex = 0; lineIndex < maxLines; lineIndex++) {
				if (lineIndex == 1) {
					// From the second line on, leave room for the icon plus a gap of one text
					// size.
					availableWidth = contentWidth - (iconWidth + textSize);
				}
				measureLine(lm, text, lineStart, availableWidth);
				// Text remains after this line; once maxLines is reached the remainder is not
				// drawn.
				if (lm.end < text.length()) {
					canvas.drawText(text, lineStart, lm.end, xOffset, yOffset, fp);
					lineStart = lm.end;
					yOffset += textSize + linespace;
				} else {
					// get last line of text
					canvas.drawText(text, lineStart, lm.end, xOffset, yOffset, fp);

					// remember position of text ending
					yOffset += textSize + linespace;
					break;
				}
			}
		}

		// draw icon behind the text, or at the start of the next line when it does not fit
		if (icon != null){
			// lm still holds the last measured line, so the icon goes half a text size after it.
			// If that overflows, it moves to x 0 on the next line, whose baseline yOffset already
			// holds; otherwise yOffset steps back to the last drawn line.
			float iconXOffset = lm.width + line2XOffset + textSize/2;
			if (lm.width + iconWidth + textSize/2 > contentWidth){
				iconXOffset = line2XOffset;
			}
			else{
				yOffset -= textSize + linespace;
			}

			// The icon's top edge is one text size above the baseline, lowered by half the 6-pixel
			// line space.
			canvas.drawBitmap(icon, iconXOffset, yOffset - textSize + getLineSpace()/2, fp);
		}
		canvas.restore();
		canvas.restoreToCount(save);
		// Reset so that with empty text the icon is placed from width 0 rather than from the
		// previous draw's last line.
		lineMeasure.width = 0;
		lineMeasure.end = 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		ViewGroup.LayoutParams lp = this.getLayoutParams();

		if(TextUtils.isEmpty(text)){
			// Empty text still reserves one text-size line of height.
			lp.height = getTextSize() + this.getPaddingTop() + this.getPaddingBottom();
		}else{
			int textSize = getTextSize();
			paint.setTextSize(textSize);
			int contentSize = (int) paint.measureText(text);
			if (icon != null){
				contentSize += icon.getWidth() + textSize;
			}
			int lines = 1;
			int width = getContentWidth();
			// Before layout the width is 0, and with text present the next check then gives 2
			// lines. E.g. width 200 and content 450: 450/200 is 2, 400 < 450 raises it to 3, and
			// maxLines caps it at 2.
			if (width > 0 && width < contentSize){
				lines = contentSize/width;
			}
			if (width * lines < contentSize){
				lines++;
			}
			lines = Math.min(lines, maxLines);
			contentSize = lines * textSize + (lines - 1 ) * getLineSpace();
			contentSize += this.getPaddingTop() + this.getPaddingBottom();
			lp.height = contentSize;
		}

		// An explicit layout width wins; otherwise the width computed by super.onMeasure is used.
		int measuredWidth = lp.width >= 0 ? lp.width : getMeasuredWidth();
		setMeasuredDimension(resolveSize(measuredWidth, widthMeasureSpec, 0), resolveSize(lp.height, heightMeasureSpec, 0));
	}

	/**
	 * Result of measureLine: end is the exclusive end index of the line and width its measured,
	 * possibly clamped, width.
	 */
	class LineMeasure{
		float width;
		int end;
	}

	public void setIcon(final Bitmap icon) {
		this.icon = icon;
		requestLayout();
		invalidate();
	}

	public void setIconId(int iconId) {
		this.icon = BitmapFactory.decodeResource(getResources(), iconId);
		requestLayout();
		invalidate();
	}

	public void setText(String text) {
		this.text = text;
		requestLayout();
		invalidate();
	}
}
