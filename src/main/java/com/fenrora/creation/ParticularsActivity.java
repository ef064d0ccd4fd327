/*
 * Shows the details of one book, passed in the intent as the parcelable "Production". The header
 * shows its metadata and tags, and the list below it shows the latest four chapters with read
 * markers. The screen also has a favorite toggle, a try-read button that opens the reader, and
 * links to the full chapter list and the discussion screen. onCreate reads the book and calls
 * loadView, which builds the header through setViewColor, starts the favorite-state fetch and
 * shows the loading animation. Every onResume reloads the read chapter IDs from the local
 * ReadRecord table and fetches the chapters again, so read markers refresh each time the user
 * comes back. favored and favoriteToggled are shared between the background favorite fetch and the
 * toggle, so once the user has toggled, a late server answer is ignored.
 */
package com.fenrora.creation;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrora.AnyviewApp;
import com.fenrora.BaseActivity;
import com.fenrora.R;
import com.fenrora.adisk.net.HttpHelper;
import com.fenrora.adisk.net.HttpUtils2;
import com.fenrora.api.BaseConstants;
import com.fenrora.api.FormatType;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.api.core.Book;
import com.fenrora.api.network.NetworkUtil;
import com.fenrora.core.OriReaderActivity;
import com.fenrora.creation.adapter.ReadChapterAdapter;
import com.fenrora.creation.adapter.TagsAdapter;
import com.fenrora.creation.bean.BookBean;
import com.fenrora.creation.bean.ChapterBean;
import com.fenrora.creation.database.CreationDbHelper;
import com.fenrora.data.HistoryManager;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.res.ThemeManager;
import com.fenrora.synchro.SynchroApi;
import com.fenrora.util.FileUtils;
import com.fenrora.v1.view.ToastHelper;
import com.fenrora.view.PullRefreshListView;
import com.dravirio.log.AppLog;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ParticularsActivity extends AbsActivity {
    private DisplayImageOptions imageOptions;
    private RelativeLayout loadingView;
    private AnimationDrawable loadingAnim;
    private PullRefreshListView chapterList;
    private BookBean book = null;
    private ImageView coverView;
    private ImageView collectButton;
    private ReadChapterAdapter chapterAdapter;
    /**
     * Chapter IDs recorded as read for this book, or null when none exist; onResume assigns it, so
     * it is still null when loadView passes it to the adapter constructor.
     */
    private int[] readChapterIds;
    /**
     * Current favorite state as the UI shows it; toggleFavorite reads it to choose between
     * removing and adding the favorite.
     */
    private boolean favored = false;
    /**
     * Set permanently on the first toggle so that loadFavoriteState's later result cannot
     * overwrite the user's choice.
     */
    private boolean favoriteToggled = false;
    private int bookId;

    /**
     * Fetches the four latest chapters, marks those found in readChapterIds and loads them into
     * the adapter; server_time is passed to setReadTime first.
     */
    private void loadChapters() {
        String url = SynchroApi.writeBookUrl + bookId
                + "/latest-chapters?count=4";
        HttpHelper.getJson(this, url, new HttpHelper.SuccessCallback() {
            @Override
            public void onSuccess(String result) {
                JsonObject obj = new JsonParser().parse(result)
                        .getAsJsonObject();
                JsonElement chapterElement = obj.get("chapters");
                // server_time must be present; getAsLong on a missing element would fail before
                // the chapters are parsed.
                JsonElement updateElement = obj.get("server_time");
                chapterAdapter.setReadTime(updateElement.getAsLong());
                Gson gson = new Gson();
                ArrayList<ChapterBean> chapterbeans = gson.fromJson(
                        chapterElement.toString(),
                        new TypeToken<ArrayList<ChapterBean>>() {
                        }.getType());
                if (null != chapterbeans && chapterbeans.size() > 0) {
                    Collections.sort(chapterbeans, new Comparator<ChapterBean>() {
                        @Override
                        public int compare(ChapterBean lhs, ChapterBean rhs) {
                            // Sorts by descending order value: with lhs 3 and rhs 7 the result is
                            // 4, so chapter 7 is listed first.
                            return rhs.getOrderValue() - lhs.getOrderValue();
                        }
                    });
                    // Each fetched chapter is compared against every stored read ID, which stays
                    // small because the request asks for only four chapters.
                    if (readChapterIds != null) {
                        for (int i = 0; i < chapterbeans.size(); i++) {
                            for (int readid = 0; readid < readChapterIds.length; readid++) {
                                if (chapterbeans.get(i).getId() == readChapterIds[readid]) {
                                    chapterbeans.get(i).setReaded(true);
                                }
                            }
                        }
                    }
                    // The adapter is updated only when chapters came back; an empty or null list
                    // leaves the previous items in place.
                    chapterAdapter.setItems(chapterbeans, true);
                    chapterAdapter.notifyDataSetChanged();
                }
                // The null check covers callbacks that might arrive before showLoading; after the
                // first load the view is gone, so later onResume reloads skip hideLoading.
                if (loadingView != null
                        && loadingView.getVisibility() == View.VISIBLE) {
                    hideLoading();
                }
            }
        }, new HttpHelper.FailureCallback() {

            @Override
            public void onFailure(int status) {
                AppLog.logDebug("mmm", "status:" + status);
                if (loadingView != null
                        && loadingView.getVisibility() == View.VISIBLE) {
                    hideLoading();
                }
            }
        });

    }

    /**
     * Fetches the full book on a new thread only to read its starred flag, then posts the icon
     * update to the main handler; an empty response leaves the button and favored unchanged.
     */
    private void loadFavoriteState() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = SynchroApi.writeBookUrl + bookId;
                String txt = HttpUtils2.getText(url);
                if (!TextUtils.isEmpty(txt)) {
                    Gson gson = new Gson();
                    BookBean mbook = gson.fromJson(txt,
                            new TypeToken<BookBean>() {
                            }.getType());
                    final boolean starred = mbook.isStarred();
                    BaseActivity.handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // Checked on the UI thread at delivery time, so a toggle made while
                            // the request was in flight wins over the server's older answer.
                            if (favoriteToggled) {
                                return;
                            }
                            favored = starred;
                            if (favored) {
                                collectButton
                                        .setImageResource(R.drawable.icon_topic_favorite);
                            } else {
                                collectButton
                                        .setImageResource(R.drawable.icon_topic_unfavorite);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Runs the request on a new thread: DELETE when the book is currently favored, an empty PUT
     * otherwise. favored and the icon change only on success, and the button is re-enabled on both
     * outcomes.
     */
    private void toggleFavorite() {
        final String url = SynchroApi.starredBookItemUrl + bookId;
        favoriteToggled = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (favored) {
                    final boolean suc = HttpUtils2.deleteRequest(url);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (suc) {
                                collectButton
                                        .setImageResource(R.drawable.icon_topic_unfavorite);
                                favored = false;
                                ToastHelper.show(ParticularsActivity.this,
                                        "取消收藏成功");
                            } else {
                                ToastHelper.show(ParticularsActivity.this,
                                        "取消收藏失败");
                            }
                            collectButton.setEnabled(true);
                        }
                    });
                } else {
                    final boolean suc = HttpUtils2.putEmpty(url);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (suc) {
                                collectButton
                                        .setImageResource(R.drawable.icon_topic_favorite);
                                ToastHelper.show(ParticularsActivity.this,
                                        "作品收藏成功");
                                favored = true;
                            } else {
                                ToastHelper.show(ParticularsActivity.this,
                                        "作品收藏失败");
                            }
                            collectButton.setEnabled(true);
                        }
                    });
                }
            }
        }).start();
    }

    private void showLoading() {
        loadingView = (RelativeLayout) findViewById(R.id.pullrefresh_loading);
        loadingView.setVisibility(View.VISIBLE);
        ImageView loadingViewImage = (ImageView) findViewById(R.id.loading_drawable);
        ThemeManager.setBackgroundBgColor(loadingView);
        loadingAnim = (AnimationDrawable) loadingViewImage.getDrawable();
        loadingAnim.start();
    }

    private void hideLoading() {
        loadingAnim.stop();
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Reads every chapter_id row for this book from ReadRecord and returns them in cursor order,
     * or null rather than an empty array when there are none; the database is opened and closed on
     * each call.
     */
    protected int[] loadReadChapterIds() {
        int[] readids = null;
        CreationDbHelper dbHelper = new CreationDbHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor ReadsCursor = db.rawQuery(
                "select * from ReadRecord where book_id=?", new String[] { ""
                        + bookId });
        int nums = ReadsCursor.getCount();
        if (nums > 0) {
            readids = new int[nums];
            // The row count sizes the array, so the loop reads exactly that many rows, advancing
            // the cursor after each one.
            ReadsCursor.moveToFirst();
            for (int i = 0; i < nums; i++) {
                int readid = ReadsCursor.getInt(ReadsCursor
                        .getColumnIndex("chapter_id"));
                readids[i] = readid;
                ReadsCursor.moveToNext();
            }
        }
        ReadsCursor.close();
        db.close();
        dbHelper.close();
        return readids;
    }

    @Override
    protected void loadView() {
        setContentView(R.layout.creation_particulars_activity);
        // book must already be set, which onCreate does before calling loadView.
        setTitle(book.getTitle());
        setThreeTopBarTitle("讨论区");

        chapterList = (PullRefreshListView) findViewById(R.id.pullrefresh_listview);

        chapterList.setPullRefreshEnable(false);
        chapterList.setPullLoadEnable(false);
        chapterList.initHeader();
        chapterList.setFooterDividersEnabled(true);
        // setViewColor assigns collectButton and coverView and adds the list header. It must run
        // after chapterList is found and before the cover load and loadFavoriteState use those
        // views.
        setViewColor();
        // coverView is assigned inside setViewColor, so the cover can only be loaded after that
        // call; an empty cover URL skips the image request.
        if (!TextUtils.isEmpty(book.getCover()))
            ImageLoader.getInstance().displayImage(book.getCover(), coverView,
                    imageOptions);
        
        chapterAdapter = new ReadChapterAdapter(this,
                R.layout.creation_manage_item, bookId, readChapterIds, true,
                book.getTitle());
        chapterAdapter.bindList(chapterList);
        loadFavoriteState();
        showLoading();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
        case R.id.particulars_collect:
            // The button is disabled right after the thread starts; since onClick runs on the UI
            // thread, the callback posted through runOnUiThread that re-enables it cannot run
            // before this line.
            if (NetworkUtil.isNetworkAvailable(ParticularsActivity.this)) {
                toggleFavorite();
                collectButton.setEnabled(false);
            } else {
                ToastHelper.show(ParticularsActivity.this, "请检查网络状态");
            }
            break;
        case R.id.particulars_try_read:
            String filepath;
            // The history record and the Book are keyed by the path "<bookId>.origi".
            filepath = bookId + ".origi";
            ReaderHistoryBean history = HistoryManager
                    .getOriginalRecordByPath(ParticularsActivity.this, filepath);
            if (history == null) {
                // No stored history exists yet, so a new record is built with 100 * 1024 = 102400
                // and UTF-8, no last read file and an update time of -1.
                history = new ReaderHistoryBean(filepath, 100 * 1024, BaseConstants.ENCODE_UTF8);
                history.setBookName(book.getTitle());
                history.setLastReadFile(null);
                history.setUpdatetime(-1);
            }
            String lastReadFile = null;
            // If saving fails, the error is only printed; lastReadFile stays null and the reader still
            // opens.
            try {
                HistoryManager.saveOriginalRecord(ParticularsActivity.this,
                        history);
                lastReadFile = history.getLastReadFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
            ((AnyviewApp) getApplication()).setCurrentBook(new Book(
                    FormatType.ORIGINAL, filepath, book.getTitle(), true,
                    lastReadFile));
            Intent readerIntent = new Intent(this, OriReaderActivity.class);
            // The reader is started at the position from the history record, which was either
            // loaded or newly built.
            readerIntent.putExtra("lastposition", history.getLastReaderPosition());
            startActivity(readerIntent);
            break;
        case R.id.view_all_chapters:
            Intent intent = new Intent(ParticularsActivity.this,
                    ChapterListActivity.class);
            // ChapterListActivity receives the id and title under the keys "BookId" and
            // "BookTitle".
            intent.putExtra("BookId", bookId);
            intent.putExtra("BookTitle", book.getTitle());
            startActivity(intent);
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        book = (BookBean) getIntent().getParcelableExtra("Production");
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        book = (BookBean) getIntent().getParcelableExtra("Production");
        // The intent must carry a non-null "Production" extra; bookId is taken from it before
        // loadView and every request uses it.
        this.bookId = book.getId();

        // Cover images are cached in memory and on disk, and EXIF orientation is taken into
        // account.
        imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true).build();
        loadView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here makes chapters read in the reader show as read when the user returns to
        // this screen.
        readChapterIds = loadReadChapterIds();
        loadChapters();
    }

    @Override
    protected void onTopThreeBarClick(View v) {
        super.onTopThreeBarClick(v);
        Intent intent = new Intent(ParticularsActivity.this,
                ParticularsCommentActivity.class);
        intent.putExtra("Title", book.getTitle());
        intent.putExtra("BookId", this.bookId);
        startActivity(intent);
    }

    /**
     * Inflates the header, fills in every book field, wires the click listeners and adds the
     * header to chapterList. Calling it a second time would add another header.
     */
    @Override
    public void setViewColor() {
        View headerView = getLayoutInflater().inflate(
                R.layout.creation_particulars_header, null);
        TextView titleView = (TextView) headerView
                .findViewById(R.id.creation_info_title);
        TextView introductionView = (TextView) headerView
                .findViewById(R.id.creation_info_introduction);
        TextView updateView = (TextView) headerView
                .findViewById(R.id.creation_info_updateTime);
        TextView noTagView = (TextView) headerView.findViewById(R.id.none_tags);
        GridView tagGrid = (GridView) headerView
                .findViewById(R.id.creation_production_tags);
        TextView authorView = (TextView) headerView
                .findViewById(R.id.creation_info_author);
        TextView numofwordView = (TextView) headerView
                .findViewById(R.id.creation_info_numofwords);
        TextView viewView = (TextView) headerView
                .findViewById(R.id.creation_info_view);
        TextView favourView = (TextView) headerView
                .findViewById(R.id.creation_info_favour);
        TextView commentView = (TextView) headerView
                .findViewById(R.id.creation_info_comments);
        TextView chapterView = (TextView) headerView
                .findViewById(R.id.tv_chapter_count);
        RelativeLayout readAllView = (RelativeLayout) headerView
                .findViewById(R.id.view_all_chapters);

        TextView tryReadView = (TextView) findViewById(R.id.particulars_try_read);

        tryReadView.setOnClickListener(this);

        collectButton = (ImageView) findViewById(R.id.particulars_collect);
        collectButton.setOnClickListener(this);
        coverView = (ImageView) headerView.findViewById(R.id.production_cover);
        titleView.setText(book.getTitle());
        introductionView.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(book.getSummary())) {
            introductionView.setText("该作品无简介");
        } else {
            introductionView.setText(book.getSummary());
        }
        if (book.isFinished()) {
            Drawable dw = getResources().getDrawable(
                    R.drawable.story_state_finished);
            dw.setBounds(0, 0, dw.getMinimumWidth(), dw.getMinimumHeight());
            titleView.setCompoundDrawables(null, null, dw, null);
        } else {
            Drawable dw = getResources().getDrawable(
                    R.drawable.story_state_writting);
            dw.setBounds(0, 0, dw.getMinimumWidth(), dw.getMinimumHeight());
            titleView.setCompoundDrawables(null, null, dw, null);
        }
        // getUpdateTime is in seconds and is multiplied by 1000L to give milliseconds, so 1,000
        // becomes 1,000,000.
        updateView.setText("最近更新："
                + FileUtils.formatDateTime(book.getUpdateTime() * 1000L));

        // getTagsName must not be null; an empty list shows the "no tags" text instead of the
        // grid.
        if (book.getTagsName().size() > 0) {
            noTagView.setVisibility(View.GONE);
            tagGrid.setVisibility(View.VISIBLE);
            TagsAdapter tagAdapter = new TagsAdapter(this, book.getTagsName());
            tagGrid.setAdapter(tagAdapter);
        } else {
            noTagView.setVisibility(View.VISIBLE);
            tagGrid.setVisibility(View.GONE);
        }

        authorView.setText("By " + book.getAuthor().nickname);
        numofwordView.setText(FileUtils.formatCount(book.getWordCount()) + "字");
        viewView.setText(book.getViewCount() + "");
        commentView.setText("" + book.getCommentCount());
        favourView.setText(book.getStarredCount() + "");
        chapterView.setText("共" + book.getChapterCount() + "章");
        readAllView.setOnClickListener(this);

        // Added with isSelectable false, so tapping the header is not treated as tapping a list
        // item.
        chapterList.addHeaderView(headerView, null, false);

        RelativeLayout bottomView = (RelativeLayout) findViewById(R.id.bottom_bar);
        View bottomLine = findViewById(R.id.creation_bottom_line);

        // Theme colors and filters are applied to the header, the list and the bottom bar after
        // all of their content is set.
        ThemeManager.setGrayText(titleView);
        ThemeManager.setDarkText(updateView);
        ThemeManager.setDarkText(numofwordView);
        ThemeManager.setDarkText(viewView);
        ThemeManager.setDarkText(favourView);
        ThemeManager.setDarkText(commentView);
        ThemeManager.setDarkText(chapterView);
        ThemeManager.applyImageFilter(coverView);
        ThemeManager.setDarkText(introductionView);
        ThemeManager.setDarkText((TextView) headerView
                .findViewById(R.id.tv_catalog_list));
        ThemeManager.setLineBackground(headerView.findViewById(R.id.line_one));
        ThemeManager.setLineBackground(headerView.findViewById(R.id.line_two));
        ThemeManager
                .setLineBackground(headerView.findViewById(R.id.line_three));
        ThemeManager.setBackgroundBgColor(headerView);
        ThemeManager.setBackgroundAppBg((TextView) headerView
                .findViewById(R.id.tv_catalog_list));
        ThemeManager.applyDivider(chapterList, this);
        ThemeManager.applyListSelector(chapterList);
        ThemeManager.setBackgroundBgColor(bottomView);
        ThemeManager.setLineBackground(bottomLine);
        ThemeManager.setDarkText(noTagView);
    }
}
