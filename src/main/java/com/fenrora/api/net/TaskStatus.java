/*
 * Status values a network task reports: connection and handling stages, then failure, pause,
 * cancel, timeout, authorization and URL outcomes.
 */
package com.fenrora.api.net;

public enum TaskStatus {
	NOT_INIT,
	START_CONNECT,//开始连接
	WAITING_HANDLE,
	START_HANDLE,
	HANDLING,
	HANDLE_FINISHED,

	FAILURE,
	NETWORK_UNAVAILABLE,
	WAITING,
	PAUSE,
	CANCELED,//取消任务

	TIMEOUT,//连接请求超时
	
	UNAUTHORIZED,
	INVALID_HTTP_URL,
	CODE_404,
	CODE_503,
	
	
}
