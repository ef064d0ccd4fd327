/*
 * Shows the user's own written books in a paged list and opens the editor to create a new one.
 * loadView builds the list and adapter and starts the loading animation, then loadFirstPage
 * fetches the first page, sorts it by newest update and hides the animation. Each onLoadMore calls
 * loadPage with the page counter, which appends that page and advances the counter. Both fetches
 * read "books" and "has_more" from the JSON and pass has_more to setPullLoadEnable to switch the
 * footer on or off. Coming back from the editor with result code 100 resets the counter and
 * reloads the first page.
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
import com.fenrora.creation.adapter.BookAdapter;
import com.fenrora.creation.bean.BookBean;
import com.fenrora.res.ThemeManager;
import com.fenrora.synchro.SynchroApi;
import com.fenrora.v1.view.ToastHelper;
import com.fenrora.view.PullRefreshListView;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Comparator;

public class MyProductionActivity extends AbsActivity implements
        PullRefreshListView.PullRefreshListViewListener {

    private PullRefreshListView listView;
    private RelativeLayout loadingView;
    private AnimationDrawable loadingAnim;
    private RelativeLayout emptyView;

    private BookAdapter adapter;
    /**
     * Next page to request on load-more; it starts at 2 because page one comes from loadFirstPage,
     * which sends no p parameter.
     */
    private int page = 2;

    /**
     * Fetches one page and appends its books to what the adapter already holds, unlike
     * loadFirstPage, which hands the adapter a fresh list.
     */
    private void loadPage(int pageNum) {
        String url = SynchroApi.ownWriteBooksUrl + "?p=" + pageNum;
        HttpHelper.getJson(this, url, new HttpHelper.SuccessCallback() {
            @Override
            public void onSuccess(String result) {
                JsonObject obj = new JsonParser().parse(result)
                        .getAsJsonObject();
                JsonElement bookElement = obj.get("books");
                JsonElement hasMoreElement = obj.get("has_more");
                Gson gson = new Gson();
                ArrayList<BookBean> books = gson.fromJson(
                        bookElement.toString(),
                        new TypeToken<ArrayList<BookBean>>() {
                        }.getType());
                // has_more must be present in the response; its value decides whether the footer
                // can trigger another onLoadMore.
                boolean hasMore = gson.fromJson(hasMoreElement, boolean.class);
                listView.setPullLoadEnable(hasMore);
                if (null != books && books.size() > 0) {
                    adapter.addItems(books);
                    adapter.notifyDataSetChanged();
                }
                // The counter moves on after every successful response, even when the page held no
                // books, so the next load asks for the following page.
                page++;
                listView.stopLoadMore();
            }

        }, new HttpHelper.FailureCallback() {

            @Override
            public void onFailure(int status) {
                // On failure the counter is left alone, so the next load-more retries the same
                // page; stopLoadMore ends the footer's loading state on both paths.
                ToastHelper.show(MyProductionActivity.this, "内容加载失败，请重新尝试");
                listView.stopLoadMore();
            }
        });

    }

    /**
     * Requests the base URL with no page parameter and treats the result as the whole list,
     * showing the empty view when it holds no books.
     */
    private void loadFirstPage() {
        HttpHelper.getJson(this, SynchroApi.ownWriteBooksUrl,
                new HttpHelper.SuccessCallback() {
                    @Override
                    public void onSuccess(String result) {
                        JsonObject obj = new JsonParser().parse(result)
                                .getAsJsonObject();
                        JsonElement bookElement = obj.get("books");
                        JsonElement hasMoreElement = obj.get("has_more");
                        Gson gson = new Gson();
                        ArrayList<BookBean> books = gson.fromJson(
                                bookElement.toString(),
                                new TypeToken<ArrayList<BookBean>>() {
                                }.getType());
                        boolean hasMore = gson.fromJson(hasMoreElement,
                                boolean.class);
                        listView.setPullLoadEnable(hasMore);
                        if (null != books && books.size() > 0) {
                            hideEmptyView();
                            adapter.setItems(books, true);
                            Comparator<BookBean> comparator = new Comparator<BookBean>() {

                                @Override
                                public int compare(BookBean lhs, BookBean rhs) {
                                    // Sorts newest first: with lhs updated at 100 and rhs at 250
                                    // the result is 150, which is positive, so rhs comes before
                                    // lhs.
                                    return (int) (rhs.getUpdateTime() - lhs
                                            .getUpdateTime());
                                }

                            };
                            adapter.sortItems(comparator);
                            adapter.notifyDataSetChanged();
                        } else {
                            showEmptyView();
                        }
                        // Hides the loading view only while it is still visible; a reload from
                        // onActivityResult finds it already gone and skips hideLoading.
                        if (loadingView.getVisibility() == View.VISIBLE) {
                            hideLoading();
                        }
                    }
                }, new HttpHelper.FailureCallback() {

                    @Override
                    public void onFailure(int status) {
                        // A failed first load shows no message and no empty view; it only removes
                        // the loading animation.
                        if (loadingView.getVisibility() == View.VISIBLE) {
                            hideLoading();
                        }
                    }
                });
    }

    private void showEmptyView() {
        // emptyView is assigned only here, so it stays null until a first empty result, which is
        // why hideEmptyView checks for null.
        emptyView = (RelativeLayout) findViewById(R.id.emptyView);
        emptyView.setVisibility(View.VISIBLE);

        ImageView emptyViewImage = (ImageView) findViewById(R.id.iv_empty_icon);
        emptyViewImage.setImageResource(R.drawable.empty_shelf);
        ThemeManager.applyImageFilter(emptyViewImage);

        TextView emptyViewText = (TextView) findViewById(R.id.tv_empty_text);
        emptyViewText.setText("空空如也，快来创建你自己的作品吧");
    }

    private void showLoading() {
        // loadingView and loadingAnim are assigned here, and the callbacks in loadFirstPage read
        // them, so onCreate calls loadView (which ends with showLoading) before loadFirstPage.
        loadingView = (RelativeLayout) findViewById(R.id.pullrefresh_loading);
        loadingView.setVisibility(View.VISIBLE);
        ImageView loadingViewImage = (ImageView) findViewById(R.id.loading_drawable);
        ThemeManager.setBackgroundBgColor(loadingView);
        // The cast requires the loading ImageView's drawable to be an AnimationDrawable.
        loadingAnim = (AnimationDrawable) loadingViewImage.getDrawable();
        loadingAnim.start();
    }

    private void hideLoading() {
        loadingAnim.stop();
        loadingView.setVisibility(View.GONE);
    }

    public void hideEmptyView() {
        if (emptyView != null) {
            if (emptyView.getVisibility() == View.VISIBLE) {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * load view.
     * */
    @Override
    protected void loadView() {
        setContentView(R.layout.pullrefresh_listview_single);
        setTitle("我的作品");
        setThreeTopBarTitle("添加新作品");

        listView = (PullRefreshListView) findViewById(R.id.pullrefresh_listview);
        // Load-more stays off until the first response reports has_more; pull-to-refresh stays
        // off, and onRefresh does nothing.
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);
        listView.setDividerHeight(50);
        listView.setDrawSelectorOnTop(true);
        listView.setPullRefreshListViewListener(this);
        listView.setSelector(R.drawable.list_selector_white);

        listView.initHeader();
        listView.initFooter();
        adapter = new BookAdapter(MyProductionActivity.this,
                R.layout.creation_myproduction_item);
        adapter.bindList(listView);
        showLoading();
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onLoadMore() {
        loadPage(page);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result code of 100 triggers the reload; the request code is not checked.
        if (100 == resultCode) {
            // The first page is fetched again, so load-more has to continue from page 2.
            page = 2;
            loadFirstPage();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadView();
        loadFirstPage();
    }

    @Override
    protected void onTopThreeBarClick(View v) {
        super.onTopThreeBarClick(v);
        // 跳转到创作编辑页，自动新建一个作品来编辑
        Intent intent = new Intent(this, ProductionActivity.class);
        // Tells ProductionActivity to create a new production instead of editing an existing one;
        // request code 100 pairs with onActivityResult.
        intent.putExtra("isNewProduction", true);
        startActivityForResult(intent, 100);
    }

    @Override
    public void setViewColor() {
    }
}
