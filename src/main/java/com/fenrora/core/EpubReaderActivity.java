/*
 * Reader screen for paged books: it adds its own toolbar buttons and menu items to the base
 * reader. In onCreate it builds a PagedReaderView, and bookmarks later navigate that view by
 * chapter index.
 */
package com.fenrora.core;

import android.os.Bundle;

import com.fenrora.reader.PagedReaderView;
import com.fenrora.reader.bean.MarkPointBean;
import com.fenrora.reader.epub.ChapterEntry;

public class EpubReaderActivity extends ReaderActivity  {

    @Override
    protected void initBackButton() {
        super.initBackButton();
        initAddBookmarkButton();
        initSearchButton();
        // The auto-read button is added only when the reader view reports support for it.
        if (readerView.isAutoReadSupported())
            initAutoReadButton();//添加自动阅读按钮
        initNightButton();
    }

    @Override
    protected void openBookmark(MarkPointBean bean) {
        // The bookmark's chapter field is used as an index into the paged reader's chapter list;
        // the position is set and prefetched only when that entry is non-null.
        int index=bean.chapter;
        PagedReaderView view=(PagedReaderView) reader;
        ChapterEntry chapter = view.getChapters().get(index);
        if (chapter != null) {
            reader.setPosition(index);
            reader.prefetch();
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        //添加操作按钮
        addBrightnessItem();
        addRotateItem();
        addSelectItem();
        addTranslateItem();
        addListenItem();
        addCatalogueItem(true);
        addJumpItem();
        addFontItem();
        addThemeItem();
        addMoreItem();
    }

    @Override
    public boolean isMarkPending() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An animation mode of 3 is replaced by 2 before it is applied to the view.
        if (config.animateMode == 3) {
            config.animateMode = 2;
        }
        readerView.setAnimation(config.animateMode);
        reader=new PagedReaderView(this, book.getFilePath(), book.getBookName(), config);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
