/*
 * Turns the asynchronous chapter-body fetch of an AkBookService into a blocking call. loadAndWait
 * runs goChapter on a new thread, then waits on locker until a callback sets notified. On success
 * with non-empty content, a handler runnable writes the body as UTF-8 to TEMP/bookId/cId, which is
 * where AikanHelper reads it. The runnable then calls bookBodyPrepare and marks the service ready.
 * Each callback path ends by setting notified and notifying locker, so the waiter is also released
 * on failure.
 */
package com.fenrora.reader;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import cn.tormedex.sdk.AkBookInfo;
import cn.tormedex.sdk.AkBookService;
import cn.tormedex.sdk.AkListenerCall;

import com.fenrora.core.util.PathHolder;
import com.fenrora.util.RandomFile;
import com.fenrora.v1.view.AvToast;
import com.tormedex.bean.CatelogInfo;

import java.util.ArrayList;

public class AikanService {
    private AkBookService bookService;
    private AkBookInfo bookInfo, chapterinfo = null;
    private ArrayList<CatelogInfo> chapterLists = null;
    private Context mContext;
    /**
     * Guards notified and is the monitor that loadAndWait waits on and the callbacks notify.
     */
    private Object locker = new Object();
    // Set under locker before each notify, so a notify that comes before the wait is not lost.
    private boolean notified = false;
    private boolean isReady = false;
    private Handler handler;

    public AikanService(Context mContex, AkBookInfo mBook) {
        mContext = mContex;
        bookService = new AkBookService(mContext);
        bookInfo = mBook;
        // The Handler binds to the looper of the constructing thread, so the write, the prepare
        // call and the failure toast all run there.
        handler = new Handler();
        // Binding failure only shows a toast, and a completed bind needs no action.
        bookService.bind(new AkListenerCall() {

            @Override
            public void onFail(int requestTag, String errorMsg) {
                Toast.makeText(mContext, "绑定服务出错！", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onComplete(int requestTag, int resultTag, Object info) {
            }
        });
    }

    public boolean loadAndWait(final AkBookInfo book, final int action) {
        // Cleared before the fetch starts, so a notify left over from an earlier load cannot
        // release this wait.
        notified = false;
        new Thread(new Runnable() {

            @Override
            public void run() {
                goChapter(book, action);
            }

        }).start();
        // Waiting here on the thread whose looper the handler uses would keep the posted runnables
        // from running, so call this from another thread.
        synchronized (locker) {
            try {
                // The loop skips waiting if a callback already set the flag, and it waits again
                // after a spurious wakeup.
                while (!notified) {
                    locker.wait();
                }
            } catch (Exception e) {
                // An interrupt ends the wait before any callback has arrived.
                e.printStackTrace();
            }
        }
        // True is returned on every path, including failure and interruption, so the result does
        // not report whether the chapter loaded.
        return true;
    }

    final void goChapter(AkBookInfo info, final int action) {
        // Cleared before each fetch and set again only after a successful write and prepare.
        isReady = false;
        bookService.bookBodyGet(info.bookId, info.cId, action, new AkListenerCall() {

            @Override
            public void onFail(int requestTag, final String errorMsg) {
                // Failure reporting is posted to the handler, and the waiter is released only
                // after the toast call.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AvToast.makeText(mContext, errorMsg);
                        synchronized (locker) {
                            notified = true;
                            locker.notify();
                        }
                    }
                });
            }

            @Override
            public void onComplete(int requestTag, int resultTag, Object info) {
                // Only result 1 with non-empty content is written and prepared; anything else
                // only notifies locker.
                if (1 == resultTag) {
                    // With result tag 1, info is cast to AkBookInfo.
                    final AkBookInfo result = (AkBookInfo) info;
                    if (result != null && !TextUtils.isEmpty(result.cContent)) {
                        // The stored book info is replaced by the result, so bookBodyPrepare below
                        // uses the ids the service returned.
                        bookInfo = result;
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    // Uses the same cache path pattern that AikanHelper reads.
                                    RandomFile.write(PathHolder.TEMP + result.bookId + "/" + result.cId,
                                            result.cContent.getBytes("UTF-8"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // A failed write still releases the waiter, but skips the
                                    // prepare call and leaves isReady false.
                                    synchronized (locker) {
                                        notified = true;
                                        locker.notify();
                                    }
                                    return;
                                }
                                int mAction = action;
                                // Action 1 is passed to bookBodyPrepare as 2, and any other value
                                // passes through unchanged, for example 3 stays 3.
                                if (1 == mAction) {
                                    mAction = 2;
                                }
                                System.out.println(bookService + ", " + bookInfo);
                                bookService.bookBodyPrepare(bookInfo.bookId, bookInfo.cId, mAction);
                                isReady = true;
                                synchronized (locker) {
                                    notified = true;
                                    locker.notify();
                                }
                            }
                        });
                        // Returning here skips the fallback notify below, because the posted
                        // runnable does the notifying on this path.
                        return;
                    }
                }
                // Reached when the result tag is not 1, or when the result is null or has empty
                // content.
                synchronized (locker) {
                    notified = true;
                    locker.notify();
                }
            }
        });
    }
}
