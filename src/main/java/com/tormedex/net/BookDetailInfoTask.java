/*
 * Fetches a book's details in the background and opens the detail screen on success.
 * doInBackground looks up the local book record to pick the isdefautbook flag, calls
 * DataRequestManager.getBookInfo and stores any error message in the inherited exception field.
 * onPostExecute hands the result to showResult, which shows a toast or starts BookDetailActivity,
 * then calls the base onPostExecute so the loading dialog is dismissed.
 */
package com.tormedex.net;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.tormedex.activity.BookDetailActivity;
import com.tormedex.bean.BookInfo;
import com.tormedex.bean.BookInfoResBeanInfo;
import com.tormedex.util.DbUtils;
import com.tormedex.util.LogUtil;
import com.melroro.R;
import com.iss.httpclient.core.HttpRequestException;
import com.iss.view.common.ToastUtil;

/**
 * 异步获取书籍的详细信息
 */
public class BookDetailInfoTask extends LoadingTask {

    private Activity hostActivity;

    public BookDetailInfoTask(Activity context) {
        // Back-key cancel and the loading dialog are both enabled.
        super(context, true, true);
        hostActivity = context;
    }

    /**
     * 获取网络数据.
     */
    @Override
    protected Object doInBackground(Object... params) {
        BookInfoResBeanInfo bookInfoResBeanInfo = null;
        try {
            // params[0] must be the book id String; a missing or wrong-typed argument is caught by
            // the general handler and reported through exception.
            String bookid = (String) params[0];
            BookInfo bookInfo = DbUtils.findBook(hostActivity, bookid);
            // A book not in the local database is requested with flag 1; otherwise its stored
            // isdefautbook value is sent.
            int isDefaultBook = bookInfo == null ? 1 : bookInfo.isdefautbook;
            DataRequestManager dataRequestManager = DataRequestManager.getInstance(hostActivity);
            bookInfoResBeanInfo = dataRequestManager.getBookInfo(bookid, isDefaultBook);
        } catch (HttpRequestException e) {
            exception = e.getMessage();
            LogUtil.error(e);
        } catch (Exception e) {
            exception = e.getMessage();
            LogUtil.error(e);
        }
        return bookInfoResBeanInfo;
    }

    protected void showResult(BookInfoResBeanInfo bookInfoResBeanInfo) {
        // A failed request shows the network toast and skips the result checks, but the base
        // onPostExecute must still run to dismiss the dialog and mark the task finished.
        if (this.exception != null) {
            LogUtil.warn("GetBookDetaiInfoDataTask", exception);
            ToastUtil.showToast(hostActivity, R.string.net_work_notcool, Toast.LENGTH_SHORT);
            exception = null;
            super.onPostExecute(bookInfoResBeanInfo);
            return;
        }
        // Only status "0" with both the book info bean and its detail bean present opens the
        // detail screen; every other outcome shows the request-failed toast.
        if (bookInfoResBeanInfo != null && bookInfoResBeanInfo.getPublicBean() != null
                && !TextUtils.isEmpty(bookInfoResBeanInfo.getPublicBean().getStatus())
                && "0".equals(bookInfoResBeanInfo.getPublicBean().getStatus())) {
            if (bookInfoResBeanInfo.getBookInfoBean() != null && bookInfoResBeanInfo.getBookInfoBean().getBookDetailInfoResBean() != null) {
                Intent intent = new Intent(hostActivity, BookDetailActivity.class);
                intent.putExtra("bookInfoBean", bookInfoResBeanInfo.getBookInfoBean());
                hostActivity.startActivity(intent);
            } else {
                ToastUtil.showToast(hostActivity, R.string.request_data_failed, Toast.LENGTH_SHORT);
            }
        } else {
            ToastUtil.showToast(hostActivity, R.string.request_data_failed, Toast.LENGTH_SHORT);
        }
        super.onPostExecute(bookInfoResBeanInfo);
    }

    @Override
    protected void onPostExecute(Object result) {
        // doInBackground returns either a BookInfoResBeanInfo or null, so this cast holds.
        BookInfoResBeanInfo bookInfoResBeanInfo = (BookInfoResBeanInfo) result;
        showResult(bookInfoResBeanInfo);
    }

}
