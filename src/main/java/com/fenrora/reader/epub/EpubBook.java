/*
 * Opens an EPUB archive and builds its chapter list lazily. The first isReady() call runs load(),
 * which finds the OPF through META-INF/container.xml or a name scan. load() parses the OPF with
 * OpfParser to get the guide entries, cover and NCX path, then appends each NCX entry whose href
 * is not already listed. Chapters are read through getEntry and openStream, which cut '#'
 * fragments and reopen the ZipFile after a failure. analyzeEntries runs ChapterEntry.analyze, and
 * exportEntry copies an entry and its links to disk. Most failures are printed and turn into null
 * results or an unready book instead of exceptions.
 */
package com.fenrora.reader.epub;

import android.text.TextUtils;

import com.fenrora.util.ArchiveEntryReader;
import com.fenrora.util.FileUtils;
import com.fenrora.util.TolerantXmlParser;
import com.dravirio.log.AppLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import org.amse.ys.zip.LocalFileHeader;
import org.amse.ys.zip.ZipFile;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EpubBook {
    /**
     * loadStarted is set at the start of load() and needsLoad is cleared only at its end. A load
     * that throws is therefore never retried, and isReady then stays false.
     */
    private boolean needsLoad = true;
    private boolean loadStarted = false;
    private ZipFile zip;
    private String path = "";
    private String opfPath = null;
    private OpfParser opf = null;
    private ArrayList<ChapterEntry> entries = new ArrayList<ChapterEntry>();
    private String baseDir = "";
    /**
     * Holds the archive length in bytes, truncated to int in load().
     */
    private int fileSize = 0;

    public EpubBook(String path) {
        this.path = path;
        zip = new ZipFile(this.path);
    }

    /**
     * Returns the full-path attribute of the first <rootfile> in container.xml. If that file has
     * no <rootfile>, or the file is absent, it returns the first archive entry ending in ".opf",
     * and otherwise "content.opf". The path parameter is overwritten as a loop variable.
     */
    private String findOpfPath(String path) throws IOException, XmlPullParserException {
        if (zip.entryExists("META-INF/container.xml")) {
            XmlPullParser parser = new TolerantXmlParser();
            BufferedReader reader = new BufferedReader(new InputStreamReader(openStream("META-INF/container.xml"), "utf-8"), 8192);
            try {
            parser.setInput(reader);

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tagName = parser.getName().toLowerCase();
                        if ("rootfile".equals(tagName)) {
                            String result = parser.getAttributeValue("", "full-path");
                            // Returning here still runs the finally block, so the reader is
                            // closed.
                            return result;
                        }
                        break;

                    case XmlPullParser.TEXT:
                        break;
                }
                eventType = parser.next();
            }
            } finally {
                reader.close();
            }
        }
        // search and return .opf entry
        for (LocalFileHeader entry : zip.getArchiveEntries()) {
            path = entry.getEntryName();
            if (path.endsWith(".opf")) {
                return path;
            }
        }
        return "content.opf";
    }

    private void load() {
        try {
            loadStarted = true;

            fileSize = (int) (new File(path).length());

            opfPath = findOpfPath(path);
            // baseDir keeps the trailing slash, so "OEBPS/content.opf" gives "OEBPS/". A
            // root-level OPF leaves baseDir empty. Every OPF and NCX href is prefixed with it.
            int index = opfPath.lastIndexOf('/');
            if (index > -1) {
                baseDir = opfPath.substring(0, index + 1);
            }
            opf = new OpfParser(baseDir);
            InputStream opfStream = openStream(opfPath);
            try {
                opf.parseOpf(entries, opfStream);
            } finally {
                if (opfStream != null) {
                    opfStream.close();
                }
            }

            // Guide hrefs from the OPF go in first, so they stay at the front of entries. NCX
            // entries are added only for hrefs not seen yet, compared as exact strings with
            // fragments included.
            Hashtable<String, String> usedEntries = new Hashtable<String, String>();
            for (int i = 0, cnt = entries.size(); i < cnt; ++i) {
                ChapterEntry entry = entries.get(i);
                usedEntries.put(entry.getHref(), entry.getHref());
            }

            NcxParser ncx = new NcxParser(baseDir);
            // Uses "toc.ncx" (with no baseDir) when the OPF names no NCX item.
            InputStream ncxStream = openStream(opf.getNcxPath());
            ArrayList<ChapterEntry> ncxEntries;
            try {
                ncxEntries = ncx.parseNavigation(ncxStream);
            } finally {
                if (ncxStream != null) {
                    ncxStream.close();
                }
            }
            for (int i = 0, cnt = ncxEntries.size(); i < cnt; i++) {
                ChapterEntry entry = ncxEntries.get(i);
                if (!usedEntries.containsKey(entry.getHref())) {
                    usedEntries.put(entry.getHref(), entry.getHref());
                    entries.add(entry);
                }
            }
            usedEntries.clear();

            // Reached only when every step above succeeded.
            needsLoad = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An index of -1 analyzes every entry, and any other value analyzes only that one. The first
     * exception ends the loop, so the entries after it keep their default type.
     */
    public void analyzeEntries(int index) {
        for (int i = 0, cnt = entries.size(); i < cnt; i++) {
            if ((index == -1) || (index == i)) {
                try {
                    ChapterEntry entry = entries.get(i);
                    entry.analyze(this);
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    public void exportChapter(int index, String path) {
        ChapterEntry entry = getEntry(index);
        exportEntry(entry, path);
    }

    /**
     * Output names are plain concatenation, so path must end with its own separator. Only names
     * that pass staysBelowBase are written. The entry is written under its href without the '#'
     * fragment, the name openStream reads.
     */
    public void exportEntry(ChapterEntry entry, String path) {
        String href = entry.getHref();
        int index = href.indexOf('#');
        if (index > -1) {
            href = href.substring(0, index);
        }
        if (staysBelowBase(href)) {
            ArchiveEntryReader.writeStreamToFile(path + href, openStream(href));
        }
        Vector<String> links = entry.getLinks();
        for (int i = 0, cnt = links.size(); i < cnt; i++) {
            if (staysBelowBase(links.elementAt(i))) {
                ArchiveEntryReader.writeStreamToFile(path + links.elementAt(i), openStream(links.elementAt(i)));
            }
        }
    }

    /**
     * Tracks directory depth over parts split on '/' or '\'. "a/../b.css" goes 1, 0, 1 and passes,
     * while "../b.css" or "a/../../b" drops below zero and is rejected. Empty and "." parts are
     * skipped, so a leading '/' adds no depth.
     */
    private static boolean staysBelowBase(String name) {
        if (name == null) {
            return false;
        }
        int depth = 0;
        for (String part : name.split("[/\\\\]")) {
            if ("..".equals(part)) {
                if (--depth < 0) {
                    return false;
                }
            } else if ((part.length() > 0) && !".".equals(part)) {
                depth++;
            }
        }
        return true;
    }

    /**
     * Only the first call triggers load(), and later calls just report state. The result is true
     * only after a completed load that produced at least one entry.
     */
    public boolean isReady() {
        if (!loadStarted) {
            load();
        }
        return !needsLoad && (entries.size() > 0);
    }

    /**
     * Sizes the array from the entry header and fills it in 4096-byte reads. If the stream ends
     * early, the remaining bytes stay zero. Any exception, such as a missing entry, gives null.
     */
    public byte[] readBytes(String path) {
        byte[] result = null;
        try {
            LocalFileHeader header = zip.getEntry(path);
            int size = (int) header.getTotalSize();

            result = new byte[size];

            int pos = 0;
            byte[] buf = new byte[4096];

            InputStream stream = openStream(header.getEntryName());
            try {
                while (size > 0) {
                    int len = stream.read(buf);
                    if (len < 1) {
                        break;
                    }
                    System.arraycopy(buf, 0, result, pos, len);
                    size -= len;
                    pos += len;
                }
            } finally {
                stream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * An out-of-range index, including -1, gives null.
     */
    public ChapterEntry getEntry(int index) {
        ChapterEntry entry = null;
        if ((index > -1) && (index < getEntryCount())) {
            entry = entries.get(index);
        }
        return entry;
    }

    /**
     * Needs load() to have run, since opf is set there. The fallback is the first archive name
     * containing "cover." with an image extension, scanned through a separate ZipFile; the name
     * is matched lowercased and returned as stored.
     */
    public String getCoverPath() {
        String coverPath = opf.getCoverPath();
        if (TextUtils.isEmpty(coverPath)) {
            coverPath = null;
            ZipFile zipFile = new ZipFile(path);
            for (LocalFileHeader entry : zipFile.getArchiveEntries()) {
                String name = entry.getEntryName().toLowerCase();
                if ((name.indexOf("cover.") > -1) && (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".gif"))) {
                    coverPath = entry.getEntryName();
                    break;
                }
            }
        }
        return coverPath;
    }

    /**
     * Compares against entry hrefs as exact strings, fragment included. The first match wins, and
     * null is returned when nothing matches or href is null.
     */
    public String getTitleOf(String href) {
        String text = null;
        if (href != null) {
            for (int i = 0, cnt = entries.size(); i < cnt; i++) {
                ChapterEntry entry = entries.get(i);
                if (href.equals(entry.getHref())) {
                    text = entry.getTitle();
                    break;
                }
            }
        }
        return text;
    }

    /**
     * Returns the length captured in load(), or 0 before load() has run.
     */
    public long getSize() {
        return fileSize;
    }

    /**
     * Any exception, such as an index past the end, is swallowed and gives null.
     */
    public InputStream openStream(int chapter) {
        InputStream result = null;
        try {
            String path = entries.get(chapter).getHref();

            int index = path.indexOf('#');
            while (index > -1) {
                path = path.substring(0, index);
                index = path.indexOf('#');
            }

            result = openStream(path);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Cuts the name at its first '#', so "ch1.xhtml#p3" opens "ch1.xhtml". If opening throws, a
     * new ZipFile is built from path and the open is tried once more. Null is returned when that
     * retry throws an IOException.
     */
    public InputStream openStream(String path) {
        AppLog.logWarn("EFile", "path: " + path);
        int index = path.indexOf('#');
        while (index > -1) {
            path = path.substring(0, index);
            index = path.indexOf('#');
        }
        AppLog.logWarn("EFile", "name: " + path);

        InputStream stream = null;
        try {
            if (zip == null) {
                zip = new ZipFile(this.path);
            }
            stream = zip.getInputStream(path);
        } catch (Exception e) {
            e.printStackTrace();

            zip = new ZipFile(this.path);
            try {
                stream = zip.getInputStream(path);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return stream;
    }

    public int getEntryCount() {
        return entries.size();
    }

    public ArrayList<ChapterEntry> getEntries() {
        return entries;
    }

    /**
     * Rebuilds the archive handle if it is null. openStream uses the same handle.
     */
    public ZipFile getZipFile() {
        if (zip == null) {
            zip = new ZipFile(path);
        }
        return zip;
    }

    public String getPath() {
        return path;
    }

    /**
     * Builds one "type - title - href" line per entry, each ending in CRLF.
     */
    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        for (int i = 0, cnt = entries.size(); i < cnt; i++) {
            ChapterEntry entry = entries.get(i);

            result.append(entry.getType()).append(" - ");
            result.append(entry.getTitle()).append(" - ");
            result.append(entry.getHref()).append("\r\n");
        }
        return result.toString();
    }
}
