/*
 * Shared constants: network timeouts, result codes for handler messages, bundle and intent keys,
 * encoding codes, service actions, analytics event names and activity request codes.
 */
package com.fenrora.api;

public interface BaseConstants {
	/**
	 * Timeouts in milliseconds: 20 s to connect, 40 s for socket reads.
	 */
	int CONNECTION_TIMEOUT = 20 * 1000;
	int SOCKET_TIMEOUT = 40 * 1000;
	

	public static final int REQUEST_CODE_WEBVIEW = 8;

	/**
	 * Message what codes that AsyncScanner.onScanned posts; the NO_DATA ones carry no object,
	 * RECEIVED_RESULT carries the result list and the others carry a string.
	 */
	public static final int RECEIVED_RESULT = 100;
	public static final int RECEIVED_RESULT_NO_DATA = 101;
	public static final int RECEIVED_RESULT_FOR_STRING = 102;
	public static final int ERROR_RESULT = 103;
	public static final int ERROR_RESULT_NO_DATA = 104;
	public static final int ERROR_RESULT_ANOTHER_NO_DATA = 105;

	public static final String PARAMS_ACCEPT = "*/*"; 

	public static final String HOLDER = "holder";
	public static final String BASE_URI = "base-uri";
	public static final String HREF = "href";
	public static final String TOP_LIST = "top-list";
	public static final String BOOK_SOURCE = "book-source";
	public static final String DOWNLOAD_BUNDLE_TAG = "download-bundle";
	public static final String EPUB_ENTRY = "epub-entry";
	public static final String EPUB_LINK = "epub-link";
	public static final String USER_AGENT = "user-agent";
	
	/**
	 * Request code 101, the same number as RECEIVED_RESULT_NO_DATA.
	 */
	public static final int REQUEST_CODE_FILESORT = 101;
	
	public static final String AVREC = "avrec";
	
	/**
	 * -1 stands for an unknown encoding, and the known ones are 1 to 3.
	 */
	public static final int ENCODE_UNKNOW = -1;
	public static final int ENCODE_GBK = 0X01;
	public static final int ENCODE_UNICODE = 0X02;
	public static final int ENCODE_UTF8 = 0X03;
	public static final String ACTION_DOWNLOAD_SERVICE = "com.fenrora.service.library.download";
	public static final String ACTION_DOWNLOAD_NETDISK_SERVICE = "com.fenrora.service.adisk.download";
	/**
	 * Request code 0xC9, which is 201.
	 */
	public static final int ADISK_REQUEST_ADDUSER = 0xC9;

	
	// 统计事件
	public static final String ANALYTICS_TXT = "read_txt";
	public static final String ANALYTICS_SEARCH = "search";
	public static final String ANALYTICS_EPUB = "read_epub";
	public static final String ANALYTICS_OPEN_STORE = "open_store";
	public static final String ANALYTICS_DOWNLOAD = "download";
	public static final String ANALYTICS_SCANBOOKS = "scanbooks";
	public static final String ANALYTICS_UPDATE = "update";
	public static final String ANALYTICS_ADISK = "adisk";
	public static final String ANALYTICS_ADISK_DOWNLOAD = "adisk_download";
	public static final String ANALYTICS_LISTEN_BOOK = "listen_book";
	
	// activity 传参
	public static final String INTENT_PARAMS_ACTIVITY_TITLE = "activity_title";
	
	/**
	 * Request codes in hex: 0x0a is 10, 0x0f is 15 and 0x14 is 20.
	 */
	public static final int ACCOUNT_REQUEST_CODE =0x0a;
	// 分享来源代号
	public static final int SHARE_REQUEST_CODE =0x0f;
	public static final int SCAN_CONDI_REQUEST_CODE =0x14;
	
	
	
	
	
}
