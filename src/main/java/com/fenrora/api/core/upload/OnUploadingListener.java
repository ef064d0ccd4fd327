/*
 * Callback contract for upload progress: reports the redirect URL while uploading, or the task
 * status when the connection times out.
 */
package com.fenrora.api.core.upload;

import com.fenrora.api.net.TaskStatus;

public interface OnUploadingListener {

	public void onUploading(String redirectUrl);

	public void onConnectTimeOut(TaskStatus status);
}
