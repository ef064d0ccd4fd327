/*
 * Lays out one XHTML chapter with HtmlBookParser and splits it into screen pages. The constructor
 * parses the file, retrying once and then falling back to a red error node, and sets the layout
 * width. It then lays the content out and fills pageOffsets with the top y of each page. draw,
 * canMove, move, seekTo and getOffset all index pageOffsets through pageIndex. getProgress maps
 * the current page top onto a 0..10000 scale for the whole book.
 */
package com.fenrora.reader.epub;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import com.fenrora.html.HtmlBookParser;
import com.fenrora.html.LayoutGroup;
import com.fenrora.html.TextNode;
import com.fenrora.reader.bean.ReadConfigureBean;

import java.io.InputStream;
import java.util.Vector;

public class TextPage implements Page {

    private EpubBook book;
    private String path = "";
    private int pageWidth, pageHeight;
    private LayoutGroup layout = new LayoutGroup();
    private int scrollY = 0;
    private int pageIndex = 0;
    private int chapterIndex;
    private int chapterCount;
    /**
     * The constructor puts 0 first, and paginate adds the remaining page tops.
     */
    private Vector<Integer> pageOffsets = new Vector<Integer>();

    public TextPage(EpubBook book, String path, int width, int height, ReadConfigureBean config, int chapterIndex, int chapterCount) {
        this.book = book;
        this.path = path;
        this.pageWidth = width;
        this.pageHeight = height;
        this.chapterIndex = chapterIndex;
        this.chapterCount = chapterCount;

        try {
            InputStream input = book.openStream(path);
            HtmlBookParser parser = new HtmlBookParser(book);
            parser.parse(path, null, input, config);
            layout = parser.getContents();
        } catch (Exception e1) {
            e1.printStackTrace();
            // A second full attempt on a fresh stream. Only if this also fails does the page show
            // the first error message in red instead of the content.
            try {
                InputStream input = book.openStream(path);
                HtmlBookParser parser = new HtmlBookParser(book);
                parser.parse(path, null, input, config);
                layout = parser.getContents();
            } catch (Exception e2) {
                e2.printStackTrace();
                TextNode node = new TextNode();
                node.setTextColor(Color.RED);
                node.setText("错误原因: " + e1.getLocalizedMessage() + "\r\n请将文件发送至 support@reader.example，协助我们改进产品，谢谢！");
                layout.addChild(node);
            }
        }

        // The order is width, then layoutAt, then paginate. paginate receives the page height for
        // both of its size arguments.
        layout.setWidth(width);
        // 预排版
        layout.layoutAt(height);
        // 分页
        pageIndex = 0;
        pageOffsets.clear();
        pageOffsets.add(0);
        layout.paginate(pageOffsets, height, height);
    }

    @Override
    public void draw(Canvas canvas, int moving) {
        // Works on a local copy, so drawing the previous or next page does not change pageIndex.
        // Only move() turns the page.
        int index = pageIndex;
        switch (moving) {
            case -1:
                index--;
                index = (index < 0) ? 0 : index;
                break;

            case 1:
                index++;
                index = (index > pageOffsets.size() - 1) ? (pageOffsets.size() - 1) : index;
                break;

            case 99:
                index = pageOffsets.size() - 1;
                break;

            default:
                break;
        }

        int y = pageOffsets.elementAt(index);
        int height = pageHeight;
        // A page's height is the gap to the next page top, and the last page runs to the layout's
        // full height. With tops 0 and 800 and a total height of 1500, page 0 is 800 high and page
        // 1 is 700 high.
        if (index < pageOffsets.size() - 1) {
        	height = pageOffsets.elementAt(index + 1) - pageOffsets.elementAt(index);
        } else {
        	height = layout.getHeight() - pageOffsets.elementAt(index);
        }

        RectF pageRect = new RectF(0, y, pageWidth, y + height);
        // Shifts the canvas up by y so the page top lands at 0, then shifts it back. pageRect
        // stays in layout coordinates.
        canvas.translate(0, -y);
        layout.draw(canvas, pageRect);
        canvas.translate(0, y);
    }

    @Override
    public boolean isAtStart() {
        return (scrollY == 0);
    }

    @Override
    public boolean canMove(int direction) {
        boolean result = true;
        // Directions other than -1, 1 and 99 return true.
        switch (direction) {
            case -1:
                result = pageIndex > 0;
                break;
            case 1:
                result = pageIndex < pageOffsets.size() - 1;
                break;
            // A jump to the last page (99) is allowed only when the current page is not already
            // the last one.
            case 99:
                result = pageIndex < pageOffsets.size() - 1;
                break;
        }
        return result;
    }

    @Override
    public void move(int direction) {
        // Other directions leave pageIndex unchanged.
        switch (direction) {
            case -1:
                pageIndex--;
                pageIndex = (pageIndex < 0) ? 0 : pageIndex;
                break;

            case 1:
                pageIndex++;
                pageIndex = (pageIndex > pageOffsets.size() - 1) ? (pageOffsets.size() - 1) : pageIndex;
                break;

            case 99:
                pageIndex = pageOffsets.size() - 1;
                break;
        }
    }

    @Override
    public boolean isAtEnd() {
        return (scrollY + pageHeight) > layout.getHeight();
    }

    @Override
    public void release() {
        if (layout != null) {
            layout.release();
        }
    }

    @Override
    public void seekTo(int offset) {
        // Picks the first page whose top is at or past offset. With offsets 0, 800, 1600 and
        // offset 900, that gives page 2. Past the last top it gives the last page.
        pageIndex = 0;
        for (int i = 0, cnt = pageOffsets.size(); i < cnt; i++) {
            if (pageOffsets.elementAt(i) < offset) {
                pageIndex++;
            } else {
                break;
            }
        }
        pageIndex = (pageIndex > pageOffsets.size() - 1) ? (pageOffsets.size() - 1) : pageIndex;
    }

    @Override
    public int getOffset() {
        // Clamps pageIndex into range and stores the clamped value before reading the offset.
        pageIndex = (pageIndex < 0) ? 0 : pageIndex;
        pageIndex = (pageIndex > pageOffsets.size() - 1) ? (pageOffsets.size() - 1) : pageIndex;
        return pageOffsets.elementAt(pageIndex);
    }

    /**
     * @return the progress
     */
    @Override
    public int getProgress() {
        // Adds the chapter's share to the position within the chapter. For chapter 2 of 10 at page
        // top 500 of a 1000-high layout, the result is 500 * 10000 / 1000 / 10 + 2000 = 2500. An
        // empty layout gives 0.
        int result = 0;
        if (layout.getHeight() > 0) {
            int section = pageOffsets.elementAt(pageIndex);
            long curSectionProgress = chapterIndex * 10000L / chapterCount;
            result = (int) (section * 10000L / layout.getHeight() / chapterCount + curSectionProgress);
        }
        return result;
    }

}
