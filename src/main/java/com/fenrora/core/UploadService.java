/*
 * Bound service whose IUploadEvents binder lets clients list pendingFiles and queue file paths for
 * upload. Holding the queue's lock, uploadFiles turns each path into a LocalFileInfo, appends it
 * to uploadQueue and calls startNextUpload. startNextUpload sets currentIndex to 0 on first use
 * and reads the record at that index. registerCallback and unregisterCallback have empty bodies.
 */
package com.fenrora.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.fenrora.api.core.IUploadCallback;
import com.fenrora.api.core.IUploadEvents;
import com.fenrora.api.core.LocalFileInfo;
import com.fenrora.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public final class UploadService extends Service {
	private final IBinder binder = new IUploadEvents.Stub() {

		@Override
		public List<LocalFileInfo> getLocalFiles() {
			// Returns a new list, so callers cannot change pendingFiles through it.
			ArrayList<LocalFileInfo> files = new ArrayList<LocalFileInfo>();
			files.addAll(pendingFiles);
			return files;
		}

		@Override
		public void uploadFiles(String[] paths) {
			synchronized (uploadQueue) {
			for (String path : paths) {
				String name = FileUtils.getFileName(path, false);

				uploadQueue.add(new LocalFileInfo(path, name));
			}
			startNextUpload();
			}
		}

		@Override
		public void unregisterCallback(IUploadCallback cb) {

		}

		@Override
		public void registerCallback(IUploadCallback cb) {

		}
	};

	void startNextUpload() {
		if (uploadQueue.size() > 0) {
			if (currentIndex == -1) {
				currentIndex = 0;
			}
			LocalFileInfo record = uploadQueue.get(currentIndex);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
	}

	private final ArrayList<LocalFileInfo> pendingFiles = new ArrayList<LocalFileInfo>();
	private final ArrayList<LocalFileInfo> uploadQueue = new ArrayList<LocalFileInfo>();
	private int currentIndex = -1;
}
