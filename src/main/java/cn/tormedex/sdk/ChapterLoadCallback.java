/*
 * Relays a chapter load to an AkListenerCall: the start is reported as status 0 with null data,
 * and a finished load records the chapter id for the book through bookInfoSet and passes the
 * loaded chapter content with status 1.
 */
package cn.tormedex.sdk;

import android.app.Activity;

import com.tormedex.bean.BookInfo;
import com.tormedex.bean.CatelogInfo;
import com.tormedex.service.ChapterDataHelper;
import com.tormedex.service.LoadListener;

class ChapterLoadCallback extends LoadListener {
  final AkBookService bookService;
  final AkListenerCall listener;
  final String bookId;
  final CatelogInfo catelogInfo;
  final BookInfo bookInfo;

  ChapterLoadCallback(AkBookService bookService, int type, Activity context, AkListenerCall listener, String bookId, CatelogInfo catelogInfo, BookInfo bookInfo) {
    super(type, context);
    this.bookService = bookService;
    this.listener = listener;
    this.bookId = bookId;
    this.catelogInfo = catelogInfo;
    this.bookInfo = bookInfo;
  }

  @Override
  public void onFinish() {
    AkBookService.bookInfoSet(bookService.context, bookId, catelogInfo.catelogid);
    // listener is not null-checked anywhere in this class, so callers must pass one.
    listener.onComplete(0, 1, bookService.loadChapterContent(bookInfo, catelogInfo));
  }

  @Override
  public void onLoadFail(String errorInfo, boolean isCache) {
    // A failure that still has cached data counts as success once the book is updated; only an
    // uncached failure reaches onFail with the error text.
    if (isCache) {
      ChapterDataHelper.updateBook(bookService.context, bookId);
      AkBookService.bookInfoSet(bookService.context, bookId, catelogInfo.catelogid);
      listener.onComplete(0, 1, bookService.loadChapterContent(bookInfo, catelogInfo));
    } else {
      listener.onFail(0, errorInfo);
    }
  }

  @Override
  public void onStart() {
    listener.onComplete(0, 0, null);
  }
}
