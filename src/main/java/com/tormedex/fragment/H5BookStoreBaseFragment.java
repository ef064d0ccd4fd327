/*
 * Hosts a bookstore web page in a WebView and connects it to native screens. initView inflates the
 * layout and configures the WebView, and initData loads the configured URL, falling back to cached
 * content when the network is unavailable. The WebViewClient times each page load for analytics,
 * swaps the spinner and retry panel, and routes link taps to in-app screens or system intents. Two
 * JavaScript bridges, "h5bookSotre" and "bookSotre", let the page start native navigation or call
 * back into itself. initView has to run before initData and setListener, since both use fields it
 * assigns.
 */
package com.tormedex.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tormedex.activity.CenterDetailActivity;
import com.tormedex.activity.H5WebActivity;
import com.tormedex.activity.SpecialTopicActivity;
import com.tormedex.net.BookDetailInfoTask;
import com.tormedex.pay.mapping.UtilDalreren;
import com.tormedex.util.AnalyticsUtils;
import com.tormedex.util.AppPrefs;
import com.tormedex.util.LogUtil;
import com.tormedex.util.NetworkUtils;
import com.tormedex.view.WebViewEX;
import com.melroro.R;
import com.iss.view.common.ToastUtil;

public class H5BookStoreBaseFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
	private static final String TAG = "H5BookStoreBaseFragment: ";
	LinearLayout linear_load_retry;
	WebViewEX mWebView;
	RelativeLayout relative_progressBar;
	private Button button_online_error_retry;
	/**
	 * Page type passed to loadDataWithBaseURL when cached content is loaded offline.
	 */
	public  static final int PAGE_TYPE_H5_BS_FEATURES =17;// 精选
	/**
	 * Delay in milliseconds before the progress check that onRefresh posts.
	 */
	private final int         TIMEOUT                 = 8000;
	private String            memUrl                  ;
	private boolean isRefresh = false;
	/**
	 * Set in onPageStarted and read in onPageFinished to measure load time.
	 */
	long startTime = 0L;


	@Override
	protected View initView(LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.h5_book_store_common_layout, null);
		linear_load_retry = (LinearLayout) view.findViewById(R.id.linear_load_retry);
		mWebView = (WebViewEX) view.findViewById(R.id.webview_pullToRefreshWebView);
		button_online_error_retry = (Button) view.findViewById(R.id.button_online_error_retry);
		relative_progressBar = (RelativeLayout) view.findViewById(R.id.relative_progressBar);
		// Must follow the findViewById calls, because initWebView returns early while
		// linear_load_retry is still null.
		initWebView();
		return view;
	}

	@Override
	protected void initData() {
		// Kept in a field so loadCacheData can reuse the same URL as the base for cached content.
		finalUseUrl = getUrl();
		// The spinner is hidden again by onPageFinished, onReceivedError or loadCacheData.
		relative_progressBar.setVisibility(View.VISIBLE);
		if (NetworkUtils.isNetworkAvailable(activity)) {
			mWebView.loadUrl(finalUseUrl);
		} else {
			loadCacheData();
		}
	}

	private String finalUseUrl  ;
	long domTime = 0;
	/**
	 * Time of the last accepted or ignored bookStoreClick, used to drop rapid repeat taps.
	 */
	long onClickTime = 0;
	@Override
	protected void setListener() {
		button_online_error_retry.setOnClickListener(this);
	}

	private void loadCacheData() {
		relative_progressBar.setVisibility(View.GONE);
		LogUtil.debug("loadCacheData__BaseUrl:" + finalUseUrl);
		mWebView.getSettings().setLoadsImagesAutomatically(true);
		// The returned flag decides whether the retry panel and the network toast are shown.
		boolean loaded = UtilDalreren.getDefault(activity).loadDataWithBaseURL(activity, PAGE_TYPE_H5_BS_FEATURES, finalUseUrl, mWebView);
		LogUtil.debug("loadCacheData__BaseUrl--" + (loaded ? "成功！" : "失败"));
		if (loaded) {

			linear_load_retry.setVisibility(View.GONE);
		} else {
			linear_load_retry.setVisibility(View.VISIBLE);
			ToastUtil.show(activity, R.string.net_work_notcool, Toast.LENGTH_LONG);
		}
	}


	@Override
	public void onRefresh() {
		if (NetworkUtils.isNetworkAvailable(activity)) {
			isRefresh = true;
			// A blank page means nothing real was loaded, so the configured URL is fetched again
			// instead of reloading the blank page.
			if (!mWebView.getUrl().equals("about:blank"))
				mWebView.reload();
			else
				mWebView.loadUrl(getUrl());
		} else {
			Toast.makeText(activity, this.getText(R.string.net_work_notcool), Toast.LENGTH_LONG).show();
			loadCacheData();
		}
		// Posted on the main looper because WebView methods such as getProgress must be called on
		// the UI thread; it runs TIMEOUT ms after the refresh.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				int progress = mWebView.getProgress();
				if (progress < 100) {

				}
				progress = mWebView.getProgress();
				if (progress == 100) {
				}
			}
		}, TIMEOUT);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_online_error_retry) {
			linear_load_retry.setVisibility(View.GONE);
			// Re-running initData checks the network again and picks either a live load or the
			// cache.
			this.initData();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mWebView != null) {
			mWebView.stopLoading();
			mWebView.clearHistory();
			mWebView.freeMemory();
			mWebView.removeAllViews();
			// destroy comes last, after loading has stopped and history and child views are
			// cleared.
			mWebView.destroy();
		}
	}

	private void initWebView() {
		if (linear_load_retry == null) {
			return;
		}
		UtilDalreren.getDefault(activity).setWebSettings(activity, mWebView);
		initCommonWebViewClient();
		initCommonWebViewChromeClient();
		initCommonWebViewJsInterface();
	}

	private void initCommonWebViewClient() {
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
				super.doUpdateVisitedHistory(view, url, isReload);
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Runs the page's own getHeightPercent and sends the result back through the
				// bookSotre bridge to getPercent, so the page must define that function.
				String jsVar = "javascript:var percent = getHeightPercent();window.bookSotre.getPercent(percent)";
				mWebView.loadUrl(jsVar);
				long endTime = System.currentTimeMillis();
				// The duration is clamped to 0 to 100000 ms. For example, a start at 1000 and an
				// end at 3500 records 2500, while a startTime still at 0 gives the full clock
				// value, which is capped at 100000.
				long value= endTime - startTime;
				if (value < 0) {
					value = 0;
				} else if (value > 100000) {
					value = 100000;
				}
				relative_progressBar.setVisibility(View.GONE);
				AnalyticsUtils.recordEventValue(getActivity(), "c600", (int) (value));
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// A failed load shows the retry panel so the user can call initData again.
				linear_load_retry.setVisibility(View.VISIBLE);
				relative_progressBar.setVisibility(View.GONE);
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				return super.shouldInterceptRequest(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				startTime = System.currentTimeMillis();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// http and https links open in H5WebActivity instead of this WebView, and
				// returning true cancels navigation here.
				if ((url.startsWith("http://") || url.startsWith("https://")) || activity == null) {
					if (view != null) {
						H5WebActivity.show(activity, url, "", "", false);
						return true;
					}
				}

				if (activity != null) {
					if (!TextUtils.isEmpty(url)) {
						Uri uri = Uri.parse(url);
						String scheme = uri.getScheme();
						String altText = "";
						String type = "";
						// SMS links become an smsto intent with the body under "sms_body", and tel
						// links become a tel intent. Any other scheme goes to a plain ACTION_VIEW
						// and is reported as handled even when no app can take it.
						if ("sms".equals(scheme) || "smsto".equals(scheme)) {
							type = "smsto";
							altText = "sms_body";
						} else if ("tel".equals(scheme) || "tel:".equals(scheme)) {
							type = "tel";
						} else {
							Intent web_intent = new Intent(Intent.ACTION_VIEW, uri);
							try {
								activity.startActivity(web_intent);
							} catch (ActivityNotFoundException e) {
								LogUtil.debug(TAG + e.getMessage());
							}
							return true;
						}

						String query = uri.getQuery();
						String host = uri.getHost();
						// Opaque URIs such as "sms:12345?body=hi" have no host, so the
						// scheme-specific part is split at '?', giving host "12345" and query
						// "body=hi".
						if (uri.isOpaque()) {
							String ssp = uri.getEncodedSchemeSpecificPart();
							int q = ssp == null ? -1 : ssp.indexOf('?');
							host = q < 0 ? ssp : ssp.substring(0, q);
							query = q < 0 ? null : Uri.decode(ssp.substring(q + 1));
						}
						// With no host, the method falls through and returns false, leaving the
						// URL to the WebView.
						if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(host)) {
							String data = type+":" + host;
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
							if (altText.length() > 0 && query != null && query.length() > 0) {
								// Only the text after the first '=' is kept, up to the next one:
								// "body=hi" puts "hi" in the extra, and "body=a=b" gives "a".
								String[] querys = query.split("=");
								if (querys.length > 1 && querys[1] != null) {
									intent.putExtra(altText, querys[1]);
								}
							}
							try {
								activity.startActivity(intent);
							} catch (ActivityNotFoundException e) {
								LogUtil.debug(TAG + e.getMessage());
							}
							return true;
						}
					}
				}
				return false;
			}
		});
	}

	private void initCommonWebViewChromeClient() {
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
			}

			public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
				// Grants twice the space requested, so a request for 5 MB raises the quota to 10
				// MB.
				quotaUpdater.updateQuota(requiredStorage * 2);
			}
		});

		// Returning true consumes the long press, so the WebView's default long-press handling
		// does not run.
		mWebView.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v){
				return true;
			}
		});
	}

	/**
	 * Same teardown as onDestroyView plus a garbage-collection request; the WebView cannot be used
	 * after this.
	 */
	public void freeWebViewMemory() {
		mWebView.stopLoading();
		mWebView.clearHistory();
		mWebView.freeMemory();
		mWebView.removeAllViews();
		mWebView.destroy();
		System.gc();
	}

	private void initCommonWebViewJsInterface() {
		// The page calls h5bookSotre.h5bookStoreClick(json), and the JSON is forwarded unchanged
		// to UtilDalreren's default handler.
		mWebView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void h5bookStoreClick(final String json) {
				UtilDalreren.getDefault(activity).defaultJavascriptInterface(activity, mWebView, json);
			}
		}, "h5bookSotre");

		mWebView.addJavascriptInterface(new Object() {

			@JavascriptInterface
			public void bookStoreClick(String json, String type, final String title, String bookStoreName) {
				long currentTimeMillis = System.currentTimeMillis();
				if (!TextUtils.isEmpty(type)) {
					// clicks closer than 600 ms apart are ignored
					if (onClickTime != 0 && currentTimeMillis - onClickTime < 600) {
						// The timestamp moves even when a tap is ignored, so taps every 500 ms
						// keep being dropped after the first one.
						onClickTime = currentTimeMillis;
						return;
					}
					onClickTime = currentTimeMillis;
					if (type.equals("1")) {
						// For type 1, json carries the input for the book detail task.
						new BookDetailInfoTask(activity).executeNew(json);
					} else if (type.equals("2")) {
						// For type 2, json is the topic id and title is the screen title.
						Intent intent = new Intent(activity, SpecialTopicActivity.class);
						intent.putExtra("id", json);
						intent.putExtra("title", title);
						startActivity(intent);
					} else if (type.equals("3") || type.equals("5")) {
					} else if (type.equals("6")) {
						mWebView.post(new Runnable() {
							@Override
							public void run() {
								// For type 6, the page's showBlock function is called with the
								// current time.
								mWebView.loadUrl("javascript:showBlock('" + System.currentTimeMillis() + "')");
							}
						});
					} else if (type.equals("7")) {
						//活动中心
						Intent intent = new Intent(activity, CenterDetailActivity.class);
						// For type 7, the title argument carries the URL to open.
						intent.putExtra("url", title);
						intent.putExtra("notiTitle", "活动中心");
						activity.startActivity(intent);
					} else if (type.equals("8")) {
						mWebView.post(new Runnable() {
							@Override
							public void run() {
								// For type 8, title is handed back to the page's redirectMore
								// function.
								mWebView.loadUrl("javascript:redirectMore('" + title + "')");
							}
						});
					} else if (type.equals("9")) {
					} else if (type.equals("99")) {
						mWebView.post(new Runnable() {
							@Override
							public void run() {
								// For type 99, preventParentTouchEvent is called on WebViewEX from
								// the UI thread.
								mWebView.preventParentTouchEvent();
							}
						});
					} else if (type.equals("88")) {
					}
				}
			}

			@JavascriptInterface
			public void getPercent(String percent) {
				try {
					// Receives the value sent by the script in onPageFinished; the text is trimmed
					// and parsed, and any failure, including a null argument, is caught.
					float p = Float.parseFloat(percent.trim());
				} catch (Exception e) {
				}
			}
		}, "bookSotre");
	}

	public WebViewEX getWebView() {
		return mWebView;
	}

	private String getUrl() {
		// Reads the page URL from UtilDalreren's configuration under the GROUP_TYPE and
		// WAY_TYPE_CM keys.
		return UtilDalreren.getDefault(activity).confGet(activity, GROUP_TYPE, WAY_TYPE_CM);
	}
	private String getBaseUrlByPageType() {
		return AppPrefs.getInstance(activity).getH5WebCacheUrl();
	}

    public static final String GROUP_TYPE = "h5_url";
    /**
     * Evaluates to "pay_way_1".
     */
    public static final String WAY_TYPE_CM = "pay_way_" + 1;

}
