/*
 * Callbacks WebDialog uses to decide how each URL is handled and to report cancellation, load
 * errors and finished pages.
 */
package com.fenrora.view;

public interface WebDialogCallback
{

	/**
	 * Codes returned by resolveUrl; WebDialog treats any other value like ACTION_OPEN_EXTERNAL.
	 */
	int ACTION_OPEN_EXTERNAL = 0,
		ACTION_CLOSE = 1,
		ACTION_LOAD_IN_PAGE = 2;

	int resolveUrl(String url);

	void onCancel();

	void onError(int errorCode, String description, String url);

	boolean shouldFinish(String url);

	void onPageFinished(String url);
}
