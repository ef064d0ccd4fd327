/*
 * Reader for text books built on ReaderActivity. It adds bookmark and search buttons, and an
 * auto-read button when readerView allows it. It builds the menu items and creates a TextPageView
 * reader plus a TtsController for the opened book. Bookmarks and reopening move the reader to a
 * stored offset.
 */
package com.fenrora.core;

import android.os.Bundle;

import com.fenrora.api.FormatType;
import com.fenrora.reader.TextPageView;
import com.fenrora.reader.bean.MarkPointBean;
import com.fenrora.util.TtsController;
import com.dravirio.log.AppLog;

public class TextReaderActivity extends ReaderActivity {
	
	@Override
	protected void initBackButton() {
		super.initBackButton();

		initAddBookmarkButton();
		initSearchButton();

		if (readerView.canAutoRead()) {
			initAutoReadButton();
		}
	}

	@Override
	protected void openBookmark(MarkPointBean mark) {
		// The position is set before prefetch, so prefetch works from the new offset.
		reader.setPosition(mark.offset);
		reader.prefetch();
	}

	@Override
	protected void reopenBook(String path, int position) {
		// reopen comes before setPosition so the position applies to the newly opened file, and
		// the view is redrawn after both.
		reader.reopen(path);
		reader.setPosition( position);
		AppLog.logVerbose("ReaderAcivity",
				"================================>lastReadPosition:"
						+ position);
		refreshReaderView();
	}

	@Override
	protected void initViews() {
		super.initViews();
		addBrightnessItem();
		addRotateItem();
		addSelectItem();
		addTranslateItem();
		addListenItem();
		if ((book.getType() == FormatType.UMD)
				|| (book.getType() == FormatType.KUAIKAN)) {
			addCatalogueItem(false);
		} else {
			addCatalogueItem(true);
		}
		addJumpItem();
		addFontItem();
		addThemeItem();
		addMoreItem();
	}

	@Override
	protected void openFile(String path, int position) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// book and config must already be set by super.onCreate. ttsPlayer is built after reader
		// because it takes that reader.
		reader = new TextPageView(this, book.getFilePath(),
				book.getBookName(), config);
		ttsPlayer = new TtsController(this, reader,readerView);
		initSpeakerPanel();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	protected void onStart() {
		super.onStart();
		AppLog.logDebug("info", "TextReaderActivity--- onStart() ");

	}
}
