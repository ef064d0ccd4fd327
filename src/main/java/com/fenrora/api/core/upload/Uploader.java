package com.fenrora.api.core.upload;

import com.fenrora.api.net.TaskStatus;

/**
 * 上传器
 * 
 */
public interface Uploader {
	/**
	 * 上传指定路径文件
	 * 
	 * @param remotePath
	 */
	public void upload(String remotePath);

	/**
	 * 上传状态汇报
	 * 
	 * @param status
	 */
	public void reportStatus(TaskStatus status);

}
