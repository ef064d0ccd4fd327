/*
 * Keeps the text selection of a TextPageView as two handle images whose positions are stored in
 * content coordinates: measured from the top of the text area, with the scroll offset included.
 * setHandlesAt or setSelectionRange places the handles; adjustDrag, on touch-down, picks the
 * touched handle and computes the limit baseY, and dragHandle then moves that handle within the
 * limit. markSelectedWords and markWordsInLine set WordBean.isSelect on each word of a line, and
 * getSelectedText turns the handle positions back into line indices to collect the chosen words.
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

public class TextSelectionHelper {
    /** 选择区域开始 */
    private SelectImageHandleBean startHandle = null;

    /** 选择区域结束 */
    private SelectImageHandleBean endHandle = null;

    /** 是否拖动选择 */
    public boolean dragging = false;

    /** 选择区域是否存在 */
    public boolean hasSelection;

    /** 是否可显示选择端点 */
    public boolean handlesVisible;

    private TextPageView reader;

    /**
     * Drag limit in content coordinates, written by adjustDrag and read by dragHandle, so
     * adjustDrag must run before dragging starts.
     */
    private float baseY;

    public TextSelectionHelper(Context context, BaseReader reader) {
        // The cast means any reader that is not a TextPageView makes the constructor throw
        // ClassCastException.
        this.reader = (TextPageView) reader;
        this.hasSelection = false;
        startHandle = new SelectImageHandleBean(context,
                R.drawable.selected_button_up);
        startHandle.setContentOffset(startHandle.mWidth / 2,
                startHandle.mHeight);
        endHandle = new SelectImageHandleBean(context,
                R.drawable.selected_button_dn);
        endHandle.setContentOffset(startHandle.mWidth / 2, 0);
        handlesVisible = true;
    }

    public RectF markSelectedWords(float y, WordBean[] lineWords) {

        // y is the line's baseline on screen; with descent 8 and text height 30, baseline 200
        // gives a box from 178 to 208.
        RectF region = new RectF(-1, -1, -1, y + reader.descent);
        region.top = region.bottom - reader.textPaint.getLineHeight();

        // Subtracting scrollOffset and adding bounds.top turns handle positions into screen
        // positions; only a line strictly between the handles gets a region.
        if (region.top > startHandle.getContentLocation().y - reader.scrollOffset + reader.bounds.top
                && region.bottom < endHandle.getContentLocation().y - reader.scrollOffset + reader.bounds.top) {
            // A line more than one line height below the start handle is selected from the left
            // edge, otherwise from the start handle's x; the right side is chosen the same way
            // against the end handle.
            if (region.top > (startHandle.getContentLocation().y - reader.scrollOffset + reader.bounds.top)
                    + reader.lineHeight) {
                region.left = reader.bounds.left - 1;
            } else {
                region.left = startHandle.getContentLocation().x;
            }
            if (region.bottom < (endHandle.getContentLocation().y - reader.scrollOffset + reader.bounds.top)
                    - reader.lineHeight) {
                region.right = reader.bounds.right + 1;
            } else {
                region.right = endHandle.getContentLocation().x;
            }
        }

        if (region.left != -1 && region.right != -1) {
            for (WordBean wordBean : lineWords) {
                // A word counts when it starts right of region.left and either ends before
                // region.right or the region runs past the right edge, which takes the rest of the
                // line.
                if (wordBean.xOffset > region.left
                        && (wordBean.xOffset + wordBean.wordWidth < region.right || region.right > reader.bounds.right)) {
                    wordBean.isSelect = true;
                } else {
                    wordBean.isSelect = false;
                }
            }
        } else {
            int len = lineWords.length;
            for (int i = 0; i < len; i++) {
                lineWords[i].isSelect = false;
            }
            // Null tells the caller the line holds no selection.
            region = null;
        }
        return region;
    }

    /**
     * 清空selector
     */
    public void reset() {
        // handlesVisible is left unchanged.
        startHandle.setImageLocationByContent(0, 0);
        endHandle.setImageLocationByContent(0, 0);
        hasSelection = false;
    }

    /**
     * 根据触点设置选择句柄状态
     */
    public void setHandlesAt(float fpx, float fpy) {
        float relY = fpy + reader.scrollOffset - reader.bounds.top;

        float selectX = 0;
        float selectY = 0;
        float selectX2 = 0;
        int line = (int) (relY / reader.lineHeight);
        // The int cast truncates toward zero, so negative y needs one line subtracted: relY -10
        // with line height 40 casts to 0 and becomes line -1.
        if (relY < 0) {
            line--;
        }
        selectY = line * reader.lineHeight + (reader.lineHeight - reader.textPaint.getLineHeight())
                - 1;
        float selectY2 = (selectY + reader.textPaint.getLineHeight()) + 2;
        // While dragging, only the word under the touch is taken, one pixel wider on each side;
        // otherwise the whole line is taken.
        if (dragging) {
            TextLineBean lineItem = reader.loader.getLine(line);
            if (lineItem != null) {
                WordBean[] lineWords = lineItem.calculateWordLocation(reader.textPaint.paint, reader.bounds.left,
                        reader.width);
                WordBean foundWordBean = null;
                for (WordBean wordBean : lineWords) {
                    if (wordBean.xOffset < fpx && wordBean.xOffset + wordBean.wordWidth > fpx) {
                        foundWordBean = wordBean;
                        break;
                    }
                }
                if (foundWordBean != null) {
                    selectX = foundWordBean.xOffset - 1;
                    selectX2 = foundWordBean.xOffset + foundWordBean.wordWidth
                            + 1;
                }
            }
        } else {
            selectX = reader.bounds.left - 1;
            selectX2 = reader.bounds.right + 1;
        }

        // selectX2 stays 0 only when dragging found no line or no word under the touch.
        if (selectX2 != 0) {
            startHandle.setImageLocationByContent(selectX, selectY);
            endHandle.setImageLocationByContent(selectX2,
                    selectY2);
            hasSelection = true;
        } else {
            hasSelection = false;
        }
    }

    /**
     * 根据起止位置设置句柄状态
     *
     * @param startWordIndex
     * @param startLineIndex
     * @param endWordIndex
     * @param endLineIndex
     */
    public void setSelectionRange(int startWordIndex, int startLineIndex,
                                  int endWordIndex, int endLineIndex) {

        float y1 = startLineIndex * reader.lineHeight
                + (reader.lineHeight - reader.textPaint.getLineHeight()) - 1;

        TextLineBean lineItem = reader.loader.getLine(startLineIndex);
        if(lineItem == null){
            return;
        }
        WordBean[] lineWords = lineItem.calculateWordLocation(reader.textPaint.paint,
                reader.bounds.left, reader.width);

        float x1 = 0;
        // A word index past the end of the line falls back to the last word.
        if (startWordIndex < lineWords.length) {
            x1 = lineWords[startWordIndex].xOffset - 1;
        } else {
            x1 = lineWords[lineWords.length - 1].xOffset - 1;
        }
        startHandle.setImageLocationByContent(x1, y1);

        y1 = y1 + reader.textPaint.getLineHeight() + 2;
        float y2 = y1 + ((endLineIndex - startLineIndex))
                * reader.lineHeight;
        float x2 = 0;

        if(startLineIndex != endLineIndex){
            lineItem = reader.loader.getLine(endLineIndex);
            if(lineItem == null){
                return;
            }
            lineWords = lineItem.calculateWordLocation(reader.textPaint.paint,
                    reader.bounds.left, reader.width);
        }

        if (endWordIndex < lineWords.length) {
            x2 = (lineWords[endWordIndex].xOffset + lineWords[endWordIndex].wordWidth) + 1;
        } else {
            x2 = (lineWords[lineWords.length - 1].xOffset + lineWords[lineWords.length - 1].wordWidth) + 1;
        }

        endHandle.setImageLocationByContent(x2, y2);

        hasSelection = true;
        // drawHandles and adjustDrag do nothing until handlesVisible is set again.
        handlesVisible = false;

    }

    /**
     * Mark the words selected in a line.
     */
    public void markWordsInLine(int lineIndex, WordBean[] lineWords) {
        // Mark each word in selection

        RectF region = new RectF(-1, -1, -1, (lineIndex + 1)
                * reader.lineHeight);
        region.top = region.bottom - reader.textPaint.getLineHeight();
        if (region.top > startHandle.getContentLocation().y
                && region.bottom < endHandle.getContentLocation().y) {
            if (region.top > startHandle.getContentLocation().y
                    + reader.lineHeight) {
                region.left = reader.bounds.left - 1;
            } else {
                region.left = startHandle.getContentLocation().x;
            }
            if (region.bottom < endHandle.getContentLocation().y
                    - reader.lineHeight) {
                region.right = reader.bounds.right + 1;
            } else {
                region.right = endHandle.getContentLocation().x;
            }
        }

        if (region.left != -1 && region.right != -1) {
            for (WordBean wordBean : lineWords) {
                if (wordBean.xOffset > region.left
                        && (wordBean.xOffset + wordBean.wordWidth < region.right || region.right > reader.bounds.right)) {
                    wordBean.isSelect = true;
                } else {
                    wordBean.isSelect = false;
                }
            }
        } else {
            for (WordBean wordBean : lineWords) {
                wordBean.isSelect = false;
            }
        }
    }

    /**
     * Draw the handles selectors.
     *
     * @param canvas
     */
    public void drawHandles(Canvas canvas) {
        if (handlesVisible) {
            // Subtracting this turns stored content y back into screen y.
            float off = reader.scrollOffset - reader.bounds.top;
            canvas.drawBitmap(startHandle.selectImage,
                    startHandle.getImageLocation().x, startHandle
                            .getImageLocation().y - off, null);
            canvas.drawBitmap(endHandle.selectImage,
                    endHandle.getImageLocation().x, endHandle
                            .getImageLocation().y - off, null);

        }
    }

    public void dragHandle(PointF p) {
        float off = p.y - reader.bounds.top;// 当前触点
        float y = off + reader.scrollOffset;

        float yMax = baseY;
        // In the default case the start handle can't go below baseY and the end handle can't go
        // above it; when the start handle is right of the end handle, each limit moves one line
        // further away.
        if (isStartHandleTouched()) {
            if (startHandle.locationPoint.x > endHandle.locationPoint.x) {
                yMax -= reader.lineHeight;
            }
            if (y < yMax) {
                startHandle.setImageLocationByPress(p.x, y);
            } else {
                startHandle.setImageLocationByPress(p.x, yMax);
            }
        } else {
            // Any touch not on the start handle moves the end handle.
            if (startHandle.locationPoint.x > endHandle.locationPoint.x) {
                yMax += reader.lineHeight;
            }
            if (y > yMax) {
                endHandle.setImageLocationByPress(p.x, y);
            } else {
                endHandle.setImageLocationByPress(p.x, yMax);
            }

        }
    }

    /**
     * 调整拖动参数
     *
     * @param x
     * @param y
     */
    public void adjustDrag(float x, float y) {
        if (handlesVisible) {
            float off = reader.scrollOffset - reader.bounds.top;

            // 查找拖动了哪个？
            startHandle.isOnImage = false;
            endHandle.isOnImage = false;

            // The start handle is tested first and the end handle only when that misses, so where
            // the images overlap the start handle wins; the flags cleared above keep an earlier
            // touch from carrying over.
            if (!startHandle.isOnImage(x, off + y)) {
                endHandle.isOnImage(x, off + y);
            }
            if (startHandle.isOnImage) {
                int line = (int) ((endHandle.getContentLocation().y - 1) / reader.lineHeight);
                if (endHandle.getContentLocation().y < 0) {
                    line--;
                }
                baseY = line * reader.lineHeight
                        - reader.textPaint.getLineHeight() - 1
                        - startHandle.mHeight + startHandle.getPressOffset().y;
            } else if (endHandle.isOnImage) {
                int line = (int) ((startHandle.getContentLocation().y + 1) / (reader.lineHeight));
                if (startHandle.getContentLocation().y < 0) {
                    line--;
                }
                if (((int) startHandle.getContentLocation().y + 1) % reader.lineHeight > reader.lineHeight
                        - reader.textPaint.getLineHeight()) {
                    line++;
                }
                line++;
                baseY = line * reader.lineHeight + 1
                        + endHandle.getPressOffset().y;
            }
        }
    }

    /**
     * 标示是否触摸起始句柄
     *
     * @return
     */
    public boolean isStartHandleTouched() {
        return startHandle.isOnImage;
    }

    /**
     * 标示是否触摸结束句柄
     *
     * @return
     */
    public boolean isEndHandleTouched() {
        return endHandle.isOnImage;
    }

    /**
     * 标示是否触摸中
     *
     * @return
     */
    public boolean isHandleTouched() {
        return (startHandle.isOnImage || endHandle.isOnImage);
    }

    public String getSelectedText() {

        // Stays empty when there is no selection.
        StringBuffer txt = new StringBuffer();

        if (hasSelection) {
            // Mark words in range
            int startLine = (int) (startHandle.getContentLocation().y /
                    reader.lineHeight);
            if (startHandle.getContentLocation().y < 0) {
                startLine--;
            }
            if ((int) startHandle.getContentLocation().y % reader.lineHeight > reader.lineHeight
                    - reader.textPaint.getLineHeight()) {
                startLine++;
            }

            // The end handle sits below its line, so y 121 gives 3 and then 2, the same line as
            // the start.
            int endLine = (int) (endHandle.getContentLocation().y /
                    reader.lineHeight);
            if (endHandle.getContentLocation().y < 0) {
                endLine--;
            }
            endLine--;

            // Mark the first line spos to last word

            Paint p = reader.textPaint.paint;
            TextLineBean lineItem;
            WordBean[] lineWords;

            if (startLine == endLine) {
                lineItem = reader.loader.getLine(startLine);
                if (lineItem != null) {
                    lineWords = lineItem.calculateWordLocation(p, reader.bounds.left,
                            reader.width);
                    markWordsInLine(startLine, lineWords);
                    for (WordBean wordBean : lineWords) {
                        if (wordBean.isSelect) {
                            txt.append(wordBean.word);
                        }
                    }
                }
            } else {
                lineItem = reader.loader.getLine(startLine);
                if (lineItem != null) {
                    lineWords = lineItem.calculateWordLocation(p, reader.bounds.left,
                            reader.width);
                    markWordsInLine(startLine, lineWords);
                    for (WordBean wordBean : lineWords) {
                        if (wordBean.isSelect) {
                            txt.append(wordBean.word);
                        }
                    }
                    //判断添加换行
                    if (txt.length() > 0 && lineItem.str.endsWith("\r")) {
                        txt.append("\r\n");
                    }
                    // A line ending in an ASCII letter gets a space so words on adjacent lines
                    // don't run together; each middle line follows the same rule.
                    if (txt.length() > 0) {
                        char c = txt.charAt(txt.length() - 1);
                        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                            char[] temp = new char[1];
                            temp[0] = 32;
                            txt.append(temp);
                        }
                    }
                }

                // Append all words of general lines up to the last line
                for (int i = startLine + 1; i < endLine; i++) {
                    lineItem = reader.loader.getLine(i);
                    if (lineItem != null) {
                        // Middle lines are taken whole, without word flags.
                        txt.append(lineItem.getComposingString());
                        if (txt.length() > 0) {
                            char c = txt.charAt(txt.length() - 1);
                            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                                char[] temp = new char[1];
                                temp[0] = 32;
                                txt.append(temp);
                            }
                        }
                    }
                }
                // Mark the last line from first word to epos
                lineItem = reader.loader.getLine(endLine);
                if (lineItem != null) {
                    lineWords = lineItem.calculateWordLocation(p, reader.bounds
                            .left, reader.width);
                    // For a last line below the start handle, markWordsInLine starts the region at
                    // the left edge, so only words up to the end handle count.
                    markWordsInLine(endLine, lineWords);
                    for (WordBean wordBean : lineWords) {
                        if (wordBean.isSelect) {
                            txt.append(wordBean.word);
                        }
                    }
                }
            }

        }

        return txt.toString();
    }

    /**
     * 释放资源
     */
    public void release() {
        startHandle.recycle();
        endHandle.recycle();
    }
}
