/*
 * Text component that breaks its text into lines of the parent's width during layout, draws only
 * the lines inside the visible area, and splits across pages line by line. Line spacing is the
 * text size plus lineHeight percent of it. Because the constructor sets followed to 0, the text
 * begins on its own line at the parent's left edge, and the layout cursor ends below it.
 */
package com.fenrora.rich;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.fenrora.reader.bean.TextLineBean;
import com.fenrora.res.CoverBuilder;

import java.util.Vector;

public class RText extends Component {
    /**
     * 字号
     */
    public static final int DEFAULT_SIZE = (int) (16 * CoverBuilder.density);
    private int textColor = 0xFF111111;
    private int textSize = DEFAULT_SIZE;
    private String text = "";
    private Vector<TextLineBean> lines = null;
    private int lineHeight = 80; // 百分比 *100

    public RText() {
        paint.setTextSize(textSize);
        paint.setColor(textColor);

        // Starts the text on a new line with no extra gap.
        followed = 0;
    }

    public RText(boolean bold) {
        this();
        this.setBold(bold);
    }

    public RText(int size) {
        this();
        setTextSize(size);
    }

    protected void layout(int[] rect, int mHeight) {
        int height = 0;
        int i = rect[0];

        // Text size 32 gives 32 * 180 / 100 = 57 after truncation.
        int lh = (int) (paint.getTextSize() * (lineHeight + 100) / (float) (100));

        // Width used for every character at or above 0x7f; smaller ones are measured one by one.
        float chwidth = paint.measureText("张"); // 仅考虑中文字体

        if (followed > -1) {
            // 独占一行
            setLeft(parent.getLeft());
            setTop(rect[1] + rect[3]);

            rect[0] = parent.getLeft();
            rect[1] = rect[1] + rect[3];
            rect[2] = parent.getWidth();
            rect[3] = 0;

            // 计算文字行
            lines = null;
            char[] chs = text.toCharArray();
            StringBuffer sb = new StringBuffer();
            int index = 0;

            int lineLeft = rect[0];

            // Guarantees room for at least one glyph when the width left is narrower than the text
            // size.
            if (rect[2] < paint.getTextSize()) rect[2] = (int) (paint.getTextSize() + 1);
            float maxw = rect[2];

            float cw;
            while (index < chs.length) {
                // Carriage returns are dropped. A newline ends the line, even when it is empty,
                // and later lines start at the parent's left with its full width.
                if (chs[index] == '\r') {
                    index++;
                } else {
                    if (chs[index] == '\n') {
                        TextLineBean line = new TextLineBean();
                        line.str = sb.toString();
                        line.offset = lineLeft;
                        add(line);

                        lineLeft = parent.getLeft();
                        sb.delete(0, sb.length());
                        maxw = parent.getWidth();
                        height += lh;
                        index++;
                    } else {
                        if (chs[index] < 0x007f)
                            cw = paint.measureText(chs, index, 1);
                        else
                            cw = chwidth;

                        // maxw is the width still free on the line; a character that does not fit
                        // starts the next line, which is then charged its width.
                        if (cw > maxw) {
                            TextLineBean line = new TextLineBean();
                            line.str = sb.toString();
                            line.offset = lineLeft;
                            add(line);

                            lineLeft = parent.getLeft();
                            sb.delete(0, sb.length());
                            sb.append(chs[index]);

                            maxw = parent.getWidth() - cw;
                            height += lh;
                            index++;
                        } else {
                            sb.append(chs[index]);
                            index++;
                            maxw = maxw - cw;
                        }
                    }
                }
            }
            if (sb.length() > 0) {
                TextLineBean line = new TextLineBean();
                line.str = sb.toString();
                line.offset = lineLeft;
                add(line);
                height += lh;
            }
            // Height is the number of lines times lh.
            setHeight(height);
        } else {
            // continue parent's direction
            setLeft(rect[0]);
            setTop(rect[1]);

            // Inline placement as in Component.layout; lines are not rebuilt here, so paint draws
            // the whole text on one line when they are null.
            rect[0] = rect[0] + getWidth();
            rect[2] = rect[2] - getWidth();
            if (rect[3] < 1)
                rect[3] = getHeight();
            else {
                if (parent.gravity == 1) {
                    rect[3] = getHeight();
                } else {
                    rect[3] = Math.max(getHeight(), rect[3]);
                }
            }
        }

        // Moves the cursor below the text with an empty, full-width line; empty text leaves height
        // 0 and the cursor where the first branch put it.
        if (height > 0) {
            rect[0] = parent.getLeft();
            rect[1] = rect[1] + rect[3] + height;
            rect[2] = parent.getWidth();
            rect[3] = 0;
        }
    }

    private void add(TextLineBean line) {
        if (lines == null)
            lines = new Vector<TextLineBean>();
        lines.add(line);
    }

    public void paint(Canvas canvas, RectF rect) {
        // The first baseline sits one text size plus the descent below the top.
        float baseline = getTop() + paint.getTextSize() + paint.descent();
        int lh = (int) (paint.getTextSize() * (lineHeight + 100) / (float) (100));

        if (lines != null) {
            // Lines above the area are skipped but still advance the baseline; the first line
            // below it ends drawing.
            for (int i = 0; i < lines.size(); i++) {
                if (baseline < rect.top) // 越界之上
                {
                    baseline += lh;
                    continue;
                } else if (baseline > rect.bottom)
                    return;

                canvas.drawText(lines.elementAt(i).str, lines.elementAt(i).offset, baseline, paint);
                baseline += lh;
            }
        } else {
            canvas.drawText(text, getLeft(), baseline, paint);
        }
    }


    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        // Any colour whose RGB is white becomes opaque white, whatever its alpha; other colours
        // keep their alpha.
        this.textColor = (textColor & 0x00FFFFFF) == 0x00FFFFFF ? (0x00FFFFFF | 0xFF000000) : textColor;
        paint.setColor(this.textColor);
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
        paint.setTextSize(textSize);
    }

    public String getText() {
        return text;
    }

    /**
     * Lines are built in layout, so new text shows only after the next layout.
     */
    public void setText(String text) {
        this.text = text;
    }

    public void setBold(boolean bold) {
        paint.setFakeBoldText(bold);
    }

    protected String getName() {
        return "RT";
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        Component parent = this.parent;
        while (parent != null) {
            buf.append("	");
            parent = parent.parent;
        }
        buf.append(getName()).append(": ");
        buf.append("[").append(rect[0]).append(", ").append(rect[1]).append(", ").append(rect[2]).append(", ").append(rect[3]).append("] ");
        buf.append(text);

        return buf.toString();
    }

    public int makePages(Vector<Integer> pages, int height, int start) {
        int rest = start;
        int txh = (int) (paint.getTextSize());
        int lh = (int) (paint.getTextSize() * (lineHeight + 100) / (float) (100));
        int txh2 = txh + lh;

        // A single line, or text never wrapped, stays on the page if the space left exceeds the
        // text size, otherwise it starts a page at its top; each placed line uses lh.
        if (lines == null || (lines.size() > 0 && lines.size() == 1)) {
            if ((rest) > (txh)) {
                rest = rest - lh;
            } else {
                pages.add(getTop());
                rest = height - lh;
            }
        } else {

            // 多行
            int size = lines.size();
            int top = getTop();

            // Each line needs the text size plus lh to stay. With page 800, size 32, lh 57 and 100
            // left, the first line leaves 43, so the next starts a page at its own top with 743
            // left.
            for (int i = 0; i < size; i++) {
                if ((rest) > (txh2)) {
                    rest = rest - lh;
                } else {
                    pages.add(top);
                    rest = height - lh;
                }

                top = top + lh;
            }
        }
        return rest;
    }
}
