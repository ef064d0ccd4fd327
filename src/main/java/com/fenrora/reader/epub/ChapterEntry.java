/*
 * Holds one table-of-contents entry (title and href), built by the OPF and NCX parsers, and
 * classifies the file it points to when analyze(book) runs. An href ending in an image extension
 * is marked image-only without reading anything. A file under 100 KiB is marked as text without
 * parsing. A larger file is streamed through TolerantXmlParser, which counts body images, notes
 * non-blank text and gathers stylesheet and image names into links for exportEntry to copy.
 * analyze may change both type and href, so it must run before getType or getHref are relied on
 * for display.
 */
package com.fenrora.reader.epub;

import com.fenrora.util.TolerantXmlParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import org.amse.ys.zip.LocalFileHeader;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One chapter entry from the OPF or NCX. analyze() classifies it as text, image-only or text
 * without images, and collects the files it links to.
 */
public class ChapterEntry {
    /**
     * These are the values getType returns. TYPE_TEXT is the default, and it stays in place when
     * analyze never runs or stops early.
     */
    public final static byte TYPE_IMAGE_ONLY = 1, TYPE_TEXT_ONLY = 2, TYPE_TEXT = 3;

    private String title = "", href = "";
    private String imageSrc = null;
    private int type = TYPE_TEXT;

    /**
     * This is scan state filled by analyze. inBody turns on at the first <body> tag.
     */
    private boolean hasText = false;
    private int imageCount = 0;
    private boolean inBody = false;

    /**
     * Holds the archive names this entry depends on: <link href> values from before the body and
     * <img src> values inside it, each prefixed with baseDir.
     */
    private Vector<String> links = new Vector<String>();
    private String baseDir = "";

    public ChapterEntry(String baseDir) {
        this.baseDir = baseDir;
    }

    private String attribute(XmlPullParser parser, String attr) {
        return parser.getAttributeValue("", attr);
    }

    /**
     * Returns true when every char is one of the listed whitespace chars. It is also true for the
     * empty string, because the loop never runs.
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

    public String getTitle() {
        return title;
    }

    public void analyze(EpubBook book) throws IOException, XmlPullParserException {
        String path = href;
        // Drops the fragment, so "ch1.xhtml#s2" becomes "ch1.xhtml", which is the archive entry
        // name.
        int index = path.indexOf('#');
        if (index > -1) {
            path = path.substring(0, index);
        }

        String lowerPath = path.toLowerCase();
        // The test runs on the lowercased path, so "Cover.JPG" also counts as an image, and no
        // file is opened.
        if (lowerPath.endsWith(".png") || lowerPath.endsWith(".jpg") || lowerPath.endsWith(".jpeg") || lowerPath.endsWith(".gif")) {
            type = TYPE_IMAGE_ONLY;
            return;
        }

        // The header is used without a null check, so an href that is not in the archive makes
        // analyze throw.
        LocalFileHeader header = book.getZipFile().getEntry(path);
        long size = header.getTotalSize();
        // Files smaller than 100 * 1024 = 102400 bytes are taken as text without parsing, so their
        // links stay empty. A size of -1 (unknown) goes to the parse branch.
        if ((size > -1) && (size < 100 * 1024)) {
            type = TYPE_TEXT;
        } else {
            XmlPullParser parser = new TolerantXmlParser();
            BufferedReader reader = new BufferedReader(new InputStreamReader(book.openStream(header.getEntryName()), "utf-8"), 8 * 1024);
            try {
            parser.setInput(reader);

            int eventType = parser.getEventType();
            boolean finished = false;
            // The loop stops at the end of the document or once finished is set by the text case
            // below.
            while ((eventType != XmlPullParser.END_DOCUMENT) && !finished) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tagName = parser.getName().toLowerCase();
                        // Before <body>, only <link href> is recorded, and every other head tag is
                        // ignored.
                        if (!inBody) {
                            if ("body".equals(tagName)) {
                                inBody = true;
                            } else if ("link".equals(tagName)) {
                                String link = attribute(parser, "href");
                                if (!"".equals(link)) {
                                    if (!links.contains(link)) {
                                        links.add(baseDir + link);
                                    }
                                }
                            }
                            break;
                        }

                        // Each <img> increments the count. imageSrc keeps the last one's path,
                        // which is used for the image-only case.
                        if ("img".equals(tagName)) {
                            imageSrc = baseDir + attribute(parser, "src");
                            if (!"".equals(imageSrc)) {
                                if (!links.contains(imageSrc)) {
                                    links.add(imageSrc);
                                }
                            }
                            imageCount++;
                        } else if ("h1".equals(tagName)) {
                        } else if ("h2".equals(tagName)) {
                        } else if ("h3".equals(tagName)) {
                        } else if ("h4".equals(tagName)) {
                        } else if ("h5".equals(tagName)) {
                        } else if ("h6".equals(tagName)) {
                        } else if ("h7".equals(tagName)) {
                        }
                        break;

                    case XmlPullParser.TEXT:
                        if (inBody) {
                            if (!hasText) {
                                if (!isBlank(parser.getText())) {
                                    hasText = true;
                                }
                            } else {
                                if (!isBlank(parser.getText())) {
                                    // Reached only on a second non-blank text node. With at least
                                    // one image already seen and text present, the result can no
                                    // longer be image-only, so scanning ends early.
                                    finished = hasText && (imageCount > 0);
                                    hasText = true;
                                }
                            }
                        }
                        break;
                }
                eventType = parser.next();
            }
            } finally {
                reader.close();
            }

            type = TYPE_TEXT;

            // only 1 image && no text
            if ((imageCount == 1) && !hasText) {
                type = TYPE_IMAGE_ONLY;
                href = imageSrc;
            }

            // no images
            if (imageCount == 0) {
                type = TYPE_TEXT_ONLY;
            }
        }
    }

    /**
     * @param title the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * True when this href ends with the other entry's href. For example, "OEBPS/ch1.xhtml" matches
     * an entry whose href is "ch1.xhtml".
     */
    public boolean endsWithHref(ChapterEntry entry) {
        String hrefOfEntry = entry.getHref();
        return href.endsWith(hrefOfEntry);
    }

    /**
     * @return the href
     */
    public String getHref() {
        return href;
    }

    /**
     * @param href the href to set
     */
    public void setHref(String href) {
        this.href = href;
    }

    /**
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * Returns the live vector that exportEntry iterates.
     */
    public Vector<String> getLinks() {
        return links;
    }
}
