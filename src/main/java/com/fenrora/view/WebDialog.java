/*
 * Dialog hosting a WebView in a fixed-size container that reports page events to a
 * WebDialogCallback. For each URL the callback decides whether to load it inside, open it
 * externally or close the dialog. The dialog must be shown first so onCreate builds the loading
 * dialog, container and WebView; setUrl and loadUrl come after, and loadUrl before onCreate hits a
 * null webView. A separate ProgressDialog appears while pages load and hides when they finish or
 * fail. The back key stops loading, closes both dialogs and calls onCancel.
 */
package com.fenrora.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dravirio.log.AppLog;

public class WebDialog extends Dialog
{

	/**
	 * Width and height in dp: 280 by 420 in portrait, 460 by 260 in landscape.
	 */
	private static final float[] PORTRAIT_SIZE = { 280, 420 },

	LANDSCAPE_SIZE = { 460, 260 };

	private String url;

	private WebDialogCallback listener;

	/**
	 * Created in onCreate and null before it.
	 */
	private ProgressDialog loadingDialog;

	private WebView webView;

	private LinearLayout container;

	public WebDialog(Context context, WebDialogCallback listener)
	{
		super(context);
		this.listener = listener;
	}

	private void initWebView()
	{
		webView = new WebView(getContext());
		webView.setVerticalScrollBarEnabled(true);
		webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebPageClient());
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(lp);
		container.addView(webView);
	}

	public void showLoading()
	{
		// Before onCreate, loadingDialog is null and this call does nothing.
		if (loadingDialog != null && !loadingDialog.isShowing())
		{
			loadingDialog.show();
		}
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public void loadUrl()
	{
		webView.loadUrl(url);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		loadingDialog = new ProgressDialog(getContext());
		loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		loadingDialog.setMessage("Loading...");

		container = new LinearLayout(getContext());
		container.setOrientation(LinearLayout.VERTICAL);

		// The title feature is requested before addContentView, which is the order
		// requestWindowFeature requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initWebView();

		Display display = this.getWindow().getWindowManager()
				.getDefaultDisplay();
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();

		float scale = dm.density;
		float[] sizes;
		// Orientation is inferred from the display's width and height; a square display counts as
		// landscape.
		if (display.getWidth() < display.getHeight())
		{
			sizes = PORTRAIT_SIZE;
		}
		else
		{
			sizes = LANDSCAPE_SIZE;
		}
		// Converts dp to pixels with rounding: at density 1.5, 280 becomes 420 and 420 becomes
		// 630.
		int width = (int) (sizes[0] * scale + 0.5f);
		int height = (int) (sizes[1] * scale + 0.5f);
		this.addContentView(container, new FrameLayout.LayoutParams(width, height));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key is handled here and then still passed to super.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (webView != null)
			{
				webView.stopLoading();
			}
			if (loadingDialog != null)
			{
				loadingDialog.dismiss();
			}
			this.dismiss();
			listener.onCancel();
			this.cancel();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Stopping the dialog also dismisses the loading dialog so it does not outlive this one.
		if (loadingDialog != null)
		{
			loadingDialog.dismiss();
		}
	}

	private class WebPageClient extends WebViewClient
	{

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			WebDialog.this.listener.onPageFinished(url);
			// hide rather than dismiss, so the same loading dialog can reappear for the next page.
			WebDialog.this.loadingDialog.hide();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// When shouldFinish is true, loading stops and the dialog closes without showing the
			// loading dialog.
			if (WebDialog.this.listener.shouldFinish(url))
			{
				view.stopLoading();
				WebDialog.this.dismiss();
			}
			else
			{
				super.onPageStarted(view, url, favicon);
				WebDialog.this.loadingDialog.show();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl)
		{
			super.onReceivedError(view, errorCode, description, failingUrl);
			WebDialog.this.listener.onError(errorCode, description, failingUrl);
			WebDialog.this.loadingDialog.hide();
			WebDialog.this.dismiss();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			AppLog.logVerbose("info", "Redirect URL: " + url);

			// Only ACTION_LOAD_IN_PAGE returns false. Every other result, including unknown codes
			// through default, returns true after closing the dialog.
			boolean flag = true;
			switch (WebDialog.this.listener.resolveUrl(url))
			{

				case WebDialogCallback.ACTION_CLOSE:
					WebDialog.this.dismiss();
					break;
				case WebDialogCallback.ACTION_LOAD_IN_PAGE:
					view.loadUrl(url);
					flag = false;
					break;
				case WebDialogCallback.ACTION_OPEN_EXTERNAL:
				default:
					// With no activity to handle the VIEW intent, startActivity throws
					// ActivityNotFoundException.
					WebDialog.this.getContext().startActivity(
							new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					WebDialog.this.dismiss();
					break;
			}
			return flag;
		}
	}

}
