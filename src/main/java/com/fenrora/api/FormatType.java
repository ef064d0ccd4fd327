/*
 * Formats that FormatDetector assigns by extension; unmatched extensions map to UNKNOW.
 */
package com.fenrora.api;

public enum FormatType {
    TXT, EPUB, UMD, PDF, MOBI, DOC, DOCX, DJVU, CHM, ZIP, RAR, JPEG, PNG, JPG, GIF, XLS, XLSX, HTM, HTML, XHTML, TTF,

    KUAIKAN, AIKAN_STORE,
    // unknow format
    UNKNOW,

    ORIGINAL
}
