/*
 * Backs the bookshelf grid with reading-history entries, newest first, capped at 72 covers with a
 * ten-step progress bar. It also runs the long-press menu (delete, properties, online resources,
 * rename, upload) and the launcher-shortcut broadcast. Each view position p maps to list index
 * size-1-p, so the last history entry shows first. Every notifyDataSetChanged reloads the list
 * from HistoryManagement before redrawing. An upload keeps its path and name in fields, so it can
 * wait for LoginActivity and resume in onAccountLoginFinished.
 */
package com.fenrora.core;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.text.InputType;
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
import com.fenrora.api.Deletable;
import com.fenrora.api.FormatType;
import com.fenrora.api.core.AbsBaseAdapter;
import com.fenrora.api.core.BaseDialog;
import com.fenrora.api.core.ShareDialog;
import com.fenrora.api.util.FormatFactory;
import com.fenrora.api.util.ViewerEntry;
import com.fenrora.core.util.Middleware;
import com.fenrora.data.HistoryManagement;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.res.CoverBuilder;
import com.fenrora.res.SkinBuilder;
import com.fenrora.synchro.ShareInfo;
import com.fenrora.synchro.ShareTask;
import com.fenrora.synchro.Uploader;
import com.fenrora.util.RandomFile;
import com.fenrora.util.Utility;
import com.fenrora.v1.view.AvToast;
import com.dravirio.util.PLog;

import java.io.File;
import java.util.ArrayList;

public class AppShelfAdapter extends AbsBaseAdapter<ReaderHistoryBean>
		implements Deletable {
	private final static String TAG = "AppShelfAdapter";

	AppShelfAdapter(Anyview context, int resid) {
		super(context, resid);
		
	}
	
	
	/**
	 * Share-progress dialog; MyCallback.endTask dismisses it and clears it before showing the
	 * share result.
	 */
	BaseDialog mShareDialog;
	/**
	 * Live only while an upload runs; its dismiss listener cancels the uploader and sets this back
	 * to null.
	 */
	private DataTransDialog mUploadDialog;
	
	// --- open file System -----------------------------------------------//
	public void open(int position) {
		// Reversed index: with 5 entries, position 0 opens index 4.
		ReaderHistoryBean rh = mDataHolders.get(mDataHolders.size() - 1
				- position);
		ViewerEntry.read(mActivity, rh, this);
	}

	@Override
	public void delete(ReaderHistoryBean his) {
		// A null entry is ignored; otherwise the toast is shown, the record is removed and the
		// list reloads.
		if (his != null) {
			Toast.makeText(mActivity, R.string.file_dose_not_exist,
					Toast.LENGTH_SHORT).show();
			HistoryManagement.deleteHistory(mActivity, his);
			notifyDataSetChanged();
		}
	}

	@Override
	public void notifyDataSetChanged() {
		// Refills mDataHolders from storage before the base notify, so the redrawn views read
		// fresh data.
		update();
		super.notifyDataSetChanged();
	}

	// --- pop menu & options-----------------------------------------------//
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		final int size = mDataHolders.size();
		// Guards against a stale selection after the list shrank or emptied.
		if (selection < 0 || size == 0 || selection > size - 1) {
			return;
		}
		final BaseDialog.Builder builder = new BaseDialog.Builder(mActivity);
		final ReaderHistoryBean rh = mDataHolders.get(size - 1 - selection);
		if (rh == null) {
			return;
		}

		switch (which) {
		// Index 0 deletes, 1 shows properties, 2 opens online resources, 3 renames; any higher
		// index (only the five-item menu has one) uploads.
		case 0: // delete
			deleteHistory(selection);
			break;
		case 1:
			showinfo(rh);
			break;
		case 2:
			onLineRes();
			break;
		case 3:
			rename(builder, rh);
			break;
		default:
			upload(rh);
			break;
		}
	}
	/**
	 * Both the edit box's completion action and the OK button call renameResult; the cancel button
	 * only dismisses.
	 */
	private void rename(BaseDialog.Builder builder,final ReaderHistoryBean rhb) {
		final BaseDialog avDialog = builder.create();
		String oldfilename= rhb.getBookName();
		
		avDialog.setOnEditActionCompletedListener(new BaseDialog.OnEditActionCompletedListener() {
			
			@Override
			public void onEditCompleted(TextView editBoxOne, TextView editBoxTwo) {
				renameResult(avDialog, rhb);
			}
		});
		
		builder.setTitle(R.string.rename)
				.setEditOneContent(InputType.TYPE_CLASS_TEXT, oldfilename)
				.setPositiveButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}	
						})
				.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								renameResult(avDialog, rhb);
							}
						});

		avDialog.show();
		avDialog.showInputMethod();
	}
	/**
	 * An empty name only shows a toast and changes nothing. Otherwise the cover cache is cleared
	 * by full path first, since the cover may use the book name. Then the entry is saved and the
	 * list reloaded.
	 */
	void renameResult(BaseDialog avDialog,ReaderHistoryBean rhb){
		String newBookName = avDialog.getEditOne();
		if (TextUtils.isEmpty(newBookName)) {
			AvToast.makeText(mActivity, "书名不能为空！");
		} else {
			CoverBuilder.clearCache(rhb.getFullpath());
			rhb.setBookName(newBookName);

			HistoryManagement.update(mActivity, rhb);
			notifyDataSetChanged();
		}
	}

	public void rename(ReaderHistoryBean rhb) {
	
	}

	/**
	 * Sends the launcher's install-shortcut broadcast; tapping the shortcut fires the
	 * com.fenrora.main action with the book path in the "avrec" extra. Duplicate is false and the
	 * app icon is used.
	 */
	public void createShortCut(String name, Bitmap icon1, String fullpath) {
		final Intent intent = new Intent("com.fenrora.main");
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.putExtra("avrec", fullpath);

		final Intent shortcutintent = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		shortcutintent.putExtra("duplicate", false);
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);

		Parcelable icon = Intent.ShortcutIconResource.fromContext(mActivity, R.drawable.icon);
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);

		mActivity.sendBroadcast(shortcutintent);
	}
	
	private void upload(final ReaderHistoryBean rh) {
		// Swaps the file-name part returned by getFileName(path, false) for the book name. The
		// upload name is then taken from that string, so the file keeps its real path but is named
		// after the book.
		final String s = rh.getFullpath().replace(
				Utility.getFileName(rh.getFullpath(), false), rh.getBookName());
		BaseDialog.Builder builder = new BaseDialog.Builder(mActivity);
		String msg = mActivity.getString(R.string.upload_file_sure_fore);
		msg += "[" + rh.getBookName() + "]";
		msg += mActivity.getString(R.string.upload_file_sure_back);
		builder.setTitle(R.string.upload_file).setMessage(msg);
		builder.setPositiveButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						upload(rh.getFullpath(),Utility.getFileName(s, true));
					}
				});

		builder.show();
	}

	/**
	 * Pending upload target, kept across the login activity round trip.
	 */
	private String pathOfUploadFile = "";
	private String nameOfUploadFile = "";

	/**
	 * 上传文件
	 */
	private void upload(String path,String name) {
		pathOfUploadFile = path;
		nameOfUploadFile = name;
		PLog.i(TAG, "pathOfUploadFile:" + pathOfUploadFile 
				+ ",nameOfUploadFile:" + nameOfUploadFile);
		// When checkAccount returns true, LoginActivity starts with request code 10 and the upload
		// waits for onAccountLoginFinished. Otherwise it starts at once.
		if(Uploader.checkAccount()){
			Intent intent = new Intent(mActivity, LoginActivity.class);
			mActivity.startActivityForResult(intent, 10);
		}else{
			onAccountLoginFinished();
		}
	}

	void onAccountLoginFinished(){
		 // Reads the pending path and name saved by upload(String, String).
		 final Uploader uploader = new Uploader(mActivity, pathOfUploadFile,nameOfUploadFile);
		 mUploadDialog = new DataTransDialog(mActivity, 0);
		 // Not cancelable: the upload can end only through dismissal, which cancels the uploader.
		 mUploadDialog.setCancelable(false);
		 mUploadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
         @Override
         public void onDismiss(DialogInterface dialog) {
         	uploader.cancel();
             mUploadDialog = null;
         }
         });
         // Shown before upload starts so the uploader can report into it.
         mUploadDialog.show();
		 uploader.upload(mUploadDialog);
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<ReaderHistoryBean> getDataHolder() {
		return mDataHolders;
	}
	
	// --- On LineList --------------------------------------------------------//
	private void onLineRes() {
		Intent intent = new Intent(mActivity, OnlineResActivity.class);
		// Request type 0.
		intent.putExtra("res-type", 0);
		mActivity.startActivity(intent);
	}

	// --- pop menu & options----------------------------------------------//
	@Override
	protected void showPopMenu(int position) {		
		// The base call runs first; the menu then reads the inherited selection field.
		super.showPopMenu(position);
		String fullPath = mDataHolders.get(mDataHolders.size()-1-selection).getFullpath();
		Activity activity=mActivity;
		BaseDialog.Builder builder=new BaseDialog.Builder(activity);
		String[] stringlist=null;
		// Paths ending in .aikan or .origi, and missing or empty paths, get four items with no
		// upload; other paths get the fifth upload item.
		if ((fullPath!=null && (fullPath.endsWith(".aikan") || fullPath.endsWith(".origi")))
				||(fullPath==null||"".equals(fullPath))) {
			stringlist=new String[]{activity.getString(R.string.delete),activity.getString(R.string.property)
					,activity.getString(R.string.replace_cover),activity.getString(R.string.rename)};
		}else {
			stringlist=new String[]{activity.getString(R.string.delete),activity.getString(R.string.property)
					,activity.getString(R.string.replace_cover),
					activity.getString(R.string.rename),activity.getString(R.string.upload_file_to_a_disk)};
		}
		final ReaderHistoryBean rh = mDataHolders.get(mDataHolders.size() - 1 - selection);
		String path = rh.getFullpath();
		// HTML pages end with three items, so rename and upload cannot be chosen.
		if (path != null && (path.endsWith(".html") || path.endsWith(".htm")))
		{
			stringlist = new String[] { activity.getString(R.string.delete),
					activity.getString(R.string.property),
					activity.getString(R.string.replace_cover)
			};
		}
		builder.setItems(stringlist, this);   
		builder.create().setCanceledOnTouchOutside(true);
		builder.show();
		
		
	}

	private void showinfo(ReaderHistoryBean rh) {
		StringBuffer sb = new StringBuffer();
		sb.append(rh.getFullpath()).append("\n");
		sb.append(Utility.sizeString(rh.getFilesize())).append("\n");
		sb.append(Utility.timestring(rh.getUpdatetime()));                                                          
		// The password line is added only when the password is not exactly the empty string.
		if (!"".equals(rh.getPassword())) {
			sb.append("\n").append(rh.getPassword());
		}

		BaseDialog.Builder builder = new BaseDialog.Builder(mActivity);
		builder.setTitle(R.string.property).setMessage(sb.toString());
		builder.create().setCanceledOnTouchOutside(true);
		builder.show();
	}
	
	/**
	 * The entry is looked up again only when OK is pressed, using the current list. When the check
	 * box is ticked, the file and its Middleware record are removed as well.
	 */
	private void deleteHistory(final int position) {
		if (position < 0 || mDataHolders.size() == 0
				|| position > mDataHolders.size() - 1) {
			return;
		}
		final BaseDialog.Builder builder = new BaseDialog.Builder(mActivity);
		builder.setTitle(R.string.delete_sure)
				.setMessage(R.string.sure_delete_history)
				.setCheckTip(
						mActivity.getString(R.string.delete_and_delete_file))
				.setPositiveButton(mActivity.getString(R.string.cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						})
				.setNegativeButton(mActivity.getString(R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								CheckBox box = builder.create().getCheckBox();
								ReaderHistoryBean his = mDataHolders.get(mDataHolders.size()
										- 1 - position);
								if (box.isChecked()) {
									RandomFile.delete(new File(his
											.getFullpath()));
									Middleware.getInstance().delete(
											his.getFullpath());
								}
								String fullPath=his.getFullpath();
								// Cutting 6 characters drops ".aikan": "/b/42.aikan" gives the
								// book id "/b/42".
								if (fullPath.endsWith(".aikan")) {
									String bookid = fullPath
											.substring(0, fullPath.length() - 6);
									AkBookService.bookDbDelete(mActivity, bookid);
								}
								// The history record is always removed, whether or not the file
								// was deleted.
								HistoryManagement.deleteHistory(mActivity, his);
								dialog.dismiss();
								notifyDataSetChanged();
							}
						});
		builder.show();
	}

	/**
	 * Clears the shared list in place and refills it, so getDataHolder callers see the new
	 * contents.
	 */
	public void update() {
		ArrayList<ReaderHistoryBean> historys=mDataHolders;
		historys.clear();
		HistoryManagement.getAllReadHistory(mActivity.getApplicationContext(),historys);                                                                                       
	}

	/**
	 * With 100 entries, rows 0–71 show indices 99 down to 28; older ones are not shown.
	 */
	private static final int MAX_BOOKS_COUNT = 72;

	@Override
	public int getCount() {
		int count = mDataHolders.size();
		if (count > MAX_BOOKS_COUNT) {
			count = MAX_BOOKS_COUNT;
		}
		return count;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderOfShelf holder;
		// Recycled views reuse the holder kept in their tag.
		if (convertView != null) {
			holder = (ViewHolderOfShelf) convertView.getTag();
		} else {
			holder = new ViewHolderOfShelf();
			convertView = mInflater.inflate(resid,null);
			holder.cover = (ImageView) convertView.findViewById(R.id.cover);
			// The ten progress cells are found by the names iv_0 to iv_9 through getResourceId.
			for (int i = 0; i < 10; i++) {
				holder.imageviews[i] = (ImageView) convertView
						.findViewById(getResourceId(mActivity, "iv_" + i, "id",
								mActivity.getPackageName()));
			}
			holder.tv_percent = (TextView) convertView
					.findViewById(R.id.tv_percent);
			convertView.setTag(holder);
		}
		holder.update(mActivity, mDataHolders.get(mDataHolders.size() - 1
				- position));
		SkinBuilder.setTextViewButtonColor(mActivity, convertView);
		return convertView;
	}

	/**
	 * Returns 0 when the package is not found, and getIdentifier also returns 0 for an unknown
	 * name.
	 */
	public static int getResourceId(Context context, String name, String type,
			String packageName) {
		PackageManager pm = context.getPackageManager();
		Resources resources = null;
		int id = 0;
		try {
			resources = pm.getResourcesForApplication(packageName);
			id = resources.getIdentifier(name, type, packageName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return id;
	}

	/**
	 * Share-task callback that reports the path and context the task works on.
	 */
	class MyCallback implements ShareTask.TaskCallback {
		String path = null;

		MyCallback(String path) {
			this.path = path;
		}

		public String getFilepath() {
			return path;
		};

		public Context getContext() {
			return mActivity.getApplicationContext();
		}

		public void endTask(final String name, final String link,
				final long validTime) {
			// Posted to the UI thread, since dialogs must be shown there.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mShareDialog != null) {
						mShareDialog.dismiss();
						mShareDialog = null;
					}
					ShareInfo info = new ShareInfo(false, name, "");
					// validTime is divided by 60 with integer division: 3600 gives 60 minutes, 90
					// gives 1.
					info.setInfo(link, "有效时间: " + validTime / 60 + "分钟");

					ShareDialog dialog = new ShareDialog(mActivity, info);
					dialog.show();
				}
			});
		}

	}

	static class ViewHolderOfShelf {
		ImageView[] imageviews = new ImageView[10];
		/**
		 * Entry whose cover is shown, so the bitmap is reloaded only when the entry object
		 * changes.
		 */
		ReaderHistoryBean readerHistory;
		ImageView cover;
		TextView tv_percent;

		void update(Context context, ReaderHistoryBean historyBean) {
			if (historyBean == null) {
				return;
			}
			FormatType type = FormatFactory.type(historyBean.getFullpath());
			int percent;
			// EPUB stores percent times 100 (4530 gives 45). KUAIKAN and ORIGINAL store whole
			// percents. Other formats use byte offset over file size (2500 of 10000 gives 25).
			if (type == FormatType.EPUB) {
				percent = (int) (historyBean.getPercent() / 100.0);
			} else if (type == FormatType.KUAIKAN
					|| type == FormatType.ORIGINAL) {
				percent = (int) historyBean.getPercent();
			} else {
				percent = (int) (historyBean.getLastReaderPosition() * 100.0 / historyBean
						.getFilesize());
			}
			// Out-of-range values show 0. A zero file size also lands here: the double division
			// gives infinity or NaN, which cast to MAX_VALUE or 0.
			if (percent < 0 || percent > 100) {
				percent = 0;
			}
			if (historyBean != readerHistory) {
				readerHistory = historyBean;
				SkinBuilder.changeImageMode(cover);

				cover.setImageBitmap(CoverBuilder.getCover(context,
						historyBean));

			}
			// Each full 10 percent fills one cell: 45 fills 4, 100 fills all 10.
			int d = percent / 10;
			for (int i = 0; i < 10; i++) {
				if (i < d) {
					imageviews[i].setImageResource(R.drawable.read_process_press);
				} else {
					imageviews[i]
							.setImageResource(R.drawable.read_process_normal);
				}
			}
			tv_percent.setText(percent + "%");
			tv_percent.setTextColor(context.getResources().getColor(
					R.color.light_gray));
		}
	}
}
