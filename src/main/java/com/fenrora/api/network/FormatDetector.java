package com.fenrora.api.network;

import android.util.SparseArray;

import com.fenrora.api.FormatType;
import com.fenrora.util.TextUtils2;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Detect the file type for the input file by its extension
 */
public class FormatDetector {

    /**
     * Keys are String.hashCode() of the dotted extension, not the text itself. Two extensions with
     * equal hashes would share one slot, and the later put would win.
     */
    final static SparseArray<FormatType> FORMAT_BY_HASH = new SparseArray<FormatType>();
    static {
        FORMAT_BY_HASH.put(".txt".hashCode(), FormatType.TXT);
        FORMAT_BY_HASH.put(".epub".hashCode(), FormatType.EPUB);
        FORMAT_BY_HASH.put(".umd".hashCode(), FormatType.UMD);
        FORMAT_BY_HASH.put(".pdf".hashCode(), FormatType.PDF);
        FORMAT_BY_HASH.put(".mobi".hashCode(), FormatType.MOBI);
        FORMAT_BY_HASH.put(".doc".hashCode(), FormatType.DOC);
        FORMAT_BY_HASH.put(".docx".hashCode(), FormatType.DOCX);
        FORMAT_BY_HASH.put(".djvu".hashCode(), FormatType.DJVU);
        FORMAT_BY_HASH.put(".chm".hashCode(), FormatType.CHM);
        FORMAT_BY_HASH.put(".zip".hashCode(), FormatType.ZIP);
        FORMAT_BY_HASH.put(".rar".hashCode(), FormatType.RAR);
        FORMAT_BY_HASH.put(".jpeg".hashCode(), FormatType.JPEG);
        FORMAT_BY_HASH.put(".png".hashCode(), FormatType.PNG);
        FORMAT_BY_HASH.put(".jpg".hashCode(), FormatType.JPG);
        FORMAT_BY_HASH.put(".gif".hashCode(), FormatType.GIF);
        FORMAT_BY_HASH.put(".xls".hashCode(), FormatType.XLS);
        FORMAT_BY_HASH.put(".xlsx".hashCode(), FormatType.XLSX);
        FORMAT_BY_HASH.put(".htm".hashCode(), FormatType.HTM);
        FORMAT_BY_HASH.put(".html".hashCode(), FormatType.HTML);
        FORMAT_BY_HASH.put(".xhtml".hashCode(), FormatType.XHTML);
        FORMAT_BY_HASH.put(".ttf".hashCode(), FormatType.TTF);

        // BookOpener cuts ".aikan" and ".origi" from paths by removing six characters, so these
        // extensions must keep that length.
        FORMAT_BY_HASH.put(".store".hashCode(), FormatType.AIKAN_STORE);
        FORMAT_BY_HASH.put(".aikan".hashCode(), FormatType.KUAIKAN);
        FORMAT_BY_HASH.put(".origi".hashCode(), FormatType.ORIGINAL);
    }

    /**
     * Get the file type from the file
     * 
     * @param src the source file
     */
    public static FormatType getFormat(File src) {
        return getFormat(src.getAbsolutePath());
    }

    /**
     * Get the file type from the file path
     * 
     * @param path the path
     * @return the file type
     */
    public static FormatType getFormat(String path) {
        return findFormat(TextUtils2.getFileExtension(path));
    }

    /**
     * Builds a new set on every call, so getAllExtensions can add to it without changing later
     * results. Keep this list in step with the cases in isReadable.
     */
    public static Set<String> getReadableExtensions() {
        Set<String> set = new HashSet<String>();
        set.add(".txt");
        set.add(".epub");
        set.add(".umd");
        set.add(".zip");
        set.add(".rar");
        return set;
    }

    /**
     * Matching is exact on the hash, so the text must include the dot and be lower case: ".TXT" or
     * "txt" gives UNKNOW. A null argument throws NullPointerException.
     */
    static FormatType findFormat(String dotLowerCaseExt) {
        FormatType result = FORMAT_BY_HASH.get(dotLowerCaseExt.hashCode());
        if (result == null) {
            result = FormatType.UNKNOW;
        }
        return result;
    }

    /**
     * @return the supported extensions
     */
    public static Set<String> getAllExtensions() {
        Set<String> set = getReadableExtensions();
        set.add(".htm");
        set.add(".html");
        set.add(".xhtml");
        set.add(".png");
        set.add(".jpg");
        set.add(".jpeg");
        set.add(".gif");
        return set;
    }
    
    /**
     * @param file the file
     * @return whether the file is a folder or a readable file
     */
    public static boolean isOpenable(File file) {
        // A directory always counts as openable, whatever its name.
        if(file.isDirectory()) {
            return true;
        }
        return isReadable(file.getAbsolutePath());
    }
    
    /**
     * @param file the file
     * @return whether the file is a image file 
     */
    public static boolean isImageFile(File file) {
        return isImagePath(file.getAbsolutePath());
    }

    /**
     * @param path the path
     * @return whether the file is a readable file
     */
    public static boolean isReadable(String path) {
        FormatType format = getFormat(path);
        // These are the same five types that getReadableExtensions lists.
        switch (format) {
            case TXT:
            case EPUB:
            case UMD:
            case RAR:
            case ZIP: {
                return true;
            }
            default: {
                return false;
            }
        }
    }
    
    /**
     * @param path the path
     * @return whether the file is a image file
     */
    public static boolean isImagePath(String path) {
        FormatType format = getFormat(path);
        // Every other format, including UNKNOW, falls through to false.
        switch (format) {
            case JPEG: 
            case JPG:
            case PNG:
            case GIF: {
                return true;
            }
        }
        return false;
    }

}
