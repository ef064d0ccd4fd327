/*
 * Renders a plain-text book as a vertically scrolling column of fixed-height lines. The reading
 * position is kept as a pixel offset, currentVerticalOffsetPX, which is divided by lineHeight to
 * get a line index into TextLineManager. setReaderSize derives the layout from the font height and
 * line spacing. onSizeChanged and requestRender re-split the text at the new width and then jump
 * back to the byte offset of the line that was on top. onDraw paints a page of lines, with
 * selection highlights and underline bitmaps where enabled, while paging and scrolling only move
 * the pixel offset. Percent, bookmarks and reading history come from the current line's
 * TextLineBean offset, and chapter moves for .aikan and .origi files are handed to the hosting
 * activity.
 */
package com.fenrora.reader;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.text.TextUtils;
import android.view.View;

import cn.tormedex.sdk.AkBookInfo;
import cn.tormedex.sdk.AkBookService;

import com.fenrora.AnyviewApp;
import com.fenrora.R;
import com.fenrora.core.AikanReaderActivity;
import com.fenrora.core.OriReaderActivity;
import com.fenrora.core.ReaderActivity;
import com.fenrora.data.BookMarkManagement;
import com.fenrora.data.ChapterManagement;
import com.fenrora.data.HistoryManagement;
import com.fenrora.mine.CheckExperience;
import com.fenrora.reader.bean.MarkPointBean;
import com.fenrora.reader.bean.ReadConfigureBean;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.reader.bean.TextLineBean;
import com.fenrora.reader.bean.WordBean;
import com.fenrora.util.Font;
import com.dravirio.util.PLog;

public class TextReader extends Reader {


    private static final String TAG = "TextReader";


    /**
     * Pixel height of one line, including line spacing. It is 0 until setReaderSize runs and at
     * least 1 afterwards, which the methods that divide by it without a guard depend on.
     */
    public int lineHeight = 0;
    /**
     * Number of whole lines that fit in the content height.
     */
    public int lineOfPage = 0;
    public int currentVerticalOffsetPX = 0;
    /**
     * Set to 1 when the configuration keeps the last line of a page visible as the first line of
     * the next page. It is subtracted from lineOfPage when turning pages and when reporting
     * position.
     */
    public int keepLastLine = 0;


    public TextLineManager textLineManager;
    public Activity mActivity;

    /**
     * keepLastLine is set before reopen, so the file is loaded with the paging overlap already
     * known.
     */
    public TextReader(Activity context, String fullname, String bookName, ReadConfigureBean configureBean) {
        super(context, fullname, bookName, configureBean);
        mActivity = context;

        if (configureBean.keepLastLine) keepLastLine = 1;
        else keepLastLine = 0;

        reopen(fullname);
    }

    @Override
    public void reopen(String path) {
        // A second open reuses the manager and only resets it, instead of building a new one.
        if (textLineManager == null) {
            textLineManager = new TextLineManager(this);
        } else {
            textLineManager.reset();
        }

        // errorMsg stays null only when the file opens and holds at least one byte. fileSize is
        // updated only in that case, and onSizeChanged skips splitting whenever errorMsg is set.
        errorMsg = null;
        if (false == textLineManager.setFile(context, fullPath)) {
            errorMsg = context.getString(R.string.reader_open_file_error);
        } else if (textLineManager.FILE_LENGTH < 1) {
            errorMsg = context.getString(R.string.reader_empty_file);
        } else {
            fileSize = textLineManager.FILE_LENGTH;
        }
    }


    /**
     * Converts the pixel offset to the byte offset of the top line. With now the jump happens at
     * once; otherwise the offset is only stored in jumpToPosition, so the next re-split in
     * onSizeChanged or requestRender returns to it. The lineHeight check avoids dividing by zero
     * before layout.
     */
    public void jumpToCurrentPage(boolean now) {
        if (lineHeight > 0) {
            int index = currentVerticalOffsetPX / lineHeight;
            TextLineBean txtLine = textLineManager.getTxtLineList(index);
            if (null != txtLine) {
                if (now)
                    jumpTo(txtLine.offset);
                else
                    textLineManager.textHelper.jumpToPosition = txtLine.offset;
            }
        }
    }


    public void jumpTo(int pos) {
        textLineManager.setJumpPosition(pos);
    }


    public void finishJump() {
        textLineManager.finishJump();
    }


    public int getCurrentLine() {
        if (lineHeight < 1) {
            return -1;
        }
        return currentVerticalOffsetPX / lineHeight;
    }


    /**
     * Snaps the offset down to a line boundary; for example, 250 with lineHeight 40 becomes 240.
     * lineHeight must already be nonzero.
     */
    public void resetFirstLine() {
        currentVerticalOffsetPX -= currentVerticalOffsetPX % lineHeight;
    }


    public void onSizeChanged(Rect contentRect) {
        // A copy is kept because setReaderSize trims the bottom of contentRect; later relayouts
        // take their full size from this copy.
        rawContentRect = new Rect(contentRect);
        setReaderSize(contentRect);

        if (errorMsg == null || errorMsg.length() <= 0) {
            // The text is split at the new width, the view jumps to the stored byte position, and
            // finishJump completes the jump in that order.
            textLineManager.setSplitString(mWidth, textFont, readConfigureBean.smartComposingBean);
            jumpTo(textLineManager.textHelper.jumpToPosition);
            finishJump();
            PLog.i("test" + currentVerticalOffsetPX);
            if (context instanceof OriReaderActivity && ((OriReaderActivity) context).originalBookInfo != null) {
                ((OriReaderActivity) context).originalBookInfo.drawTwoPaper();
            }
        }

    }


    /**
     * When re-splitting, the top line's byte offset is recorded first, because new line breaks
     * change every line index. jumpTo then restores the same place in the text. lineHeight must be
     * nonzero here.
     */
    public void requestRender(boolean reLayout, boolean reSplite) {
        int index = 0;
        TextLineBean txtLine = null;
        if (reSplite) {
            index = currentVerticalOffsetPX / lineHeight;
            txtLine = textLineManager.getTxtLineList(index);
            if (null != txtLine) {
                textLineManager.textHelper.jumpToPosition = txtLine.offset;
            }
        }

        // Runs before both the layout and the split so that each uses the new font.
        setFontAndPaint();

        if (reLayout) {
            setReaderSize(contentRect);
            PLog.i("info", "contentRect:" + contentRect.toString());
        }

        if (reSplite) {
            textLineManager.setSplitString(mWidth, textFont, readConfigureBean.smartComposingBean);
            jumpTo(textLineManager.textHelper.jumpToPosition);
        }

    }


    /**
     * Example: font height 30 and lineSpace 20 give lineHeight 30*120/100 = 36. A height of 1000
     * then gives 27 lines, mHeight becomes 972, and the bottom of contentRect moves up by 28 px so
     * only whole lines are shown.
     */
    private void setReaderSize(Rect contentRect) {
        this.contentRect = contentRect;
        mWidth = rawContentRect.width();
        mHeight = rawContentRect.height();
        lineHeight = textFont.getFontHeight() * (readConfigureBean.lineSpace + 100) / 100;

        // Integer division can produce 0 for a tiny font; clamping to 1 keeps the later divisions
        // valid.
        if (lineHeight <= 0) {
            lineHeight = 1;
        }
        lineOfPage = mHeight / lineHeight;
        mHeight = lineHeight * lineOfPage;

        // Computed from rawContentRect, so calling this again does not shrink the area a second
        // time.
        contentRect.bottom = rawContentRect.bottom - (rawContentRect.height() - mHeight);

        createUnderlineImage();
        PLog.i(TAG, "mWidth:" + mWidth + ",mHeight:" + mHeight + ",lineHeight:" + lineHeight + ",lineOfPage:" + lineOfPage);
    }


    public int getCurrentVerticalOffsetPX() {
        return currentVerticalOffsetPX;
    }


    public Rect getContentRect() {
        return contentRect;
    }


    public int getLineHeight() {
        return lineHeight;
    }


    public int getLineOfPage() {
        return lineOfPage;
    }


    /**
     * page picks a page relative to the current offset by adding
     * page*(lineOfPage-keepLastLine)*lineHeight. Page 1 draws the next page, overlapping by the
     * kept line.
     */
    public void onDraw(View view, Canvas canvas, int page) {

        PLog.i("test" + currentVerticalOffsetPX);
        canvas.save();
        int verticalOffset = getCurrentVerticalOffsetPX();
        verticalOffset += ((lineOfPage - keepLastLine) * lineHeight) * page;

        canvas.clipRect(contentRect, Region.Op.REPLACE);
        int offy = lineHeight * lineOfPage;

        // Java division truncates toward zero, so a negative offset is moved one line further up.
        // For example, -10/40 is 0, which becomes -1.
        int index = verticalOffset / lineHeight;
        if (verticalOffset < 0) {
            index--;
        }

        // The baseline is the bottom edge of line index within the view, moved into the content
        // rect and raised by descent so descenders stay inside the line. Example: offset 250 with
        // lineHeight 40 gives index 6 and top 280-250 = 30 before the shifts.
        int top = ((index + 1) * lineHeight) - verticalOffset;
        top = top + contentRect.top;
        top -= descent;

        if (selectTextHelper != null && selectTextHelper.showSelected) {
            // Drawing continues until the baseline passes one line past the page, so a partly
            // visible bottom line is still drawn and the clip hides the overflow. Indexes above
            // topLineNum are skipped.
            while (top < lineHeight + offy) {
                if ((index) >= textLineManager.topLineNum) {
                    TextLineBean txtLine = textLineManager.getTxtLineList(index);
                    drawSelectText(canvas, textFont, txtLine, contentRect.left, top, mWidth);
                    if (readConfigureBean.showUnderline) {
                        // The underline bitmap is rebuilt on demand when it is missing or
                        // recycled.
                        if (null == dotLine || dotLine.isRecycled()) createUnderlineImage();
                        canvas.drawBitmap(dotLine, contentRect.left, top + descent - underlineHight, null);
                    }
                }
                top += lineHeight;
                index++;
            }
            // The clip is restored before the handles are drawn, so the handles are not cut off at
            // the content edge.
            canvas.restore();
            selectTextHelper.drawSelectHandle(canvas);

        } else {
            while (top < lineHeight + offy) {
                if ((index) >= textLineManager.topLineNum) {
                    TextLineBean txtLine = textLineManager.getTxtLineList(index);
                    drawText(canvas, textFont.getPaint(), txtLine, contentRect.left, top, mWidth);
                    if (readConfigureBean.showUnderline) {
                        if (null == dotLine || dotLine.isRecycled()) createUnderlineImage();
                        canvas.drawBitmap(dotLine, contentRect.left, top + descent - underlineHight, null);
                    }

                }
                top += lineHeight;
                index++;
            }
            canvas.restore();
        }

    }


    /**
     * Word positions come from calculateWordLocation. The selection background rect is filled
     * first, then each word is drawn with the select paint or the normal paint, depending on its
     * isSelect flag.
     */
    public void drawSelectText(Canvas canvas, Font font, TextLineBean txtLine, float x, float y, float width) {
        if (txtLine != null) {
            WordBean[] wordBean = txtLine.calculateWordLocation(font.paint, x, width);

            if (wordBean != null) {
                RectF rect = selectTextHelper.getSelectBgRect(y, wordBean);
                if (rect != null) {
                    Paint temp = new Paint();
                    temp.setColor(readConfigureBean.currentTheme.selectBgColor);
                    temp.setStyle(Paint.Style.FILL);
                    canvas.drawRect(rect, temp);
                }


                font.getPaint();
                Paint wordPaint;
                int i = 0;
                for (; i < wordBean.length; i++) {
                    if (wordBean[i].isSelect) {
                        wordPaint = font.getSelectPaint();
                    } else {
                        wordPaint = font.getPaint();
                    }
                    canvas.drawText(wordBean[i].word, wordBean[i].xOffset, y, wordPaint);
                }

            }
        }
    }


    public void drawText(Canvas canvas, Paint paint, TextLineBean txtLine, float x, float y, float width) {
        if (txtLine != null) {
            // Each word is drawn at its own computed x position on the shared baseline y.
            WordBean[] wordBean = txtLine.calculateWordLocation(paint, x, width);
            PLog.i(" ", "不断for循环" + txtLine.str);
            if (wordBean != null) {
                int len = wordBean.length;
                for (int i = 0; i < len; i++) {
                    canvas.drawText(wordBean[i].word, wordBean[i].xOffset, y, paint);
                }
            }

        }

    }


    /**
     * Gives the progress in hundredths of a percent, from 0 to 10000. For example, offset 2500 in
     * a 10000-byte file gives 2500. The long literal keeps 10000*offset from overflowing int for
     * large files, and the line is moved back by keepLastLine.
     */
    public int getPercent() {
        int line = getCurrentLine() - keepLastLine;
        TextLineBean tl = textLineManager.getTxtLineList(line);
        return (tl != null) ? (int) (10000L * tl.offset / textLineManager.FILE_LENGTH) : 0;
    }


    /**
     * Stores a bookmark at the top line's byte offset, using up to three lines of text from that
     * line as a summary. It returns false if reading the lines throws, and also when saving
     * throws.
     */
    public boolean addBookmark() {
        int line = getCurrentLine() - keepLastLine;
        boolean ret = false;
        if (!textLineManager.isEndOutOfTxt(line) && !textLineManager.isStartOutOfTxt(line)) {
            StringBuffer sb = new StringBuffer();
            int pos = textLineManager.getTxtLineList(line).offset;
            try {
                int temp = line;
                int tline = 0;
                String tempString = "";
                while (!textLineManager.isEndOutOfTxt(temp) && tline < 3)// 从当前行起最多取三行作为书签摘要
                {
                    tempString = textLineManager.getTxtLineList(temp).getComposingString();
                    if (null != tempString) sb.append(tempString);
                    temp++;
                    tline++;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            try {
                MarkPointBean mp = new MarkPointBean(0, 0, pos, sb.toString());

                ReaderActivity textActivity = ((ReaderActivity) mActivity);
                AkBookInfo bookInfo = textActivity.bookInfo;
                OriReaderActivity.OriginalBookInfo originalBookInfo = textActivity.originalBookInfo;

                // createTime is replaced by the chapter id of the online book or of the original
                // book when that id is non-empty and different. The second check runs last, so its
                // id wins when both apply. A non-numeric id makes parseLong throw, which is caught
                // and leaves ret false.
                if (null != bookInfo && !"".equals(bookInfo.cId) && !bookInfo.cId.equals("" + mp.createTime))
                {
                    mp.createTime = Long.parseLong(bookInfo.cId);
                }
                if (null != originalBookInfo && !"".equals(originalBookInfo.cid) && !originalBookInfo.cid.equals("" + mp.createTime))
                {
                    mp.createTime = Long.parseLong(originalBookInfo.cid);
                }
                ret = BookMarkManagement.addBookMark(fullPath, mp);

            } catch (Exception e) {
                e.printStackTrace();
                PLog.i("=====================>addMark:" + e.getMessage());
            }
        }
        return ret;
    }


    /**
     * Returns -1 when no line exists at the adjusted index.
     */
    public int getPosition() {
        int line = getCurrentLine() - keepLastLine;
        TextLineBean tl = textLineManager.getTxtLineList(line);
        return (tl != null) ? tl.offset : -1;
    }


    /**
     * Joins the composing strings of up to lineOfPage lines from the current line, stopping at the
     * first missing line.
     */
    public String getText(int maxchar) {
        int line = getCurrentLine();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < lineOfPage; i++) {
            TextLineBean txtLine = textLineManager.getTxtLineList(line + i);
            if (null == txtLine) {
                break;
            }

            sb.append(txtLine.getComposingString());
        }
        return sb.toString();
    }


    /**
     * Runs only when the book is set to save to the database. It finds or creates the history
     * record; a new record gets the encoding, BOM length and book name, and starts a
     * CheckExperience. The last position and percent are then set according to the file extension.
     */
    public void savestatus() {
        AnyviewApp app = (AnyviewApp) context.getApplication();
        if (app.getBook().isSave2Database()) {
            int line = getCurrentLine();
            TextLineBean currentLine = textLineManager.getTxtLineList(line);
            if (currentLine != null) {
                ReaderHistoryBean rh = HistoryManagement.findReaderHistory(context, fullPath);
                PLog.i(TAG, "rh:" + rh);
                if (null == rh) {
                    {
                        PLog.i("--------------------------------创建了新的读书记录");
                        rh = new ReaderHistoryBean(fullPath, textLineManager.FILE_LENGTH, textLineManager.ENCODING);
                        PLog.i("info", " null == rh   savestatus line:" + textLineManager.ENCODING);
                        rh.setBom(textLineManager.BOM_LENGTH);
                        if (!TextUtils.isEmpty(bookName)) {
                            rh.setBookName(bookName);
                        }
                        new CheckExperience(rh).start();
                    }
                }
                if (app.getBook().getFilePath().endsWith(".aikan")) {
                    try {
                        String bookid = rh.getFullpath();
                        // Removes the six-character extension to get the book id.
                        bookid = bookid.substring(0, bookid.length() - 6);
                        AkBookInfo bookInfo = AkBookService.bookInfoGet(context, bookid);

                        int jumpedposition = -1;
                        MarkPointBean[] marks = ChapterManagement.loadChapters(rh.getFullpath());
                        // Finds the index of the chapter whose createTime, as a string, equals the
                        // current chapter id.
                        for (int i = 0; (null != marks) && (jumpedposition == -1) && (i < marks.length); i++) {
                            if (("" + marks[i].createTime).equals(bookInfo.cId)) {
                                jumpedposition = i;
                                break;
                            }
                        }

                        int percent;
                        // Percent is taken from the chapter index, so chapter 5 of 20 gives 25.
                        // Index 0, or no match, falls back to the stored percent divided by 100.
                        if (null != marks && marks.length > 0 && jumpedposition > 0) {
                            percent = jumpedposition * 100 / marks.length;
                        } else {
                            percent = (int) (rh.getPercent() / 100.0);
                        }
                        rh.setPercent(percent);
                        rh.setLastReaderPosition(currentLine.offset);

                    } catch (final Exception exce) {
                        int percent = (int) (rh.getPercent() / 100.0);
                        rh.setLastReaderPosition(currentLine.offset);
                    }
                } else if ((app.getBook().getFilePath().endsWith(".origi"))) {
                    ReaderActivity textActivity = ((ReaderActivity) mActivity);
                    OriReaderActivity.OriginalBookInfo originalBookInfo = textActivity.originalBookInfo;
                    try {
                        String bookid = rh.getFullpath();
                        bookid = bookid.substring(0, bookid.length() - 6);

                        int jumpedposition = -1;
                        MarkPointBean[] marks = ChapterManagement.loadChapters(rh.getFullpath());
                        for (int i = 0; (null != marks) && (jumpedposition == -1) && (i < marks.length); i++) {
                            if (("" + marks[i].createTime).equals(originalBookInfo.cid)) {
                                jumpedposition = i;
                                break;
                            }
                        }

                        int percent;
                        if (null != marks && marks.length > 0 && jumpedposition > 0) {
                            percent = jumpedposition * 100 / marks.length;
                        } else {
                            percent = (int) (rh.getPercent() / 100.0);
                        }
                        rh.setPercent(percent);
                        rh.setLastReaderPosition(currentLine.offset);
                    } catch (final Exception exce) {
                        int percent = (int) (rh.getPercent() / 100.0);
                        rh.setLastReaderPosition(currentLine.offset);
                    }
                    rh.setLastReadFile(originalBookInfo.cid);
                } else {
                    try {
                        // On the last page the file size is stored, so reopening lands at the end.
                        if (isLastPage()) {
                            rh.setLastReaderPosition(fileSize);
                        } else {
                            rh.setLastReaderPosition(currentLine.offset);
                        }
                    } catch (final Exception exce) {
                        exce.printStackTrace();
                    }

                }

                HistoryManagement.addHistory(context, rh);
            } else {
                // With no line at the current index, the record is saved with position 0.
                ReaderHistoryBean rh = HistoryManagement.findReaderHistory(context, fullPath);
                if (null == rh) {
                    rh = new ReaderHistoryBean(fullPath, textLineManager.FILE_LENGTH, textLineManager.ENCODING);
                    rh.setBom(textLineManager.BOM_LENGTH);
                    if (!TextUtils.isEmpty(bookName)) {
                        rh.setBookName(bookName);
                    }
                    PLog.i("info", " null == rh   savestatus line:" + textLineManager.ENCODING);

                    new CheckExperience(rh).start();
                }
                try {
                    rh.setLastReaderPosition(0);
                    HistoryManagement.addHistory(context, rh);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }


    public boolean isFirstPage() {
        return textLineManager.isStartOutOfTxt(getCurrentLine());
    }


    /**
     * The page is the last one when the line just after it lies beyond the text.
     */
    public boolean isLastPage() {
        int line = getCurrentLine() + lineOfPage;
        return textLineManager.isEndOutOfTxt(line);
    }


    /**
     * dir scales one page step. For example, 27 lines, keepLastLine 1 and lineHeight 36 give 936
     * px per unit of dir.
     */
    public void resetTurnPageData(int dir) {
        currentVerticalOffsetPX += (lineOfPage - keepLastLine) * lineHeight * dir;
    }


    public void resetScrollLineData(int scrollLines) {
        currentVerticalOffsetPX += lineHeight * (scrollLines);
    }


    public void setClickPoint(float x, float y) {
        super.setClickPoint(x, y);
        PLog.i("info", "currentVerticalOffsetPX:" + currentVerticalOffsetPX);
        selectTextHelper.setClickPoint(x, y);
    }


    public void destory() {
        super.destory();
        textLineManager.destroy();
    }


    /**
     * A positive dy lowers the offset. The result is clamped between topLineNum*lineHeight and
     * max(topLineNum, bottomLineNum-lineOfPage)*lineHeight, and the upper bound never drops below
     * the lower one.
     */
    public void scroll(int dx, float dy) {
        currentVerticalOffsetPX -= dy;
        if (currentVerticalOffsetPX < lineHeight * textLineManager.topLineNum) {
            currentVerticalOffsetPX = lineHeight * textLineManager.topLineNum;
            return;
        }

        if (currentVerticalOffsetPX > lineHeight * (textLineManager.bottomLineNum - lineOfPage)) {
            currentVerticalOffsetPX = lineHeight * Math.max(textLineManager.topLineNum, textLineManager.bottomLineNum - lineOfPage);
            return;
        }
    }


    /**
     * The array holds lineOfPage-keepLastLine entries, with null wherever getTxtLineList finds no
     * line.
     */
    public TextLineBean[] getCurrentOnShowText() {
        int start = getCurrentLine();
        int lines = lineOfPage - keepLastLine;
        TextLineBean[] showLines = new TextLineBean[lines];
        for (int i = 0; i < lines; i++) {
            showLines[i] = textLineManager.getTxtLineList(i + start);
        }
        return showLines;
    }


    /**
     * Entries are null wherever getTxtLineList finds no line.
     */
    public TextLineBean[] getTextLine(int startLine, int lines) {
        TextLineBean[] showLines = new TextLineBean[lines];
        for (int i = 0; i < lines; i++) {
            showLines[i] = textLineManager.getTxtLineList(i + startLine);
        }
        return showLines;
    }


    /**
     * Returns true only when a move to the next chapter was requested from the hosting activity.
     * context must be the activity type that matches the extension, and any other extension
     * returns false.
     */
    public boolean hasNextChapter() {
        boolean isTureChapter = false;
        if (fullPath.endsWith(".aikan")) {
            String bookid = fullPath.substring(0, fullPath.length() - 6);
            int index = bookid.lastIndexOf("/");
            String curchapterId = "";
            if (index > -1) {
                curchapterId = bookid.substring(index + 1);
            }

            AikanReaderActivity ai = ((AikanReaderActivity) context);
            if (!ai.isLastpage()) {
                ai.goChapter(2);
                isTureChapter = true;
            }
        } else if (fullPath.endsWith(".origi")) {
            String bookid = fullPath.substring(0, fullPath.length() - 6);
            int index = bookid.lastIndexOf("/");
            String curchapterId = "";
            if (index > -1) {
                curchapterId = bookid.substring(index + 1);
            }

            OriReaderActivity ai = ((OriReaderActivity) context);
            if (!ai.originalBookInfo.isLastpage()) {
                ai.goChapter(OriReaderActivity.eActionEnum.Next);
                isTureChapter = true;
            }
        }
        return isTureChapter;
    }


    /**
     * This mirrors hasNextChapter, moving backward with goChapter(3) or Previous when the current
     * chapter is not the first.
     */
    public boolean hasPreviousChapter() {
        boolean isTureChapter = false;
        if (fullPath.endsWith(".aikan")) {
            String bookid = fullPath.substring(0, fullPath.length() - 6);
            int index = bookid.lastIndexOf("/");
            String curchapterId = "";
            if (index > -1) {
                curchapterId = bookid.substring(index + 1);
            }


            AikanReaderActivity ai = ((AikanReaderActivity) context);
            if (!ai.isFirstpage()) {
                ai.goChapter(3);
                isTureChapter = true;
            }
        } else if (fullPath.endsWith(".origi")) {
            String bookid = fullPath.substring(0, fullPath.length() - 6);
            int index = bookid.lastIndexOf("/");
            String curchapterId = "";
            if (index > -1) {
                curchapterId = bookid.substring(index + 1);
            }

            OriReaderActivity ai = ((OriReaderActivity) context);
            if (!ai.originalBookInfo.isFirstpage()) {
                ai.goChapter(OriReaderActivity.eActionEnum.Previous);
                isTureChapter = true;
            }
        }
        return isTureChapter;
    }
}
