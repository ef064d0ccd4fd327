/*
 * List adapter for the reading-history shelf that shows records newest first: display position p
 * maps to items[size-1-p], and at most 72 rows are shown. When a row is selected, a choice dialog
 * opens. Its clicks come back to this adapter's onClick, which dispatches to delete, properties,
 * cover, rename or upload. notifyDataSetChanged is overridden to reload items through
 * HistoryManager, so each change is saved there before the refresh. Upload keeps its path and name
 * in fields, which startSync reads either directly or after a login.
 */
package com.fenrora.core;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.tormedex.sdk.AkBookService;

import com.fenrora.R;
import com.fenrora.adisk.LoginActivity;
import com.fenrora.api.FormatType;
import com.fenrora.api.HistoryCallback;
import com.fenrora.api.core.AbsBaseAdapter;
import com.fenrora.api.core.BaseDialog;
import com.fenrora.api.core.ShareDialog;
import com.fenrora.api.network.BookOpener;
import com.fenrora.api.network.FormatDetector;
import com.fenrora.core.util.FileIndexCache;
import com.fenrora.data.HistoryManager;
import com.fenrora.res.CoverBuilder;
import com.fenrora.res.ThemeManager;
import com.fenrora.synchro.FileUploader;
import com.fenrora.synchro.ShareInfo;
import com.fenrora.synchro.UploadTask;
import com.fenrora.util.ArchiveEntryReader;
import com.fenrora.util.FileUtils;
import com.fenrora.v1.view.ToastHelper;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.dravirio.log.AppLog;

import java.io.File;
import java.util.ArrayList;

public class ReaderHistoryAdapter extends AbsBaseAdapter<ReaderHistoryBean> implements HistoryCallback {
	private static final String TAG = "AppShelfAdapter";
	private String uploadPath="";
	private String uploadName="";
	private SyncProgressDialog syncDialog;
	BaseDialog loadingDialog;
	private static final int MAX_SHELF_COUNT = 72;

	/**
	 * Caches a row's views. book records the bean last bound, so rebinding the same object does
	 * not reload the cover.
	 */
	static class HistoryViewHolder{
		ReaderHistoryBean book;
		ImageView cover;
		ImageView[] progressViews = new ImageView[10];
		TextView percentView;
		/**
		 * EPUB progress is stored scaled by 100, so 4550 gives 45. KUAIKAN and ORIGINAL already
		 * store a percent. Any other format uses position over file size: 300 of 1200 gives 25.
		 * With a file size of 0, the double division gives Infinity or NaN, which casts to
		 * Integer.MAX_VALUE or 0 and then clamps to 0.
		 */
		void bind(Context context, ReaderHistoryBean bean){
			if(null==bean)return;
			int percent;
			FormatType type = FormatDetector.getFormat(bean.getFullpath());
			if(type == FormatType.EPUB){
				percent = (int)(bean.getPercent()/100.0);
			}else if(type == FormatType.KUAIKAN || type == FormatType.ORIGINAL){
				percent = (int)bean.getPercent();
			}else{
				percent = (int)(bean.getLastReaderPosition() * 100.0 / bean.getFilesize());
			}
			if(percent<0 || percent>100) percent = 0;
			if(bean != this.book) {
				this.book = bean;
				ThemeManager.applyImageFilter(cover);
				cover.setImageBitmap(CoverBuilder.getCover(context, bean));
			}
			// Each filled segment stands for 10 percent, so 45 fills 4 of the 10 segments.
			int index = percent/10;
			for(int i=0; i<10; ++i) {
				if(i<index) progressViews[i].setImageResource(R.drawable.read_process_press);
				else progressViews[i].setImageResource(R.drawable.read_process_normal);
			}
			percentView.setText(percent+"%");
			int c = context.getResources().getColor(R.color.light_gray);
			percentView.setTextColor(c);
		}
	}

	/**
	 * Returns 0 when the package is not found, and getIdentifier also returns 0 for an unknown
	 * name.
	 */
	public static int getResourceId(Context context,String name, String type, String packageName) {
		int resId=0;
		PackageManager pm=context.getPackageManager();
		try {
			Resources res = pm.getResourcesForApplication(packageName);
			resId = res.getIdentifier(name, type, packageName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return resId;
	}

	ReaderHistoryAdapter(Anyview activity, int layoutId) {
		super(activity, layoutId);
	}

	/**
	 * position is a display position. It is turned into an items index only when OK is clicked.
	 * The positive button is labelled cancel and the negative button is labelled ok.
	 */
	private void deleteItem(final int position) {
		if (position < 0 || items.size() == 0) {
			return;
		}
		if (position > items.size() - 1) {
			return;
		}

		BaseDialog.Builder builder = new BaseDialog.Builder(activity);
		builder.setTitle(R.string.delete_sure).setMessage(R.string.sure_delete_history)
				.setCheckTip(activity.getString(R.string.delete_and_delete_file))
				.setPositiveButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setNegativeButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						CheckBox cbDeleteFile = builder.getDialog().getCheckBox();
						// The record is looked up when OK is clicked, using the items list as it
						// is at that moment.
						ReaderHistoryBean rec = items.get(items.size() - 1 - position);

						if (cbDeleteFile.isChecked()) {
							ArchiveEntryReader.deleteRecursively(new File(rec.getFullpath()));
							FileIndexCache.getInstance().removeByPath(rec.getFullpath());
						}
						String filePath = rec.getFullpath();
						// For .aikan files the id passed on is the path without its six-character
						// suffix, so "/a/b.aikan" gives "/a/b".
						if(filePath.endsWith(".aikan")){
							String bookId = filePath.substring(0, filePath.length()-6);
							AkBookService.bookDbDelete(activity, bookId);
						}

						HistoryManager.deleteRecord(activity, rec);
						dialog.dismiss();
						notifyDataSetChanged();
					}
				});
		builder.show();
	}

	/**
	 * The editor's action and the OK button both call renameBook with the same dialog.
	 */
	private void showRenameDialog(final BaseDialog.Builder builder, final ReaderHistoryBean bean) {
		final BaseDialog dialog = builder.getDialog();

		String bookName = bean.getBookName();
		dialog.setEditActionListener(new BaseDialog.EditActionListener() {
			public void onEditAction(TextView edit1, TextView edit2) {
				renameBook(dialog, bean);
			}
		});

		builder.setTitle(R.string.rename).setItem(1, bookName)
		.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int which) {
				di.dismiss();
				renameBook(dialog, bean);
			}
		});

		dialog.show();
		dialog.showSoftInput();
	}

	/**
	 * Without a session, LoginActivity starts with request code 10. The two fields keep the path
	 * and name for a later startSync.
	 */
	private void startUpload(String path, String name) {
		uploadPath = path;
		uploadName = name;
		AppLog.logVerbose(TAG, "pathOfUploadFile:" + uploadPath + ",nameOfUploadFile:" + uploadName);

		if (!com.fenrora.synchro.SynchroApi.hasSession()) {
			Intent intent = new Intent(activity, LoginActivity.class);
			activity.startActivityForResult(intent, 10);
		}else{
			startSync();
		}
	}

	private void uploadFile(final ReaderHistoryBean bean) {
		String path = bean.getFullpath();
		String name = FileUtils.getFileName(path, false);
		String arcName = bean.getBookName();
		// Replaces every occurrence of the file-name part in the path with the book name. The last
		// name of that result becomes the upload name.
		name = path.replace(name, arcName);

		BaseDialog.Builder builder = new BaseDialog.Builder(activity);
		String label = activity.getString(R.string.upload_file_sure_fore) + "[" + bean.getBookName() + "]" + activity.getString(R.string.upload_file_sure_back);
		builder.setTitle(R.string.upload_file).setMessage(label);
		final String finalPath = name;

		builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				String name = FileUtils.getFileName(finalPath, true);
				startUpload(bean.getFullpath(), name);
			}
		});
		builder.show();
	}
	/**
	 * Upload callback. getFilePath returns the path given at construction, and getContext returns
	 * the application context.
	 */
	class SyncCallback implements UploadTask.UploadCallback{

		String filePath;
		SyncCallback(String filePath){
			this.filePath = filePath;
		}
		@Override
		public String getFilePath() {
			return filePath;
		}
		@Override
		public void onShareLink(final String filename, final String link,
				final long expireTime) {
			// Posts to the UI thread before touching dialogs. expireTime/60 is integer division, so
			// 3600 shows as 60.
			activity.runOnUiThread(new Runnable(){
				public void run() {
					if(loadingDialog!=null){
						loadingDialog.dismiss();
						loadingDialog=null;
					}
					ShareInfo sharedinfo=new ShareInfo(false,filename,"");
					sharedinfo.setTitleAndLink(link, "有效时间: "+ expireTime/60 +"分钟"); 
					ShareDialog dialog = new ShareDialog(activity,sharedinfo);
					dialog.show();
				}
			});
		}
		@Override
		public Context getContext() {
			return activity.getApplicationContext();
		}
	}

	/**
	 * The message lists path, formatted size and update time. The password line is added unless it
	 * equals "".
	 */
	private void showProperty(ReaderHistoryBean bean) {
		StringBuffer sb = new StringBuffer();
		sb.append(bean.getFullpath()).append("\n");
		sb.append(FileUtils.formatSize(bean.getFilesize())).append("\n");
		sb.append(FileUtils.formatDateTime(bean.getUpdatetime()));
		if (!"".equals(bean.getPassword())) {
			sb.append("\n").append(bean.getPassword());
		}

		BaseDialog.Builder builder = new BaseDialog.Builder(activity);
		builder.setTitle(R.string.property).setMessage(sb.toString());
		BaseDialog dialog = builder.getDialog();
		dialog.setCanceledOnTouchOutside(true);
		builder.show();
	}

	/**
	 * Backs the replace-cover choice by opening OnlineResActivity with res-type 0.
	 */
	private void openOnlineRes() {
		Intent intent = new Intent(activity, OnlineResActivity.class);
		intent.putExtra("res-type", 0);
		activity.startActivity(intent);
	}
	/**
	 * The dialog cannot be cancelled with back. Any dismissal cancels the uploader and clears
	 * syncDialog.
	 */
	void startSync() {
		final FileUploader uploader= new FileUploader(activity,uploadPath,uploadName);
		syncDialog = new SyncProgressDialog(activity, SyncProgressDialog.TYPE_UPLOAD);
		syncDialog.setCancelable(false);
		syncDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				uploader.cancel();
				syncDialog=null;
			}
		});
		syncDialog.show();
		uploader.start(syncDialog);
	}
	/**
	 * An empty name only shows a toast. Otherwise the cached cover is removed, the new name is
	 * saved with upsertRecord, and the list reloads.
	 */
	void renameBook(BaseDialog dialog, ReaderHistoryBean bean){
		String name = dialog.getInputOne();
		if (TextUtils.isEmpty(name)) {
			ToastHelper.show(activity, "书名不能为空！");
		}else{	
			CoverBuilder.removeCover(bean.getFullpath());
			bean.setBookName(name);
			HistoryManager.upsertRecord(activity, bean);
			notifyDataSetChanged();
		}
	}

	/**
	 * HistoryCallback entry point. It shows the file-missing toast, deletes the record and
	 * reloads. A null bean does nothing.
	 */
	@Override
	public void onHistoryItem(ReaderHistoryBean bean) {
		if(bean==null)return;
		Toast.makeText(activity, R.string.file_dose_not_exist, Toast.LENGTH_SHORT).show();
		HistoryManager.deleteRecord(activity, bean);
		notifyDataSetChanged();
	}

	/**
	 * Asks the launcher, by broadcast, to add a shortcut whose intent carries avrec.
	 * duplicate=false asks it not to add the same shortcut twice.
	 */
	public void createShortcut(String name, Bitmap bitmap, String avrec) {
		Intent intent = new Intent("com.fenrora.main");
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.putExtra("avrec", avrec);

		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra("duplicate", false);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(activity, R.drawable.icon));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		activity.sendBroadcast(shortcut);
	}

	public ArrayList<ReaderHistoryBean> getHistoryList(){return items;}
	@Override
	public void handleItemClick(int position) {
		// Reverses the display position into an items index, matching getView.
		int index = items.size()-1-position;
		ReaderHistoryBean bean = items.get(index);
		BookOpener.openHistory(activity, bean, this);
	}
	public void onBookSelected(ReaderHistoryBean bean){ }
	@Override
	protected void setSelectedPosition(int position) {
		super.setSelectedPosition(position);
		int index = items.size()-1-selectedPosition;
		String selectPath = items.get(index).getFullpath();
		Activity act = activity;
		BaseDialog.Builder builder = new BaseDialog.Builder(act);
		// By operator precedence, .aikan or .origi paths, and null or empty paths, get four
		// options without upload. Other paths get the upload option, except HTML files, which lose
		// both rename and upload. Indices 0 to 2 keep the same meaning in every list, so onClick's
		// switch still matches.
		if (selectPath != null && (selectPath.endsWith(".aikan")||selectPath.endsWith(".origi")) || selectPath == null || "".equals(selectPath)) {

			String[] array = { act.getString(R.string.delete), act.getString(R.string.property),
					act.getString(R.string.replace_cover), act.getString(R.string.rename)};
			builder.setChoiceItems(array, this);
		} else {
			String[] array = { act.getString(R.string.delete), act.getString(R.string.property),
					act.getString(R.string.replace_cover), act.getString(R.string.rename),
					act.getString(R.string.upload_file_to_a_disk)};

			// 判断是否是html文件，如果是的话，去掉
			if (selectPath.endsWith(".html") || selectPath.endsWith(".htm")) {
				String[] htmlItems = { act.getString(R.string.delete), act.getString(R.string.property),
						act.getString(R.string.replace_cover) };
				builder.setChoiceItems(htmlItems, this);
			}else{
				builder.setChoiceItems(array, this);
			}
		}

		BaseDialog dialog = builder.getDialog();
		dialog.setCanceledOnTouchOutside(true);
		builder.show();
	}
	@Override
	public void onDataChanged() {
		// Clears the shared items list in place and refills it, so the list getHistoryList returns
		// sees the reload.
		ArrayList<ReaderHistoryBean> array = items;
		array.clear();
		Context context = activity.getApplicationContext();
		HistoryManager.loadRecords(context, array);
	}
	
	@Override
	public int getCount() {
		int count = items.size();
		// Caps the row count at 72. Because positions are reversed, only the newest 72 records are
		// shown.
		return count <= MAX_SHELF_COUNT ? count : MAX_SHELF_COUNT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HistoryViewHolder holder;
		if (convertView != null) {
			holder = (HistoryViewHolder) convertView.getTag();
		}else{
			holder = new HistoryViewHolder();
			convertView = inflater.inflate(layoutId, null);
			holder.cover = (ImageView) convertView.findViewById(R.id.cover);
			for(int i=0; i<10; ++i) {
				int resId = getResourceId(activity,"iv_"+i,"id",activity.getPackageName());
				holder.progressViews[i] = (ImageView) convertView.findViewById(resId);
			}
			holder.percentView = (TextView) convertView.findViewById(R.id.tv_percent);
			convertView.setTag(holder);
		}
		ReaderHistoryBean bean = items.get(items.size()-1-position);
		holder.bind(activity, bean);
		ThemeManager.applyItemBackground(activity, convertView);

		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		onDataChanged();
		super.notifyDataSetChanged();
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();

		int size = items.size();
		if (selectedPosition < 0 || size == 0) {
			return;
		}
		if (selectedPosition > size - 1) {
			return;
		}

		BaseDialog.Builder builder = new BaseDialog.Builder(activity);
		ReaderHistoryBean bean = items.get(items.size()-1-selectedPosition);
		if(bean == null) {
			return;
		}
		switch (which) {
		case 0:
			deleteItem(selectedPosition);
			break;
		case 1:
			showProperty(bean);
			break;
		case 2:
			openOnlineRes();
			break;
		case 3:
			showRenameDialog(builder, bean);
			break;
		default:
			uploadFile(bean);
			break;
		}
	}
}
