/*
 * Lists local files held in FileIndexCache and drives the actions on them. A tap opens the file
 * through BookOpener or, in select mode, toggles its checkbox, while setSelectedPosition opens a
 * choice menu whose pick is handled in onClick. Delete and rename change the disk and the cache,
 * then redraw. Upload asks for confirmation, may detour through login, then runs a FileUploader
 * behind a SyncProgressDialog, and the third menu entry uploads via UploadTask and shows the
 * returned link in a ShareDialog. With a header, positions are shifted by one and items is rebuilt
 * from the cache on every notifyDataSetChanged; without one, items is edited directly.
 */
package com.fenrora.core;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrora.R;
import com.fenrora.adisk.LoginActivity;
import com.fenrora.api.core.AbsBaseAdapter;
import com.fenrora.api.core.BaseDialog;
import com.fenrora.api.core.HandlerActivity;
import com.fenrora.api.core.ShareDialog;
import com.fenrora.api.network.BookOpener;
import com.fenrora.core.util.FileIndexCache;
import com.fenrora.core.util.FileIndexHolder;
import com.fenrora.api.network.NetworkUtil;
import com.fenrora.res.ThemeManager;
import com.fenrora.synchro.FileUploader;
import com.fenrora.synchro.ShareInfo;
import com.fenrora.synchro.SynchroApi;
import com.fenrora.synchro.UploadTask;
import com.fenrora.util.ArchiveEntryReader;
import com.fenrora.util.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class LocalFileAdapter extends AbsBaseAdapter<FileIndexHolder> {
	
	/**
	 * When true, list position 0 is a header, positions are shifted down by one, and items mirrors
	 * fileManager's holders. When false, items is owned and edited here.
	 */
	private boolean hasHeader = true;
	
	private SyncProgressDialog transDialog;

	protected FileIndexCache fileManager;
	
	/**
	 * Path chosen for upload, kept in a field so startTransfer, which takes no argument, can
	 * upload it after a login round-trip.
	 */
	private String pendingPath = "";
	
	BaseDialog loadingDialog;
	
	/**
	 * Makes rows show checkboxes and makes taps toggle selection instead of opening files; menu
	 * choice 4 turns it on.
	 */
	public boolean selectMode;
	
	Resources resources;
	
	LocalFileAdapter(HandlerActivity context, int layoutId, boolean hasHeader) {
		super(context, layoutId);
		fileManager = FileIndexCache.getInstance();
		resources = context.getResources();
		this.hasHeader = hasHeader;
	}
	
	/**
	 * Built lazily and reused. onShareLink dismisses it and sets the field to null, so the next
	 * share builds a fresh one.
	 */
	private BaseDialog getLoadingDialog() {
		if (loadingDialog == null) {
			BaseDialog.Builder builder = new BaseDialog.Builder(activity);
			builder.setWaitingMessage("生成链接中...");
			loadingDialog =builder.getDialog();
		}
		return loadingDialog;
	}
	
	/**
	 * The positive button is labelled cancel and the negative one ok, so the delete runs from the
	 * negative listener.
	 */
	private void showDeleteConfirm(final BaseDialog.Builder builder, final String path) {
		builder.setTitle(activity.getString(R.string.delete_sure) + FileUtils.getFileName(path, true))
		.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				ArchiveEntryReader.deleteRecursively(new File(path));
				// selectedPosition must point at the same file in the cache and in items. Without
				// a header, items must be trimmed by hand, because notifyDataSetChanged reloads it
				// only when there is a header.
				fileManager.removeAt(selectedPosition);
				if(!hasHeader) {
					items.remove(selectedPosition);
				}
				LocalFileAdapter.this.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Rejects an empty name, or one equal to the old name, with a toast and leaves the dialog
	 * open. Otherwise the dialog closes first; on success the cache entry is swapped for the new
	 * file, and a failed renameTo only shows a toast.
	 */
	private void renameFile(BaseDialog dialog, String path, String oldName) {
		String newName = dialog.getInputOne();
		if ("".equals(newName) || oldName.equals(newName)) {
			Toast.makeText(activity, R.string.rename_faild, Toast.LENGTH_SHORT).show();
			return;
		}
		dialog.hideSoftInput();
		dialog.dismiss();
		File oldfile = new File(path);
		// Keeps everything up to and including the last slash: /sd/books/a.txt gives /sd/books/,
		// so renaming to b.txt yields /sd/books/b.txt.
		String dirPath = path.substring(0, path.lastIndexOf("/") + 1);
		File newFile = new File(dirPath+newName);
		if (oldfile.renameTo(newFile)) {
			fileManager.removeAt(selectedPosition);
			fileManager.addFile(newFile, false);
			LocalFileAdapter.this.notifyDataSetChanged();
		} else {
			Toast.makeText(activity, R.string.rename_faild, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Stops with a toast when offline, and sends the user to login with request code 15 when no
	 * session can be loaded. Otherwise it shows the loading dialog and runs an UploadTask whose
	 * SyncListener later receives the share link.
	 */
	private void startSync(final String path) {
		if(!NetworkUtil.isNetworkAvailable(activity.getApplicationContext()) ){
			Toast.makeText(activity.getApplicationContext(),R.string.no_network, Toast.LENGTH_SHORT).show();
			return;
		}
		SynchroApi.tryLoadSession();
		if(!SynchroApi.hasSession()) {
			Intent i = new Intent(activity,LoginActivity.class);
			activity.startActivityForResult(i, 15);
			return;
		}
		getLoadingDialog().show();
		new UploadTask().execute(new UploadTask.UploadCallback[]{new SyncListener(path)});
	}
	
	void onReload() {
		
	}

	/**
	 * The message is the path framed by two string resources. As with delete, ok is the negative
	 * button and leads to prepareUpload.
	 */
	private void showUploadConfirm(final BaseDialog.Builder builder, final String path) {
		String msg = activity.getString(R.string.upload_file_sure_fore)+path + activity.getString(R.string.upload_file_sure_back);
		builder.setTitle(R.string.upload_file).setMessage(msg);
		builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				prepareUpload(path);
			}
		});
	}
	
	/**
	 * The path is stored before the login check so it outlasts the login activity (request code
	 * 10). When no login is needed, the transfer starts at once.
	 */
	private void prepareUpload(String path) {
		pendingPath = path;
		if(SynchroApi.needLogin()) {
			Intent i = new Intent(activity, LoginActivity.class);
			activity.startActivityForResult(i, 10);
			return;
		}
		startTransfer();
	}
	
	/**
	 * Uses selectedPosition as stored by setSelectedPosition, already shifted for the header.
	 */
	void syncSelected() {
		startSync(items.get(selectedPosition).getName());
	}
	
	/**
	 * Reads pendingPath, so prepareUpload must have run first. The dialog cannot be cancelled with
	 * back. Dismissing it, including through its own button, cancels the uploader and clears the
	 * field.
	 */
	void startTransfer() {
		final FileUploader uploader = new FileUploader(activity, pendingPath);
		transDialog = new SyncProgressDialog(activity, SyncProgressDialog.TYPE_UPLOAD);
		transDialog.setCancelable(false);
		transDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				uploader.cancel();
				transDialog = null;
			}
		});
		transDialog.show();
		uploader.start(transDialog);
	}
	
	/**
	 * The edit field is prefilled with the current file name. Both the keyboard action and the ok
	 * button go through renameFile, which decides whether the dialog closes.
	 */
	private void showRenameDialog(BaseDialog.Builder builder, final String path) {
		final BaseDialog dialog = builder.getDialog();
		final String name = FileUtils.getFileName(path, true);
		dialog.setEditActionListener(new BaseDialog.EditActionListener() {

			@Override
			public void onEditAction(TextView tv, TextView one) {
				renameFile(dialog, path, name);
			}
		});
		builder.setTitle(R.string.rename)
		.setItem(1, name).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				renameFile(dialog, path, name);
			}
		});
		dialog.show();
		dialog.showSoftInput();
	}
	
	/**
	 * Row views cached through the view tag. holder tracks the bound item so the checkbox image
	 * can follow its selected flag.
	 */
	static class ViewHolder {
		TextView iconView;
		TextView nameView;
		TextView sizeView;
		ImageView checkBox;
		View updateMark;
		FileIndexHolder holder;
		LocalFileAdapter owner;
		
		public ViewHolder(LocalFileAdapter owner) {
			this.owner = owner;
		}
		
		void updateCheckbox() {
			if(holder.selected) {
				checkBox.setImageResource(R.drawable.icon_checkbox_press);
			} else {
				checkBox.setImageResource(R.drawable.icon_checkbox_normal);
			}
		}
		
		/**
		 * The checkbox listener is set only in select mode and flips the item's flag in place
		 * without a full redraw. The update mark is shown for items flagged hidden and hidden
		 * otherwise, with visibility changed only when it differs.
		 */
		void bind(final FileIndexHolder item, boolean selectMode) {
			holder = item;
			if(selectMode) {
				checkBox.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						item.selected = !item.selected;
						updateCheckbox();
					}
				});
				iconView.setVisibility(View.GONE);
				checkBox.setVisibility(View.VISIBLE);
			} else {
				iconView.setVisibility(View.VISIBLE);
				checkBox.setVisibility(View.GONE);
			}
			iconView.setText(item.getInitial());
			nameView.setText(FileUtils.getFileName(item.getName(), true));
			sizeView.setText(item.getSortKey());
			if(item.isHidden()) {
				if(updateMark.getVisibility() != View.VISIBLE) {
					updateMark.setVisibility(View.VISIBLE);
				}
			} else {
				if(updateMark.getVisibility() != View.GONE) {
					updateMark.setVisibility(View.GONE);
				}
			}
			updateCheckbox();
		}
	}
	
	/**
	 * The header at position 0 is ignored: with a header, a click at 3 opens items[2]. Opening a
	 * hidden-flagged item clears the flag in both the holder and the cache, and saves the cache
	 * before the file opens.
	 */
	@Override
	public void handleItemClick(int i) {
		if(hasHeader) {
			i--;
		}
		if (i < 0) {
			return;
		}
		if(selectMode) {
			FileIndexHolder holder = items.get(i);
			holder.selected = !holder.selected;
			notifyDataSetChanged();
		} else {
			FileIndexHolder holder = items.get(i);
			if(holder.isHidden()) {
				holder.setHidden(false);
				fileManager.setHolderFlag(i, false);
				fileManager.setDirty(true);
				fileManager.saveCache();
			}
			BookOpener.openPath(activity, holder.getName());
		}
	}

	/**
	 * Stores the header-adjusted position used by every later menu action, then shows the menu
	 * with this adapter as listener. A header list offers five choices; otherwise only delete and
	 * upload are offered, so onClick's cases 2 to 4 come only from a header list.
	 */
	@Override
	protected void setSelectedPosition(int position) {
		if (hasHeader) {
			this.selectedPosition = position - 1;
		} else {
			this.selectedPosition = position;
		}
		if (this.selectedPosition < 0) {
			return;
		}
		Activity activity = this.activity;
		BaseDialog.Builder builder = new BaseDialog.Builder(activity);
		String[] array;
		if(hasHeader) {
			array= new String[] {
					activity.getString(R.string.delete),
					activity.getString(R.string.upload_file_to_a_disk),
					activity.getString(R.string.share),
					activity.getString(R.string.rename), 		
					activity.getString(R.string.improtingTobookshelf),
			};
		} else {
			array = new String[] {
					activity.getString(R.string.delete),
					activity.getString(R.string.upload_file_to_a_disk),
				};
		}
		builder.setChoiceItems(array,this);
		BaseDialog dialog =builder.getDialog();
		dialog.setCanceledOnTouchOutside(true);
		builder.show();
	}
	
	/**
	 * Returns the live items list itself, so changes made through it affect the adapter.
	 */
	public ArrayList<FileIndexHolder> getHolders() {
		return items;
	}

	/**
	 * Only clears the flags; no redraw is triggered here.
	 */
	public void clearSelection() {
		for(int i=0;i<getCount();i++) {
			items.get(i).selected = false;
		}
	}
	
	/**
	 * A new row is inflated once and its holder stored as the tag. A recycled row reuses that tag,
	 * so it must have been built here.
	 */
	@Override
	public View getView(int i, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view != null) {
			holder = (ViewHolder) view.getTag();
		} else {
			view = inflater.inflate(layoutId, null);
			holder = new ViewHolder(this);
			holder.iconView = (TextView) view.findViewById(R.id.local_item_icon);
			holder.checkBox = (ImageView) view.findViewById(R.id.iv_checkbox);
			holder.nameView = (TextView) view.findViewById(R.id.title);
			holder.updateMark = view.findViewById(R.id.item_update_mark);
			holder.sizeView = (TextView) view.findViewById(R.id.book_descri);
			ThemeManager.setDarkText(holder.sizeView);
			ThemeManager.setGrayText(holder.nameView);
			view.setTag(holder);
		}
		holder.bind(items.get(i), selectMode);
		return view;
	}
	
	/**
	 * With a header, items is rebuilt from the cache every time, so direct edits to items do not
	 * survive. Without a header, items is left as it is.
	 */
	@Override
	public void notifyDataSetChanged() {
		if (hasHeader) {
			items.clear();
			ArrayList<FileIndexHolder> holders = fileManager.getHolders();
			items.addAll(holders);
		}
		super.notifyDataSetChanged();
	}

	/**
	 * Callback handed to UploadTask: it supplies the app context and the file path, and receives
	 * the share link.
	 */
	class SyncListener implements UploadTask.UploadCallback {
		
		String path;
		
		SyncListener(String path) {
			this.path = path;
		}

		@Override
		public Context getContext() {
			return activity.getApplicationContext();
		}

		@Override
		public String getFilePath() {
			return path;
		}

		@Override
		public void onShareLink(final String book, final String link, final long expires) {
			// The dialog work runs through runOnUiThread whatever thread calls back. expires is
			// divided by 60 for a minute count, e.g. 3600 shows 60.
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(loadingDialog != null) {
						loadingDialog.dismiss();
						loadingDialog = null;
					}
					ShareInfo si = new ShareInfo(false, book, "");
					si.setTitleAndLink(link, "有效时间: " + (expires / 60) + "分钟");
					new ShareDialog(activity, si).show();
				}
			});
		}
	}

	/**
	 * which is the menu index from setSelectedPosition. The path comes from items at
	 * selectedPosition, so that index must still be valid. Rename shows its own dialog, so only
	 * delete and upload need builder.show. Choice 4 acts only inside LocalScannerActivity, where
	 * it turns on select mode and shows the control panel.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		String path = items.get(selectedPosition).getName();
		BaseDialog.Builder builder = new BaseDialog.Builder(activity);
		dialog.dismiss();
		switch (which) {
			case 0:
				showDeleteConfirm(builder, path);
				builder.show();
				break;
			case 1:
				showUploadConfirm(builder, path);
				builder.show();
				break;
			case 2:
				startSync(path);
				break;
			case 3:
				showRenameDialog(builder, path);
				break;
			case 4:
				LocalScannerActivity lsa = null;
				if(activity instanceof LocalScannerActivity) {
					lsa = (LocalScannerActivity) activity;
				}
				if(lsa!=null) {
					this.selectMode = true;
					lsa.showCtrlPanel();
				}
				break;
			default:
				break;
		}
	}
	
}
