/*
 * Search screen over the cached file index: it first lists every indexed file, then on each search
 * narrows the list to files whose name contains the query, ignoring case.
 */
package com.fenrora.core;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.fenrora.R;
import com.fenrora.api.core.BaseListActivity;
import com.fenrora.core.util.FileIndexCache;
import com.fenrora.core.util.FileIndexHolder;
import com.fenrora.util.FileUtils;

import java.util.ArrayList;

public final class FileSearcher extends BaseListActivity<FileIndexHolder> {

	final String tag = "FileSearcher";
	private final ArrayList<FileIndexHolder> matchedHolders;
	private final ArrayList<FileIndexHolder> allHolders;
	
	public FileSearcher() {
		matchedHolders = new ArrayList<FileIndexHolder>();
		// The holder list is taken from the FileIndexCache instance when the activity object is
		// constructed.
		allHolders = FileIndexCache.getInstance().getHolders();
	}

	@Override
	protected void setItemLayout(int resId) {
		adapter=new LocalFileAdapter(this, R.layout.local_item, false);
		adapter.setItems(allHolders, true);
		adapter.bindList(listView);
	}
	
	@Override
	public void finish() {
		hideInputMethod();
		super.finish();
	}
	
	@Override
	protected int getExitAnim() {
		return R.anim.bottom_left_exit;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hideAppTitle();
		showSearchBox();
		hideProgressBar();
	}

	@Override
	protected void onSearch(EditText e) {
		String s = e.getText().toString().toLowerCase();
		// An empty query changes nothing. Otherwise matchedHolders is cleared and refilled on each
		// search, so the query "Tale" keeps any file whose name contains "tale" in any case.
		if (!TextUtils.isEmpty(s)) {
			String lower = s.toLowerCase();

			matchedHolders.clear();
			for (FileIndexHolder holder : allHolders) {
				if (FileUtils.getFileName(holder.getName()).toLowerCase()
						.contains(lower)) {
					matchedHolders.add(holder);
				}
			}
			// With no match the previous list stays on screen and only a toast is shown.
			if (matchedHolders.size() > 0) {
				adapter.setItems(matchedHolders, true);
				adapter.notifyDataSetChanged();
			}else{
				Toast.makeText(this, R.string.no_result_by_search, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	@Override
	public void setViewColor() {
		
	}
}
