/*
 * Searches the file index cached in FileIndexCache by case-insensitive substring of each file name
 * and lists the matches. Pressing the search button clears results and calls searchFiles, which
 * appends matches to results and hands that list to SearchAdapter. The adapter's getView and click
 * handler then read results directly by position, and a click opens the file with BookOpener. The
 * search button gets the primary theme color on load and again on every resume.
 */
package com.fenrora.core;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.api.core.AbsBaseAdapter;
import com.fenrora.api.core.HandlerActivity;
import com.fenrora.api.network.BookOpener;
import com.fenrora.core.util.FileIndexCache;
import com.fenrora.core.util.FileIndexHolder;
import com.fenrora.data.HistoryManager;
import com.fenrora.res.ResManager;
import com.fenrora.res.ThemeManager;
import com.fenrora.util.FileUtils;
import com.fenrora.v1.view.ToastHelper;

import java.io.File;
import java.util.ArrayList;

public class Search2 extends AbsActivity {
	EditText searchInput;
	TextView countText;
	TextView searchButton;
	RelativeLayout container;
	TranslateAnimation slideAnimation;
	
	private LinearLayout topLayout;
	private LinearLayout bottomLayout;
	private final ArrayList<FileIndexHolder> allFiles = FileIndexCache
			.getInstance().getHolders();
	private final SparseIntArray positionCache = new SparseIntArray();
	private final ArrayList<FileIndexHolder> results = new ArrayList<FileIndexHolder>();
	final String TAG = "Search2";
	final int MAX_COUNT = Integer.MAX_VALUE;
	ListView listView;
	SearchAdapter resultAdapter;
	void updateSearchButton() {
		ThemeManager.setBackgroundPrimary(searchButton);
	}
	
	/**
	 * Appends to results without clearing it, so a caller must clear the list first or earlier
	 * matches stay, and onClick does this. Matching looks only at the name from
	 * FileUtils.getFileName, lowercased, so "Book" matches a name that lowercases to "mybook".
	 */
	protected void searchFiles(String keyword) {
		if (!TextUtils.isEmpty(keyword)) {
			keyword = keyword.toLowerCase();
			for (FileIndexHolder holder : allFiles) {
				String name = FileUtils
						.getFileName(holder.getName())
						.toLowerCase();
				if (name.contains(keyword)) {
					results.add(holder);
				}
			}
			int size = results.size();
			// The adapter takes the results even when there are none, so no earlier rows stay.
			resultAdapter.setItems(results, true);
			resultAdapter.notifyDataSetChanged();
			if (size > 0) {
				countText.setText( "共找到相关文件" + size + "个");
			} else {
				countText.setText(
						"没有找到相关书籍");
			}
		} else {
			ToastHelper
					.show(this, "请输入文件名");
		}
	}
	/**
	 * Throws StringIndexOutOfBoundsException for an empty name.
	 */
	String firstChar(String name) {
		char ch = name.charAt(0);
		return String.valueOf(ch);
	}
	@Override
	protected void loadView() {
		setContentView(R.layout.search_user);
		setTitle("本地搜索");
		container = (RelativeLayout) findViewById(R.id.rl_container);

		countText = (TextView) findViewById(R.id.tv_account_count);
		searchButton = (TextView ) findViewById(R.id.tv_search);
		ThemeManager.setBackgroundPrimary(searchButton);
		searchInput = (EditText) findViewById(R.id.et_account);
		listView = (ListView) findViewById(R.id.listview);
		
		searchInput.setHint("请输入文件名");
		
	
		searchButton.setOnClickListener(this);
		
		resultAdapter = new SearchAdapter(this, R.layout.sync_item);
		resultAdapter.bindList(listView);
		
		ThemeManager.applyDivider(listView, this);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			
			}
		});
	}
	@Override
	public void setViewColor() {
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.tv_search) {
			// results is cleared here rather than in searchFiles, so every press starts a fresh
			// result list, including when the input is empty.
			results.clear();
			searchFiles(searchInput.getEditableText().toString());
		} else {
			super.onClick(view);
		}

	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		loadView();
	}
	class ResultViewHolder {
		ImageView icon;
		TextView intro;
		TextView title;

		/**
		 * The icon is looked up from the full path, and the intro line shows the sort key instead
		 * of the path.
		 */
		public void bind(FileIndexHolder holder) {

			icon.setImageBitmap(ResManager.getFileIcon(Search2.this, holder.getName()));
			intro.setText(holder.getSortKey());
			// Keeps the text after the last '/', so "/sdcard/a.txt" gives "a.txt". With no '/',
			// lastIndexOf gives -1, so the whole name is kept.
			String fileName = holder.getName().substring(
					holder.getName().lastIndexOf("/")+1);
			title.setText(fileName);
		}
	}
	
	class SearchAdapter extends AbsBaseAdapter<FileIndexHolder> {
		public SearchAdapter(HandlerActivity activity, int resId) {
			super(activity, resId);
		}

		@Override
		public void handleItemClick(int position) {
			// A position outside results makes the click do nothing.
			if (position < results.size()){
			String path = results.get(position).getName();
			HistoryManager.getRecordByPath(activity,  path);
			BookOpener.openFile(Search2.this, new File(path));
			}
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ResultViewHolder holder;
			// Rows are inflated and tinted only once. A reused row gets its ResultViewHolder back
			// from the tag, and only the item background is applied again each time.
			if (convertView == null) {
				holder = new ResultViewHolder();
				convertView = activity.getLayoutInflater().inflate(R.layout.sync_item, null);

				holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
				holder.intro = (TextView) convertView.findViewById(R.id.tv_intro);
				holder.title = (TextView) convertView.findViewById(R.id.tv_title);
				ThemeManager.setDarkText(holder.intro);
				ThemeManager.setGrayText(holder.title);
				convertView.setTag(holder);
			} else {
				holder = (ResultViewHolder) convertView.getTag();
			}
			if (position < results.size()){
			FileIndexHolder fileHolder = results.get(position);
			holder.bind(fileHolder);
			}
			ThemeManager.applyItemBackground(Search2.this, convertView);

			return convertView;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The theme color is applied again each time the activity returns, so a theme change made
		// elsewhere shows on the button.
		updateSearchButton();
	}
	

	
}
