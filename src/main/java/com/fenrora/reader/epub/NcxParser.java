/*
 * Turns an NCX stream into a flat list of ChapterEntry objects, one per <navPoint>, in document
 * order. A stack of open entries makes each <content src> and <text> label attach to the innermost
 * open navPoint, and to its parent again once a nested one closes. src values are URL-decoded when
 * they contain '%' and are prefixed with baseDir.
 */
package com.fenrora.reader.epub;

import com.fenrora.util.TolerantXmlParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NcxParser {
    private String baseDir = "";

    public NcxParser(String baseDir) {
        this.baseDir = baseDir;
    }

    /**
     * Decoding runs only when '%' is present, and a failed decode keeps the raw value.
     * getAttributeValue gives null for a missing attribute, so a <content> without src throws
     * here.
     */
    private String decodedAttribute(XmlPullParser parser, String attr) {
        String result = parser.getAttributeValue("", attr);
        if (result.indexOf('%') > -1) {
            try {
                result = URLDecoder.decode(result, "UTF-8");
            } catch (Exception e) {
            }
        }
        return result;
    }

    public ArrayList<ChapterEntry> parseNavigation(InputStream stream) throws IOException, XmlPullParserException {
        XmlPullParser parser = new TolerantXmlParser();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "utf-8"), 8192);
        parser.setInput(reader);

        int eventType = parser.getEventType();
        // A placeholder, so a <content> or <text> seen before any <navPoint> is set on an entry
        // that is never returned.
        ChapterEntry entry = new ChapterEntry(baseDir);
        // Holds the last text node seen inside a navPoint. Because </text> follows the label text,
        // the label is what setTitle receives.
        String text = "";
        ArrayList<ChapterEntry> entries = new ArrayList<ChapterEntry>();
        ArrayList<ChapterEntry> openEntries = new ArrayList<ChapterEntry>();
        boolean inNavPoint = false;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch(eventType) {
                case XmlPullParser.START_TAG:
                    String tagName = parser.getName().toLowerCase();
                    if ("navpoint".equals(tagName)) {
                        inNavPoint = true;
                        entry = new ChapterEntry(baseDir);
                        openEntries.add(entry);
                        entries.add(entry);
                    } else if ("content".equals(tagName)) {
                        String href = decodedAttribute(parser, "src");
                        // With baseDir "OEBPS/" and src "ch%201.xhtml#a", the href becomes
                        // "OEBPS/ch 1.xhtml#a". The fragment is kept.
                        entry.setHref(baseDir + href);
                    }
                    break;

                case XmlPullParser.TEXT:
                    if (inNavPoint) {
                        text = parser.getText();
                    }
                    break;

                case XmlPullParser.END_TAG:
                    tagName = parser.getName().toLowerCase();
                    if ("text".equals(tagName)) {
                        entry.setTitle(text);
                    } else if ("navpoint".equals(tagName)) {
                        // Entries are added when <navPoint> opens, in document order, so a part
                        // comes before its chapters. Closing returns to the enclosing entry.
                        if (!openEntries.isEmpty()) {
                            openEntries.remove(openEntries.size() - 1);
                        }
                        // After the outermost navPoint closes, entry keeps pointing at it until
                        // the next navPoint opens.
                        if (!openEntries.isEmpty()) {
                            entry = openEntries.get(openEntries.size() - 1);
                        }
                        inNavPoint = !openEntries.isEmpty();
                    }
                    break;
            }
            eventType = parser.next();
        }
        return entries;
    }
}
