package com.fenrora.api.core.upload;

/**
 * 上传状态表示
 * 
 */
public interface UploadState {

	/**
	 * 基本状态
	 */
	public static final int STATE_IDLE = 0x0;
	/**
	 * 上传中
	 */
	public static final int STATE_UPLOADING = 0x1;
	/**
	 * 暂停
	 */
	public static final int STATE_PAUSED = 0x2;
	/**
	 * 完成
	 */
	public static final int STATE_COMPLETED = 0x3;
	/**
	 * 失败
	 */
	public static final int STATE_FAILED = 0x4;
	/**
	 * 取消
	 */
	public static final int STATE_CANCELED = 0x5;
	/**
	 * 超时
	 */
	public static final int STATE_TIMEOUT = 0x6;
	/**
	 * 等待空闲线程
	 */
	public static final int STATE_WAITING = 0x7;
	/**
	 * 重试中
	 */
	public static final int STATE_RETRYING = 0x8;
	/**
	 * 中断
	 */
	public static final int STATE_ABORTED = 0x9;

}
