/*
 * Shows one search result: cover image, name, author, introduction and a status label. Only the
 * Activity constructor inflates item_search_book and binds the views through initViews. setData
 * always runs initData and bindClickListener before reading the item, so even a null item resets
 * the row and gets a fresh click listener. The cover goes to imageLoader together with
 * displayOptions, which are built around the default book icon.
 */
package com.tormedex.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormedex.bean.BookstoreSearchResultBeanInfo;
import com.tormedex.util.StringUtils;
import com.melroro.R;
import com.iss.b.b.d_2;
import com.iss.b.b.f_2;
import com.iss.b.b.g_2;

/**
 * 搜索书籍单个ViewGroup
 *
 */
public class BookStoreSearchItemView extends LinearLayout {

    Activity activity;
    private ImageView coverView;
    private TextView nameView;
    private TextView authorView;
    private TextView contentView;
    private Button statusButton;
    /**
     * Fetched once per view when the field is initialized, before the constructor body runs.
     */
    private g_2 imageLoader = g_2.a();

    private d_2 displayOptions;

    public BookStoreSearchItemView(Activity activity) {
        super(activity);
        this.activity = activity;
        LayoutInflater.from(activity).inflate(R.layout.item_search_book, this);
        initViews();

    }

    public BookStoreSearchItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void initViews() {
        // The chain passes the default book icon to three calls and adds the decode settings from
        // getOptions; the final a() call builds the stored object.
        displayOptions = new f_2().c(R.drawable.aa_default_icon)
                .d(R.drawable.aa_default_icon)
                .b(R.drawable.aa_default_icon).c(true)
                .a(getOptions()).a(com.iss.b.b.a.e.EXACTLY).a();
        coverView = (ImageView) findViewById(R.id.imageview_book_icon);
        nameView = (TextView) findViewById(R.id.textview_book_name);
        authorView = (TextView) findViewById(R.id.textview_book_author);
        contentView = (TextView) findViewById(R.id.textview_book_content);
        statusButton = (Button) findViewById(R.id.button_show_book_status);
    }

    private void bindClickListener(final BookstoreSearchResultBeanInfo.SearchBookBean book) {
        setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * RGB_565 uses two bytes per pixel and drops alpha; the two shareable flags are ignored from
     * Android 5.0 on.
     */
    public BitmapFactory.Options getOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;
        options.inInputShareable = true;
        return options;
    }

    public void initData() {
        nameView.setText("");
        authorView.setText("");
        contentView.setText("");
        // A transparent background, empty text and VISIBLE undo whatever an earlier status
        // applied, including a hidden button.
        statusButton.setBackgroundColor(getResources().getColor(
                android.R.color.transparent));
        statusButton.setText("");
        statusButton.setVisibility(View.VISIBLE);
    }

    public void setData(final BookstoreSearchResultBeanInfo.SearchBookBean item) {
        initData();
        bindClickListener(item);
        if (item != null) {
            imageLoader.a(item.getCoverWap(),
                    coverView, displayOptions);
            nameView.setText(item.getBookName() + "");
            authorView.setText(item.getAuthor() + "");
            // The introduction goes through StringUtils.nullToEmptyTrim, while name and author use
            // plain string concatenation.
            contentView.setText(StringUtils.nullToEmptyTrim(
                    item.getIntroduction()));
            // Status "1", "2" and "4" each set their own background color and label. Any other
            // non-empty value hides the button with GONE, which also frees its space. An empty
            // status leaves the button visible, blank and transparent, as initData left it.
            if (!TextUtils.isEmpty(item.getStatus())) {
                if ("1".equals(item.getStatus())) {
                    statusButton
                            .setBackgroundColor(-10580238);
                    statusButton
                            .setText("完本");
                } else if ("2"
                        .equals(item.getStatus())) {
                    statusButton
                            .setBackgroundColor(-38550);
                    statusButton
                            .setText("连载");
                } else if ("4".equals(item
                        .getStatus())) {
                    statusButton
                            .setBackgroundColor(-12331947);
                    statusButton
                            .setText("限免");
                } else {
                    statusButton.setVisibility(View.GONE);
                }
            }

        }
    }
}
