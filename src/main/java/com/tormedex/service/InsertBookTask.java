package com.tormedex.service;

import android.content.Context;

import com.tormedex.bean.BookInfo;
import com.tormedex.util.AppPrefs;
import com.tormedex.util.AssetUtils;
import com.tormedex.util.DbUtils;
import com.tormedex.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.tormedex.sdk.AkListenerProgress;

/**
 * 内置书籍入库（放上书架）：assets/dz_data/books.json 中的 [{"bookid","bookname","author","coverurl"}]，只做一次
 */
public class InsertBookTask implements Runnable {
    private final Context context;
    private final long delay;
    private final AkListenerProgress listener;

    public InsertBookTask(Context context, long delay) {
        this.context = context;
        this.delay = delay;
        this.listener = null;
    }

    public InsertBookTask(Context context, AkListenerProgress listener) {
        this.context = context;
        this.delay = 0L;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            if (delay > 0) {
                Thread.sleep(delay);
            }
            String text = AssetUtils.readAsset(context, "dz_data/books.json");
            JSONArray books = text == null ? new JSONArray() : new JSONArray(text);
            for (int i = 0; i < books.length(); i++) {
                BookInfo book = new BookInfo();
                book.parseJSON(books.getJSONObject(i));
                book.isdefautbook = 2;
                book.isAddBook = 2;
                book.time = System.currentTimeMillis();
                if (DbUtils.findBook(context, book.bookid) == null) {
                    DbUtils.insertBook(context, book);
                }
                if (listener != null) {
                    listener.progress(i + 1, books.length());
                }
            }
            AppPrefs.getInstance(context).putBoolean("is.book.init", true);
        } catch (Exception e) {
            LogUtil.logException(e);
        }
    }
}
