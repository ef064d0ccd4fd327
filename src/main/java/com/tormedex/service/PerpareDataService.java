package com.tormedex.service;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.tormedex.bean.BookInfo;
import com.tormedex.bean.CatelogInfo;
import com.tormedex.bean.PreLoadResBean;
import com.tormedex.net.DataRequestManager;
import com.tormedex.pay.Observer;
import com.tormedex.pay.PayCallback;
import com.tormedex.pay.bean.Action;
import com.tormedex.pay.mapping.UtilDalreren;
import com.tormedex.util.AppPrefs;
import com.tormedex.util.DbUtils;
import com.tormedex.util.LogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 阅读服务：章节下载、付费章节购买、预加载
 */
public class PerpareDataService extends Service {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private int prepareId = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    synchronized int nextPrepareId() {
        return ++prepareId;
    }

    /**
     * 登录结果：成功时记下已登录，之后启动不再隐式登录
     */
    public static void handleLoginResult(Context context, Activity activity, Map map, int type, String from) {
        boolean ok = map != null && "true".equals(String.valueOf(map.get("result")));
        LogUtil.debug(from + " result: " + ok + " " + map);
        if (ok) {
            AppPrefs.getInstance(context).putBoolean("isIcitLogin", true);
        }
    }

    /**
     * 下载章节：免费或已购买的直接保存；需付费的交给支付，未付费时失败
     */
    public void loadChapter(final BookInfo book, final CatelogInfo catelog, ChapterLoadParams params, final LoadListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
                try {
                    PreLoadResBean.PreLoadChapter chapter = fetch(book, catelog, false);
                    if (chapter != null && "1".equals(chapter.getIspay()) && TextUtils.isEmpty(chapter.getContent())) {
                        if (!buy(book, catelog)) {
                            listener.onLoadFail("本章需付费，未完成支付", false);
                            return;
                        }
                        chapter = fetch(book, catelog, true);
                    }
                    if (chapter == null || TextUtils.isEmpty(chapter.getContent())) {
                        listener.onLoadFail("获取章节失败", catelog.isAvailable());
                        return;
                    }
                    ChapterDataHelper.saveContent(PerpareDataService.this, catelog, chapter.getContent());
                    listener.onFinish();
                } catch (Exception e) {
                    LogUtil.logException(e);
                    listener.onLoadFail("网络不给力", catelog.isAvailable());
                }
            }
        });
    }

    /**
     * 后台下载一章（仅免费或已购买的）
     */
    public void preloadChapter(final BookInfo book, final CatelogInfo catelog, Activity activity) {
        if (book == null || catelog.isAvailable() || "1".equals(catelog.ispay)) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    PreLoadResBean.PreLoadChapter chapter = fetch(book, catelog, false);
                    if (chapter != null && !TextUtils.isEmpty(chapter.getContent())) {
                        ChapterDataHelper.saveContent(PerpareDataService.this, catelog, chapter.getContent());
                    }
                } catch (Exception e) {
                    LogUtil.logException(e);
                }
            }
        });
    }

    /**
     * 预加载当前章节之后的免费章节（最多3章）
     */
    public void prepareBook(final BookInfo book, int id, Activity activity, ChapterLoadParams params) {
        if (book == null || TextUtils.isEmpty(book.currentCatelogId)) {
            return;
        }
        CatelogInfo current = DbUtils.findCatelog(this, book.bookid, book.currentCatelogId);
        if (current == null) {
            return;
        }
        List<?> next = DbUtils.findAvailableCatelogs(this, current, 4);
        if (next != null) {
            for (Object o : next) {
                preloadChapter(book, (CatelogInfo) o, activity);
            }
        }
    }

    private PreLoadResBean.PreLoadChapter fetch(BookInfo book, CatelogInfo catelog, boolean bought) throws Exception {
        DataRequestManager manager = DataRequestManager.getInstance(this);
        PreLoadResBean res = bought ? manager.getPreLoad2(book, catelog.catelogid, "1")
                : manager.getPreLoad(book, catelog.catelogid, "1", null);
        if (res == null || res.getPublicBean() == null || !"0".equals(res.getPublicBean().getStatus())
                || res.getChapterList() == null) {
            return null;
        }
        for (PreLoadResBean.PreLoadChapter c : res.getChapterList()) {
            if (catelog.catelogid.equals(c.getChapterId())) {
                return c;
            }
        }
        return null;
    }

    /**
     * 购买一章，等待支付结果
     */
    private boolean buy(BookInfo book, CatelogInfo catelog) throws InterruptedException {
        final Object lock = new Object();
        final boolean[] result = {false, false};
        Map<String, String> params = new HashMap<>();
        params.put("bookId", book.bookid);
        params.put("chapterId", catelog.catelogid);
        Observer observer = new Observer(this, new PayCallback() {
            @Override
            public void onSuccess(int status, Map map) {
                synchronized (lock) {
                    result[0] = true;
                    result[1] = true;
                    lock.notifyAll();
                }
            }

            @Override
            public void onFail(Map map) {
                synchronized (lock) {
                    result[1] = true;
                    lock.notifyAll();
                }
            }
        }, Action.SINGLECHAPTER);
        UtilDalreren.getDefault(this).executeByCode(this, params, Action.SINGLECHAPTER.ordinal(), observer);
        synchronized (lock) {
            while (!result[1]) {
                lock.wait();
            }
        }
        return result[0];
    }
}
