package com.tormedex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melroro.R;
import com.tormedex.adapter.ItemAdapter;
import com.tormedex.bean.BookInfo;
import com.tormedex.bean.BookInfoResBeanInfo;
import com.tormedex.net.DataRequestManager;
import com.tormedex.service.CatelogSaver;
import com.tormedex.util.DbUtils;
import com.tormedex.util.LogUtil;
import com.tormedex.view.BookDetailMoreCatelogView;

import java.util.ArrayList;

import cn.tormedex.sdk.AkBookInfo;
import cn.tormedex.sdk.AkBookStore;
import cn.tormedex.sdk.AkListenerBookStore;
import cn.tormedex.sdk.UtilAk;

/**
 * 图书详情：简介、目录；阅读或加入书架交给宿主（AkListenerBookStore）
 */
public class BookDetailActivity extends Activity {
    TextView titleView;
    TextView introView;
    Button readButton;
    Button addButton;
    ItemAdapter<BookInfoResBeanInfo.ChapterInfo> chapters;
    BookInfoResBeanInfo.BookInfoResBean bookInfoBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(16, 8, 16, 0);
        titleView = new TextView(this);
        titleView.setTextSize(20);
        introView = new TextView(this);
        LinearLayout buttons = new LinearLayout(this);
        readButton = new Button(this);
        readButton.setText("阅读");
        addButton = new Button(this);
        addButton.setText("加入书架");
        buttons.addView(readButton);
        buttons.addView(addButton);
        ListView list = new ListView(this);
        chapters = new ItemAdapter<BookInfoResBeanInfo.ChapterInfo>() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                BookDetailMoreCatelogView view = convertView instanceof BookDetailMoreCatelogView
                        ? (BookDetailMoreCatelogView) convertView : new BookDetailMoreCatelogView(BookDetailActivity.this);
                view.setData(getItem(position));
                return view;
            }
        };
        list.setAdapter(chapters);
        layout.addView(titleView);
        layout.addView(introView);
        layout.addView(buttons);
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
        readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBook(2);
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBook(1);
            }
        });

        bookInfoBean = (BookInfoResBeanInfo.BookInfoResBean) getIntent().getSerializableExtra("bookInfoBean");
        if (bookInfoBean != null) {
            show();
        } else {
            load(getIntent().getStringExtra("bookId"));
        }
    }

    private void load(final String bookId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BookInfoResBeanInfo res = null;
                try {
                    res = DataRequestManager.getInstance(BookDetailActivity.this).getBookInfo(bookId, 1);
                } catch (Exception e) {
                    LogUtil.logException(e);
                }
                final BookInfoResBeanInfo result = res;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null && result.getPublicBean() != null && "0".equals(result.getPublicBean().getStatus())
                                && result.getBookInfoBean() != null) {
                            bookInfoBean = result.getBookInfoBean();
                            show();
                        } else {
                            Toast.makeText(BookDetailActivity.this, R.string.request_data_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }, "book-detail").start();
    }

    private void show() {
        BookInfoResBeanInfo.BookDetailInfoResBean detail = bookInfoBean.getBookDetailInfoResBean();
        setTitle(detail.getBookName());
        titleView.setText(detail.getBookName() + " / " + detail.getAuthor());
        introView.setText(detail.getIntroduction());
        chapters.setItems(bookInfoBean.getChapterList());
    }

    /**
     * 把图书和目录存入数据库，再交给宿主
     *
     * @param op 1 加入书架，2 阅读
     */
    void setBook(final int op) {
        final AkListenerBookStore listener = AkBookStore.getListenerStore();
        if (bookInfoBean == null || listener == null) {
            return;
        }
        final BookInfoResBeanInfo.BookDetailInfoResBean detail = bookInfoBean.getBookDetailInfoResBean();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<BookInfoResBeanInfo.ChapterInfo> list = new ArrayList<>();
                    if (bookInfoBean.getChapterList() != null) {
                        list.addAll(bookInfoBean.getChapterList());
                    }
                    CatelogSaver.save(BookDetailActivity.this, list, detail, true, null);
                    if ((op & 1) != 0) {
                        // 加入书架：书架上的书（isAddBook 2）参与更新检查
                        BookInfo shelf = new BookInfo();
                        shelf.bookid = detail.getBookId();
                        shelf.isAddBook = 2;
                        shelf.time = System.currentTimeMillis();
                        DbUtils.updateBook(BookDetailActivity.this, shelf);
                    }
                } catch (Exception e) {
                    LogUtil.logException(e);
                }
                final AkBookInfo book = UtilAk.bookinfoToAk(DbUtils.findBook(BookDetailActivity.this, detail.getBookId()));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (book == null || TextUtils.isEmpty(book.bookId)) {
                            Toast.makeText(BookDetailActivity.this, R.string.request_data_failed, Toast.LENGTH_SHORT).show();
                        } else {
                            listener.onSetBook(op, book);
                        }
                    }
                });
            }
        }, "book-save").start();
    }
}
