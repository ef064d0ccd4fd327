/*
 * Shows a paged list of comments for one book, identified by the intent's "BookId" and "Title"
 * extras. onCreate builds the list, sends the first request and shows a loading animation.
 * Pull-to-refresh resets to page one, and load-more asks for the next page. loadComments is the
 * single request path: on success it parses the JSON, replaces or appends adapter items depending
 * on pageNumber, advances pageNumber, and turns off load-more on the last page. The top bar action
 * opens SendCommentActivity for a result, and a RESULT_OK return triggers a refresh.
 */
package com.fenrora.creation;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.adisk.net.HttpHelper;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.creation.adapter.CommentAdapter;
import com.fenrora.creation.bean.CommentBean;
import com.fenrora.res.ThemeManager;
import com.fenrora.synchro.SynchroApi;
import com.fenrora.view.PullRefreshListView;
import com.dravirio.log.AppLog;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * 作品评论列表
 */
public class ParticularsCommentActivity extends AbsActivity implements PullRefreshListView.PullRefreshListener {
    /**
     * Next page to request; it rises only after a page with at least one comment arrives, so a
     * failed or empty fetch asks for the same page again.
     */
    private int pageNumber = 1;// 页数
    private int bookId;
    private RelativeLayout emptyView;
    private String bookTitle;

    private CommentAdapter adapter;

    private PullRefreshListView listView;
    /**
     * Assigned only in showLoading, yet both request callbacks read it.
     */
    private RelativeLayout loadingView;
    private AnimationDrawable loadingAnimation;

    /**
     * 加载评论
     */
    private void loadComments() {
        // The URL is writeBookUrl, the book id, then "/comments?p=" and the page; book 42, page 2
        // gives writeBookUrl + "42/comments?p=2".
        HttpHelper.getJson(ParticularsCommentActivity.this, SynchroApi.writeBookUrl + bookId + "/comments?p=" + pageNumber, new HttpHelper.SuccessCallback() {

            @Override
            public void onSuccess(String response) {
                AppLog.logDebug("mmm", response);
                JsonObject json = new JsonParser().parse(response).getAsJsonObject();
                JsonElement commentsList = json.get("comments");
                String commentsListString = commentsList.toString();
                Gson gson = new Gson();
                JsonElement totalElement = json.get("comment_count");
                JsonElement pageElement = json.get("page");
                JsonElement totalPageElement = json.get("total_page");
                // Load-more is switched off when the returned page equals total_page (page 3 of 3)
                // or when comment_count is 0; onRefresh switches it back on.
                if (totalPageElement.getAsInt() == pageElement.getAsInt() || totalElement.getAsInt() == 0) {
                  listView.setPullLoadEnable(false);
                }
                ArrayList<CommentBean> list = gson.fromJson(commentsListString, new TypeToken<ArrayList<CommentBean>>() {
                }.getType());
               
                if (list != null && list.size() > 0) {
                    hideEmptyView();
                    // Page 1 replaces the adapter's items so a refresh does not duplicate earlier
                    // comments; later pages are appended.
                    if (pageNumber == 1) {
                        adapter.setItems(list, true);
                        listView.stopRefresh();
                    } else {
                        adapter.addItems(list);
                        listView.stopLoadMore();
                    }
                    adapter.notifyDataSetChanged();
                    pageNumber++;
                } else {
                    showEmptyView();
                }
                if (loadingView.getVisibility() == View.VISIBLE) {
                    hideLoading();
                }
                // Both stop calls run whichever branch was taken, so neither the header nor the
                // footer stays in its loading state.
                listView.stopRefresh();
                listView.stopLoadMore();

            }

        }, new HttpHelper.FailureCallback() {

            @Override
            public void onFailure(int status_code) {
                if (loadingView.getVisibility() == View.VISIBLE) {
                    hideLoading();
                }
                // pageNumber was not advanced on failure, so it still tells whether a refresh or a
                // load-more was in progress.
                if (pageNumber == 1) {
                    listView.stopRefresh();
                } else {
                    listView.stopLoadMore();
                }
            }

        });
    }

    /**
     * The views are looked up on every call. The field is kept so hideEmptyView can hide the view
     * later, and it stays null until this method first runs.
     */
    private void showEmptyView() {
        emptyView = (RelativeLayout) findViewById(R.id.emptyView);
        emptyView.setVisibility(View.VISIBLE);
        ImageView iv_icon = (ImageView) findViewById(R.id.iv_empty_icon);
        iv_icon.setImageResource(R.drawable.empty_shelf);
        ThemeManager.applyItemBackground(iv_icon);
        TextView tv_text = (TextView) findViewById(R.id.tv_empty_text);
        tv_text.setText("还没有人评论，快来发表你的看法吧");
    }

    private void showLoading() {
        loadingView = (RelativeLayout) findViewById(R.id.pullrefresh_loading);
        loadingView.setVisibility(View.VISIBLE);
        ImageView load_iv_icon = (ImageView) findViewById(R.id.loading_drawable);
        ThemeManager.setBackgroundBgColor(loadingView);
        // The cast requires the layout to give loading_drawable an AnimationDrawable.
        loadingAnimation = (AnimationDrawable) load_iv_icon.getDrawable();
        loadingAnimation.start();
    }

    /**
     * Depends on showLoading having already set loadingAnimation and loadingView.
     */
    private void hideLoading() {
        loadingAnimation.stop();
        loadingView.setVisibility(View.GONE);
    }

    public void hideEmptyView() {
        if (emptyView != null) {
            if (emptyView.getVisibility() == View.VISIBLE) {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setViewColor() {

    }

    @Override
    protected void loadView() {
        setContentView(R.layout.pullrefresh_listview_single);
        setTitle("《" + bookTitle + "》讨论区");
        setThreeTopBarTitle("评论");
        listView = (PullRefreshListView) findViewById(R.id.pullrefresh_listview);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true);
        listView.setPullRefreshListViewListener(this);
        listView.setDividerHeight(5);
        ArrayList<CommentBean> list = new ArrayList<CommentBean>();
        // Starts empty; items arrive through setItems or addItems in the success callback.
        adapter = new CommentAdapter(this, R.layout.creation_particulars_comment, list);
        adapter.bindList(listView);

    }

    @Override
    public void onRefresh() {
        // With the page reset to 1, the next success replaces the list instead of appending to it.
        pageNumber = 1;
        listView.setPullLoadEnable(true);
        loadComments();
    }

    @Override
    public void onLoadMore() {
        loadComments();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK return reloads from page one, whatever the request code.
        if (resultCode == RESULT_OK) {
            onRefresh();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bookTitle = getIntent().getStringExtra("Title");
        // Falls back to 0 when the extra is absent, and that value then goes into the request URL.
        bookId = getIntent().getIntExtra("BookId", 0);
        loadView();
        // The request is sent before showLoading runs; the callbacks hide the loading view only
        // when it is visible.
        loadComments();
        showLoading();
    }

    @Override
    protected void onTopThreeBarClick(View v) {
        Intent intent = new Intent(this, SendCommentActivity.class);
        intent.putExtra("BookId", bookId);
        // Request code 100 is never checked in onActivityResult; only the result code matters
        // there.
        startActivityForResult(intent, 100);
    }
}
