/*
 * Lays out and draws one EPUB chapter as a vertically scrolled column of wrapped lines. The
 * constructor extracts the chapter's text from its HTML, sets fonts and geometry through resize,
 * and wraps the text into the lines vector. Position is scrollOffset, a pixel distance from the
 * top of the first stored line, and a page is linesPerPage lines of lineHeight pixels each. move,
 * seekTo and appendLines change the position, and draw only reads it. getOffset and getProgress
 * turn the top line back into a text offset and a progress value across chapters.
 */
package com.fenrora.reader.epub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.fenrora.util.Bitmaps;
import com.fenrora.util.TextMeter;
import com.fenrora.util.TextUtils2;
import com.fenrora.reader.bean.ReadConfigureBean;
import com.fenrora.reader.bean.TextLineBean;
import com.dravirio.log.AppLog;

import java.util.Vector;

public class PageRenderer implements Page {
    protected Rect contentRect;
    protected Paint paint;
    protected TextMeter textPainter;
    protected TextMeter msgPainter;
    protected int pageIndex;

    /**
     * Pixel height of one line including the extra spacing; each stored line counts this much in
     * totalHeight and scrollOffset.
     */
    protected int lineHeight = 0;
    protected int linesPerPage = 0;

    protected Bitmap background = null;
    protected Rect backgroundSrcRect = null;
    protected Rect backgroundDstRect = null;

    protected String title = ""; // 标题名称
    public ReadConfigureBean config = null; // 阅读器配置
    /**
     * Nothing in this class assigns these entries, so all four stay 0 here; resize uses index 2 as
     * the left margin and index 3 as the right.
     */
    protected int[] padding = new int[4]; // 文本显示区域边距
    protected int viewHeight; // 阅读器高度
    protected int viewWidth; // 阅读器宽度
    private int chapterIndex, chapterCount;
    protected String bookPath = null; // 书文件路径
    protected boolean loading = false;
    protected boolean firstPage = true;
    protected boolean dirty = false;
    protected boolean paginating = false;
    protected String prefix = ""; // 文本前缀
    protected long textLength = -1; // 文本长度

    protected Vector<TextLineBean> lines = new Vector<TextLineBean>(512);
    /**
     * Pixel offset of the page top from the first stored line; 0 is the start of the chapter.
     */
    protected int scrollOffset = 0;
    protected int totalHeight = 0;

    public PageRenderer(Context context, EpubBook book, String path,
            int width, int height, ReadConfigureBean config,
            int chapterIndex, int chapterCount) {
        contentRect = new Rect();
        paint = new Paint();
        bookPath = null;
        pageIndex = 0;

        bookPath = path;
        this.chapterIndex = chapterIndex;
        this.chapterCount = chapterCount;
        title = book.getTitleOf(bookPath);

        if (title == null) {
            title = bookPath;
        }

        this.config = config;

        textPainter = new TextMeter(context, config.fontSize,
                config.currentTheme.textColor);
        textPainter.setFontFromFile(context, config.ttfPath);
        textPainter.setAltColor(config.currentTheme.selectTextColor);

        if (config.currentTheme.shadowRadius > 0) {
            textPainter.setShadow(config.currentTheme.shadowRadius,
                    config.currentTheme.shadowDx, config.currentTheme.shadowDy,
                    config.currentTheme.shadowColor);
        }

        msgPainter = new TextMeter(context, config.msgFontSize,
                config.currentTheme.textColor);
        paint.setAntiAlias(false);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Bitmaps.withAlpha(config.currentTheme.textColor,
                (int) (255 * 0.2)));

        // This call must come before layoutLines below, because the wrap width comes from the
        // contentRect that resize sets.
        resize(width, height);
        HtmlTextExtractor ex = null;

        ex = new HtmlTextExtractor();

        try {
            ex.extract(book.openStream(path));
            content = ex.getText();

            // An empty chapter is shown as its title indented by two spaces, and an extraction
            // failure shows the exception message as the text.
            if ("".equals(content)) {
                content = "  " + book.getTitleOf(path);
            }
        } catch (Exception e) {
            content = "" + e.getLocalizedMessage();
        }

        textLength = content.length() * 2;

        TextLineBean[] laidOutLines = layoutLines(content, pageIndex);
        appendLines(laidOutLines, true);
        content = null;
    }

    private String content;

    protected void clearLines() {
        lines.removeAllElements();
        totalHeight = 0;
        scrollOffset = 0;
    }

    protected void clearPending() {
    }

    /**
     * Null or empty text is laid out as the single word Error at offset 0.
     */
    private TextLineBean[] layoutLines(String content, int offset) {
        if (content == null || content.length() == 0) {
            return TextUtils2.wrapText(0, "Error", contentRect.right
                    - contentRect.left, textPainter, false);
        }

        return TextUtils2.wrapText(offset, content,
                contentRect.right - contentRect.left, textPainter, false);
    }

    private int getLineIndex() {
        if (lineHeight < 1) {
            return -1;
        }

        return scrollOffset / lineHeight;
    }

    /**
     * Only the geometry is recomputed here; stored lines keep the wrapping from construction, and
     * totalHeight and scrollOffset are not rescaled to the new lineHeight.
     */
    public void resize(int width, int height) {
        AppLog.logWarn("epub Reader", "sizechange: " + width + ", " + height);
        clearPending();
        viewWidth = width;
        viewHeight = height;
        // lineSpace is a percentage added to the font's line height: 30 pixels with lineSpace 38
        // gives 30 * 138 / 100 = 41.
        lineHeight = textPainter.getLineHeight() * (config.lineSpace + 100)
                / 100;
        textPainter.setAltColor(config.currentTheme.selectTextColor);
        lineHeight = textPainter.getLineHeight() * (config.lineSpace + 100)
                / 100;
        linesPerPage = height / lineHeight;
        linesPerPage = linesPerPage >= 1 ? linesPerPage : 1;

        // Leftover height is split above and below the lines: a height of 800 with 41-pixel lines
        // fits 19 lines using 779 pixels, so the text starts 10 pixels down.
        int paddingTop = (height - linesPerPage * lineHeight) / 2;

        contentRect.set(padding[2], paddingTop,
                width - padding[3], height);

        int fontSize = (int) textPainter.getTextSize();
        // Narrows the area to a whole number of font-size columns and centres it: a width of 490
        // at size 20 fits 24 columns (480 px), so 5 pixels come off each side.
        int numLine = (contentRect.right - contentRect.left) / fontSize;
        int gap = ((contentRect.right - contentRect.left) - (numLine * fontSize)) / 2;

        contentRect.set(contentRect.left + gap, contentRect.top,
                contentRect.right - gap, height);
        contentRect.bottom = contentRect.top + linesPerPage * lineHeight + 2;
    }

    public void setBackground(Bitmap bitmap) {
        if (bitmap != null) {
            backgroundSrcRect = new Rect(0, 0, bitmap.getWidth(),
                    bitmap.getHeight());
            backgroundDstRect = new Rect(0, 0, viewWidth, viewHeight);
            background = bitmap;
        }
    }

    protected void drawBackground(Canvas canvas) {
        canvas.save();

        // 先绘制默认的白色
        canvas.drawColor(Color.WHITE);
        canvas.restore();
    }

    /**
     * direction picks the page to draw relative to scrollOffset: -1 is the previous page (clamped
     * at 0), 0 the current page, 1 the next, -99 the first and 99 the last. The offset is local,
     * so scrollOffset stays unchanged and move must be called to commit a change.
     */
    @Override
    public void draw(Canvas canvas, int direction) {
        int len = lines.size();

        if (len > 0) {
            int offset = scrollOffset; // 滚动条的偏移量
            int dstOffset = linesPerPage * lineHeight; // 一页的高度
            int lineOffset = 0; // 起始行号

            switch (direction) {
            case -1:

                if ((dstOffset = offset + dstOffset * direction) >= 0) {
                    offset = dstOffset;
                } else {
                    offset = 0;
                }

                break;

            case 0:
                break;

            case 1:
                offset = dstOffset * direction + offset;

                break;

            case -99:
                offset = 0;

                break;

            case 99:
                // Rounds down to the top of the last page. A total of 1000 with 270px pages
                // gives 810, and 540 gives 270.
                offset = (totalHeight - 1) / dstOffset;
                offset *= dstOffset;

                if (offset == 0 && totalHeight / dstOffset > 0) {
                    offset = totalHeight - dstOffset;
                }

                break;
            }

            canvas.save();
            canvas.clipRect(contentRect, Region.Op.REPLACE);

            int maxLine = linesPerPage * lineHeight; // 一页的高度
            lineOffset = offset / lineHeight;
            // 第一行文字的基线位置
            offset = lineOffset * lineHeight - offset + lineHeight
                    - (int) (textPainter.getPaint().descent()) + contentRect.top;

            // Drawing continues until the baseline passes one line beyond the page height, so a
            // partly shown last line is included and the clip trims it.
            while (lineOffset < len && offset < lineHeight + maxLine
                    && lineOffset < lines.size()) {
                if (lineOffset > -1) {
                    String str = lines.elementAt(lineOffset).str; // 获取一行文本
                    str = str.trim();

                    drawJustifiedText(canvas, textPainter.getPaint(), str,
                            contentRect.left, offset, contentRect.right
                                    - contentRect.left, textPainter
                                    .getTextSize() * 2);
                }

                lineOffset++;
                offset += lineHeight;
            }
            canvas.restore();
        }
    }

    /**
     * A line whose spare width exceeds minWordWidth (two font sizes here) is drawn as is, which
     * leaves short lines left-aligned. Otherwise the spare width is shared equally between the
     * gaps after each character, and the last character is set against the right edge. For
     * example, 20 characters measuring 470 in a width of 480 get 10 / 19 of a pixel per gap.
     */
    public void drawJustifiedText(Canvas canvas, Paint paint, String text,
            float x, float y, float justifyWidth, float minWordWidth) {
        if (null != text) {
            float textWidth = paint.measureText(text);

            if (justifyWidth - textWidth > minWordWidth) {
                canvas.drawText(text, x, y, paint);
            } else {
                float dx = 0.0f;
                char[] arrCharacters = text.toCharArray();

                if (arrCharacters.length != 1) {
                    dx = (justifyWidth - textWidth) / (arrCharacters.length - 1);
                    float charX = x;

                    for (int i = 0; i < arrCharacters.length - 1; i++) {
                        canvas.drawText(arrCharacters, i, 1, charX, y, paint);
                        charX += paint.measureText(arrCharacters, i, 1) + dx;
                    }

                    // 最后一个字符靠右对齐
                    float lastX = x + justifyWidth
                            - paint.measureText(arrCharacters,
                                    arrCharacters.length - 1, 1);
                    canvas.drawText(arrCharacters, arrCharacters.length - 1, 1,
                            lastX, y, paint);
                }
            }
        }
    }

    /**
     * Adds lines at the end when append is true, and otherwise at the start. Once the vector holds
     * more than 4096 lines, it first drops as many lines as are being added, up to the current
     * count, from the opposite end. Each line added or dropped at the front shifts scrollOffset by
     * lineHeight, so the same text stays in view. For example, with 5000 lines, appending 100
     * drops 100 from the front.
     */
    protected synchronized void appendLines(TextLineBean[] newLines,
            boolean append) {
        if (newLines != null) {
            int len = lines.size();
            int slen = newLines.length;

            if (append) {
                if (len > 4096) {
                    for (int i = 0; (i < slen) && (i < len); ++i) {
                        lines.removeElementAt(0);
                        totalHeight -= lineHeight; // 总高度
                        scrollOffset -= lineHeight; // 偏移量
                    }

                    scrollOffset = (scrollOffset < 0) ? 0 : scrollOffset;
                }

                for (int i = 0; i < slen; ++i) {
                    lines.addElement(newLines[i]);
                    totalHeight += lineHeight;
                }
            } else {
                if (len > 4096) {
                    for (int i = 0; (i < slen) && (i < len); ++i) {
                        lines.removeElementAt(lines.size() - 1);
                        totalHeight -= lineHeight;
                    }
                }

                for (int i = slen - 1; i > -1; --i) {
                    lines.insertElementAt(newLines[i], 0);
                    totalHeight += lineHeight;
                    scrollOffset += lineHeight;
                }
            }
        }
    }

    @Override
    public boolean isAtStart() {
        return scrollOffset == 0;
    }

    /**
     * Forward is checked against the view height, and the last-page case against the page height;
     * any other direction, including 0 and -99, reports true.
     */
    @Override
    public boolean canMove(int direction) {
        boolean rs = true;

        switch (direction) {
        case -1:
            rs = (scrollOffset > 0);

            break;

        case 1:
            rs = (scrollOffset + viewHeight < totalHeight);

            break;

        case 99:
            rs = (scrollOffset + linesPerPage * lineHeight < totalHeight);

            break;

        default:
            break;
        }

        return rs;
    }

    /**
     * Steps scrollOffset by one page, using the same direction codes as draw. Backward clamps at
     * 0, forward does nothing when the next page would start at or past totalHeight, and 99 rounds
     * down to the start of the last page.
     */
    @Override
    public void move(int direction) {
        int dstOffset = linesPerPage * lineHeight;

        switch (direction) {
        case -1:

            if (scrollOffset - dstOffset < 0) {
                scrollOffset = 0;
            } else {
                scrollOffset -= dstOffset;
            }

            break;

        case 0:
            break;

        case 1:

            if (scrollOffset + dstOffset < totalHeight) {
                scrollOffset += dstOffset;
            }

            break;

        case -99:
            scrollOffset = 0;

            break;

        case 99:
            scrollOffset = (totalHeight - 1) / dstOffset;
            scrollOffset *= dstOffset;

            if (scrollOffset == 0 && totalHeight / dstOffset > 0) {
                scrollOffset = totalHeight - dstOffset;
            }

            break;

        default:
            break;
        }
    }

    @Override
    public boolean isAtEnd() {
        return (scrollOffset + viewHeight > totalHeight);
    }

    @Override
    public void release() {
    }

    /**
     * Moves to the first line, in stored order, whose text offset is at least the target; if no
     * line qualifies, or none are stored, the position is left unchanged.
     */
    @Override
    public void seekTo(int offset) {
        if ((lines != null) && (lines.size() > 0)) {
            int size = lines.size();

            for (int i = 0; i < size; i++) {
                if (lines.elementAt(i).offset >= offset) {
                    scrollOffset = lineHeight * i;

                    return;
                }
            }
        }
    }

    @Override
    public int getOffset() {
        int rs = 0;

        if (lines != null) {
            // This is the line at the top of the page; when it lies past the end of the vector, 0
            // is reported.
            int lineIndex = scrollOffset / lineHeight;

            if (lineIndex < lines.size()) {
                rs = lines.elementAt(lineIndex).offset;
            }
        }

        return rs;
    }

    @Override
    public int getProgress() {
        int rs = 0;

        if (textLength < 1) {
            return rs;
        }

        int lineIndex = getLineIndex() + linesPerPage * 0;

        if (lineIndex > -1 && lines.size() > lineIndex && textLength > 0) {
            // 进度以万分之一为单位：章节进度加上章节内进度
            rs = (int) (chapterIndex * 10000L / chapterCount);
            // For example, chapter 2 of 10 with a top line at offset 500 and textLength 2000 gives
            // 2000 + 500 * 10000 / 2000 / 10 = 2250, which is 22.5 percent.
            rs += (int) ((lines.elementAt(lineIndex).offset * 10000L / textLength) / chapterCount);
        }

        return rs;
    }
}
