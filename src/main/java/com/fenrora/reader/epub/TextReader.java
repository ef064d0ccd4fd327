/*
 * Reads a plain-text chapter. The constructor extracts the text with ETextParser, wraps it to the
 * text area's width with StringUtil, and stores the lines in readlines, each lineHeight pixels
 * tall. verticalOffset is the pixel y of the page top within the stack of lines, whose total
 * height is internalHeight. A page is lineOfPage lines, and trunpage, onDraw, bof, eof and
 * hasContent all compare offsets against internalHeight. getPosition and setPosition work with the
 * offset values stored on the lines, not with pixels.
 */
package com.fenrora.reader.epub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.fenrora.reader.bean.ReadConfigureBean;
import com.fenrora.reader.bean.TextLineBean;
import com.fenrora.util.Font;
import com.fenrora.util.Bitmaps;
import com.fenrora.util.StringUtil;
import com.dravirio.util.PLog;

import java.util.Vector;

public class TextReader implements IEpubReader {
	protected int width;
	protected int height;

	/**
	 * Indices 2 and 3 are the left and right insets that onSizeChanged applies to textRect.
	 */
	protected int padding[] = new int[4];

	protected Paint dotpaint = new Paint();

	protected String fullpath = null;

	protected boolean eof = false;
	protected boolean bof = true;
	protected boolean showEndTag = false;
	protected boolean showStartTag = false;
	protected String errorMsg = "";
	/**
	 * Twice the length of the extracted text; it is the denominator getPercent divides line
	 * offsets by. It stays -1 until the constructor sets it.
	 */
	protected long filesize = -1;
	protected Vector<TextLineBean> readlines = new Vector<TextLineBean>(512);
	protected int verticalOffset = 0;
	/**
	 * Kept equal to lineHeight times the number of loaded lines by mergeLines and resetBuffer.
	 */
	protected int internalHeight = 0;
	protected Rect textRect = new Rect();
	protected int bufferStartOffset = 0;
	protected int lineHeight = 0;
	protected int lineOfPage = 0;
	protected Bitmap background = null;

	protected Rect backgroundRect = null;
	protected Rect canvasRect = null;

	protected Font textfont;
	protected Font msgfont;

	protected String chaptername = "";


	public ReadConfigureBean readConfigureBean = null;
	private int index, chapterCount;

	public TextReader(Context context, EFile epub, String path, int width, int height, 
			ReadConfigureBean readConfigureBean,  int index, int chapterCount){
		this.fullpath = path;

		this.index = index;
		this.chapterCount = chapterCount;
		
		chaptername = epub.getChapterName(path);
		if (chaptername == null) chaptername = path;

		this.readConfigureBean = readConfigureBean;
		textfont = new Font(context, readConfigureBean.fontSize, readConfigureBean.currentTheme.textColor);
		textfont.setTypeface(context, readConfigureBean.ttfPath);
		textfont.setSelectColor(readConfigureBean.currentTheme.selectTextColor);
		if(readConfigureBean.currentTheme.shadowRadius > 0){
			textfont.setShadowLayer(
					readConfigureBean.currentTheme.shadowRadius, 
					readConfigureBean.currentTheme.shadowDx, 
					readConfigureBean.currentTheme.shadowDy, 
					readConfigureBean.currentTheme.shadowColor);
		}
		msgfont = new Font(context, readConfigureBean.msgFontSize, readConfigureBean.currentTheme.textColor);

		dotpaint.setAntiAlias(false);
		dotpaint.setStrokeWidth(1);
		dotpaint.setStyle(Paint.Style.STROKE);
		dotpaint.setColor(Bitmaps.withAlpha(
				readConfigureBean.currentTheme.textColor, 51));

		// Must run before getLines, because wrapping needs the textRect width and mergeLines needs
		// lineHeight.
		onSizeChanged(width, height);

		String text;
		ETextParser ep = new ETextParser();
		try {
			ep.parse(epub.getInputStream(path));
			text = ep.getText();
			
			// An empty chapter shows its name, indented by two spaces, so the page is not blank.
			if ("".equals(text)) text = "  " + epub.getChapterName(path);
		} catch (Exception e) {
			// If parsing fails, the error message is laid out as the chapter text.
			text = "" + e.getLocalizedMessage();
		}

		filesize = text.length() * 2;
		TextLineBean[] currentlines = getLines(text, bufferStartOffset);
		mergeLines(currentlines, true);
		
		this.sourceText = null;
	}

    private String sourceText;
	public void onSizeChanged(int w, int h) {
		PLog.v("epub Reader", "sizechange: " + w + ", " + h);
		savestatus();
		width = w;
		height = h;
		// Font height scaled by the line spacing percentage: a font height of 40 with lineSpace 50
		// gives 40 * 150 / 100 = 60.
		lineHeight = textfont.getFontHeight()
				* (readConfigureBean.lineSpace + 100) / 100;
		textfont.setSelectColor(readConfigureBean.currentTheme.selectTextColor);
		lineHeight = textfont.getFontHeight()
				* (readConfigureBean.lineSpace + 100) / 100;

		final int deltayBegin = 0;

		// At least one line per page. Leftover height is split above the text: h 1000 with
		// lineHeight 60 gives 16 lines, or 960 pixels, so adjusty is 20.
		lineOfPage = h / lineHeight;
		lineOfPage = lineOfPage >= 1 ? lineOfPage : 1;
		int adjusty = (h - lineOfPage * lineHeight) / 2;

		textRect.set(padding[2], deltayBegin + adjusty, w - padding[3], h);

		// Character width is approximated by the font size. The text width is trimmed to a whole
		// number of characters, with the remainder split between both sides: width 1000 with chw
		// 48 fits 20 characters (960 pixels), leaving 40, so each side gets 20.
		int chw = (int) textfont.getSize();
		int adjustx = (textRect.right - textRect.left)
				- (textRect.right - textRect.left) / chw * chw;
		adjustx /= 2;
		textRect.set(textRect.left + adjustx, textRect.top, textRect.right
				- adjustx, h);

		// The bottom covers exactly the page's whole lines plus 2 pixels, so onDraw's clip hides
		// any partial line below.
		textRect.bottom = deltayBegin + textRect.top + lineOfPage
				* lineHeight + 2;

	}


	/**
	 * A null bitmap is ignored. Both rects are captured now, so the current view size is the
	 * target the bitmap is stretched to.
	 */
	public void setBackground(Bitmap background) {
		if (background != null) {
			backgroundRect = new Rect(0, 0, background.getWidth(), background
					.getHeight());
			canvasRect = new Rect(0, 0, width, height); // 缩放成全屏，避免出现白边
			this.background = background;
		}
	}

	private void savestatus() {

	}

	/**
	 * Index of the line at the page top, or -1 while lineHeight is still 0.
	 */
	private int getCurrentLine() {
		return lineHeight < 1 ? -1 : verticalOffset / lineHeight;
	}

	/**
	 * Null or empty text is replaced by a placeholder line at offset 0, so at least the split of
	 * that placeholder is returned.
	 */
	private TextLineBean[] getLines(String str, int startOffset) {
		TextLineBean[] mylines;

		if (str == null || str.length() == 0) { 
			mylines = StringUtil.splitUnicodeString(0, "Error", textRect.right
					- textRect.left, textfont, false);
		} else {
			mylines = StringUtil.splitUnicodeString(startOffset, str,
					(textRect.right - textRect.left), textfont, false);
		}

		return mylines;
	}

	protected void resetBuffer() {
		readlines.removeAllElements();
		internalHeight = 0;
		verticalOffset = 0;
	}


	/**
	 * When appending, lines go at the end. Otherwise they go at the front, and verticalOffset
	 * grows by their height so the same text stays on screen. Once more than 4096 lines are
	 * loaded, as many lines as are being added are first dropped from the opposite end, with
	 * internalHeight reduced to match. When dropping from the front, verticalOffset is also
	 * reduced and clamped at 0.
	 */
	synchronized protected void mergeLines(TextLineBean[] lines, boolean append) {
		if (lines != null) {
			int size = readlines.size(); // 已加载行数
			int len = lines.length; // 新加载行数

			if (append) { 
				if (size > 4096) { // 超过4096行，删除老行
					for (int i = 0; i < len && i < size; i++) {
						readlines.removeElementAt(0);
						internalHeight -= lineHeight;
						verticalOffset -= lineHeight;
					}
					verticalOffset = verticalOffset >= 0 ? verticalOffset : 0;
				}
				for (int i = 0; i < len; i++) { // 追加新行
					readlines.addElement(lines[i]);
					internalHeight += lineHeight;
				}
			} else { 
				if (size > 4096) {
					for (int i = 0; i < len && i < size; i++) {
						readlines.removeElementAt(readlines.size() - 1);
						internalHeight -= lineHeight;
					}
				}
				// Inserted in reverse at index 0 so the new lines keep their order.
				for (int i = len - 1; i > -1; i--) { // 插入新行
					readlines.insertElementAt(lines[i], 0);
					internalHeight += lineHeight;
					verticalOffset += lineHeight;
				}
			}
		}
	}

	public boolean bof() {
		return verticalOffset == 0;
	}

	public boolean eof() {
		// True once the view reaches past the last loaded line.
		return verticalOffset + height > internalHeight;
	}

	// dir: -1 page up, 1 page down, 99 to last page, -99 to first page
	public boolean hasContent(int dir) {
		// For any dir other than 1, -1 and 99, including -99, content is reported as available.
		switch (dir) {
		case 1:
			return verticalOffset + height < internalHeight;
		case -1:
			return verticalOffset > 0;
		case 99:
			return verticalOffset + height < internalHeight;
		}
		return true;
	}


	
	/**
	 * Draws the page chosen by dir relative to verticalOffset without changing it. The offset
	 * arithmetic mirrors trunpage, so a preview matches the page a later turn shows.
	 */
	public void onDraw(Canvas canvas, int dir) {
		int end;

		int size = readlines.size();
		if (size > 0) {
			int deltayBegin = this.verticalOffset; 
			int pageheight = lineOfPage * lineHeight;

			switch (dir) {
			case 1:
				deltayBegin += dir * pageheight;
				break;

			case -1:
				deltayBegin += dir * pageheight;
				if (deltayBegin < 0)
					deltayBegin = 0;
				break;

			case 99:
				// The last page starts at the last whole multiple of pageheight below
				// internalHeight: 2500 or 3000 with pages of 1000 gives 2000.
				int wholePages =  (internalHeight / pageheight);
				deltayBegin = pageheight * wholePages;
				
				if (deltayBegin == internalHeight && wholePages > 0)
					deltayBegin = internalHeight - pageheight;
				break;

			case -99:
				deltayBegin = 0;
				break;
			}

			canvas.save();

			// REPLACE ignores any earlier clip and limits drawing to the whole lines of textRect.
			// The save and restore calls undo the clip.
			canvas.clipRect(textRect, Region.Op.REPLACE);

			end = lineHeight * lineOfPage;


			int baseheight_current = deltayBegin;

			// Gives the first line index and its baseline: textRect.top plus one line height minus
			// the font descent, shifted up by any part of a line above deltayBegin. With
			// lineHeight 60, deltayBegin 960 and top 20, begin is 16 and beginline is 80 minus the
			// descent.
			int begin = baseheight_current / lineHeight;
			
			size = readlines.size();
			
			int beginline = lineHeight * begin - deltayBegin + textRect.top + lineHeight; 
			beginline -= (int)(textfont.getPaint().descent());
			
			String str;
			// Stops at the last loaded line or once the baseline passes one line beyond the page
			// height.
			for (int i = begin; i < size && beginline < lineHeight + end && i < readlines.size(); i++) {
				if (i > -1) {

					str = readlines.elementAt(i).str;
					str = str.trim();
					drawText(canvas, textfont.getPaint(), 
							str, textRect.left, beginline, 
							textRect.right - textRect.left, textfont.getSize() * 2);
				}
				beginline += lineHeight;
			}

			canvas.restore();
		}
	}
	
	/**
	 * If the space left over is wider than gap, which callers pass as twice the font size, the
	 * line is drawn as is, as at a paragraph end. Otherwise the line is justified: the leftover
	 * width is spread evenly between characters, and the last character is aligned flush to the
	 * right edge. For example, width 1000 with a 10-character string measuring 980 adds 20 / 9
	 * pixels after each of the first 9 characters.
	 */
	public void drawText(Canvas canvas, Paint paint, String str, 
			float beginX, float y, float width, float gap){
		if (str == null) return;
		float x;
		float widthOfAllEmpty;
		float widthOfTail = paint.measureText(str);
		widthOfAllEmpty = width - widthOfTail;
		float widthOfEmpty;
		
		if (widthOfAllEmpty > gap){
			canvas.drawText(str, beginX, y, paint);
		}
		else{
			char[] chars = str.toCharArray();
			if (chars.length == 1) return;
			
			widthOfEmpty = widthOfAllEmpty / (chars.length - 1);
			
			x = beginX;

			for (int i = 0; i < chars.length - 1; ++i){

				canvas.drawText(chars, i, 1, x, y, paint);
				x += paint.measureText(chars, i, 1) + widthOfEmpty;
			}

			x = beginX + width - paint.measureText(chars, chars.length - 1, 1);
			canvas.drawText(chars, chars.length - 1, 1, x, y, paint);
		}

	}


	/**
	 * Fills the canvas with white between save and restore.
	 */
	protected void paintBackground(Canvas canvas) {
		canvas.save();
		canvas.drawColor(Color.WHITE);

		canvas.restore();
	}

	/**
	 * Takes the offset of the line at the page top, converts it into a share of filesize scaled by
	 * chapterCount, and adds it to the chapter's share of the book. For index 1 of 4, offset 500
	 * and filesize 1000: 2500 + 500 * 10000 / 1000 / 4 = 3750.
	 */
	public int getPercent() {
		if (filesize < 1)
			return 0;

		int trundir = 0;
		int line = getCurrentLine() + lineOfPage * trundir;

		if (line > -1 && readlines.size() > line && filesize > 0) {
			
			
	    	long chapterPercent = 10000L; 
	    	long percentOfBook = index * 10000L / chapterCount;
			TextLineBean tl = readlines.elementAt(line);
			long offset = tl.offset;
			
	    	
	    	percentOfBook += offset * chapterPercent/ filesize / chapterCount;
	    	
			return (int)percentOfBook;
		}
		return 0;
	}



	/**
	 * Page down moves only if the next page starts before internalHeight. Page up clamps at 0.
	 * Case 99 jumps to the same last page that onDraw computes, and -99 jumps to the top.
	 */
	public void trunpage(int dir) {
		int pageheight = lineOfPage * lineHeight;

		switch (dir) {
		case 1:
			if (verticalOffset + pageheight < internalHeight)
				verticalOffset += pageheight;
			break;

		case -1:
			if (verticalOffset - pageheight < 0)
				verticalOffset = 0;
			else
				verticalOffset -= pageheight;
			break;

		case 99:
			int wholePages = (internalHeight / pageheight);
			verticalOffset = pageheight * wholePages;
			
			if (verticalOffset == internalHeight && wholePages > 0)
				verticalOffset = internalHeight - pageheight;
			break;

		case -99:
			verticalOffset = 0;
			break;
		}
	}

	public void releaseMemory() {
	}



	/**
	 * Returns the offset of the line at the page top, or 0 when the offset lies beyond the loaded
	 * lines.
	 */
	public int getPosition() {
		if (readlines != null){
			int line = verticalOffset / lineHeight;
			if (line < readlines.size()){
				TextLineBean tl = readlines.elementAt(line);
				return tl.offset;
			}
			
		}
		return 0;
	}

	/**
	 * Scrolls to the first line whose offset is at or after the given one, placing that line at
	 * the top of the page even if it is not a page boundary. If no line qualifies, verticalOffset
	 * is left unchanged.
	 */
	public void setPosition(int offset) {
		int line = 0;
		if (readlines == null || readlines.size() <= 0) return;
		int size = readlines.size();
		while(line < size){
			TextLineBean tl = readlines.elementAt(line);
			if (tl.offset >= offset){
				break;
			}
			line++;
		}
		
		if (line < size) {
			this.verticalOffset = line * lineHeight;
		}
	}





}
