/*
 * Base activity that swaps the window content for a shared title-bar layout and places each
 * subclass's own layout inside that layout's container frame. onCreate inflates the title bar and
 * sizes a status-bar spacer on KitKat and later. It registers this activity as click and
 * long-click listener on the back, icon and text buttons and skins them through ThemeManager;
 * onResume applies the skin again. onClick routes title-bar clicks to overridable hooks by view
 * id. The search box calls onSearch on each text change, once showSearchBox attaches the watcher,
 * and again on the enter or done key. Subclasses must call setContentView only after
 * super.onCreate, because it looks up the container created there.
 */
package com.fenrora.api.core;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrora.R;
import com.fenrora.api.net.TaskStatus;
import com.fenrora.core.DownloaderActivity;
import com.fenrora.res.ResManager;
import com.fenrora.res.ThemeManager;
import com.fenrora.util.DensityUtil;

public abstract class AbsActivity extends HandlerActivity implements View.OnLongClickListener,
		TextView.OnEditorActionListener {

	public static final String TAG = "AbsActivity";

	private EditText mSearchBox;// 搜索框

	/**
	 * Calls onSearch on every edit, so subclasses get live search; only showSearchBox and
	 * showSearchBoxButNotFocus attach it, and both remove it first so repeated calls never
	 * register it twice.
	 */
	private final TextWatcher mSearchWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			onSearch(mSearchBox);
		}
	};

	/**
	 * Spacer that takes the status-bar height; it stays null unless the API level is exactly
	 * KitKat or at least Lollipop, because only those branches of immerseBar look it up.
	 */
	public View statusBar;

	/**
	 * Read by setContentView(int) at the moment it runs, so changing it only affects layouts added
	 * afterwards.
	 */
	private boolean showTitleShadow = true;

	/**
	 * 创建TitleBar
	 */
	private void createTitleBar() {
		// Calls the superclass version because this class's own setContentView overloads are final
		// and insert into this layout's container instead; every later findViewById for title-bar
		// ids depends on this layout being set first.
		super.setContentView(R.layout.title_bar_single_label);

		// Must follow the layout inflation, since immerseBar looks up the status_bar view inside
		// this layout.
		immerseBar();

		// 对搜索框的监听
		mSearchBox = (EditText) findViewById(R.id.title_bar_search);
		mSearchBox.setOnEditorActionListener(this);

		// 返回页面继续
		ImageView backBar = (ImageView) findViewById(R.id.title_bar_back);
		// All five title-bar controls report clicks to onClick below, which dispatches on the view
		// id.
		backBar.setOnClickListener(this);
		backBar.setOnLongClickListener(this);
		ThemeManager.skinImageView(backBar);

		// 功能按钮
		View exbuttonOne = findViewById(R.id.title_bar_expand_one);
		exbuttonOne.setOnClickListener(this);
		exbuttonOne.setOnLongClickListener(this);

		// 功能按钮
		View exbuttonTwo = findViewById(R.id.title_bar_expand_two);
		exbuttonTwo.setOnClickListener(this);
		exbuttonTwo.setOnLongClickListener(this);

		View titleExButtonTwo = findViewById(R.id.title_bar_text_expand_two);
		titleExButtonTwo.setOnClickListener(this);
		titleExButtonTwo.setOnLongClickListener(this);

		View titleExButtonThree = findViewById(R.id.title_bar_text_expand_three);
		titleExButtonThree.setOnClickListener(this);
		titleExButtonThree.setOnLongClickListener(this);

		//对titlebar设置皮肤
		setupSkinToTitlebar();
	}


	/**
	 * 沉浸状态栏
	 */
	private void immerseBar() {
		// On KitKat the status bar becomes translucent so content draws beneath it, and the spacer
		// is sized to the bar height so the title bar starts below it.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
			Window window = getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			statusBar = findViewById(R.id.status_bar);
			ViewGroup.LayoutParams params = statusBar.getLayoutParams();
			params.height = DensityUtil.getStatusBarHeight(AbsActivity.this);
			statusBar.setLayoutParams(params);
			ThemeManager.skinBarBackground(statusBar);
		}
		// From Lollipop on, the layout-fullscreen flags let the layout extend under a transparent
		// status bar that the window draws itself; the spacer then fills that strip with the
		// themed bar background.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			Window window = getWindow();
			// After LOLLIPOP not translucent status bar
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			// Then call setStatusBarColor.
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.TRANSPARENT);

			statusBar = findViewById(R.id.status_bar);
			ViewGroup.LayoutParams params = statusBar.getLayoutParams();
			params.height = DensityUtil.getStatusBarHeight(AbsActivity.this);
			statusBar.setLayoutParams(params);
			ThemeManager.skinBarBackground(statusBar);
			window.setNavigationBarColor(ThemeManager.getNavigationBarColor());
		}
	}

	@SuppressWarnings("deprecation")
	private void showInputMethod() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);

		// Toggles only when isActive reports false, because toggleSoftInput flips the keyboard
		// state rather than forcing it open.
		if (inputMethodManager != null && !inputMethodManager.isActive()) {
			inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	protected void execute() {
	}

	@Override
	public void finish() {
		super.finish();
		// hideInputMethod does nothing while mSearchBox is null, so this is harmless if finish
		// runs before the title bar exists.
		hideInputMethod();
	}

	protected EditText getSearchBox() {
		return mSearchBox;
	}

	@Override
	protected void handleMessage(Message msg) {
	}

	protected final void hideAppTitle() {
		findViewById(R.id.title_bar_title).setVisibility(View.GONE);
	}

	protected void hideInputMethod() {
		// The null check covers calls before createTitleBar has run; the search box's window token
		// identifies this window to the input method.
		if (mSearchBox != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);

			if (inputMethodManager != null && inputMethodManager.isActive()) {
				inputMethodManager.hideSoftInputFromWindow(mSearchBox.getWindowToken(), 0);
			}
		}
	}

	public void hideProgressBar() {
	};

	/**
	 * Restores the default back icon and hides the box but leaves the text watcher attached, so
	 * text set later still reaches onSearch.
	 */
	protected final void hideSearchBox() {
		setNormalSrcForTopBackBar();
		mSearchBox.setVisibility(View.GONE);
	}

	protected void loadView() {
	}

	@Override
	public void onClick(View v) {
		// Ids not belonging to the title bar are passed to the superclass onClick.
		switch(v.getId()){
				case R.id.title_bar_back:
					onTopBackBarClick();
					break;
				case R.id.title_bar_expand_one:
					onFirstTopBarClick(v);
					break;
				case R.id.title_bar_expand_two:
					onSecondTopBarClick(v);
					break;
				case R.id.title_bar_text_expand_two:
					onTopTwoBarClick(v);
					break;
				case R.id.title_bar_text_expand_three:
					onTopThreeBarClick(v);
					break;
				default: super.onClick(v);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before any content is set, which is why it comes ahead of
		// super.onCreate and createTitleBar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		// Building the title bar here lets subclasses call setContentView as soon as
		// super.onCreate returns.
		createTitleBar();
	};

	/**
	 * 点击下载按钮
	 */
	protected final void onDownClick() {
		startActivity(new Intent(getApplicationContext(), DownloaderActivity.class));
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean isHandled = false;
		boolean isEnterKey = false;

		// 如果event非空，一定要处理一下
		if (event != null) {
			// A KeyEvent is present for hardware keys: any enter action other than ACTION_DOWN is
			// consumed by returning true, so one press searches once. For example, pressing enter
			// searches on ACTION_DOWN, then ACTION_UP returns true without searching.
			isEnterKey = event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
			if (isEnterKey && event.getAction() != KeyEvent.ACTION_DOWN) {
				return true;
			}
		} else {
			// Without a KeyEvent only IME_ACTION_DONE counts; other actions such as search or go
			// return false and are left to default handling.
			isEnterKey = actionId == EditorInfo.IME_ACTION_DONE;
		}

		if (isEnterKey) {
			// Hides the keyboard first, then runs the search hook on the current box text.
			hideInputMethod();
			onSearch(mSearchBox);
			isHandled = true;
		}

		return isHandled;
	}

	/**
	 * Default first-button behavior while searching clears the query; with the watcher attached,
	 * setText("") also triggers onSearch with empty text.
	 */
	protected void onFirstTopBarClick(View b) {
		if (isSearchBoxShowing()) {
			mSearchBox.requestFocus();
			hideInputMethod();
			mSearchBox.setText("");
		}
	}

	@Override
	public boolean onLongClick(View v) {
		boolean isHandled = false;

		switch (v.getId()) {
		case R.id.title_bar_back:
			Toast toast = Toast.makeText(this, R.string.exit_current_window, Toast.LENGTH_SHORT);
			// With left-top gravity the offsets are measured from the window's top-left corner,
			// placing the toast at the button's left edge and 80 pixels below its bottom.
			toast.setGravity(Gravity.LEFT | Gravity.TOP, v.getLeft(), v.getBottom() + 80);
			toast.show();
			isHandled = true;
			break;
		}

		// Only the back button consumes a long click; other ids return false so the framework
		// keeps its default handling.
		return isHandled;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Skinning again on each resume picks up theme changes made while this activity was in the
		// background.
		setupSkinToTitlebar();
	};

	protected void onSearch(EditText text) {
	}

	protected void onSecondTopBarClick(View v) {
	}

	@Override
	protected void onTabClick(int index) {
	}

	/**
	 * The return value signals the press was handled; onClick ignores it.
	 */
	protected boolean onTopBackBarClick() {
		finish();
		return true;
	}

	protected void onTopFourBarClick(View v) {
	}

	protected void onTopThreeBarClick(View v) {
	}

	protected void onTopTwoBarClick(View v) {
	}

	protected void setActionBarBackground() {
		ThemeManager.skinBarBackground(findViewById(R.id.title_bar_single_label));
	}
	
	/**
	 * Puts the inflated layout into the title layout's container rather than replacing the window
	 * content and skins both views. It can also add a shadow strip after the content, so the strip
	 * draws on top of the content's upper edge. This works only after super.onCreate has built the
	 * title bar.
	 */
	@Override
	public final void setContentView(int layoutResID) {
		// 默认标题栏，解析已经完成了。
		Drawable shadow = ResManager.loadDrawableFromPath(getApplicationContext(), R.drawable.topbar_shadow, true);

		// 把自定义视图解析出来。
		View view = getLayoutInflater().inflate(layoutResID, null);

		FrameLayout container = (FrameLayout) findViewById(R.id.container);
		ThemeManager.skinContentView(view);
		ThemeManager.skinContentView(container);
		container.addView(view);

		if(showTitleShadow){
			// The height of 3 is raw pixels, not dp; TOP gravity pins the strip to the top of the
			// container.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 3, Gravity.TOP);
			LinearLayout line = new LinearLayout(getApplicationContext());
			line.setLayoutParams(params);
			line.setBackgroundDrawable(shadow);
			container.addView(line);
		}

		setupSkinToTitlebar();
	}

	/**
	 * Unlike the layout-id overload, this adds the view without skinning and without the shadow
	 * strip.
	 */
	@Override
	public final void setContentView(View view) {
		((FrameLayout) findViewById(R.id.container)).addView(view);
	}

	protected final void setKeyword(String text) {
		// Setting text fires the watcher if attached, so onSearch runs for the new keyword.
		mSearchBox.setText(text);
	}

	protected final void setNormalSrcForSearchBar() {
		setSrcForFirstTopBar(R.drawable.buttombar_search);
	}

	protected final void setNormalSrcForTopBackBar() {
		ImageView image = (ImageView) findViewById(R.id.title_bar_back);
		image.setImageResource(R.drawable.title_back);
	}

	protected final void setOtherSrcForTopBackBar(int backResId) {
		ImageView image = (ImageView) findViewById(R.id.title_bar_back);
		image.setImageResource(backResId);
	}

	protected final void setSearchBoxHint(int hintId) {
		mSearchBox.setHint(hintId);
	}

	public void setShowTitleShadow(boolean showTitleShadow) {
		this.showTitleShadow = showTitleShadow;
	}

	protected final void setSrcForFirstTopBar(int resId) {
		ImageView first = (ImageView) findViewById(R.id.title_bar_expand_one);
		ThemeManager.skinImageView(first);

		// A resId of zero or less hides the button instead of setting an image; for example,
		// setNormalSrcForSearchBar passes a positive drawable id and so shows it. Visibility is
		// changed only when it differs.
		if (resId > 0) {
			if (first.getVisibility() != View.VISIBLE) {
				first.setVisibility(View.VISIBLE);
			}

			first.setImageResource(resId);
		} else {
			if (first.getVisibility() != View.GONE) {
				first.setVisibility(View.GONE);
			}
		}

	}

	protected final void setSrcForFirstTopBarBmp(Bitmap bitmap) {
		ImageView first = (ImageView) findViewById(R.id.title_bar_expand_one);

		// A null bitmap hides the button; unlike the resource version, no skin is applied here.
		if (bitmap != null) {
			if (first.getVisibility() != View.VISIBLE) {
				first.setVisibility(View.VISIBLE);
			}

			first.setImageBitmap(bitmap);
		} else {
			if (first.getVisibility() != View.GONE) {
				first.setVisibility(View.GONE);
			}
		}
	}

	protected final void setSrcForSecondTopBar(int resId) {
		ImageView second = (ImageView) findViewById(R.id.title_bar_expand_two);
		ThemeManager.skinImageView(second);

		// Same rule as the first button: ids above zero show the image, anything else hides the
		// button.
		if (resId > 0) {
			if (second.getVisibility() != View.VISIBLE) {
				second.setVisibility(View.VISIBLE);
			}

			second.setImageResource(resId);
		} else {
			if (second.getVisibility() != View.GONE) {
				second.setVisibility(View.GONE);
			}
		}

	}

	@Override
	protected void setTabLine(int index) {
	}

	public final void setThreeTopBarTitle(String text) {
		TextView titleExButtonThree = (TextView) findViewById(R.id.title_bar_text_expand_three);
		titleExButtonThree.setText(text);
		ThemeManager.skinTextView(titleExButtonThree);

		// Null or empty text hides the button, and visibility is changed only when it differs.
		if (text != null && !"".equals(text)) {
			if (titleExButtonThree.getVisibility() != View.VISIBLE) {
				titleExButtonThree.setVisibility(View.VISIBLE);
			}
			titleExButtonThree.setText(text);
		} else {
			if (titleExButtonThree.getVisibility() != View.GONE) {
				titleExButtonThree.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Overridden as final so titles go to the custom title-bar text, since FEATURE_NO_TITLE
	 * removes the window's own title.
	 */
	@Override
	public final void setTitle(int resId) {
		((TextView) findViewById(R.id.title_bar_title)).setText(resId);
	}

	@Override
	public final void setTitle(CharSequence title) {
		((TextView) findViewById(R.id.title_bar_title)).setText(title);
	}

	public final void setTwoTopBarTitle(String text) {
		TextView titleExButtonTwo = (TextView) findViewById(R.id.title_bar_text_expand_two);
		View split = findViewById(R.id.title_bar_text_expand_line);
		titleExButtonTwo.setText(text);
		ThemeManager.skinTextView(titleExButtonTwo);

		if (text != null && !"".equals(text)) {
			// The divider between the text buttons is shown and hidden together with this button,
			// only when the button's visibility actually changes.
			if (titleExButtonTwo.getVisibility() != View.VISIBLE) {
				titleExButtonTwo.setVisibility(View.VISIBLE);
				split.setVisibility(View.VISIBLE);
			}
			titleExButtonTwo.setText(text);
		} else {
			if (titleExButtonTwo.getVisibility() != View.GONE) {
				titleExButtonTwo.setVisibility(View.GONE);
				split.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * 对titlebar设置皮肤
	 */
	protected void setupSkinToTitlebar() {
		//titlebar
		ThemeManager.skinBarBackground(findViewById(R.id.title_bar_single_label));
		//标题
		ThemeManager.skinTextView((TextView) findViewById(R.id.title_bar_title));
		//附加标题
		ThemeManager.skinTextView((TextView) findViewById(R.id.title_bar_text_expand_three));
		//屏蔽层
		ThemeManager.skinCoverLayer(findViewById(R.id.coverlayer));
		//上一页
		ThemeManager.skinImageView((ImageView) findViewById(R.id.title_bar_back));
	}

	protected final void showAppTitle() {
		findViewById(R.id.title_bar_title).setVisibility(View.VISIBLE);
	}

	/**
	 * Maps each network status to a short toast; FAILURE and TIMEOUT share the timeout message,
	 * and any other status shows nothing.
	 */
	public void showError(TaskStatus status) {
		switch (status) {
		case FAILURE:
			Toast.makeText(getApplicationContext(), getString(R.string.network_timeout), Toast.LENGTH_SHORT).show();
			break;

		case CODE_404:
			Toast.makeText(getApplicationContext(), getString(R.string.network_file_not_found), Toast.LENGTH_SHORT)
					.show();
			break;

		case CODE_503:
			Toast.makeText(getApplicationContext(), getString(R.string.server503), Toast.LENGTH_SHORT).show();
			break;

		case TIMEOUT:
			Toast.makeText(getApplicationContext(), getString(R.string.network_timeout), Toast.LENGTH_SHORT).show();
			break;

		case INVALID_HTTP_URL:
			Toast.makeText(getApplicationContext(), getString(R.string.invalid_url), Toast.LENGTH_SHORT).show();

			break;

		case NETWORK_UNAVAILABLE:
			Toast.makeText(getApplicationContext(), getString(R.string.no_network), Toast.LENGTH_SHORT).show();

			break;

		default:
			break;
		}
	}

	/**
	 * No-op here; BaseListActivity overrides both progress methods as final.
	 */
	public void showProgressBar() {
	};

	/**
	 * Hides the second icon to make room and attaches the live-search watcher. It switches the
	 * first button to the exit icon, whose click via onFirstTopBarClick clears the query, then
	 * focuses the box and raises the keyboard.
	 */
	protected final void showSearchBox() {
		View two = findViewById(R.id.title_bar_expand_two);

		if (two.getVisibility() == View.VISIBLE) {
			two.setVisibility(View.GONE);
		}

		// Removing before adding keeps exactly one watcher registered across repeated calls;
		// removing a watcher that is not registered has no effect.
		mSearchBox.removeTextChangedListener(mSearchWatcher);
		mSearchBox.addTextChangedListener(mSearchWatcher);

		setSrcForFirstTopBar(R.drawable.read_bottom_exit);
		mSearchBox.setVisibility(View.VISIBLE);

		// 在当前输入框获取输入事件
		mSearchBox.requestFocus();
		showInputMethod();
	}

	/**
	 * Same setup as showSearchBox, but without requesting focus or raising the keyboard.
	 */
	protected final void showSearchBoxButNotFocus() {
		View two = findViewById(R.id.title_bar_expand_two);

		if (two.getVisibility() == View.VISIBLE) {
			two.setVisibility(View.GONE);
		}

		mSearchBox.removeTextChangedListener(mSearchWatcher);
		mSearchBox.addTextChangedListener(mSearchWatcher);

		setSrcForFirstTopBar(R.drawable.read_bottom_exit);
		mSearchBox.setVisibility(View.VISIBLE);
	}

	protected final boolean isSearchBoxShowing() {
		// False before the title bar is built, since mSearchBox is still null then.
		return mSearchBox != null && mSearchBox.getVisibility() == View.VISIBLE;
	}

}
