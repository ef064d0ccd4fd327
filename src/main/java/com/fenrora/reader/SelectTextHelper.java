/*
 * Tracks a text selection on a TextReader page as two handle images. Their positions are kept in
 * content coordinates (y measured from the start of the text, not the screen), converted with
 * currentVerticalOffsetPX and contentRect.top. setClickPoint or setMarkText place the handles. On
 * touch-down, calculatePressOnImage picks the handle under the finger and sets
 * pressLocationSelectLimitLine; setTouchPoint uses that limit to keep the start handle above the
 * end's line and the end handle below the start's. The two getSelectBgRect methods mark which
 * words of a line lie between the handles, for drawing and for getSelectedContent.
 */
package com.fenrora.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.fenrora.R;
import com.fenrora.reader.bean.SelectImageHandleBean;
import com.fenrora.reader.bean.TextLineBean;
import com.fenrora.reader.bean.WordBean;

public class SelectTextHelper{
	
	/**阅读器*/
	private TextReader textReader;
	
	
	/**选择的文字高亮显示*/
	public boolean showSelected;
	/**选择的文字occationHandle显示*/
	public boolean showHandle;
	/**开始图标*/
	private SelectImageHandleBean startSelectHanderImageBean = null;
	/**结束图标*/
	private SelectImageHandleBean endSelectHanderImageBean = null;
	/**按单词选择标志*/
	public boolean selectWord = false;
	
	/**触点选择迁移的限定坐标*/
	private float pressLocationSelectLimitLine;
	
	public SelectTextHelper(Context mContext, Reader textReader) {
		super();
		// The cast needs a TextReader; any other Reader subclass throws ClassCastException here.
		this.textReader = (TextReader)textReader;
		showSelected = false;
		startSelectHanderImageBean = new SelectImageHandleBean(mContext, R.drawable.selected_button_up);
		// The start offset is half the image width by the full image height, and the end offset is
		// half width by zero; both use the start image's width.
		startSelectHanderImageBean.setContentOffset(startSelectHanderImageBean.mWidth / 2,
				startSelectHanderImageBean.mHeight);
		endSelectHanderImageBean = new SelectImageHandleBean(mContext, R.drawable.selected_button_dn);
		endSelectHanderImageBean.setContentOffset(startSelectHanderImageBean.mWidth / 2, 0 );
		// Handles start visible; setMarkText turns them off, which also stops hit-testing and
		// drawing them.
		showHandle=true;
	}

	/**
	 * 设置选择的点
	 * @param x 相对于画布
	 * @param y 相对于画布
	 */
	public void setClickPoint(float x, float y) {
		/** 点击能够获取对应其坐标中的文字位置 **/
		float sx = 0;// 开始节点X
		float ex = 0;// 结束节点X
		/**y经过滚动的实际距离*/
		float truthY = y + textReader.currentVerticalOffsetPX - textReader.contentRect.top;
		/**文本对应的行数*/
		int lineIndex = (int)(truthY / textReader.lineHeight);
		if(truthY < 0){
			--lineIndex;
		}
		/**文本开始的Y*/
		float textTopPx = textReader.lineHeight * lineIndex + (textReader.lineHeight - textReader.textFont.getFontHeight()) - 1;
		/**文本结束的Y*/
		float buttonBottomPx = textReader.textFont.getFontHeight() + textTopPx + 2;
		
		if(selectWord){
			TextLineBean textLineBean = textReader.textLineManager.getTxtLineList(lineIndex);
			if (textLineBean != null) {
				/**获取点击到的文本*/
				WordBean[] wordBeans = textLineBean.calculateWordLocation(
						textReader.textFont.paint, textReader.contentRect.left, textReader.mWidth);
				WordBean selectWord = null;
				for(WordBean temp : wordBeans){
					// Bounds are strict, so an x exactly on a word edge hits neither neighbour and
					// leaves ex at 0.
					if(temp.xOffset < x && temp.xOffset + temp.wordWidth > x){
						selectWord = temp;
						break;
					}
				}
				if(selectWord != null){
					sx = selectWord.xOffset - 1;
					ex = selectWord.xOffset + selectWord.wordWidth + 1;
				}
			}
		}else{
			// Otherwise the whole line is taken, one pixel beyond each content edge.
			sx = textReader.contentRect.left-1;
			ex = textReader.contentRect.right+1;
		}
		// ex stays 0 when word mode finds no word or no line; then the selection is cleared
		// instead of placing handles.
		if(ex != 0){
			startSelectHanderImageBean.setImageLocationByContent(sx, textTopPx);
			endSelectHanderImageBean.setImageLocationByContent(ex, buttonBottomPx);
			showSelected = true;
		}
		else{
			showSelected = false;
		}
	}
	
	/**清除选择*/
	public void reset(){
		// Both handles go to the content origin and showSelected turns off; showHandle is left as
		// it was.
		startSelectHanderImageBean.setImageLocationByContent(0, 0);
		endSelectHanderImageBean.setImageLocationByContent(0, 0);
		showSelected = false;
	}
	
	/**设置标注选择行内*/
	public void setMarkText(int startXIndex, int startYIndex, int endXIndex, int endYIndex) {
		// startY uses the same glyph-top formula as setClickPoint. The X indices are word
		// positions on their lines, clamped to the last word, so each line must have at least one
		// word.
		float startY = textReader.lineHeight * startYIndex + (textReader.lineHeight - textReader.textFont.getFontHeight()) - 1;// 开始节点Y
		TextLineBean textLineBean = textReader.textLineManager.getTxtLineList(startYIndex);
		if (textLineBean != null) {
			/** 获取点击到的文本 **/
			WordBean[] wordBeans = textLineBean.calculateWordLocation(textReader.textFont.paint,
					textReader.contentRect.left, textReader.mWidth);
			float startX; // 开始节点X
			if (startXIndex < wordBeans.length) {
				startX = wordBeans[startXIndex].xOffset - 1;
			} else {
				startX = wordBeans[wordBeans.length - 1].xOffset - 1;
			}
			startSelectHanderImageBean.setImageLocationByContent(startX, startY);
			float endY = (textReader.textFont.getFontHeight() + startY + 2) + (endYIndex - startYIndex) * textReader.lineHeight;// 结束节点Y
			// A one-line mark reuses the start line's words; otherwise the end line is fetched and
			// must exist.
			if (startYIndex != endYIndex) {
				textLineBean = textReader.textLineManager.getTxtLineList(endYIndex);
				wordBeans = textLineBean.calculateWordLocation(textReader.textFont.paint,
						textReader.contentRect.left, textReader.mWidth);
			}

			float endX; // 结束节点X
			if (endXIndex < wordBeans.length) {
				endX = wordBeans[endXIndex].xOffset + wordBeans[endXIndex].wordWidth + 1;
			} else {
				endX = wordBeans[wordBeans.length - 1].xOffset + wordBeans[wordBeans.length - 1].wordWidth + 1;
			}
			endSelectHanderImageBean.setImageLocationByContent(endX, endY);
			showSelected = true;
			// Marked text is shown without handles, so it cannot be dragged until showHandle is
			// set again.
			showHandle=false;
		}
	}
	
	/**触点达到按钮范围内移动按钮*/
	public void setTouchPoint(PointF touchPoint){
		/**相对阅读页面起始的位置*/
		float nextTempTouchPoint = 0;
		/** 迁移限定坐标 **/
		float tempPressLocationSelectLimitLine = pressLocationSelectLimitLine;
		/** 判断按钮的位置 **/
		if(isOnStartImage()){//移动的是开始坐标
			// Converts the touch y to content y, the same space as the handle positions and the
			// limit.
			nextTempTouchPoint = touchPoint.y - textReader.contentRect.top + textReader.currentVerticalOffsetPX;
			// If the start handle lies right of the end handle, it may not share the end's line,
			// so its limit moves up one line.
			if(startSelectHanderImageBean.locationPoint.x > endSelectHanderImageBean.locationPoint.x){
				tempPressLocationSelectLimitLine -= textReader.lineHeight;//往回走一行
			}
			// The start handle is clamped from below: a drag past the limit leaves it on the limit
			// row while x still follows the finger.
			if(nextTempTouchPoint < tempPressLocationSelectLimitLine)
				startSelectHanderImageBean.setImageLocationByPress(touchPoint.x, nextTempTouchPoint);
			else
				startSelectHanderImageBean.setImageLocationByPress(touchPoint.x, tempPressLocationSelectLimitLine);
		}else{
			nextTempTouchPoint = touchPoint.y - textReader.contentRect.top + textReader.currentVerticalOffsetPX;
			// Mirror rule for the end handle: when the start lies right of it, the limit moves
			// down one line, and the end is clamped from above.
			if(startSelectHanderImageBean.locationPoint.x > endSelectHanderImageBean.locationPoint.x){
				tempPressLocationSelectLimitLine += textReader.lineHeight;//往前走一行
			}
			if(nextTempTouchPoint > tempPressLocationSelectLimitLine)
				endSelectHanderImageBean.setImageLocationByPress(touchPoint.x, nextTempTouchPoint);
			else
				endSelectHanderImageBean.setImageLocationByPress(touchPoint.x, tempPressLocationSelectLimitLine);
		}
	}
	
	/**
	 * 计算按下的位置是否在选择按钮上，并设置移动的限定坐标
	 * @param nx 相对于画布
	 * @param ny 相对于画布
	 */
	public void calculatePressOnImage(float nx, float ny) {
		// With hidden handles nothing is hit-tested, and both flags keep their previous values.
		if(showHandle){
			// Turns the canvas y into content y for the hit-test.
			float y = textReader.currentVerticalOffsetPX - textReader.contentRect.top;
			startSelectHanderImageBean.isOnImage = false;
			endSelectHanderImageBean.isOnImage = false;
			// The branches are empty: the calls matter for the isOnImage flags read below. End is
			// tested only when start misses, so overlapping handles favour start.
			if (startSelectHanderImageBean.isOnImage(nx, y+ny)) {
			} else if (endSelectHanderImageBean.isOnImage(nx, y+ny)) {
			}
			/**限制*/
			if (startSelectHanderImageBean.isOnImage){
				/**所在行数*/
				int line = (int) ((endSelectHanderImageBean.getContentLocation().y - 1) / textReader.lineHeight);
				if (endSelectHanderImageBean.getContentLocation().y < 0) line--; 
				pressLocationSelectLimitLine = ( line * textReader.lineHeight
						- textReader.textFont.getFontHeight() - 1
						- startSelectHanderImageBean.mHeight
						+ startSelectHanderImageBean.getPressOffset().y);
					
			}else if (endSelectHanderImageBean.isOnImage){
				/**所在行数*/
				int line = (int)((startSelectHanderImageBean.getContentLocation().y + 1) / textReader.lineHeight);
				if (startSelectHanderImageBean.getContentLocation().y < 0) line--;
				if( ((int)startSelectHanderImageBean.getContentLocation().y + 1)%textReader.lineHeight >
					(textReader.lineHeight - textReader.textFont.getFontHeight())){
					line = line + 1;
				}
				pressLocationSelectLimitLine =  (line + 1) * textReader.lineHeight + 1 + endSelectHanderImageBean.getPressOffset().y;
			}
		}
	}
	
	/**
	 * 获取选择的背景区域
	 * @param bottomOffset    相对于画布
	 * @param wordBeans       当前行的文字实体对象
	 * @return
	 */
	public RectF getSelectBgRect(float bottomOffset, WordBean[] wordBeans) {
		 // 计算出每一行的选择位置
		  RectF selectFoundRect = new RectF(-1, -1, -1, bottomOffset+textReader.descent);		 					
			// Screen coordinates: the row reaches up one font height from baseline plus descent,
			// and handle content y is moved to screen by subtracting currentVerticalOffsetPX and
			// adding contentRect.top.
			selectFoundRect.top = selectFoundRect.bottom - textReader.textFont.getFontHeight();
			// 第一行
			if (selectFoundRect.top>startSelectHanderImageBean.getContentLocation().y - textReader.currentVerticalOffsetPX + textReader.contentRect.top
					&& selectFoundRect.bottom <endSelectHanderImageBean.getContentLocation().y - textReader.currentVerticalOffsetPX + textReader.contentRect.top) {
				// A row is inside when its top is below the start and its bottom above the end.
				// Rows more than one line below the start begin at the left edge; others begin at
				// the start handle's x.
				if(selectFoundRect.top>startSelectHanderImageBean.getContentLocation().y - textReader.currentVerticalOffsetPX + textReader.contentRect.top+textReader.lineHeight){
					selectFoundRect.left = textReader.contentRect.left-1;//这里减去1，防止文字在边界时出现问题。
				} else {
					selectFoundRect.left =startSelectHanderImageBean.getContentLocation().x;
				}
				// Likewise, rows more than one line above the end run past the right edge; others
				// stop at the end handle's x.
				if(selectFoundRect.bottom <endSelectHanderImageBean.getContentLocation().y - textReader.currentVerticalOffsetPX + textReader.contentRect.top-textReader.lineHeight){
					selectFoundRect.right = textReader.contentRect.right +1;//这里加1，让文字在边界时能得到选择
				} else {
					selectFoundRect.right =endSelectHanderImageBean.getContentLocation().x;
				}				
			}
			// 开始设置 word.isSelect
			if (selectFoundRect.left == -1 || selectFoundRect.right == -1) {
				// A left or right still at -1 means the row is outside the selection: every word
				// is cleared, and null tells the caller there is nothing to highlight.
				for (WordBean wordBean : wordBeans) {
					wordBean.isSelect = false;
				}
				selectFoundRect = null;
			} else {
				// A word is selected when it starts right of left and either ends before right or
				// right passes the content edge, which takes every word to the line end.
				for (WordBean wordBean : wordBeans) {
					if (wordBean.xOffset > selectFoundRect.left
							&& (	wordBean.xOffset + wordBean.wordWidth < selectFoundRect.right ||
									(selectFoundRect.right >textReader.contentRect.right ))) {// 最后一行特殊处理
						wordBean.isSelect = true;
					} else {
						wordBean.isSelect = false;
					}
				}
			}
			return selectFoundRect;
	}
	
	/**
	 * 设置当前行文字的选择状态
	 * @param lineIndex 当前行数，相对于内容
	 * @param wordBeans 当前行的文字实体对象
	 */
	public void  getSelectBgRect(int lineIndex, WordBean[] wordBeans) {
		 // 计算出每一行的选择位置
		  RectF selectFoundRect = new RectF(-1, -1, -1, (lineIndex+1)*textReader.lineHeight);		 					
			selectFoundRect.top = selectFoundRect.bottom - textReader.textFont.getFontHeight();
			// 第一行
			if (selectFoundRect.top>startSelectHanderImageBean.getContentLocation().y 
					&& selectFoundRect.bottom <endSelectHanderImageBean.getContentLocation().y) {
				if(selectFoundRect.top>startSelectHanderImageBean.getContentLocation().y +textReader.lineHeight){
					selectFoundRect.left = textReader.contentRect.left-1;//这里减去1，防止文字在边界时出现问题。
				} else {
					selectFoundRect.left =startSelectHanderImageBean.getContentLocation().x;
				}
				if(selectFoundRect.bottom <endSelectHanderImageBean.getContentLocation().y -textReader.lineHeight){
					selectFoundRect.right = textReader.contentRect.right +1;//这里加1，让文字在边界时能得到选择
				} else {
					selectFoundRect.right =endSelectHanderImageBean.getContentLocation().x;
				}				
			}
			// 开始设置 word.isSelect
			if (selectFoundRect.left == -1 || selectFoundRect.right == -1) {
				for (WordBean wordBean : wordBeans) {
					wordBean.isSelect = false;
				}
			} else {
				for (WordBean wordBean : wordBeans) {
					if (wordBean.xOffset > selectFoundRect.left
							&& (	wordBean.xOffset + wordBean.wordWidth < selectFoundRect.right ||
									(selectFoundRect.right >textReader.contentRect.right ))) {// 最后一行特殊处理
						wordBean.isSelect = true;
					} else {
						wordBean.isSelect = false;
					}
				}
			}
	}
	
	/**
	 * 绘制选择的按钮
	 * @param cvs
	 */
	public void drawSelectHandle(Canvas cvs) {
		if (showHandle) {
			// Handle positions are in content coordinates; subtracting the offset less
			// contentRect.top puts them on the canvas.
			float currentVerticalOffsetPX = textReader.currentVerticalOffsetPX - textReader.contentRect.top;// 获取偏移量
			/**阅读模块需要加上textReader.contentRect的偏移量*/
			cvs.drawBitmap(startSelectHanderImageBean.selectImage, startSelectHanderImageBean.getImageLocation().x, startSelectHanderImageBean.getImageLocation().y
					- currentVerticalOffsetPX, null);
			cvs.drawBitmap(endSelectHanderImageBean.selectImage, endSelectHanderImageBean.getImageLocation().x,  endSelectHanderImageBean.getImageLocation().y
					- currentVerticalOffsetPX, null);
		}
	}
	
	/**是否按在开始按钮上*/
	public boolean isOnStartImage(){
		return startSelectHanderImageBean.isOnImage;
	}
	public boolean isOnEndImage(){
		return endSelectHanderImageBean.isOnImage;
	}
	public boolean isOnImageHandle() {
		return startSelectHanderImageBean.isOnImage || endSelectHanderImageBean.isOnImage;
	}
	
	/**获取选择的字符串*/
	public String getSelectedContent(){
		StringBuffer stringBuffer = new StringBuffer();
		if(showSelected ){
			int startLineIndex = (int) (startSelectHanderImageBean.getContentLocation().y / textReader.lineHeight);
			if (startSelectHanderImageBean.getContentLocation().y < 0)
				startLineIndex--; // 前一页
			if((int)startSelectHanderImageBean.getContentLocation().y % textReader.lineHeight >
			(textReader.lineHeight - textReader.textFont.getFontHeight())){
				startLineIndex = startLineIndex + 1;
			}
			int endLineIndex = (int) (endSelectHanderImageBean.getContentLocation().y / textReader.lineHeight);
			if (endSelectHanderImageBean.getContentLocation().y < 0)
				endLineIndex--; // 前一页
			endLineIndex--; //当前行，补上-1的size
			Paint paint = textReader.textFont.paint;
			// On a single line, only that line's selected words are kept.
			if(startLineIndex == endLineIndex){
				TextLineBean firstLine =  textReader.textLineManager.getTxtLineList(startLineIndex);
				if (firstLine != null) {
					/** 获取点击到的文本 **/
					WordBean[] firstWordBeans = firstLine.calculateWordLocation(paint, textReader.contentRect.left, textReader.mWidth);
					getSelectBgRect(startLineIndex, firstWordBeans);
					for (WordBean wordBean : firstWordBeans) {
						if (wordBean.isSelect)
							stringBuffer.append(wordBean.word);
					}
				}
			}else{
				TextLineBean firstLine =  textReader.textLineManager.getTxtLineList(startLineIndex);
				if (firstLine != null) {
					/** 获取点击到的文本 **/
					WordBean[] firstWordBeans = firstLine.calculateWordLocation(paint, textReader.contentRect.left, textReader.mWidth);
					getSelectBgRect(startLineIndex, firstWordBeans);
					for (WordBean wordBean : firstWordBeans) {
						if (wordBean.isSelect)
							stringBuffer.append(wordBean.word);
					}
					// A first line ending in a carriage return gets CRLF, keeping the paragraph
					// break.
					if (stringBuffer.length() > 0 && firstLine.str.endsWith("\r")) {
						stringBuffer.append("\r\n");
					}
					// After a Latin letter a space is added so words on separate lines do not run
					// together; other characters are joined directly.
					if (stringBuffer.length() > 0) {
						char cc = stringBuffer.charAt(stringBuffer.length() - 1);
						if ((cc >= 'a' && cc <= 'z') || (cc >= 'A' && cc <= 'Z')) {
							stringBuffer.append(' ');
						}
					}
				}
				// Middle lines are taken whole from their composing string, and missing lines are
				// skipped.
				for (int i = startLineIndex+1; i < endLineIndex; i++) {
					firstLine = textReader.textLineManager.getTxtLineList(i);
					if (firstLine != null) {
						stringBuffer.append(firstLine.getComposingString());
						//添加空格
						char cc = stringBuffer.length() > 0 ? stringBuffer.charAt(stringBuffer.length()-1) : ' ';
						//判斷最後一個字符是否是字母
						if( (cc >= 'a' && cc <= 'z') || (cc >= 'A' && cc <= 'Z')){
							stringBuffer.append(' ');
						}
					}
				}
				// The last line adds only its words that getSelectBgRect marks as selected.
				firstLine =  textReader.textLineManager.getTxtLineList(endLineIndex);
				if(firstLine != null){
					WordBean[] lastWordBeans = firstLine.calculateWordLocation(paint, textReader.contentRect.left, textReader.mWidth);
					getSelectBgRect(endLineIndex, lastWordBeans);
					for (WordBean wordBean : lastWordBeans) {
						if (wordBean.isSelect)
							stringBuffer.append(wordBean.word);
					}
				}
			}
		}
		// Empty when nothing is selected.
		return stringBuffer.toString();
	}
	
	public void recycle(){
		startSelectHanderImageBean.recycle();
		endSelectHanderImageBean.recycle();
	}

}
