package com.fenrora.core;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenrora.R;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.api.network.BookOpener;
import com.fenrora.library.NetworkFileInfo;

/**
 * In-app web page: loads the extra "web_url" in a WebView under the title bar, with the extra
 * "web_title" as its title. Links open in the same view; a download (a book link) goes to the
 * download manager; back goes back in its history first.
 */
public class WebActivity extends AbsActivity {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_activity);
		String title = getIntent().getStringExtra("web_title");
		setTitle(title != null ? title : "");

		webView = (WebView) findViewById(R.id.web_view);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				String name = URLUtil.guessFileName(url, contentDisposition, mimetype);
				BookOpener.addDownloadTask(WebActivity.this, new NetworkFileInfo(url, name.substring(0, name.lastIndexOf('.')), userAgent));
			}
		});
		String url = getIntent().getStringExtra("web_url");
		if (url != null) {
			webView.loadUrl(url);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			webView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void setViewColor() {
	}
}
