/*
 * Shared string keys, intent actions and integer codes used across the app. Only the values are
 * fixed here; their meaning comes from the code that reads them.
 */
package com.fenrora.api;

public class AppConstants {

    public static final String USER_AGENT_HEADER = "user-agent";
    public static final String EPUB_ENTRY_EXTRA = "epub-entry";
    public static final String BOOK_SOURCE_EXTRA = "book-source";
    public static final String DOWNLOAD_BUNDLE_EXTRA = "download-bundle";

    /**
     * BookOpener.addDownloadTask sets this action together with the app's own package to reach the
     * library download service. The NetworkFileInfo travels under DOWNLOAD_BUNDLE_EXTRA.
     */
    public static final String LIBRARY_DOWNLOAD_ACTION = "com.fenrora.service.library.download";

    /**
     * Used the same way by addAdiskDownloadTask, with the same extra key.
     */
    public static final String ADISK_DOWNLOAD_ACTION = "com.fenrora.service.adisk.download";

    public static final String ACTIVITY_TITLE_EXTRA = "activity_title";

    public static final int CONNECT_TIMEOUT = 20000;
    public static final int READ_TIMEOUT = 40000;
    public static final String ACCEPT_ALL = "*/*";

    public static final int REQUEST_CODE_100 = 100;
    public static final int REQUEST_CODE_101 = 101;
    public static final int REQUEST_CODE_102 = 102;
    public static final int REQUEST_CODE_103 = 103;
    public static final int REQUEST_CODE_104 = 104;
    public static final int REQUEST_CODE_105 = 105;

    public static final int LEVEL_10 = 10;
    public static final int LEVEL_15 = 15;
    public static final int LEVEL_20 = 20;

    public static final int FLAG_NEG_ONE = -1;

    /**
     * BookOpener compares FLAG_ONE and FLAG_TWO with byte 9 of a UMD file's header to choose the
     * text reader or the cartoon reader.
     */
    public static final int FLAG_ONE = 1;

    public static final int FLAG_TWO = 2;

    public static final int FLAG_THREE = 3;

    public static final int FLAG_EIGHT = 8;

    /**
     * Shares the value 101 with REQUEST_CODE_101, so code that matches on the number alone cannot
     * tell them apart.
     */
    public static final int REQUEST_ID_101 = 101;

    public static final int REQUEST_ID_201 = 201;

    public static final String LISTEN_BOOK_ACTION = "listen_book";
    public static final String UPDATE_ACTION = "update";
    public static final String READ_TXT_ACTION = "read_txt";
    public static final String READ_EPUB_ACTION = "read_epub";

    public static final String ADISK_SOURCE = "adisk";

    public static final String SEARCH_ACTION = "search";
    public static final String DOWNLOAD_ACTION = "download";
    public static final String ADISK_DOWNLOAD_TYPE = "adisk_download";
    public static final String OPEN_STORE_ACTION = "open_store";
    public static final String SCAN_BOOKS_ACTION = "scanbooks";

    public static final String HREF_ATTR = "href";
    /**
     * Extra key under which IntentHelper.openPersonalInfo passes the User to PersonalInfoActivity.
     */
    public static final String AVREC_EXTRA = "avrec";
    public static final String HOLDER_ATTR = "holder";
    public static final String TOP_LIST_ATTR = "top-list";
    public static final String BASE_URI_ATTR = "base-uri";
    public static final String EPUB_LINK_ATTR = "epub-link";
}
