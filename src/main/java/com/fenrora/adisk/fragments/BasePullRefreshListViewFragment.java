/*
 * Base fragment for a pull-to-refresh list with an empty-state panel. onCreateView inflates the
 * shared layout and caches the list, the panel's icon, texts and two buttons, and the end text. It
 * then calls the subclass's setItemLayout, which must assign adapter, because the next step binds
 * that adapter to the list. The showEmpty methods make the panel visible, fill it in and register
 * it as the list's empty view. They rely on onCreateView having run, since they use the cached
 * views.
 */
package com.fenrora.adisk.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.api.core.AbsBaseAdapter;
import com.fenrora.res.ThemeManager;
import com.fenrora.view.PullRefreshListView;

public abstract class BasePullRefreshListViewFragment<T> extends Fragment {
    protected PullRefreshListView listView;
    /**
     * Left null here; setItemLayout in the subclass has to create it.
     */
    protected AbsBaseAdapter<T> adapter;
    RelativeLayout emptyView;
    ImageView emptyIcon;
    TextView emptyText;
    TextView emptyText1;
    TextView emptyButton1;
    TextView emptyButton2;
    TextView endText;

    /**
     * Called once from onCreateView after every view is found and before adapter.bindList.
     * Implementations must set adapter; MyFansFragment ignores the id passed in.
     */
    protected abstract void setItemLayout(int layoutResId);

    /**
     * Hides the panel only if it is not already GONE.
     */
    protected void hideEmptyView() {
        if (emptyView.getVisibility() != View.GONE) {
            this.emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Routes the single button to the second button slot; the first button is left untouched.
     */
    public void showEmptyInfo(int icon, String text, String text1, String buttonText,
                              View.OnClickListener buttonClickListener) {
        showEmptyView(icon, text, text1, null, buttonText, null, buttonClickListener);
    }

    protected void showEmptyView(int icon, String text, String text1, String button1Text, String button2Text,
                                 View.OnClickListener listener1, View.OnClickListener listener2) {
        if (this.emptyView.getVisibility() != View.VISIBLE) {
            this.emptyView.setVisibility(View.VISIBLE);
        }
        ThemeManager.applyImageFilter(emptyIcon);
        // Zero or a negative id keeps whatever image the icon already shows, after the filter has
        // been applied.
        if (icon > 0) {
            this.emptyIcon.setImageResource(icon);
        }
        emptyText.setText(text);
        emptyText1.setText(text1);

        // A button with empty or null text is not changed at all. It keeps its earlier text,
        // listener and visibility, because this method never hides a button.
        if (!TextUtils.isEmpty(button1Text)) {
            emptyButton1.setText(button1Text);
            ThemeManager.setBackgroundPrimary(emptyButton1);
            emptyButton1.setOnClickListener(listener1);
            if (emptyButton1.getVisibility() != View.VISIBLE) {
                emptyButton1.setVisibility(View.VISIBLE);
            }
        }
        if (!TextUtils.isEmpty(button2Text)) {
            emptyButton2.setText(button2Text);
            if (emptyButton2.getVisibility() != View.VISIBLE) {
                emptyButton2.setVisibility(View.VISIBLE);
            }
            emptyButton2.setOnClickListener(listener2);
        }
        // Registers the panel with the list each time the panel is shown.
        listView.setEmptyView(emptyView);

    }

    /**
     * Mirror of showEmptyInfo that puts the button in the first slot instead, which also gets the
     * primary background.
     */
    public void showEmptyButton(int icon, String text, String text1, String buttonText,
                                View.OnClickListener buttonClickListener) {
        showEmptyView(icon, text, text1, buttonText, null, buttonClickListener, null);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout is not attached to container.
        View view = inflater.inflate(R.layout.pullrefresh_listview_single, null);
        ThemeManager.setBackgroundAppBg(view);
        listView = (PullRefreshListView) view.findViewById(R.id.pullrefresh_listview);
        emptyView = (RelativeLayout) view.findViewById(R.id.emptyView);
        emptyIcon = (ImageView) emptyView.findViewById(R.id.iv_empty_icon);
        emptyText = (TextView) emptyView.findViewById(R.id.tv_empty_text);
        emptyText1 = (TextView) emptyView.findViewById(R.id.tv_empty_text1);
        emptyButton1 = (TextView) emptyView.findViewById(R.id.tv_button1);
        emptyButton2 = (TextView) emptyView.findViewById(R.id.tv_button2);
        endText = (TextView) view.findViewById(R.id.tv_end_text1);
        setItemLayout(R.layout.text_single_item);
        adapter.bindList(listView);
        return view;
    }
}
