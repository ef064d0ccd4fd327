/*
 * Scans storage in the background for .ttf files and lets the user pick one, or the default font,
 * then returns the choice to the caller. execute starts a FileScanner that posts to mHandler.
 * handleMessage fills FontAdapter on message 100 or shows a no-fonts toast on 101. The header row
 * returns an empty EXTRA_FONT_PATH, and a tapped font returns its stored name; both finish with
 * RESULT_OK on the launching intent.
 */
package com.fenrora.core;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrora.R;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.api.core.AbsBaseAdapter;
import com.fenrora.api.core.BaseListActivity;
import com.fenrora.core.util.FileIndexHolder;
import com.fenrora.core.util.ExtensionFileFilter;
import com.fenrora.util.FileScanner;
import com.fenrora.util.FileUtils;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * 
 * @instructions 字体查找器
 */
public class FontSearcher extends BaseListActivity<FileIndexHolder> {
    private Intent resultIntent;
    public static final String EXTRA_FONT_PATH = "font-path";
    final String tag = "FontSearcher";
    private View defaultItemView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent is reused as the result intent, so any extras it arrived with are
        // returned too.
        resultIntent = getIntent();
        setTitle(R.string.setup);
        execute();
    }



    @Override
    protected void onListInit() {
        // The default-font header stays invisible until the scan finishes, when handleMessage
        // reveals it.
        defaultItemView = getLayoutInflater().inflate(R.layout.text_single_item,
                null);
        defaultItemView.setBackgroundResource(R.drawable.list_selector);
        defaultItemView.setOnClickListener(this);
        TextView name = (TextView) defaultItemView.findViewById(R.id.title);
        ImageView image = (ImageView) defaultItemView.findViewById(R.id.icon);
        image.setImageResource(R.drawable.settings_set_font_path);
        name.setText(R.string.fontdefaut);
        listView.addHeaderView(defaultItemView);
        defaultItemView.setVisibility(View.INVISIBLE);
    }



    @Override
    protected void setItemLayout(int layoutId) {
        adapter = new FontAdapter(this, layoutId);
        adapter.bindList(listView);

    }

    @Override
    protected void execute() {
        // Only the ".ttf" extension is scanned for; results arrive asynchronously through
        // mHandler.
        HashSet<String> set = new HashSet<String>();
        set.add(".ttf");
        FileScanner pfs = new FileScanner(mHandler, false);
        ExtensionFileFilter bff = new ExtensionFileFilter(set, false);
        pfs.setFilter(bff);
        pfs.start();

    }

    @Override
    protected void handleMessage(Message msg) {
        // Any message ends the wait, so the progress bar is hidden and the default-font row is
        // shown whether or not fonts were found.
        hideProgressBar();
        defaultItemView.setVisibility(View.VISIBLE);
        if (msg.what == 100) {
            // msg.obj is cast unchecked, so message 100 must carry an ArrayList of
            // FileIndexHolder.
            ArrayList<FileIndexHolder> haveScan = (ArrayList<FileIndexHolder>) msg.obj;
            adapter.addItems(haveScan);
            adapter.notifyDataSetChanged();
        } else if (msg.what == 101) {
            Toast.makeText(getApplicationContext(), "没有可用的字体", Toast.LENGTH_SHORT)
                    .show();
        }

    }

    @Override
    public void onClick(View v) {
        if (v == defaultItemView) {
            // An empty path stands for the default font.
            resultIntent.putExtra(FontSearcher.EXTRA_FONT_PATH, "");
            setResult(RESULT_OK, resultIntent);
            finish();
        }
        super.onClick(v);
    }

    class FontAdapter extends AbsBaseAdapter<FileIndexHolder> {

        public FontAdapter(AbsActivity activity, int layoutId) {
            super(activity, layoutId);
        }

        @Override
        public void handleItemClick(int position) {
            // position 0 is the "default font" header row
            if (position > 0) {
                resultIntent.putExtra(FontSearcher.EXTRA_FONT_PATH, items
                        .get(position - 1).getName());
                FontSearcher.this.setResult(RESULT_OK, resultIntent);
                finish();

            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The icon is the same on every row, so it is set only when a row is inflated.
            // Recycled rows only get a new title: the file-name part of the stored name.
            View view = convertView;
            TextView name;
            if (convertView != null) {
                name = (TextView) convertView.findViewById(R.id.title);
            } else {
                view = inflater.inflate(layoutId, null);
                name = (TextView) view.findViewById(R.id.title);
                ImageView image = (ImageView) view.findViewById(R.id.icon);
                image.setImageResource(R.drawable.settings_set_font_path);
            }
            name.setText(FileUtils.getFileName(items.get(position).getName()));
            return view;
        }

    }

    @Override
    public void setViewColor() {
        
    }
}
