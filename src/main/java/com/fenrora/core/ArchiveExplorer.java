/*
 * Lets the user browse the entries of the current book's ZIP or RAR archive as a folder tree and
 * open a chosen file. execute() reads the archive path from the application's current book and
 * hands it to the adapter. It then starts an ArchiveLoader thread that lists every header and
 * reports back through mHandler. handleMessage stores that flat list in the adapter, which
 * filterEntries cuts down to the children of currentDir. Clicking a file extracts it next to the
 * archive and starts a background read, and a later handler message carrying a path string opens
 * it through BookOpener.
 */
package com.fenrora.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrora.AnyviewApp;
import com.fenrora.R;
import com.fenrora.api.FormatType;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.api.core.AbsBaseAdapter;
import com.fenrora.api.core.AvAsyncScanner;
import com.fenrora.api.core.BaseListActivity;
import com.fenrora.api.core.Book;
import com.fenrora.api.network.BookOpener;
import com.fenrora.api.network.FormatDetector;
import com.fenrora.core.util.ExtensionFileFilter;
import com.fenrora.res.ResManager;
import com.fenrora.util.ArchiveEntryReader;
import com.fenrora.util.FileUtils;
import com.dravirio.log.AppLog;

import de.innosystec.unrar.Archive;
import de.innosystec.unrar.exception.RarException;
import de.innosystec.unrar.rarfile.FileHeader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.amse.ys.zip.LocalFileHeader;
import org.amse.ys.zip.ZipException;
import org.amse.ys.zip.ZipFile;
import org.archive.api.ArchiveEntry;

public class ArchiveExplorer extends BaseListActivity<ArchiveEntry> {

	static final String TAG = "ArchiveExplorer";
	
	@Override
	protected void setItemLayout(int layout) {
		// The passed layout is ignored, and every row uses the file explorer item layout.
		adapter = new ArchiveAdapter(this, R.layout.fileexplorer_item);
	}

	/**
	 * Drops the parent of the external storage root from the title. For example, with storage at
	 * "/mnt/sdcard", idx is 4 and "/mnt/sdcard/books/a.zip" becomes "sdcard/books/a.zip".
	 */
	String getDisplayPath(String path) {
		String sdcardPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		int idx = sdcardPath.lastIndexOf("/");
		if (path.startsWith(sdcardPath.substring(0, idx))) {
			path = path.substring(idx + 1);
		}
		return path;
	}

	@Override
	protected void execute() {
		Book book = ((AnyviewApp)getApplication()).getCurrentBook();
		String archivePath = book.getFilePath();
		setTitle(getDisplayPath(archivePath));
		((ArchiveAdapter)adapter).setArchive(archivePath, book.getType());
		new ArchiveLoader(mHandler, archivePath).start();
	}

	@Override
	protected void handleMessage(Message msg) {
		if(msg.what == AvAsyncScanner.SCAN_FINISHED){
			ArrayList<ArchiveEntry> entries = (ArrayList<ArchiveEntry>)msg.obj;
			// Any message ends the progress bar shown on load or extraction, including one of
			// another type.
			adapter.addItems(entries);
		}else if(msg.what == 102){
			String selectEntry = (String)msg.obj;
			BookOpener.openPath(this, selectEntry);
		}
		hideProgressBar();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		execute();
	}

	@Override
	public void setViewColor() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ArchiveEntryReader extractor = ((ArchiveAdapter)adapter).extractor;
		if(extractor != null){
			// Only the reader from the latest file click is held, so this releases that one alone.
			extractor.release();
		}
	}

	static class ArchiveAdapter extends AbsBaseAdapter<ArchiveEntry>{

		/**
		 * Rows now visible: the children of currentDir, led by a null placeholder for ".."
		 * whenever currentDir is not empty; the full header list stays in items.
		 */
		private final ArrayList<ArchiveEntry> entries = new ArrayList<ArchiveEntry>();
		private Bitmap folderIcon;
		/**
		 * Full entry name of the open directory, or "" at the root. ZIP names keep their trailing
		 * '/', for example "a/b/", and RAR names have none, for example "a\\b".
		 */
		private String currentDir = "";
		private File archiveFile;
		private FormatType formatType;
		ArchiveEntryReader extractor;
		
		public ArchiveAdapter(AbsActivity activity, int layoutId) {
			super(activity, layoutId);
			folderIcon = BitmapFactory.decodeResource(activity.getResources(),
					R.drawable.bookitem_folder);
		}
		
		/**
		 * Builds "compressed/total" text; for a directory it counts and sums every entry whose
		 * name starts with the directory name, at any depth. Example: a ZIP dir "a/" holding "a/x"
		 * and "a/b/y" shows "2 files, ...".
		 */
		String getEntryDescription(ArchiveEntry entry) {
			if (entry == null)
				return "";
			String s = "";
			long fsize = 0;
			long csize = 0;
			if (entry.isDirectory()) {
				int count = 0;
				String dirPath = entry.getEntryName();
				for (ArchiveEntry header : this.items) {
					String p = header.getEntryName();
					if (!p.equals(dirPath) && p.startsWith(formatType == FormatType.RAR ? dirPath + "\\" : dirPath)){
						count++;
						fsize += header.getTotalSize();
						csize += header.getCompressedLength();
					}
				}
				s += count + " files, ";
			}else{
				csize = entry.getCompressedLength();
				fsize = entry.getTotalSize();
			}
			s += FileUtils.formatSize(csize) + "/";
			s += FileUtils.formatSize(fsize);
			return s;
		}

		public void setArchive(String archivePath, FormatType type) {
			formatType = type;
			archiveFile = new File(archivePath);
		}
		
		@Override
		public void setItems(List<ArchiveEntry> rhs, boolean notify) {
			// The full list goes into items first, then filterEntries picks the rows for
			// currentDir.
			super.setItems(rhs, notify);
			filterEntries(rhs);
		}
		
		@Override
		public void handleItemClick(int position) {
			// Position indexes the filtered entries, not items, so a null here is the ".." row.
			ArchiveEntry entry = entries.get(position);
			if (entry == null) {
				AppLog.logWarn(TAG, "current entry is "+currentDir);
				// Removes the last character, the trailing '/' for ZIP, before finding the parent.
				// Example: "a/b/" becomes "a/b", idx is 1, and currentDir becomes "a/"; a RAR
				// "a\\b" keeps no separator and becomes "a".
				currentDir = currentDir.substring(0, currentDir.length() - 1);
				int idx = -1;
				if(formatType == FormatType.RAR){
					idx = currentDir.lastIndexOf('\\');
				}else{
					idx = currentDir.lastIndexOf('/');
				}
				if (idx > -1){
					if(formatType == FormatType.RAR){
						currentDir = currentDir.substring(0, idx);
					}else{
						currentDir = currentDir.substring(0, idx + 1);
					}
				}
				else
					currentDir = "";
				filterEntries(items);
			} else {
				String name = entry.getEntryName();
				if (entry.isDirectory()) {
					currentDir = name;
					filterEntries(items);
				} 
				else{
					// Extracts into the archive's own folder; the progress bar stays up until the
					// activity's handler gets a message.
					extractor = new ArchiveEntryReader();
					extractor.extract(activity.getHandler(), archiveFile.getAbsolutePath(), archiveFile.getParent(), name);
					((AbsActivity)activity).showProgressBar();					
				}
			}
		}

		void filterEntries(List<ArchiveEntry> rhs) {
			entries.clear();
			final int len = rhs.size();
			if (!TextUtils.isEmpty(currentDir))
				entries.add(null);
			for (int i = 0; i < len; ++i) {
				ArchiveEntry e = null;
				// RAR headers are walked from last to first.
				if(formatType == FormatType.RAR){//desc order
					e = rhs.get(len - 1 - i);
				}else{
					e = rhs.get(i);
				}
				String name = e.getEntryName();
				if (TextUtils.isEmpty(currentDir)) {
					if (e.isDirectory()) {
						if(formatType == FormatType.ZIP){
							// A root ZIP directory has a single '/', its trailing one, for example
							// "a/" but not "a/b/".
							if (name.indexOf("/") == name.lastIndexOf("/"))
								entries.add(e);
						}else{
							if (name.indexOf("\\") == -1)
								entries.add(e);
						}
					} else {
						if(formatType == FormatType.RAR){
							if (!name.contains("\\"))
								entries.add(e);
						}else{
							// Root ZIP files hold no '/'.
							if (name.indexOf('/') < 0 || name.endsWith("/"))
								entries.add(e);
						}
					}
				} else if (e.isDirectory()) {
					if (name.startsWith(formatType == FormatType.RAR ? currentDir + "\\" : currentDir)) {
						// For RAR, the directory entry for currentDir fails the separator prefix
						// test, so only deeper directories reach here.
						String subName = name.substring(currentDir.length());
						if (!TextUtils.isEmpty(subName)) {
							if(formatType == FormatType.ZIP){
								if (subName.indexOf("/") == subName
										.lastIndexOf("/"))
									entries.add(e);
							}else{
								// Keeps directories one level down, with the single separator left
								// over from the join, for example "\\sub" under "a".
								if (subName.indexOf("\\") == subName
										.lastIndexOf("\\"))
									entries.add(e);
							}
						}
					}
				} else if (name.startsWith(formatType == FormatType.RAR ? currentDir + "\\" : currentDir)) {
					if(formatType == FormatType.ZIP){
						if (name.substring(currentDir.length()).indexOf('/') < 0)
							entries.add(e);
					}else{
						// The +1 skips the RAR separator after currentDir, so "a\\x" lists under
						// "a" but "a\\b\\x" does not.
						if (name.substring(currentDir.length() + 1)
								.indexOf('\\') < 0)
							entries.add(e);
					}
				}
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ArchiveEntryViewHolder holder;
			if (convertView != null) {
				// Reused rows already carry their holder, saving findViewById calls.
				holder = (ArchiveEntryViewHolder) convertView.getTag();
			} else {
				convertView = inflater.inflate(layoutId, null);
				holder = new ArchiveEntryViewHolder();

				holder.iconView = (ImageView) convertView
						.findViewById(R.id.icon);
				holder.titleView = (TextView) convertView
						.findViewById(R.id.tv_title);
				holder.descriptionView = (TextView) convertView
						.findViewById(R.id.book_descri);
				final View rightArrow = convertView
						.findViewById(R.id.rightarrow);
				// Archive rows never show the arrow.
				rightArrow.setVisibility(View.GONE);
				convertView.setTag(holder);
			}
			ArchiveEntry entry = entries.get(position);
			holder.bind(activity, entry, getEntryDescription(entry),
					folderIcon);
			return convertView;
		}

	}
	
	static class ArchiveEntryViewHolder {
		ImageView iconView;
		TextView  titleView, descriptionView;

		void bind(Context ctx, ArchiveEntry entry, String description,
				Bitmap folderIcon) {
			if (entry != null) {
				titleView.setText(entry.getEntryName());
				if (entry.isDirectory()) {
					iconView.setImageBitmap(folderIcon);
				} else {
					iconView.setImageBitmap(ResManager.loadFileTypeIcon(ctx,
							entry.getEntryName()));
				}
				descriptionView.setText(description);
			} else {
				// The null entry is drawn as the ".." row that goes up one level.
				titleView.setText("..");
				iconView.setImageBitmap(folderIcon);
				descriptionView.setText("<up>");
			}
		}
	}
	
	static class ArchiveLoader extends AvAsyncScanner<ArchiveEntry>{
		
		public ArchiveLoader(Handler mHandler, String selectPath) {
			super(mHandler, selectPath);
		}

		@Override
		protected void scan(ArrayList<ArchiveEntry> path, String dir,
				ExtensionFileFilter mFilter, boolean showHiddenFiles) {
			File root = new File(dir);
			// The format is detected from the path, and any type other than RAR or ZIP adds no
			// entries.
			FormatType format = FormatDetector.getFormat(dir);
			try {
				if (format == FormatType.RAR) {
					Archive archive = new Archive(root);
					try {
						for (FileHeader fileHeader : archive
								.getArchiveEntries()) {
							path.add(fileHeader);
						}
					} finally {
						// Each archive is closed even if listing its headers throws.
						archive.close();
					}
				} else if (format == FormatType.ZIP) {
					ZipFile zip = new ZipFile(root.getAbsolutePath());
					try {
						for (LocalFileHeader header : zip.getArchiveEntries()) {
							path.add(header);
						}
					} finally {
						zip.close();
					}
				}
			} catch (RarException e) {
				e.printStackTrace();
			} catch (ZipException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// The finish message is sent on every outcome, errors included, so the screen gets
				// whatever headers were collected and its progress bar is hidden.
				dispatchMessage(SCAN_FINISHED,"");
			}
		}
	}
	
}
