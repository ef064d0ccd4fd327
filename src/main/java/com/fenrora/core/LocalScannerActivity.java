/*
 * Screen that scans device storage for book files, lists them through LocalScanAdapter, and
 * imports selected ones into the reading history. A scan always sets the directory list in the
 * shared FilterConfig first and then asks the adapter to scan, with the shared FileIndexCache
 * holding the results across visits. An alphabet index bar jumps the list to a letter, and a
 * top-bar popup opens search, file browsing or a storage-root rescan. Selection mode lives in the
 * adapter's selectMode flag: the back key, the mark button and the control panel all clear it, and
 * bulk import runs on a background task while a loading dialog is shown.
 */
package com.fenrora.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrora.AnyviewApp;
import com.fenrora.R;
import com.fenrora.adisk.dialog.LoadingDialog;
import com.fenrora.api.BaseConstants;
import com.fenrora.api.FormatType;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.api.network.FormatDetector;
import com.fenrora.api.network.StatHelper;
import com.fenrora.core.util.AppPaths;
import com.fenrora.core.util.FileIndexCache;
import com.fenrora.core.util.FileIndexHolder;
import com.fenrora.core.util.FilterConfig;
import com.fenrora.data.HistoryManager;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.res.ThemeManager;
import com.fenrora.util.FileUtils;
import com.fenrora.v1.view.ToastHelper;
import com.fenrora.view.LocalView;
import com.dravirio.log.AppLog;

import java.io.File;
import java.util.ArrayList;

public class LocalScannerActivity extends AbsActivity implements
		LocalView.OnAlphabetListener {

	FileIndexCache scanManager;
	LoadingDialog loadingDialog;

	private LocalScanAdapter adapter;

	LocalView localListView;
	TextView localTipView, updateCountView;
	RelativeLayout ctrlPanel;

	View noBooksLabel, booksListLabel;
	private PopupWindow popupWindow;

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Default scan covers the primary external storage plus every volume path the
		// StorageManager reports through reflection; paths already in the list are skipped, and
		// any reflection failure is ignored, leaving only the primary storage.
		if (id == R.id.default_retrieval) {
			ArrayList<String> total = new ArrayList<String>();
			total.add(Environment.getExternalStorageDirectory().getAbsolutePath());

			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
				StorageManager storageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
				try {
					String[] paths = (String[]) storageManager.getClass()
							.getMethod("getVolumePaths").invoke(storageManager);
					if (paths != null) {
						for (int i = 0; i < paths.length; i++) {
							if(!total.contains(paths[i]))
								total.add(paths[i]);
						}
					}
				} catch (Throwable t) {
				}
			}
			FilterConfig.getInstance().setDirs(total.toArray(new String[total.size()]));
			startScan();
			StatHelper.recordEvent(this, "2001", "refresh_local_book", 1);
		} else if (id == R.id.custom_retrieval) {
			// Request code 20 is matched in onActivityResult, which rescans on any result code,
			// using whatever directories the selector left in FilterConfig.
			startActivityForResult(new Intent(this, FileSelector.class), 20);
		}else if(id == R.id.tv_search){
			scanFolders();
			popupWindow.dismiss();
		}else if(id == R.id.tv_friends_permission){
			Intent i = new Intent(LocalScannerActivity.this, FileExplorer.class);
			startActivity(i);
			popupWindow.dismiss();
		}else if(id == R.id.tv_local_search){
			Intent i = new Intent(LocalScannerActivity.this, Search2.class);
			startActivity(i);
			popupWindow.dismiss();
		} else if (id == R.id.mark) {

			// Setting the flag directly is repeated by hideCtrlPanel, which also refreshes the
			// adapter.
			adapter.selectMode = false;
			hideCtrlPanel();
		} else if (id == R.id.btn_download_bulk) {
			importSelected();
		} else {
			super.onClick(v);
		}
	}

	private void startScan() {
		AppLog.logWarn("AbsActivity", "start scan local books");
		adapter.startScan();
		showBooksList();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 20) {
			startScan();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		if (adapter.selectMode) {
			exitSelectionMode();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_local);
		setTitle("本地扫描");

		localListView = (LocalView) this.findViewById(R.id.listview);
		localTipView = (TextView) this.findViewById(R.id.local_tip);
		updateCountView = (TextView)this.findViewById(R.id.update_book_count);
		findViewById(R.id.default_retrieval).setOnClickListener(this);
		findViewById(R.id.custom_retrieval).setOnClickListener(this);
		noBooksLabel = this.findViewById(R.id.no_books_label);
		booksListLabel = this.findViewById(R.id.books_list_label);
		findViewById(R.id.btn_download_bulk).setOnClickListener(this);

		// The cache is a singleton, so results from an earlier scan decide whether the list or the
		// empty label shows on first display.
		scanManager = FileIndexCache.getInstance();
		scanManager.setActivity(this);

		loadingDialog = new LoadingDialog(this);

		if (scanManager.hasHolders()) {
			showBooksList();
		} else {
			showNoBooks();
		}

		findViewById(R.id.mark).setOnClickListener(this);
		ctrlPanel = (RelativeLayout) findViewById(R.id.relate_ctrl_panel);
		adapter = new LocalScanAdapter(this, R.layout.local_item);

		adapter.bindList(localListView);
		localListView.setOnAlphabetListener(this);
		localListView.setUpdateTip(getString(R.string.local_refresh_tip));

		setSrcForFirstTopBar(R.drawable.actionbar_main_page_more);
	}

	@Override
	protected void loadView() {

	}

	@Override
	protected void onDestroy() {
		if (loadingDialog != null) {
			loadingDialog.dismissNow();
		}
		super.onDestroy();
	}

	@Override
	protected void onFirstTopBarClick(View v) {
		buildPopupMenu(v);
		// 120 dp is converted to pixels for the current screen, for example 240 px at a density of
		// 2.0.
		int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics()); 
		popupWindow.setWidth(width);
		popupWindow.showAsDropDown(v);
		popupWindow.setFocusable(true);
	}
	
	private void buildPopupMenu(View v) {
			// The window is created once and reused, but its content is inflated again on every
			// open and the click listeners are set again.
			if (popupWindow == null) {
				popupWindow = new PopupWindow(v, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				popupWindow.setOutsideTouchable(true);
				popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
			View view = getLayoutInflater().inflate(R.layout.actionbar_viewflow_localscanner, null);
			TextView friendsPermission = (TextView)view.findViewById(R.id.tv_friends_permission);
			friendsPermission.setOnClickListener(this);
			ThemeManager.setPrimaryText(friendsPermission);
			
			TextView search = (TextView)view.findViewById(R.id.tv_search);
			search.setOnClickListener(this);
			ThemeManager.setPrimaryText(search);
			TextView localSearch = (TextView)view.findViewById(R.id.tv_local_search);
			localSearch.setOnClickListener(this);
			ThemeManager.setPrimaryText(localSearch);

			popupWindow.setContentView(view);
	}

	void exitSelectionMode() {
		hideCtrlPanel();
		adapter.selectMode = false;
		adapter.notifyDataSetChanged();
	}

	public void showUpdateTip(int count) {
		if (count > 0) {
			// Shows the text update_tip_1 + count + update_tip_2, for example count 3 shows
			// update_tip_1 followed by 3 and then update_tip_2, and hides it again after 2000 ms;
			// a count of zero or less hides it at once.
			if (updateCountView.getVisibility() != View.VISIBLE) {
				updateCountView.setVisibility(View.VISIBLE);
			}
			updateCountView.setText(getString(R.string.update_tip_1) + count + getString(R.string.update_tip_2));
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (updateCountView.getVisibility() != View.GONE) {
						updateCountView.setVisibility(View.GONE);
					}
				}
			}, 2000);
		}else {
			if (updateCountView.getVisibility() != View.GONE) {
				updateCountView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onAlphabetReleased() {
		if (localTipView.getVisibility() != View.GONE) {
			localTipView.setVisibility(View.GONE);
		}
	}

	void refreshList() {
		localListView.showProgress();
	}

	@Override
	public void onLetterSelected(int index) {
		// A negative position means the adapter found no entry for that letter, so the list is
		// left where it is.
		int firstVisible = adapter.nextLetterPosition(index);
		if (localTipView != null) {
			if (localTipView.getVisibility() != View.VISIBLE) {
				localTipView.setVisibility(View.VISIBLE);
			}
			// The letter is taken from the 27-character index string, so index 0 shows "#" and 1
			// to 26 show A to Z; an index outside 0 to 26 would make substring throw.
			localTipView.setText("#ABCDEFGHIJKLMNOPQRSTUVWXYZ".substring(index,
					index + 1));
		}

		if (firstVisible >= 0) {
			localListView.clearFocus();
			localListView.setSelection(firstVisible);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The soft-left key hides the letter tip but is still passed on to the base class.
		if (event.getKeyCode() == KeyEvent.KEYCODE_SOFT_LEFT && localTipView != null) {
			localTipView.setVisibility(View.GONE);
		}
		return super.onKeyDown(keyCode, event);
	}

	private int currentIndex = 0;
	/**
	 * Stores the selection index and publishes the count app-wide through setPendingCount.
	 */
	public void updateSelection(int idx, int count) {
		currentIndex = idx;
		AnyviewApp.setPendingCount(count);
	}

	public void scanFolders() {
		showNoBooks();
		// This popup rescan covers only the storage root, replacing any directories set by an
		// earlier scan.
		FilterConfig.getInstance().setDirs(new String[]{AppPaths.getStorageRoot()});
		startScan();
	}

	void showNoBooks() {
		booksListLabel.setVisibility(View.GONE);
		noBooksLabel.setVisibility(View.VISIBLE);
	}

	void showBooksList() {
		noBooksLabel.setVisibility(View.GONE);
		booksListLabel.setVisibility(View.VISIBLE);
	}

	void showScanResult(boolean isSuccess) {
		if (isSuccess) {
			localListView.hideProgress();
		} else {
			showNoBooks();
			Toast.makeText(LocalScannerActivity.this,
					R.string.no_books_by_scanned, Toast.LENGTH_SHORT).show();
		}
	}

	public void importBook(Context ctx, String filepath, String name) {
		File file = new File(filepath);
		// A missing file is still imported when its path ends in ".store"; its recorded length is
		// then 0, as File.length() returns 0 for a nonexistent file.
		if (file.exists() || filepath.endsWith(".store")) {
			if (FormatDetector.isReadable(filepath)) {
				ReaderHistoryBean record = HistoryManager.getRecordByPath(ctx,
						filepath);
				// Any existing history record for the same path is deleted first, so each path
				// keeps a single record.
				if (record != null) {
					HistoryManager.deleteRecord(ctx, record);
				}
				try {
					record = new ReaderHistoryBean(filepath, file.length(), BaseConstants.ENCODE_UNKNOW);
					FormatType format = FormatDetector.getFormat(filepath);
					// EPUB is recorded with encoding 0 and UMD with Unicode, while all other
					// formats keep the unknown encoding set in the constructor.
					if (format == FormatType.EPUB) {
						record.setEncoding(0);
					} else if (format == FormatType.UMD) {
						record.setEncoding(BaseConstants.ENCODE_UNICODE);
					}
					record.setBookName(FileUtils.getFileName(name, false));
					HistoryManager.saveRecord(ctx, record);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	void importSelected() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Runs off the UI thread, and each selected holder's name is passed to importBook
				// as the file path.
				ArrayList<FileIndexHolder> holders = adapter.getHolders();
				if (holders != null) {
					int size = holders.size();
					for (int i = 0; i < size; i++) {
						FileIndexHolder holder = holders.get(i);
						if (holder.selected) {
							importBook(LocalScannerActivity.this,
									holder.getName(),
									FileUtils.getFileName(holder.getName(),
											false));
						}
					}
					// The selection is cleared only when the adapter returned a holder list.
					adapter.clearSelection();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// Runs on the UI thread after every import is done, pairing with the dialog shown
				// in onPreExecute.
				loadingDialog.hide();
				hideCtrlPanel();
				ToastHelper.show(LocalScannerActivity.this, "导入完毕");
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				loadingDialog.show();
			}

		}.execute();
	}

	public void showCtrlPanel() {
		ctrlPanel.setVisibility(View.VISIBLE);
	}

	@Override
	public void setViewColor() {

	}

	/**
	 * Hiding the panel also leaves selection mode and redraws the list, so callers do not need to
	 * clear the adapter flag themselves.
	 */
	public void hideCtrlPanel() {
		ctrlPanel.setVisibility(View.GONE);

		adapter.selectMode = false;
		adapter.notifyDataSetChanged();
	}

}
