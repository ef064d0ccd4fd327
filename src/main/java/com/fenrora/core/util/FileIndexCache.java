package com.fenrora.core.util;

import com.fenrora.util.FileUtils;
import com.fenrora.api.network.FormatDetector;
import com.fenrora.core.LocalScannerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;

public final class FileIndexCache {
	private static FileIndexCache instance;
	private LocalScannerActivity activity;
	private int pendingCount = 0;
	private boolean dirty = false;
	private final String cacheFile = AppPaths.SYS_DIR + ".holder.cache";
	private final ArrayList<FileIndexHolder> holders = new ArrayList<FileIndexHolder>();

	private FileIndexCache() {
		this.loadCache();
	}

	public synchronized static FileIndexCache getInstance() {
		return instance == null ? instance = new FileIndexCache() : instance;
	}

	@SuppressWarnings("unchecked")
	private void loadCache() {
		File f;
		FileInputStream fis;
		ObjectInputStream ois = null;
		ArrayList<FileIndexHolder> missing = null;
		try {
			f = new File(cacheFile);
			if (f.exists()) {
				ArrayList<FileIndexHolder> list;
				holders.clear();
				fis = new FileInputStream(f);
				ois = new ObjectInputStream(fis);
				list = (ArrayList<FileIndexHolder>) ois.readObject();
				holders.addAll(list);
				fis.close();
				ois.close();
				list.clear();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// drop entries whose files no longer exist
			if(holders.size() > 0){
				for(FileIndexHolder holder : holders){
					if(holder.isHidden())
						markPending();
					f = new File(holder.getName());
					if(!f.exists()){
						if(missing == null)
							missing = new ArrayList<FileIndexHolder>();
						missing.add(holder);
					}
				}
				if(missing != null && missing.size() > 0)
					holders.removeAll(missing);
			}
		}
	}

	public void removeAt(int index) {
		if (index >= 0 & index <= holders.size() - 1) {
			holders.remove(index);
			saveCache();
			dirty = true;
		}
	}

	public void setHolderFlag(int position, boolean isHidden) {
		releasePending();
		holders.get(position).setHidden(isHidden);
	}

	public void setActivity(LocalScannerActivity activity) {
		this.activity = activity;
	}

	public synchronized void addFile(File file, boolean isHidden) {
		FileIndexHolder holder = new FileIndexHolder();
		holder.setName(file.getAbsolutePath());
		holder.setSortKey(FileUtils.describeFile(file, ""));
		if (isHidden) {
			holder.setHidden(true);
			markPending();
		}
		holders.add(holder);
		Collections.sort(holders);
		dirty = true;
		saveCache();
	}

	public void removeByPath(String name) {
		boolean found = false;
		int index = 0;
		for (int i = 0; i < holders.size(); i++) {
			if (name.equals(holders.get(i).getName())) {
				index = i;
				found = true;
				dirty = true;
				break;
			}
		}
		if(found){
			holders.remove(index);
			saveCache();
		}
	}

	public synchronized void addPath(String path, boolean isHidden) {
		if (FormatDetector.isReadable(path))
			addFile(new File(path), isHidden);
	}

	public void setHolders(ArrayList<FileIndexHolder> list) {
		this.holders.clear();
		this.holders.addAll(list);
		saveCache();
	}

	public void setDirty(boolean isDirty) {
		dirty = isDirty;
	}

	public ArrayList<FileIndexHolder> getHolders(){
		if(0 == holders.size())
			loadCache();
		return holders;
	}
	
	public boolean containsPath(String path) {
		if (holders.size() > 0) {
			for (FileIndexHolder holder : holders) {
				if (path.equals(holder.getName()))
					return true;
			}
			return false;
		}
		return true;
	}

	public synchronized void markPending() {
		pendingCount++;
	}

	public int getPendingCount() {
		return pendingCount;
	}

	public void resetPending() {
		pendingCount = 0;
	}

	public synchronized void releasePending() {
		if (pendingCount > 0) {
			pendingCount--;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					saveCache();
				}
			});
		}
	}

	public boolean hasPending() {
		return pendingCount > 0;
	}

	public boolean hasHolders() {
		return holders.size() > 0;
	}

	public void clearAll() {
		pendingCount = 0;
		holders.clear();
	}

	public boolean isDirty() {
		return dirty;
	}

	public void saveCache() {
		if (holders.size() > 0) {
			FileOutputStream fos;
			ObjectOutputStream oos;
			try {
				File f = new File(cacheFile);
				if (f.exists())
					f.delete();
				fos = new FileOutputStream(f);
				oos = new ObjectOutputStream(fos);
				oos.writeObject(holders);
				fos.close();
				oos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
