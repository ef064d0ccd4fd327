package com.tormedex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tormedex.pay.mapping.UtilDalreren;

/**
 * 书城网页（extra "url"，标题 "notiTitle"）
 */
public class H5WebActivity extends Activity {
    WebView webView;

    public static void show(Activity activity, String url, String title, String from, boolean finishSelf) {
        Intent intent = new Intent(activity, H5WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("notiTitle", title);
        activity.startActivity(intent);
        if (finishSelf) {
            activity.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        setTitle(getIntent().getStringExtra("notiTitle"));
        UtilDalreren.getDefault(this).setWebSettings(this, webView);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
