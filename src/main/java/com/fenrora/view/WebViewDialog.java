/*
 * Shows a web page inside a dialog and lets a WebViewDialogListener decide how each navigation is
 * handled. The WebView, its container and a progress dialog are created in onCreate, so loadUrl
 * works only after the dialog has been shown, and setUrl must come before it. The inner
 * WebViewClient asks the listener on each redirect and page start and shows the progress dialog
 * while a page loads. It hides the progress and reports to the listener when a page finishes or
 * fails, and it also closes the dialog on errors.
 */
package com.fenrora.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dravirio.util.PLog;

public class WebViewDialog extends Dialog {

    /**
     * Content sizes in density-independent units, width first; onCreate scales them by screen
     * density and picks one set by orientation.
     */
    private static final float[] DIMENSIONS_LANDSCAPE = {460, 260};
    private static final float[] DIMENSIONS_PORTRAIT = {280, 420};
    private ProgressDialog progress;
    private String urlString;
    private LinearLayout content;
    private WebViewDialogListener mListener;
    private WebView webView;

    public WebViewDialog(Context context, WebViewDialogListener listener) {
        super(context);
        mListener = listener;
    }

    public void setUrl(String url) {
        this.urlString = url;
    }

    /**
     * Does nothing before onCreate has created the progress dialog, or while it is already
     * showing.
     */
    public void showProcessDialog() {
        if (progress != null && !progress.isShowing()) {
            progress.show();
        }
    }

    public void loadUrl() {
        webView.loadUrl(urlString);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progress = new ProgressDialog(getContext());
        progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progress.setMessage("Loading...");

        content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        // The no-title feature is requested before addContentView, since Android rejects window
        // features once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setUpWebView();
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // A display narrower than it is tall counts as portrait. Example: at density 2.0 in
        // portrait, the width is 280 × 2 + 0.5 = 560.5, truncated to 560 px, and the height is 420
        // × 2 + 0.5 = 840.5, truncated to 840 px; the added 0.5 rounds to the nearest pixel.
        float[] dimensions = display.getWidth() < display.getHeight() ? DIMENSIONS_PORTRAIT
                : DIMENSIONS_LANDSCAPE;
        addContentView(content, new FrameLayout.LayoutParams((int) (dimensions[0] * scale + 0.5f),
                (int) (dimensions[1] * scale + 0.5f)));
    }

    private void setUpWebView() {
        webView = new WebView(getContext());
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new DialogWebViewClient());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        webView.setLayoutParams(params);
        content.addView(webView);
    }

    /**
     * Back stops the page load, closes the progress dialog and this dialog, and tells the listener
     * the page was canceled; the key still goes on to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView != null) {
                webView.stopLoading();
            }
            if (progress != null) {
                progress.dismiss();
            }
            this.dismiss();
            mListener.onPageCanceled();
            cancel();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Closing the progress dialog here keeps it from staying on screen after this dialog has
     * stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (progress != null) {
            progress.dismiss();
        }
    }

    private class DialogWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            PLog.i("info", "Redirect URL: " + url);

            boolean reVal = true;
            int action = mListener.onPageBegin(url);
            switch (action) {
                case WebViewDialogListener.ACTION_PROCCESSED:
                    WebViewDialog.this.dismiss();
                    break;
                case WebViewDialogListener.ACTION_DIALOG_PROCCESS:
                    view.loadUrl(url);
                    reVal = false;
                    break;
                case WebViewDialogListener.ACTION_UNPROCCESS:
                default:
                    WebViewDialog.this.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    WebViewDialog.this.dismiss();
                    break;
            }
            return reVal;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // If the listener claims the URL, loading stops and the dialog closes before any
            // progress appears; otherwise the progress dialog shows until the page finishes or
            // fails.
            boolean isOverrideUrl = mListener.onPageStart(url);
            if (isOverrideUrl) {
                view.stopLoading();
                WebViewDialog.this.dismiss();
            } else {
                super.onPageStarted(view, url, favicon);
                progress.show();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The listener hears of the error before the progress is hidden and the dialog is
            // closed.
            mListener.onReceivedError(errorCode, description, failingUrl);
            progress.hide();
            WebViewDialog.this.dismiss();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mListener.onPageFinished(url);
            progress.hide();
        }
    }
}
