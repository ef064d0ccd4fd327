/*
 * Holds one laid-out line of book text, where str separates words with "\n" and may end with a
 * "\r" word marking a paragraph's last line. calculateWordLocation turns the line into WordBean
 * positions by spreading the line's leftover width over the gaps between words, and
 * getComposingString rebuilds plain text from the same markers.
 */
package com.fenrora.reader.bean;

import android.graphics.Paint;

public class TextLineBean {

    public static final String NEWWORD = "\n";
    public static final String PARAGRAPH_END = "\r";

    // 当前行在整个文件中的位置
    public int offset = 0;

    // 当前行的文本内容
    public String str = null;

    // 当前行的字符串长度
    public float stringLength;

    // 当前行的缩进长度，大于0时需要缩进
    public float tabLength;

    public TextLineBean() {
        this.offset = 0;
        this.tabLength = 0;
    }

    public TextLineBean(int offset) {
        this.offset = offset;
        this.tabLength = 0;
    }

    public TextLineBean(int offset, String str) {
        this.offset = offset;
        this.str = str;
        this.tabLength = 0;
    }

    // 计算每个字在当前行的位置
    public WordBean[] calculateWordLocation(Paint paint, float xOffset, float maxStringLength) {
        // The width of one CJK character sets the squeeze limit. With textSize 20,
        // endPointToJustify is -15, so an overlong line is compressed by at most 15 in total
        // however far it overflows.
        float textSize = paint.measureText("安");
        // 两端对齐的临界值
        float endPointToJustify = (float) -3/ (float) 4 * textSize;
        // 原始字间距
        float blank = (float) 0;
        // 矫正后的字间距
        float realBlank = (float) 0;
        // 行的空白区间
        blank = maxStringLength - stringLength;
        realBlank = blank < endPointToJustify ? endPointToJustify : blank;
        WordBean[] words = null;
        if (str != null) {
            // 按分隔符划分字
            String[] wordStrs = str.split(NEWWORD);
            int length = wordStrs.length;
            if (length > 0) {
                // 是一段文字的最后一行，不拉伸字间距
                if (wordStrs[length - 1].equals(PARAGRAPH_END)) {
                    length--;
                    realBlank = realBlank > 0 ? 0 : realBlank;
                }

                // Example: maxStringLength 300, stringLength 270 and 4 words give blank 30, so
                // each of the 3 gaps gets 10. A single word keeps the whole blank, but no word
                // follows it, so the blank has no effect.
                if (length > 1) {
                    realBlank = (float) realBlank / (float) (length - 1);
                }

                float offset = (float) xOffset + tabLength;
                words = new WordBean[length];
                for (int i = 0; i < length; i++) {
                    words[i] = new WordBean();
                    words[i].word = wordStrs[i];
                    words[i].xOffset = offset;
                    words[i].wordWidth = paint.measureText(wordStrs[i]);
                    offset = offset + words[i].wordWidth + realBlank;
                }
            }
        }
        return words;
    }

    /**
     * Requires str to be non-null. Drops the "\n" separators, turns "\r" into a line break, and
     * adds two ideographic spaces in front of an indented line.
     */
    public String getComposingString() {
        StringBuffer buffer = new StringBuffer();
        if (tabLength > 0) {
            buffer.append("\u3000\u3000");
        }
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == NEWWORD.charAt(0)) {
                continue;
            } else if (c == PARAGRAPH_END.charAt(0)) {
                buffer.append("\r\n");
            } else {
                buffer.append(c);
            }
        }
        return buffer.toString();
    }

    @Override
    public String toString() {
        return "TxtLine [offset=" + offset + ", str=" + str + ", stringLength=" + stringLength + ", tabLength="
                + tabLength + "]";
    }

}
