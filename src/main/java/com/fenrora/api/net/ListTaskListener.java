/*
 * Callback for paged list loading that receives a page's items with an error message, or an error
 * status.
 */
package com.fenrora.api.net;

import java.util.ArrayList;

public interface ListTaskListener<T> {

	/**
	 * @param errorMsg　失败错误信息
	 */
	public void onDataLoaded(int page, ArrayList<T> items, String errorMsg);
	
	public void onError(TaskStatus errorCode, String errorMsg);
	
}
