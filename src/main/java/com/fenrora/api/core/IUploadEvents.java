package com.fenrora.api.core;

import android.os.Binder;

import java.util.List;

/**
 * The binder of core.UploadService: the files waiting for upload, queueing paths for upload, and
 * callback registration.
 */
public interface IUploadEvents {

	public List<LocalFileInfo> getLocalFiles();

	public void uploadFiles(String[] paths);

	public void registerCallback(IUploadCallback cb);

	public void unregisterCallback(IUploadCallback cb);

	public static abstract class Stub extends Binder implements IUploadEvents {
	}
}
