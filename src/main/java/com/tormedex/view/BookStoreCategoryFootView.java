/*
 * Footer of a category page that shows up to three books in three equal-width slots and starts a
 * book-detail task when a slot is tapped. initView sizes the slots to a third of the screen width
 * and collects the three image views and three name views in matching order. It also sends slot
 * clicks to onClick and change-button clicks to a CategoryFootChangeListener. setData copies the
 * beans, draws the first three through loadChangeBooks and splits the whole list into pages of
 * three in groupedList. onClick starts a BookDetailInfoTask for the tapped slot's book and keeps
 * only the latest task in loadTask, so destroy can cancel it.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tormedex.bean.ClassificationTypeResBeanInfoNew;
import com.tormedex.net.BookDetailInfoTask;
import com.tormedex.util.ChannelUtils;
import com.tormedex.util.LogUtil;
import com.melroro.R;
import com.iss.b.b.d_2;
import com.iss.b.b.f_2;
import com.iss.b.b.g_2;

import java.util.ArrayList;
import java.util.List;

public class BookStoreCategoryFootView extends LinearLayout implements android.view.View.OnClickListener {
    /**
     * imageViews and nameViews hold slots 1 to 3 in the same order, so index i in both lists
     * refers to the same slot.
     */
    private List imageViews;
    private Button changeButton;
    BookDetailInfoTask loadTask;
    private List nameViews;
    private View rootView;
    private d_2 displayOptions;
    private g_2 imageLoader;
    private LinearLayout footContent;
    int pageIndex = 1;
    /**
     * changeBeans is the copy made by setData and stays null until the first non-empty setData,
     * which onClick checks for; groupedList holds that list split into pages of three.
     */
    ArrayList changeBeans, groupedList;
    Activity activity;

    public BookStoreCategoryFootView(Activity activity) {
        super(activity);
        this.activity = activity;
        LayoutInflater.from(this.activity).inflate(R.layout.fr_classify_foot, this);
        initView();
    }


    /**
     * 初始化画面
     */
    private void initView() {
        imageViews = new ArrayList();
        nameViews = new ArrayList();
        rootView = this;
        footContent = findViewById(R.id.foot_content);
        RelativeLayout changeLayout1 = rootView.findViewById(R.id.relative_for_change1);
        RelativeLayout changeLayout2 = rootView.findViewById(R.id.relative_for_change2);
        RelativeLayout changeLayout3 = rootView.findViewById(R.id.relative_for_change3);
        initRelativeLayout(activity, changeLayout1);
        initRelativeLayout(activity, changeLayout2);
        initRelativeLayout(activity, changeLayout3);
        changeButton = rootView.findViewById(R.id.btn_change);
        imageViews.add((ImageView) rootView.findViewById(R.id.imageview_change_book1));
        imageViews.add((ImageView) rootView.findViewById(R.id.imageview_change_book2));
        imageViews.add((ImageView) rootView.findViewById(R.id.imageview_change_book3));
        nameViews.add((TextView) rootView.findViewById(R.id.textview_change_book_name1));
        nameViews.add((TextView) rootView.findViewById(R.id.textview_change_book_name2));
        nameViews.add((TextView) rootView.findViewById(R.id.textview_change_book_name3));
        changeLayout1.setOnClickListener(this);
        changeLayout2.setOnClickListener(this);
        changeLayout3.setOnClickListener(this);
        imageLoader = g_2.a();
        displayOptions = new f_2().c(R.drawable.aa_default_icon).d(R.drawable.aa_default_icon)
                .a(R.drawable.aa_default_icon).c(true).a(getOptions())
                .a(com.iss.b.b.a.e.EXACTLY).a();
        changeButton.setOnClickListener(new CategoryFootChangeListener(this));

    }

    /**
     * 加载当前3本换一批的图书
     */

    final void loadChangeBooks(List changeListBeans) {
        int index;
        // Only indexes 0 to 2 are drawn, matching the three slots. A bean with an empty cover
        // address is skipped entirely, so its slot keeps whatever image and name it showed before.
        if (changeListBeans != null && changeListBeans.size() > 0) {
            for (index = 0; index < changeListBeans.size(); index++) {
                if (index < 3) {
                    ClassificationTypeResBeanInfoNew.ChangeListBean bean = (ClassificationTypeResBeanInfoNew.ChangeListBean) changeListBeans
                            .get(index);
                    if (!TextUtils.isEmpty(bean.getCoverWap())) {
                        int retry = 0;
                        // The image call is tried at most twice. Each IllegalStateException is
                        // logged and followed by a 5 ms sleep, and after the second failure the
                        // loop ends without an image while the name is still set.
                        while (retry < 2) {
                            try {
                                imageLoader.a(bean.getCoverWap(), (ImageView) imageViews.get(index), displayOptions);
                                break;
                            } catch (IllegalStateException e) {
                                LogUtil.printException(e);
                                try {
                                    Thread.sleep(5);
                                } catch (Exception ex) {
                                }
                                retry = retry + 1;
                            }
                        }
                        ((TextView) nameViews.get(index)).setText(bean.getBookName());
                    }
                }
            }
        }
    }


    /**
     * Cancels the last task started by onClick; earlier tasks were already cancelled when they
     * were replaced.
     */
    public void destroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }


    /**
     * Splits the list in order into pages of three, with pageNum rounded up. For example, 7 beans
     * give 3 pages holding 3, 3 and 1 beans, and an empty list gives no pages. Each page is a new
     * ArrayList holding the same bean references.
     */
    public ArrayList getChangeList(ArrayList changeListBeans) {
        ArrayList ret = new ArrayList();
        int pageNum = 0;
        if (changeListBeans.size() == 0) {
            pageNum = changeListBeans.size() / 3;
        } else if (changeListBeans.size() % 3 == 0) {
            pageNum = changeListBeans.size() / 3;
        } else {
            pageNum = changeListBeans.size() / 3 + 1;
        }
        for (int i = 0; i < pageNum; i++) {

            ArrayList pageBeans = new ArrayList();

            for (int j = 0; j < 3; j++) {

                if (i * 3 + j < changeListBeans.size()) {
                    pageBeans.add(changeListBeans.get(i * 3 + j));

                }

            }

            ret.add(pageBeans);
        }

        return ret;
    }


    /**
     * These decode options are handed to the builder in initView.
     */
    public BitmapFactory.Options getOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;// 设置为565可以节省内存，正常来说ARGB_8888应该是最清晰的
        options.inPurgeable = true;// 设置位图即时收集(pruge) 系统达到低内存会自动回收位图
        options.inInputShareable = true;// 设置位图看份额/复制(copy)在一个深度来涉及系统对位图的处理
        return options;
    }

    public void initData() {

    }

    public void initRelativeLayout(Context context, RelativeLayout relativeLayout) {
        // getScreenWidth returns the width as a String, which must parse as an integer or parseInt
        // throws NumberFormatException. For example, "1080" gives slots 360 wide, and integer
        // division drops the remainder of a width not divisible by 3.
        String windowWidth = ChannelUtils.getScreenWidth(activity);
        int relativeWidth = Integer.parseInt(windowWidth) / 3;
        // The cast requires each slot's parent to be a LinearLayout.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) relativeLayout.getLayoutParams();
        layoutParams.width = relativeWidth;
        layoutParams.height = LayoutParams.MATCH_PARENT;
        relativeLayout.setLayoutParams(layoutParams);

    }

    @Override
    public void onClick(View view) {

        int id = view.getId();

        // 数据尚未设置时不处理点击
        if (changeBeans == null) {
            return;
        }

        if (id == R.id.relative_for_change1) {
            // The size checks stop a slot from reading past the end when fewer than three beans
            // arrived, so a tap on an empty slot does nothing.
            if (changeBeans.size() > 0) {
                // The earlier task is cancelled before its reference is overwritten, because after
                // that destroy could no longer reach it.
                if (loadTask != null)
                {
                    loadTask.cancel(true);
                }
                loadTask = new BookDetailInfoTask(activity);
                // The tapped book's id is passed as the task's single argument.
                loadTask.executeNew(new String[]{((ClassificationTypeResBeanInfoNew.ChangeListBean) changeBeans.
                        get(0)).
                        getBookId()});

            }
        } else if (id == R.id.relative_for_change2) {
            if (changeBeans.size() > 1) {
                if (loadTask != null)
                {
                    loadTask.cancel(true);
                }
                loadTask = new BookDetailInfoTask(activity);
                loadTask.executeNew(new String[]{((ClassificationTypeResBeanInfoNew.ChangeListBean) changeBeans.
                        get(1)).getBookId()});


            }
        } else if (id == R.id.relative_for_change3) {
            if (changeBeans.size() > 2) {
                if (loadTask != null)
                    loadTask.cancel(true);
                loadTask = new BookDetailInfoTask(activity);
                loadTask.executeNew(new String[]{((ClassificationTypeResBeanInfoNew.ChangeListBean) changeBeans.get(2)).getBookId()});

            }
        }
    }

    /**
     * A null or empty list is ignored and the previous books stay shown. Otherwise the list is
     * copied into a new ArrayList, so later changes to the caller's list do not reach onClick.
     */
    public void setData(ArrayList changeBeans) {
        if (changeBeans != null && changeBeans.size() > 0) {
            this.changeBeans = new ArrayList();
            this.changeBeans.addAll(changeBeans);
            loadChangeBooks(changeBeans);
            groupedList = getChangeList(changeBeans);
        }

    }


    public BookStoreCategoryFootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * footContent is switched between VISIBLE and GONE, so when hidden it takes no layout space.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            footContent.setVisibility(View.VISIBLE);
        } else {
            footContent.setVisibility(View.GONE);
        }
    }
}
