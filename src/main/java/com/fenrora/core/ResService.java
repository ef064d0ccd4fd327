/*
 * Keeps the list of installed resource holders for a download service and stores it with Java
 * serialization in res_list.dat under XMLS_DIR. onTasksLoaded reads the list back. If the list is
 * still empty after that, it adds a cover holder and a skin holder and saves them. Each finished
 * download is moved to a path chosen by its type, added to the list and saved. toCompletedWrappers
 * reports this list, not its argument.
 */
package com.fenrora.core;

import com.fenrora.api.core.DataTransService;
import com.fenrora.api.core.DownloadFileInfo;
import com.fenrora.core.util.AppInfo;
import com.fenrora.core.util.AppPaths;
import com.fenrora.library.RemoteWrapper;
import com.fenrora.res.ResHolder;
import com.tormedex.util.AssetUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

public class ResService extends DataTransService {
	String TAG = "ResService";
	private final ArrayList<ResHolder> holders = new ArrayList<ResHolder>();
	private final String RES_SUFFIX = ".zip.res";

	private final String LIST_FILE_NAME = "res_list.dat";

	/**
	 * Builds a built-in entry with id 0, fixed author and size text, and the running app's version
	 * name.
	 */
	private ResHolder createHolder(int type, String name) {
		ResHolder holder = new ResHolder(type);
		holder.setId(0);
		holder.setName(name);
		holder.setAuthor("Anyview");
		holder.setSize("436K");
		holder.setVersion(AppInfo.getVersionName(getApplicationContext()));

		return holder;

	}

	/**
	 * Types 0, 1 and 2 map to the covers, skins and fonts folders, and any other type maps to
	 * themes. For example, type 1 with id 42 gives SKINS_DIR + "skin_42.zip.res".
	 */
	private String buildResPath(int type, long id) {
		String path;
		switch (type) {
		case 0:
			path = AppPaths.FRONT_COVERS_DIR + "cover_" + id + RES_SUFFIX;
			break;
		case 1:
			path = AppPaths.SKINS_DIR + "skin_" + id + RES_SUFFIX;
			break;
		case 2:
			path = AppPaths.FONTS_DIR + "font_" + id + RES_SUFFIX;
			break;
		default:
			path = AppPaths.THEMES_DIR + "theme_" + id + RES_SUFFIX;
			break;
		}

		return path;
	}

	/** Writes the resource list to the list file, replacing any previous one. */
	private void saveHolders() {
		// Failures are only printed, which leaves the list unsaved.
		File file = new File(AppPaths.XMLS_DIR + LIST_FILE_NAME);
		if (file.exists()) {
			file.delete();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			ObjectOutputStream objectOut;

			objectOut = new ObjectOutputStream(out);

			objectOut.writeObject(holders);

			objectOut.close();
			out.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			AssetUtils.closeQuietly(out);
		}
	}

	@Override
	protected Class<?> getActivityClass() {

		return null;
	}

	@Override
	public String getDownloadDirectory() {
		return AppPaths.RES_DIR;
	}

	@Override
	public DownloadFileInfo buildCompletedTask(File tmpFile,
			DownloadTask downloadTask) {

		// The temporary download is moved to its type-based path before it is recorded, so the
		// saved holder refers to that final path.
		File toFile = new File(buildResPath(downloadTask.getType(),
				downloadTask.getId()));

		tmpFile.renameTo(toFile);

		DownloadFileInfo fileInfo = new DownloadFileInfo(downloadTask, toFile);
		holders.add(new ResHolder(fileInfo));

		saveHolders();
		return fileInfo;
	}

	@Override
	public List<RemoteWrapper> toCompletedWrappers(List<DownloadFileInfo> list) {
		int size = holders.size();
		ArrayList<RemoteWrapper> wrappers = new ArrayList<RemoteWrapper>(size);

		for (int i = 0; i < size; ++i) {
			wrappers.add(new RemoteWrapper(holders.get(i)));
		}

		return wrappers;
	}

	@Override
	public void onTasksLoaded(List<DownloadTask> tasks) {
		super.onTasksLoaded(tasks);

		File file = new File(AppPaths.XMLS_DIR + LIST_FILE_NAME);
		try {
			FileInputStream fin = new FileInputStream(file);
			ObjectInputStream oin = null;
			ArrayList<ResHolder> recordList;
			try {
				oin = new ObjectInputStream(fin);

				recordList = (ArrayList<ResHolder>) oin
						.readObject();
			} finally {
				if (oin != null) {
					oin.close();
				}
				fin.close();
			}

			// An empty stored list leaves the current holders as they are.
			if (recordList.size() > 0) {
				holders.clear();
				holders.addAll(recordList);
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			// This runs after any read failure too, so a missing or unreadable file still yields
			// the two default entries.
			if (holders.size() == 0) {
				holders.add(createHolder(0, "经典封面"));
				holders.add(createHolder(1, "经典皮肤"));
				saveHolders();
			}
		}
	}

	@Override
	public void onTasksSaved(List<DownloadTask> tasks) {
		super.onTasksSaved(tasks);
		// Saving here keeps the resource list file in step with each save of the task list.
		saveHolders();
	}
}
