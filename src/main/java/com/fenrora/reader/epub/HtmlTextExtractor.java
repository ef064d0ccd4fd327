/*
 * Pulls the visible text out of an XHTML stream in one pass with TolerantXmlParser. Text before
 * <body> is discarded when the body opens. Inside the body, <br> adds one newline and <p> adds
 * two, and each non-blank text node is appended as it comes. Blank nodes are dropped. getText
 * returns the result of the last extract call.
 */
package com.fenrora.reader.epub;

import com.fenrora.util.TolerantXmlParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HtmlTextExtractor {
    /**
     * Set at <body> and not cleared at the start of extract.
     */
    private boolean inBody = false;
    private StringBuffer text = new StringBuffer();

    /**
     * Treats the empty string as blank, so empty text nodes are skipped.
     */
    private boolean isBlank(String text) {
        boolean result = true;
        for (char c : text.toCharArray()) {
            // 全角空格也认为是空格
            if ((c == '　') || (c == ' ') || (c == '\t') || (c == '\r') || (c == '\n')) {
                result = true;
            } else {
                result = false;
                break;
            }
        }
        return result;
    }

    public String getText() {
        return text.toString();
    }

    public void extract(InputStream stream) throws IOException, XmlPullParserException {
        // Clears the text left over from any earlier extract.
        text.delete(0, text.length());

        XmlPullParser parser = new TolerantXmlParser();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "utf-8"), 8192);
        parser.setInput(reader);

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tagName = parser.getName().toLowerCase();
                    if (!inBody) {
                        if ("body".equals(tagName)) {
                            // Drops any head text, such as a <title>, collected before the body.
                            text.delete(0, text.length());
                            inBody = true;
                        }
                        break;
                    }

                    if ("br".equals(tagName)) {
                        text.append("\n");
                    } else if ("p".equals(tagName)) {
                        // Blocks like <p> are marked on their opening tag only, so
                        // "<p>A</p><p>B</p>" yields "\n\nA\n\nB".
                        text.append("\n\n");
                    }
                    break;

                case XmlPullParser.TEXT:
                    String txt = parser.getText();
                    // A node of only spaces, tabs, line breaks or full-width spaces is dropped,
                    // including the spacing between inline elements.
                    if (!isBlank(txt)) {
                        text.append(txt);
                    }
                    break;
            }
            eventType = parser.next();
        }
    }
}
