/*
 * Callbacks that WebViewDialog makes while a page loads: onPageBegin returns one of the three
 * ACTION constants to choose how a redirect is handled, and onPageStart returns true to stop
 * loading and close the dialog.
 */
package com.fenrora.view;

public interface WebViewDialogListener {

    public static final int ACTION_PROCCESSED = 1;
    public static final int ACTION_UNPROCCESS = 0;
    public static final int ACTION_DIALOG_PROCCESS = 2;

    public int onPageBegin(String url);

    public boolean onPageStart(String url);

    public void onPageFinished(String url);

    public void onPageCanceled();

    public void onReceivedError(int errorCode, String description, String failingUrl);
}
