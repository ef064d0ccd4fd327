/*
 * Lets the user tick directories under the storage parent and saves them into the shared
 * FilterConfig, together with an optional minimum size in KB. FileAdapter drives a
 * FileTreeBrowser, lists only directories, and uses each FileTree's expanded flag as its tick
 * mark. FileItemHolder toggles one row and reports the change to the adapter. The adapter keeps
 * selectedCount and tells the activity to show or hide the selection label. The confirm button
 * copies the ticked paths and the size into FilterConfig, saves it and finishes with RESULT_OK;
 * every other exit finishes with RESULT_CANCELED.
 */
package com.fenrora.core;

import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.fenrora.R;
import com.fenrora.api.core.HandlerActivity;
import com.fenrora.core.util.AppPaths;
import com.fenrora.core.util.FileTree;
import com.fenrora.core.util.FileTreeBrowser;
import com.fenrora.core.util.FileTreeBrowser.TreeCallback;
import com.fenrora.core.util.FilterConfig;
import com.fenrora.res.ThemeManager;
import com.fenrora.util.FileComparator;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

/**
 * 
 * @instructions 文件夹选择器
 */
public class FileSelector extends HandlerActivity implements OnEditorActionListener {
    /**
     * Set when every listed directory is ticked and cleared as soon as one is not; only
     * updateSelection changes it.
     */
    boolean allSelected = false;
    /**
     * Whether the typed size is applied on confirm. It starts on, its checkbox toggles it, and
     * entering a valid integer in the size field forces it on.
     */
    boolean hookEnabled = true;
    /**
     * Only the confirm path sets this, which makes finish report RESULT_OK instead of
     * RESULT_CANCELED.
     */
    boolean resultOk = false;
    FileAdapter adapter;
    TextView sizeInput;
    View titleLabel;
    ImageView hookCheckbox;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_bar_back:
                this.finish();
                break;
            case R.id.title_bar_hook:
                // With the size option on, the field must parse as a whole number of KB; otherwise
                // a prompt is shown, nothing is saved and the screen stays open. With the option
                // off the size is reset to 0. Example: "512" stores 512, while "5.5" is rejected.
                FilterConfig filterConfig = FilterConfig.getInstance();
                if (hookEnabled) {
                    try {
                        filterConfig.setSizeKb(Long.parseLong(sizeInput.getText()
                                .toString()));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        Toast.makeText(this, "请输入整数!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else {
                    filterConfig.setSizeKb(0);
                }
                resultOk = true;
                // fillSelection replaces the stored directories only when at least one is ticked,
                // so confirming with none ticked keeps the previously saved list.
                adapter.fillSelection(filterConfig);
                filterConfig.save();
                finish();
                break;

            case R.id.select_mark_by_hook:
                // Only flips the flag and its icon; the size itself is read when the confirm
                // button is pressed.
                hookEnabled = !hookEnabled;
                if (hookEnabled) {
                    hookCheckbox
                            .setImageResource(R.drawable.checkbox_on_normal);
                } else {
                    hookCheckbox
                            .setImageResource(R.drawable.checkbox_off_normal);
                }
                break;
            case R.id.select_mark:
                break;

            // Ticks every directory in the current listing.
            case R.id.title_bar_expand_one:
                adapter.selectAll(true);
                break;

            default:
                break;
        }
    }

    @Override
    public void setViewColor() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_selector);
        ThemeManager.setBackgroundAppBg(findViewById(R.id.container));
        
        ThemeManager.setBackgroundPrimary(findViewById(R.id.title_bar_selected_label));
        ThemeManager.setPrimaryText((TextView) findViewById(R.id.title_bar_title));
        ThemeManager.setPrimaryText((TextView) findViewById(R.id.title_bar_expand_one));
        
        ThemeManager.applyImageFilter((ImageView) findViewById(R.id.title_bar_back));
        ThemeManager.applyImageFilter((ImageView) findViewById(R.id.select_mark));
        
        titleLabel = findViewById(R.id.title_bar_selected_label);
        sizeInput = (TextView) findViewById(R.id.assign_size);
        ThemeManager.setBackgroundBgColor(sizeInput);
        
        hookCheckbox = (ImageView) findViewById(R.id.select_mark_by_hook);
        sizeInput.setOnEditorActionListener(this);
        findViewById(R.id.title_bar_back).setOnClickListener(this);
        findViewById(R.id.title_bar_hook).setOnClickListener(this);
        findViewById(R.id.select_mark).setOnClickListener(this);
        findViewById(R.id.select_mark_by_hook).setOnClickListener(this);
        findViewById(R.id.title_bar_expand_one).setOnClickListener(this);

        ListView listView = (ListView) findViewById(R.id.listview);
        // A header row labelled "向上" sits at list position 0. Its own click listener routes taps
        // to the adapter's onClick, which moves up one level.
        View header = getLayoutInflater()
                .inflate(R.layout.file_selector_item, null);
        ThemeManager.setBackgroundBgColor(header);
        ImageView icon = (ImageView) header.findViewById(R.id.mark);
        TextView name = (TextView) header.findViewById(R.id.name);
        icon.setImageResource(R.drawable.bookitem_upfolder);
        ThemeManager.setGrayText(name);
        ThemeManager.setLineBackground(findViewById(R.id.mark_line));
        name.setText("向上");

        // Added before setAdapter, because older ListView versions reject headers added after the
        // adapter is set.
        listView.addHeaderView(header);
        adapter = new FileAdapter(this);
        listView.setAdapter(adapter);
        // The same adapter handles row taps, which enter a directory, and the header tap, which
        // goes up.
        listView.setOnItemClickListener(adapter);
        header.setOnClickListener(adapter);

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Accepts both a hardware Enter key and the soft keyboard's Done action; any other key or
        // action returns false so it is processed normally.
        boolean isEnterUp = false;
        if (event != null) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                isEnterUp = true;
            } else {
                return false;
            }
        } else if (actionId == EditorInfo.IME_ACTION_DONE) {
            isEnterUp = true;
        } else {
            return false;
        }

        if (isEnterUp) {
            // A valid integer turns the size option on and returns false. An invalid one shows the
            // prompt and returns true, consuming the action. The value is only checked here; it is
            // stored on confirm.
            try {
                Long.parseLong(sizeInput.getText().toString());
                hookCheckbox.setImageResource(R.drawable.checkbox_on_normal);
                hookEnabled = true;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                Toast.makeText(this, "请输入整数!", Toast.LENGTH_SHORT).show();
                return isEnterUp;
            }
        }
        return false;

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While anything is ticked, Back clears all ticks instead of leaving; a second Back then
        // falls through to the default handling.
        boolean consumed = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && adapter.selectedCount > 0) {
            adapter.selectAll(false);
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyLayout();
    }

    public void applyLayout() {
        ThemeManager.setBackgroundPrimary(findViewById(R.id.title_bar_single_label));
        ThemeManager.setTransparent(findViewById(R.id.coverlayer));
    }

    /**
     * The label slides in only when it is not already visible, so later selection changes do not
     * replay the animation. Example with 3 directories: ticking the third sets allSelected;
     * unticking one gives 2 != 3 and clears it.
     */
    void updateSelection(int selectedCount, int itemCount) {
        if (titleLabel.getVisibility() != View.VISIBLE) {
            titleLabel.setAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.right_in));
            titleLabel.setVisibility(View.VISIBLE);
        }
        if (selectedCount == itemCount) {
            allSelected = true;
        } else if (allSelected) {
            allSelected = false;
        }
    }

    void hideSelectedLabel() {
        titleLabel.setAnimation(AnimationUtils.loadAnimation(this,
                R.anim.right_out));
        titleLabel.setVisibility(View.GONE);
    }

    @Override
    protected void execute() {
    }

    @Override
    protected void handleMessage(Message msg) {
    }

    /**
     * resultOk decides the result code, so both the Back key and the title-bar back report
     * RESULT_CANCELED.
     */
    @Override
    public void finish() {
        if (resultOk) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        super.finish();
    }

    /**
     * Acts as list adapter, row and header click handler, tree callback and directory filter. Its
     * rows map one-to-one onto treeManager's children in the current directory.
     */
    static class FileAdapter extends BaseAdapter implements OnClickListener,
            OnItemClickListener, TreeCallback, FileFilter {
        FileSelector owner;
        FileTreeBrowser treeManager;
        /**
         * Number of ticked rows in the current directory. FileItemHolder clicks and selectAll keep
         * it in step with the expanded flags, and it is never decremented below 0.
         */
        int selectedCount = 0;
        FileComparator comparator = new FileComparator();

        FileAdapter(FileSelector owner) {
            this.owner = owner;
            // The adapter is passed as both browser arguments, covering its TreeCallback and
            // FileFilter roles, and the first listing is requested at once.
            treeManager = new FileTreeBrowser(AppPaths.getStorageParent(),
                    this, this);
            treeManager.refresh();
        }

        @Override
        public void onChildCreated(FileTree tree) {
        }

        /**
         * Collects the absolute path of every child whose expanded flag (the tick) is set.
         * Example: with children a, b and c, where a and c are ticked, it stores {a, c}.
         */
        void fillSelection(FilterConfig filterConfig) {
            if (selectedCount > 0) {
                ArrayList<String> dirs = new ArrayList<String>();
                int nchild = treeManager.getChildCount();
                for (int i = 0; i < nchild; i++) {
                    FileTree tree = treeManager.getChild(i);
                    if (tree.isExpanded()) {
                        dirs.add(tree.getAbsolutePath());
                    }
                }
                filterConfig.setDirs(dirs.toArray(new String[dirs.size()]));
            }
        }

        @Override
        public void onPathChanged(String parent, String current) {
            selectAll(false);
        }

        /**
         * Adjusts the count by one, then either refreshes the label with the new totals or hides
         * it when the count reaches 0.
         */
        void updateSelectionCount(boolean selected) {
            if (selected) {
                ++selectedCount;
            } else if (selectedCount > 0) {
                --selectedCount;
            }
            if (selectedCount > 0) {
                owner.updateSelection(selectedCount, treeManager.getChildCount());
            } else {
                owner.hideSelectedLabel();
            }
        }

        @Override
        public boolean accept(File pathname) {
            return pathname.isDirectory();
        }

        @Override
        public void onChildrenLoaded(FileTree parent) {
            parent.sort(comparator);
            notifyDataSetChanged();
        }

        /**
         * Sets every child's expanded flag. Selecting sets the count to the child count. Clearing
         * hides the label only if something was ticked, then resets the count to 0.
         */
        void selectAll(boolean selected) {
            int nchildren = treeManager.getChildCount();
            for (int i = 0; i < nchildren; i++) {
                treeManager.getChild(i).setExpanded(selected);
            }
            if (selected) {
                owner.updateSelection(selectedCount = nchildren, nchildren);
            } else if (selectedCount > 0) {
                owner.hideSelectedLabel();
                selectedCount = 0;
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return treeManager.getChildCount();
        }

        @Override
        public Object getItem(int position) {
            // Positions double as items and ids; rows are looked up through treeManager.getChild
            // instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            FileItemHolder holder;
            // A row is inflated once and keeps its views in a FileItemHolder tag. Recycled rows
            // reuse that holder and are rebound to the child at this position.
            if (view == null) {
                holder = new FileItemHolder(this);
                view = owner.getLayoutInflater().inflate(
                        R.layout.file_selector_item, null);
                holder.nameView = (TextView) view.findViewById(R.id.name);
                holder.checkBox = (ImageView) view.findViewById(R.id.mark);
                holder.checkBox.setOnClickListener(holder);
                view.setTag(holder);
            } else {
                holder = (FileItemHolder) view.getTag();
            }
            holder.bind(treeManager.getChild(position));
            
            ThemeManager.applyItemBackground(owner, view);
            
            return view;
        }

        @Override
        public void onClick(View v) {
            treeManager.navigateUp();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // position 0 is the "up" header row
            if (--position > -1) {
                selectAll(false);
                treeManager.enterChild(position);
            }
        }

    }

    /**
     * One list row. Its checkbox click toggles the bound FileTree directly, and the holder is
     * rebound whenever its row is recycled.
     */
    static class FileItemHolder implements OnClickListener {
        FileTree tree;
        FileAdapter adapter;
        TextView nameView;
        ImageView checkBox;

        FileItemHolder(FileAdapter adapter) {
            this.adapter = adapter;
        }

        /**
         * Shows the full absolute path rather than just the directory name; the tick reflects the
         * tree's expanded flag.
         */
        void bind(FileTree tree) {
            this.tree = tree;
            setChecked(tree.isExpanded());
            nameView.setText(tree.getAbsolutePath());
        }

        void setChecked(boolean checked) {
            checkBox
                    .setImageResource(checked ? R.drawable.checkbox_on_normal
                            : R.drawable.checkbox_off_normal);
        }

        @Override
        public void onClick(View v) {
            // Toggles the tree flag, the icon and the adapter count together so the three stay
            // consistent.
            boolean selected = !tree.isExpanded();
            tree.setExpanded(selected);
            setChecked(selected);
            adapter.updateSelectionCount(selected);
        }
    }

}
