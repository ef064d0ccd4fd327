/*
 * Reads an OPF package document in one pass. It takes the NCX path and the cover image path from
 * the manifest, and appends a ChapterEntry for each titled guide <reference> to the caller's list.
 * Hrefs are prefixed with baseDir, the folder of the OPF. Results are read through getNcxPath and
 * getCoverPath after parseOpf returns. ncxPath starts as "toc.ncx", so a manifest with no NCX item
 * still yields a name.
 */
package com.fenrora.reader.epub;

import com.fenrora.util.TolerantXmlParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OpfParser {
    /**
     * Holds the id named by <meta name="cover">. Once it is set, manifest items are matched by
     * that id instead of by the id "cover".
     */
    private String metaCoverId = null;
    private String coverPath = null;

    private String ncxPath = "toc.ncx";
    private String baseDir = "";

    public OpfParser(String baseDir) {
        this.baseDir = baseDir;
    }

    private String attribute(XmlPullParser parser, String attr) {
        return parser.getAttributeValue("", attr);
    }

    /**
     * @return the coverPath
     */
    public String getCoverPath() {
        return coverPath;
    }

    public static void main(String[] args) {
    }

    public void parseOpf(ArrayList<ChapterEntry> entries, InputStream input) throws IOException, XmlPullParserException {
        XmlPullParser parser = new TolerantXmlParser();
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, "utf-8"), 8192);
        parser.setInput(reader);

        int eventType = parser.getEventType();
        Hashtable<String, String> itemTable = new Hashtable<String, String>();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tagName = parser.getName().toLowerCase();
                    if ("meta".equals(tagName)) {
                        // Only a <meta> named "cover" sets the cover id, so the last such
                        // meta wins. It only affects <item>s that come after it.
                        if ("cover".equals(attribute(parser, "name"))) {
                            metaCoverId = attribute(parser, "content");
                        }
                    } else if ("item".equals(tagName)) {
                        itemTable.put(attribute(parser, "id"), baseDir + attribute(parser, "href"));
                        if ("application/x-dtbncx+xml".equals(attribute(parser, "media-type"))) {
                            ncxPath = attribute(parser, "href");
                            // An href starting with '/' is kept as is. Any other href is joined to
                            // baseDir, so "toc.ncx" under "OEBPS/" becomes "OEBPS/toc.ncx".
                            if ((ncxPath != null) && !ncxPath.startsWith("/")) {
                                ncxPath = baseDir + ncxPath;
                            }
                        } else if (metaCoverId != null) {
                            if (metaCoverId.equals(attribute(parser, "id"))) {
                                coverPath = baseDir + attribute(parser, "href");
                            }
                        } else if ("cover".equals(attribute(parser, "id"))) {
                            coverPath = baseDir + attribute(parser, "href");
                        }
                    } else if ("reference".equals(tagName)) {
                        String title = attribute(parser, "title");
                        String href = attribute(parser, "href");
                        // A reference missing either title or href is skipped. Its href is
                        // prefixed with baseDir and keeps any fragment.
                        if ((title != null) && (href != null)) {
                            ChapterEntry entry = new ChapterEntry(baseDir);
                            entry.setTitle(title);
                            entry.setHref(baseDir + href);
                            entries.add(entry);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    tagName = parser.getName().toLowerCase();
                    break;
                case XmlPullParser.TEXT:
                    break;
            }
            eventType = parser.next();
        }
    }

    public String getNcxPath() {
        return ncxPath;
    }

}
