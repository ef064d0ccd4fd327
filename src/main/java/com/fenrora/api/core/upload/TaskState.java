/*
 * Integer codes for upload task states, from no task through waiting, uploading, pause, fail and
 * completion, plus codes for pushing a task, all tasks completed and cache loaded.
 */
package com.fenrora.api.core.upload;

public interface TaskState {

	int STATE_UPLOAD_NO_TASK = 0;
	int STATE_UPLOAD_WAITING = 1;
	int STATE_UPLOAD_UPLOADING = 2;
	int STATE_UPLOAD_PAUSE = 3;
	int STATE_UPLOAD_FAIL = 4;
	int STATE_UPLOAD_COMPLETED = 5;
	int STATE_UPLOAD_BEGIN = 6;

	int STATE_UPLOAD_PUSH_TASK = 7;

	int STATE_UPLOAD_COMPLETED_ALL = 8;
	int STATE_UPLOAD_LOADED_CACHE = 9;
}
