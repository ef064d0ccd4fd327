/*
 * Shows a browsable list of local files as an Android activity, with a floating action menu and an
 * upload mode. FileAdapter owns a FileTreeBrowser over the chosen root, sorts each loaded
 * directory, caches a description per child path and binds rows through ViewHolder. In upload mode
 * each node's expanded flag is used as its checkbox state, and startUpload gathers checked files
 * (walking checked directories) for FileUploader. Uploads that need a login go through
 * LoginActivity, and onActivityResult resumes them by request code. When the activity finishes,
 * the current directory is saved for the next visit, and a file path is returned when files are
 * picked rather than opened.
 */
package com.fenrora.core;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrora.AnyviewApp;
import com.fenrora.R;
import com.fenrora.adisk.LoginActivity;
import com.fenrora.api.core.AbsBaseAdapter;
import com.fenrora.api.core.BaseDialog;
import com.fenrora.api.core.HandlerActivity;
import com.fenrora.api.core.ShareDialog;
import com.fenrora.api.network.BookOpener;
import com.fenrora.api.network.FormatDetector;
import com.fenrora.core.util.ExtensionFileFilter;
import com.fenrora.core.util.FileTree;
import com.fenrora.core.util.FileTreeBrowser;
import com.fenrora.data.AppPreferences;
import com.fenrora.data.HistoryManager;
import com.fenrora.api.network.NetworkUtil;
import com.fenrora.res.ResManager;
import com.fenrora.res.ThemeManager;
import com.fenrora.synchro.FileUploader;
import com.fenrora.synchro.ShareInfo;
import com.fenrora.synchro.SynchroApi;
import com.fenrora.synchro.UploadTask;
import com.fenrora.util.ArchiveEntryReader;
import com.fenrora.util.FileComparator;
import com.fenrora.util.FileUtils;
import com.fenrora.util.PrefUtils;
import com.fenrora.v1.view.ToastHelper;
import com.dravirio.log.AppLog;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Stack;

public class FileExplorer extends HandlerActivity {
	
	/**
	 * Directory currently shown; set by resolveRootPath, by onPathChanged and by leaf clicks, and
	 * persisted by savePath.
	 */
	protected String rootPath;
	FileComparator sorter;
	FileAdapter adapter;
	ListView listView;
	FloatingActionsMenu.OnFloatingActionsMenuUpdateListener menuUpdateListener;
	View coverLayer;
	FloatingActionsMenu addBtn;
	private Intent intent;
	/**
	 * True opens a tapped file with BookOpener and enables the long-press menu; false makes a tap
	 * return the file path as the activity result instead.
	 */
	protected boolean openDirectly = true;
	/**
	 * Set once a path has been returned, so finish() does not overwrite that result with an empty
	 * path.
	 */
	protected boolean resultSet = false;
	protected boolean saveOnExit = true;
	protected boolean useSdcardRoot = false;
	final String tag = "FileExplorer";
	
	private TextView titleText,actionText;
	private ImageView backButton;
	private TextView pathText;
	/**
	 * Mirrors adapter.uploadMode; handleItemClick and the title-bar back button read this copy.
	 */
	boolean uploadMode = false;
	
	public static final String FONT_PATH_KEY="font-path";
	class ViewHolder implements View.OnClickListener {
		TextView titleView;
		ImageView icon, checkBox;
		TextView descView;
		ImageView arrow;
		FileTree tree;
		
		FileAdapter adapter;

		long lastClickTime;
		/**
		 * Absolute paths that displayName compares case-insensitively to label a row as the
		 * external card instead of showing its folder name.
		 */
		String[] externalPaths = {
				"/mnt/ext_sdcard",
				"/mnt/ext-sdcard", 
				"/mnt/ext-card", 
				"/mnt/ext_card",
				"/mnt/sdcard/sdcard",
				"/mnt/sdcard/ext_sdcard",
				"/mnt/sdcard/ext-sdcard",
				"/mnt/sdcard/external_sd",
				"/emmc"};

		public ViewHolder(FileAdapter adapter) {
			this.adapter = adapter;
		}
		
		private void setChecked(final boolean res ) {
			if (res) {
				checkBox.setImageResource(R.drawable.icon_checkbox_press);
			} else {
				checkBox.setImageResource(R.drawable.icon_checkbox_normal);
			}
		}
		
		/**
		 * "/mnt/sdcard" and each entry of externalPaths get fixed labels; any other path,
		 * including "/mnt/sdcard/Books", shows File.getName().
		 */
		String displayName(File file){
			String name = "";
			String p = file.getAbsolutePath();
			if("/mnt/sdcard".equalsIgnoreCase(p)){
				return "SD卡";				
			}
			
			boolean notFound = true;
			for(int i=0;i<externalPaths.length;i++){
				if(externalPaths[i].equalsIgnoreCase(p)){
					name = "外置SD卡";
					notFound = false;
					break;
				}
			}
			
			if(notFound){
				name = file.getName();
			}
			
			return name;
		}

		/**
		 * Rebinds a possibly recycled row. In upload mode the checkbox mirrors the node's expanded
		 * flag. The arrow is shown only for directories outside upload mode and is hidden for
		 * leaves, so a row reused from a directory loses it.
		 */
		void bind(Context context, final FileTree treeNode, String size) {
			tree = treeNode;
			lastClickTime = System.currentTimeMillis();
			titleView.setText(displayName(treeNode));
			descView.setText(size);
			icon.setImageBitmap(ResManager.loadFileIcon(context, treeNode));
			if (adapter.uploadMode) {
				if (checkBox.getVisibility() != View.VISIBLE) {
					checkBox.setVisibility(View.VISIBLE);
				}
				setChecked(treeNode.isExpanded());
			}
			// The holder is also registered on the arrow in getView, so tapping either one toggles
			// the check in upload mode and does nothing otherwise.
			checkBox.setOnClickListener(this);
			if (!treeNode.isLeaf()) {
				if (arrow.getVisibility() != View.VISIBLE && !adapter.uploadMode) {
					arrow.setVisibility(View.VISIBLE);
					arrow.setImageResource(R.drawable.settings_set_font_path);
				}
			} else {
				if (arrow.getVisibility() != View.GONE) {
					arrow.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public void onClick(View v) {
			// The expanded flag doubles as the checked state that startUpload later reads.
			if (adapter.uploadMode) {
				tree.toggleExpanded();
				setChecked(tree.isExpanded());
			}
		}
	}
	
	class FileAdapter extends AbsBaseAdapter<FileTree> implements FileTreeBrowser.TreeCallback {
		FileTreeBrowser treeModel;
		/**
		 * Maps each list position to the holder last bound there; a recycled holder can sit under
		 * several positions, and the checkbox helpers walk keys 0 to size-1.
		 */
		LinkedHashMap<Integer, ViewHolder> views = new LinkedHashMap<Integer, ViewHolder>();
		/**
		 * Description per absolute path, filled by onChildCreated and read by getView as the row
		 * subtitle.
		 */
		private final HashMap<String, String> caches = new HashMap<String, String>();
		private final FileExplorer owner;
		/**
		 * Single file path waiting for the login result; onActivityResult request 10 uploads it
		 * when not in upload mode.
		 */
		private String pendingUpload = "";
		private SyncProgressDialog progressDialog;
		BaseDialog loadingDialog;
		
		boolean uploadMode = false;
		private int lastPosition = 0;
		private boolean restorePosition = false;

		FileAdapter(FileExplorer context, int resId, String root, FileFilter filter) {
			super(context, resId);
			this.owner = context;
			treeModel = new FileTreeBrowser(root, filter, this);
			treeModel.refresh();
		}
		
		/**
		 * The positive slot carries the cancel label and only dismisses; the negative slot carries
		 * OK and removes the history record, deletes the path recursively and drops the child at
		 * selectedPosition.
		 */
		private void confirmDelete(final BaseDialog.Builder dialog, final String path) {
			dialog.setTitle(owner.getString(R.string.delete_sure) + path)
					.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					}).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							HistoryManager.deleteRecord(owner, HistoryManager.getRecordByPath(owner, path));
							ArchiveEntryReader.deleteRecursively(new File(path));
							treeModel.getTree().deleteChild(selectedPosition);
							dialog.dismiss();
							notifyDataSetChanged();
						}
					});
		}
		
		/**
		 * Returns leaving the dialog open if the input is empty or unchanged. The new path keeps
		 * everything up to the last slash, so "/sdcard/a.txt" renamed to "b.txt" becomes
		 * "/sdcard/b.txt". On success the old child is replaced, its description is recached and
		 * the list is re-sorted; a failure only shows a toast.
		 */
		private void renameFile(BaseDialog dialog, String path, String oldName) {
	        String newName = dialog.getInputOne();
	        if("".equals(newName) || oldName.equals(newName)) {
	        	return;
	        }
	        
	        dialog.hideSoftInput();
	        dialog.dismiss();

	        String newPath = path.substring(0, path.lastIndexOf("/") + 1);
	        final File from = new File(path);
	        final FileTree to = new FileTree(newPath + newName);
	        if (from.renameTo(to)) {
	        	FileTree tree = treeModel.getTree();
	        	tree.deleteChild(selectedPosition);
	        	tree.appendChild(to);
	        	onChildCreated(to);
	        	tree.sort(owner.sorter);
	        	notifyDataSetChanged();
	        } else {
	            Toast.makeText(owner, R.string.rename_faild, Toast.LENGTH_SHORT).show();
	        }
		}
		
		/**
		 * Share-link upload: needs a network, then either runs UploadTask with a SyncCallback
		 * behind a loading dialog or asks for login with request 15, after which onActivityResult
		 * calls uploadSelected to retry.
		 */
		private void uploadFile(String path) {
			final Context context = owner.getApplicationContext(); 
			if (!NetworkUtil.isNetworkAvailable(context)) {
				Toast.makeText(context, R.string.no_network, Toast.LENGTH_SHORT).show();
				return;
			}
			
			SynchroApi.tryLoadSession();
			if (SynchroApi.hasSession()) {
				getLoadingDialog().show();
				new UploadTask().execute(new SyncCallback(path, this));
			} else {
				Intent it = new Intent(activity, LoginActivity.class);
				activity.startActivityForResult(it, 15);
			}
		}
		
		private void confirmUpload(final BaseDialog.Builder dialog, final String path){
        	String msg = owner.getString(R.string.upload_file_sure_fore) + path + owner.getString(R.string.upload_file_sure_back);
        	dialog.setTitle(R.string.upload_file).setMessage(msg);
        	dialog.setPositiveButton(R.string.cancel,
        			new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int id) {
        					dialog.dismiss();
        				}
        			}).setNegativeButton(R.string.ok,
        					new DialogInterface.OnClickListener() {
        						public void onClick(DialogInterface dialog, int which) {
        							dialog.dismiss();
        							startUpload(path);
        						}
        					});
		}
		
		/**
		 * Stores the path before any login so the result handler for request 10 can resume it.
		 */
		private void startUpload(String path) {
			pendingUpload = path;
			if (SynchroApi.needLogin()) {
				Intent it = new Intent(activity, LoginActivity.class);
				activity.startActivityForResult(it, 10);
			} else {
				showSyncDialog();
			}
		}
		
		private void showRenameDialog(final BaseDialog.Builder mdialog, final String path) {
			final BaseDialog dialog = mdialog.getDialog();
	        final String oldName = FileUtils.getFileName(path);
	        
			// The keyboard's edit action and the OK button both go through renameFile with the
			// same captured path and old name.
			dialog.setEditActionListener(new BaseDialog.EditActionListener() {
				@Override
				public void onEditAction(TextView fileType, TextView editText) {
					renameFile(dialog, path, oldName);
				}
			});
	        
	        mdialog.setTitle(R.string.rename)
	        .setItem(InputType.TYPE_CLASS_TEXT, oldName)
			.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			}).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int id) {
					renameFile(dialog, path, oldName);
				}
			});
			dialog.show();
			dialog.showSoftInput();
		}
		
		/**
		 * Switches to upload mode and makes the directory the new root, so its contents can be
		 * checked for upload.
		 */
		private void openDirectory(FileTree tree) {
			owner.enterUploadMode();
			treeModel.setRootRecursive(tree, true);
		}
		
		/**
		 * Created once and reused for every upload; cancelable is forced off on each call so it
		 * closes only by dismissal.
		 */
		SyncProgressDialog getProgressDialog() {
			if (progressDialog == null) {
				progressDialog = new SyncProgressDialog(activity, SyncProgressDialog.TYPE_UPLOAD);
			}
			progressDialog.setCancelable(false);
			return progressDialog;
		}

		/**
		 * Built lazily; SyncCallback.onShareLink dismisses it and clears the field, so the next
		 * upload builds a new one.
		 */
		private BaseDialog getLoadingDialog() {
			if (loadingDialog == null) {
				BaseDialog.Builder mdialog = new BaseDialog.Builder(activity);
				mdialog.setWaitingMessage("生成链接中...");
				loadingDialog = mdialog.getDialog();
			}
			return loadingDialog;
		}
		
		/**
		 * Puts every bound row into checkbox mode with all boxes unchecked and arrows hidden; rows
		 * bound later get the same look from bind.
		 */
		public void restoreCheckboxes() {
			for (int i = 0, len = views.size(); i < len; i++) {
				final ViewHolder vh = views.get(i);
				vh.checkBox.setVisibility(View.VISIBLE);
				vh.checkBox.setImageResource(R.drawable.icon_checkbox_normal);
				vh.arrow.setVisibility(View.GONE);
			}
		}
		
		@Override
		public void onChildCreated(FileTree child) {
			String key = child.getAbsolutePath();
			String desc = FileUtils.describeFile(child, owner.getString(R.string.file_items));
			caches.put(key, desc);
		}
		
		@Override
		public void onPathChanged(String oldPath, String newPath) {
			owner.rootPath = newPath;
			owner.showPath(owner.rootPath);
			notifyDataSetChanged();
			if (restorePosition) {
				owner.listView.setSelection(lastPosition);
			}
		}
		
		/**
		 * Reverses restoreCheckboxes, giving directory rows their arrow back.
		 */
		public void hideCheckboxes() {
			for (int i = 0, len = views.size(); i < len; i++) {
				final ViewHolder vh = views.get(i);
				vh.checkBox.setVisibility(View.GONE);
				vh.checkBox.setImageResource(R.drawable.icon_checkbox_normal);
				if (!vh.tree.isLeaf()) {
					vh.arrow.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public void handleItemClick(int position) {
			if (!FileExplorer.this.uploadMode) {
				restorePosition = false;
				final FileExplorer owner = this.owner;
				final FileTree node = treeModel.getTree().childAt(position);
				if (node.isLeaf()) {
					owner.rootPath = treeModel.getTree().getAbsolutePath();
					if (owner.openDirectly) {
						BookOpener.openFile(owner, node);
					} else {
						// Marks the result as set before finish(), which would otherwise store an
						// empty path.
						owner.resultSet = true;
						owner.intent.putExtra(FONT_PATH_KEY, node.getAbsolutePath());
						owner.setResult(RESULT_OK, owner.intent);
						owner.finish();
					}
				} else {
					lastPosition = owner.listView.getFirstVisiblePosition();
					treeModel.setRoot(node);
					owner.listView.setSelection(0);
				}
			} else {
				final ViewHolder vh = views.get(position);
				vh.tree.toggleExpanded();
				vh.setChecked(vh.tree.isExpanded());
			}
		}

		@Override
		public void onChildrenLoaded(FileTree tree) {
			// Each loaded directory is sorted with the activity's sorter before display, so the
			// sorter must exist before the adapter is built.
			tree.sort(owner.sorter);
			notifyDataSetChanged();
		}
		
		@Override
		protected void setSelectedPosition(int position) {
			final FileExplorer owner = this.owner;
			if (owner.openDirectly && position >= 0) {
				super.setSelectedPosition(position);
				final BaseDialog.Builder dialog = new BaseDialog.Builder(owner);
				String[] items = {
						owner.getString(R.string.delete),
						owner.getString(R.string.rename),
						owner.getString(R.string.upload_file_to_a_disk)
				};
				dialog.setChoiceItems(items, this);
				dialog.getDialog().setCanceledOnTouchOutside(true);
				dialog.show();
			}
		}

		/**
		 * Re-reads the child at selectedPosition after the login returns and uploads it only if it
		 * is a file.
		 */
		void uploadSelected() {
			FileTree selected = treeModel.getTree().childAt(selectedPosition);
			if (selected.isFile()) {
				uploadFile(selected.getAbsolutePath());
			}
		}
		
		/**
		 * Each call creates a fresh FileUploader on pendingUpload and replaces the shared dialog's
		 * dismiss listener, so dismissing the dialog cancels the current transfer.
		 */
		void showSyncDialog() {
			final FileUploader sync = new FileUploader(activity, pendingUpload);
			final SyncProgressDialog dialog = getProgressDialog();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					sync.cancel();
				}
			});
			dialog.show();
			sync.start(dialog);
		}

		@Override
		public int getCount() {
			return treeModel.getChildCount();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			View v = convertView;
			
			if (convertView != null) {
				vh = (ViewHolder) convertView.getTag();
			} else {
				v = inflater.inflate(layoutId, null);
				vh = new ViewHolder(this);
				vh.titleView = (TextView) v.findViewById(R.id.tv_title);
				vh.icon = (ImageView) v.findViewById(R.id.icon);
				vh.descView = (TextView) v.findViewById(R.id.book_descri);
				vh.arrow = (ImageView) v.findViewById(R.id.rightarrow);
				vh.arrow.setOnClickListener(vh);
				vh.checkBox = (ImageView) v.findViewById(R.id.iv_checkbox);
				
				ThemeManager.setDarkText(vh.descView);
				ThemeManager.setGrayText(vh.titleView);
				v.setTag(vh);
			}
			views.put(position, vh);
			final FileTree child = treeModel.getTree().childAt(position);
			vh.bind(activity, child, caches.get(child.getAbsolutePath()));
			ThemeManager.applyItemBackground(activity, v);
			return v;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			FileTree selected = treeModel.getTree().childAt(selectedPosition);
			BaseDialog.Builder mdialog = new BaseDialog.Builder(owner);
			switch (which){
				case 0:
					confirmDelete(mdialog, selected.getAbsolutePath());
					mdialog.show();
					break;
				case 1:
					showRenameDialog(mdialog, selected.getAbsolutePath());
					break;
				case 2:
					if (selected.isFile()) {
						confirmUpload(mdialog, selected.getAbsolutePath());
						mdialog.show();
					} else {
						openDirectory(selected);
					}
					break;
			}
		}
	}
	
	/**
	 * Static so it holds only the path and adapter it is given; it reaches the activity through
	 * adapter.owner.
	 */
	static class SyncCallback implements UploadTask.UploadCallback {

		String path;
		FileAdapter adapter;
		
		SyncCallback(String path, FileAdapter adapter) {
			this.path = path;
			this.adapter = adapter;
		}
		
		@Override
		public String getFilePath() {
			return path;
		}
		
		@Override
		public void onShareLink(final String link, final String title, final long duration) {
			// Posted to the UI thread because dialogs must be shown there.
			adapter.owner.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (adapter.loadingDialog != null) {
						adapter.loadingDialog.dismiss();
						adapter.loadingDialog = null;
					}
					ShareInfo info = new ShareInfo(false, link, "");
					// The duration is divided by 60 with integer division, so 150 gives 2 and 59
					// gives 0.
					info.setTitleAndLink(title, "有效时间: " + (duration / 60) + "分钟");
					ShareDialog dialog = new ShareDialog(adapter.owner, info);
					dialog.show();
				}
			});
		}

		@Override
		public Context getContext() {
			return adapter.owner.getApplicationContext();
		}
		
	}
	
	private void initActionMenu() {
		// Collapsed, the cover layer is fully transparent; expanded, it is black at alpha 125 of
		// 255, and tapping it collapses the menu.
		final int trans = Color.argb(0, 0, 0, 0);
		final int bg = Color.argb(125, 0, 0, 0);
		
		coverLayer = findViewById(R.id.coverlayer); 
		coverLayer.setVisibility(View.GONE);
		coverLayer.setBackgroundColor(trans);
		
		coverLayer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addBtn.collapse();
				coverLayer.setVisibility(View.GONE);
			}
		});
		
		menuUpdateListener = new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
			
			@Override
			public void onMenuExpanded() {
				coverLayer.setBackgroundColor(bg);
				coverLayer.setVisibility(View.VISIBLE);
				// Opening the menu leaves upload mode, so the two modes never overlap.
				exitUploadMode();
			}
			
			@Override
			public void onMenuCollapsed() {
				coverLayer.setBackgroundColor(trans);
			}
		};
		addBtn = (FloatingActionsMenu) findViewById(R.id.multiple_actions);
		addBtn.setOnFloatingActionsMenuUpdateListener(menuUpdateListener);
		FloatingActionButton search = new FloatingActionButton(this);
		search.setSize(FloatingActionButton.SIZE_NORMAL);
		search.setColorNormalResId(R.color.file_explore_search);
		search.setColorPressedResId(R.color.file_explore_search_press);
		search.setIcon(R.drawable.btn_circle_search);
		search.setTitle("搜索本地");
		
		FloatingActionButton upload = new FloatingActionButton(this);
		upload.setSize(FloatingActionButton.SIZE_NORMAL);
		upload.setColorNormalResId(R.color.file_explore_yello);
		upload.setColorPressedResId(R.color.file_explore_yello_press);
		upload.setIcon(R.drawable.btn_circle_upload);
		upload.setTitle("上传至A盘");
		
		search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addBtn.collapse();
				startActivity(new Intent(FileExplorer.this, Search2.class));
			}
		});
		
		upload.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addBtn.collapse();
				enterUploadMode();
			}
		});
		
		addBtn.addButton(search);
		addBtn.addButton(upload);
	}
	
	/***
	 * 进入上传模式，显示多选框，返回键退出上传模式
	 */
	private void enterUploadMode(){
		// The adapter flag steers row binding, while the activity flag steers clicks and the back
		// button.
		adapter.uploadMode = true;
		uploadMode = true;
		backButton.setImageResource(R.drawable.button_reader_copy_close_pressed);
		actionText.setText("上传至A盘");
		titleText.setVisibility(View.GONE);
		actionText.setOnClickListener(this);
		adapter.restoreCheckboxes();
	}
	
	
	private void exitUploadMode(){
		// Guarded by the adapter flag, so a second call does nothing; the refresh and title-bar
		// reset run only when leaving upload mode.
		if (adapter.uploadMode) {
			adapter.uploadMode = false;
			uploadMode = false;
			adapter.hideCheckboxes();
			adapter.treeModel.refreshChildren(false);
			titleText.setVisibility(View.VISIBLE);
			backButton.setImageResource(R.drawable.title_back);
			actionText.setText("");
		}
	}
	
	/**
	 * Collects checked top-level files whose names pass isUploadable, and for each checked
	 * directory walks all descendants with an explicit stack, depth first, adding every uploadable
	 * file. Directories that cannot be listed are skipped. With nothing collected only a toast is
	 * shown; either way upload mode is then left.
	 */
	private void startUpload(FileAdapter adapter) {
		ArrayList<File> selectList = new ArrayList<File>(); 
		FileTree top = adapter.treeModel.getTree();
		int size = top.getChildCount();
		for (int i = 0; i < size; i++) {
			FileTree child = adapter.treeModel.getChild(i);
			final boolean checked = child.isExpanded();
			if (checked) {
				if (child.isFile() && isUploadable(child.getAbsolutePath())) {
					selectList.add(child);
				} else if (child.isDirectory()) { // child was checked file diretory,go deep into it 
					Stack<File> scanner = new Stack<File>();
					File[] files = child.listFiles();
					if (files != null) {
						for (int f = 0; f < files.length; f++) {
							File file = files[f];
							if (file.isDirectory()) {
								scanner.add(file);
							} else if (isUploadable(file.getAbsolutePath())) {
								selectList.add(file);
							}
						}
						
						while (!scanner.isEmpty()) {
							final File searchD = scanner.pop();
							final File[] searchFiles = searchD.listFiles();
							if (searchFiles != null) {
								for (File f : searchFiles) {
									if (f.isDirectory()) {
										scanner.add(f);
									} else if (isUploadable(f.getAbsolutePath())) {
										selectList.add(f);
									}
								}
							}
						}
					}
				}
			}
		}
		
		final int SIZE = selectList.size();
		if (SIZE > 0) {
			File[] uploadList = new File[SIZE];
			selectList.toArray(uploadList);
			final FileUploader uploader = new FileUploader(FileExplorer.this, uploadList);
			final SyncProgressDialog dialog = adapter.getProgressDialog();
			// Dismissing the shared progress dialog cancels this batch.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					uploader.cancel();
				}
			});
			dialog.show();
			uploader.start(dialog);
		} else {
			ToastHelper.show(FileExplorer.this, "您选择的文件不包含可上传的文件");
		}
		this.adapter.hideCheckboxes();

		/***
		 * 退出上传模式
		 */
		exitUploadMode();
		adapter.notifyDataSetChanged();
	}
	
	private void cancelUpload(FileAdapter adapter) {
		adapter.uploadMode = false;
		adapter.hideCheckboxes();
		adapter.treeModel.refreshChildren(false);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Its return value is what onKeyDown reports for the back key. An open menu collapses first,
	 * then upload mode is left; otherwise navigation goes up a level, and when navigateUp returns
	 * true the activity finishes and false is returned.
	 */
	private boolean handleBack() {
		boolean exit = true;
		if (addBtn.isExpanded()) {
			addBtn.collapse();
		} else {
			FileAdapter adapter = this.adapter;
			if (adapter.uploadMode) {
				exitUploadMode();
				cancelUpload(adapter);
			} else if (adapter.treeModel.navigateUp()) {
				finish();
				exit = false;
			}
		}
		return exit;
	}

	/**
	 * Drops the leading slash, so "/sdcard/Books" shows "sdcard/Books"; a path of length 1 or less
	 * shows the fixed root label.
	 */
	private void showPath(String path) {
		if (path.length() > 1) {
			pathText.setText(path.substring(1));
		} else {
			pathText.setText("根目录");
		}
	}
	/**
	 * The suffix test is case-sensitive, so "a.txt" passes and "a.TXT" does not.
	 */
	boolean isUploadable(String path) {
		return (path.endsWith(".txt")||
				path.endsWith(".rar")||
				path.endsWith(".zip")||
				path.endsWith(".epub"));
	}

	/**
	 * Also stores the launch intent that finish() writes into, so it must run before any finish().
	 * The order is the external storage root if useSdcardRoot is set, then an existing rootPath,
	 * then the intent action, then the saved last directory. A saved absolute path shorter than
	 * the storage root, such as "/mnt" against "/storage/emulated/0", is raised to the storage
	 * root; a saved value without a leading slash falls back to it too.
	 */
	protected String resolveRootPath() {
		intent = getIntent();
		final String DEFAULT_ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
		String root = null;
		if (useSdcardRoot) {
			rootPath = DEFAULT_ROOT_PATH;
			root = DEFAULT_ROOT_PATH;
		} else {
			if (TextUtils.isEmpty(rootPath)) {
				rootPath = intent.getAction();
			}
			if (TextUtils.isEmpty(rootPath)) {
				rootPath = AppPreferences.getLastDir(getApplicationContext());
				if (rootPath.startsWith("/")) {
					if (DEFAULT_ROOT_PATH.length() > rootPath.length()) {
						rootPath = DEFAULT_ROOT_PATH;
					}
					root = rootPath;
				} else {
					root = DEFAULT_ROOT_PATH;
				}
			} else {
				root = rootPath;
			}
		}
		
		return root;
	}

	protected FileFilter createFileFilter() {
		return new ExtensionFileFilter(FormatDetector.getAllExtensions(), false);
	}

	/**
	 * Builds the layout, title bar and action menu, then the adapter, whose constructor loads the
	 * root directory at once.
	 */
	protected void initViews() {

		
		setContentView(R.layout.fileexplore);

		backButton = (ImageView) findViewById(R.id.title_bar_back);
		actionText=(TextView)findViewById(R.id.title_bar_text_expand_three);
		titleText=(TextView)findViewById(R.id.title_bar_title);
		backButton.setOnClickListener(this);
		actionText.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.pullrefresh_listview);
		pathText = (TextView) findViewById(R.id.tv_absolute);

		/**
		 * 设置选中颜色
		 */
		listView.setSelector(ThemeManager.createPressDrawable());
		
		initActionMenu();
		
		ThemeManager.setBackgroundPrimary(findViewById(R.id.title_bar_single_label));
				
		titleText.setText("本地浏览");
		
		adapter = new FileAdapter(this, R.layout.fileexplorer_item, resolveRootPath(), createFileFilter());
		adapter.bindList(listView);
		
	}
	/**
	 * Writes rootPath only when saveOnExit is set; resolveRootPath reads it back on the next
	 * launch.
	 */
	void savePath() {
		if (saveOnExit) {
			AppPreferences.setLastDir(getApplicationContext(), rootPath);
		}
	}
	
	@Override
	protected void execute() {
	}

	@Override
	public void finish() {
		savePath();
		if (!resultSet) {
			this.intent.putExtra(FONT_PATH_KEY,"");
			this.setResult(RESULT_OK, this.intent);
		}
		super.finish();
	}

	
	@Override
	protected int getExitAnim() {
		// The pending count picks the exit animation: 2 gives bottom_center_exit, 3 gives
		// bottom_right_exit, and any other value keeps the default.
		final int count = AnyviewApp.takePendingCount();
		switch (count) {
		case 2:
			return R.anim.bottom_center_exit;
		case 3:
			return R.anim.bottom_right_exit;
		default:
			return super.getExitAnim();
		}
	}
	
	@Override
	protected void handleMessage(Message msg) {
		int what = msg.what;
		switch (what) {
		
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		FileAdapter adapter = this.adapter;
		final int SYNC_FILE = 10;
		final int OPEN_FROM_UPLOAD = 15;
		// Codes 10 and 15 match the login requests made by startUpload, uploadFile and onClick.
		// Code 10 resumes the pending upload: the checked files in upload mode, else the one file asked for.
		switch (requestCode) {
		// Request 101 only refreshes the list on success and does nothing when cancelled.
		case 101:
			if (resultCode == RESULT_CANCELED) {
				return;
			} else if (resultCode == RESULT_OK) {
				adapter.notifyDataSetChanged();
			}
			break;
		case SYNC_FILE:
			if (resultCode == RESULT_OK) {
				if (adapter.uploadMode) {
					startUpload(adapter);
				} else if (!TextUtils.isEmpty(adapter.pendingUpload)) {
					adapter.showSyncDialog();
				}
			} else if (resultCode == RESULT_CANCELED) {
				// A cancelled login while in upload mode leaves upload mode and clears the checks
				// instead of uploading.
				if (adapter.uploadMode) {
					exitUploadMode();
					cancelUpload(adapter);
				}
			}
			break;
		case OPEN_FROM_UPLOAD:
			if (resultCode == RESULT_OK) {
				adapter.uploadSelected();
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.title_bar_back:
			if (!uploadMode) {
				finish();
			} else {
				exitUploadMode();
			}
			break;
		case R.id.title_bar_text_expand_three:
			if(SynchroApi.needLogin()){
				startActivityForResult(new Intent(this, LoginActivity.class), 10);
			}else{
				AppLog.logVerbose(tag, "==========================uploading....");
				FileAdapter adapter = this.adapter;
				Toast.makeText(FileExplorer.this, "检查文件...", Toast.LENGTH_SHORT).show();
				startUpload(adapter);					
			}
			
			break;
		default:
			super.onClick(v);
			break;
		}	
		if (intent != null) {
			startActivity(intent);		
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
		// Must be set before initViews, because building the adapter loads and sorts the first
		// directory with this sorter.
		this.sorter = new FileComparator(1);
		initViews();
		// Clears this preference flag the first time the screen opens; later visits read false and
		// leave it alone.
		if(PrefUtils.getBoolean(this, "FILEEXPLORER_UPLOAD", true)){
			PrefUtils.putBoolean(this, "FILEEXPLORER_UPLOAD", false);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Dismisses the base class dialog, if one exists, before the activity is torn down.
		if (mDialog != null) {
			mDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes through handleBack, which collapses the menu, leaves upload mode or
		// navigates up; other keys keep the default handling.
		return (keyCode == KeyEvent.KEYCODE_BACK)? handleBack() : super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		setViewColor();
	}

	@Override
	public void saveWhenCrash() {	
		// Saves the current directory so a crash does not lose it.
		savePath();
	}

	@Override
	public void setViewColor() {
		final View appView = findViewById(R.id.container);
		ThemeManager.setBackgroundAppBg(appView);			
	}

}
