/*
 * Runs a three-page settings screen. loadView inflates an animation-and-composing page, a reading
 * page and an account page into a ViewPager, sets each row's check icon from ReadConfigureBean and
 * AppPreferences, and registers the activity as the click and page-change listener. onClick
 * dispatches by view id: it flips the in-memory config, updates the row's icon level and saves the
 * new value in one step. Password rows open input dialogs, and account rows start authorization
 * through helpers that report back as Handler messages to handleMessage. onPageSelected keeps the
 * tab underline and title color in step with the pager, and setViewColor reapplies theme colors on
 * every resume and after night mode is toggled.
 */
package com.fenrora.core;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrora.R;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.api.core.BaseDialog;
import com.fenrora.api.core.PageAdapter;
import com.fenrora.core.util.RenrenHelper;
import com.fenrora.core.util.TencentWeiboHelper;
import com.fenrora.core.util.WeiboHelper;
import com.fenrora.data.AppPreferences;
import com.fenrora.data.HistoryManager;
import com.fenrora.reader.bean.ReadConfigureBean;
import com.fenrora.res.ThemeManager;
import com.fenrora.synchro.SynchroApi;
import com.fenrora.util.TtsController;
import com.dravirio.log.AppLog;
import com.iflytek.cloud.SpeechUtility;

import java.io.File;

/**
 * Each settings row is a LinearLayout whose third child (index 2) is an ImageView with a
 * level-based drawable: level 1 shows the row as checked and level 0 as unchecked. Every toggle in
 * this class relies on that layout shape.
 */
public final class SetupActivity extends AbsActivity implements ViewPager.OnPageChangeListener {
	/** 翻页样式相关 */
	public static final int ANIMATE_MODE_0 = 0;
	/**
	 * Mode values 0 to 5 are saved through AppPreferences.setAnimateMode and also serve as indexes
	 * into animationItems, so mode N is drawn by the row at animationItems[N].
	 */
	public static final int ANIMATE_MODE_1 = 1;
	public static final int ANIMATE_MODE_2 = 2;
	public static final int ANIMATE_MODE_3 = 3;
	public static final int ANIMATE_MODE_4 = 4;
	public static final int ANIMATE_MODE_5 = 5;
	/**
	 * Intent extra set to true when this activity restarts itself after a reset, so the new
	 * instance shows the reset-done toast in loadView.
	 */
	private static final String ACTION_RESET = "action_reset";

	/**
	 * Tab label views, copied into tabTitles in pager order (0, 1, 2) so index loops can recolor
	 * and press them.
	 */
	public TextView labelOne, labelTwo, labelThree;
	/**
	 * Index of the tab whose underline is currently visible; setTabLine reads it to hide the old
	 * line before onPageSelected overwrites it.
	 */
	private int selectedTab;
	/**
	 * Loaded once in onCreate and then changed in place by each toggle in onClick, so the
	 * on-screen state and the saved preference stay in step without a reload.
	 */
	private ReadConfigureBean config;

	private ScrollView pageOne = null;
	private ScrollView pageTwo = null;
	private ScrollView pageThree = null;
	private ViewPager viewPager = null;

	/**
	 * Indexed by pager position 0 to 2; selectTabTitle, onTabClick and setTabLine all assume
	 * exactly three entries.
	 */
	private final TextView tabTitles[] = new TextView[3];
	private View[] tabLines = new View[3];
	/**
	 * Six animation rows from the first page, indexed by animate mode (see selectAnimation).
	 */
	private LinearLayout[] animationItems = new LinearLayout[6];
	/**
	 * Assigned in setViewColor rather than loadView, so it is null until the first setViewColor
	 * call; refreshExitLayout is only called after that assignment.
	 */
	private LinearLayout exitLayout;
	private WeiboHelper sinaHelper;
	private RenrenHelper renrenHelper;
    private TencentWeiboHelper tencentHelper;
	/**
	 * Spinner dialog shown while a renren or tencent authorization is in progress; handleMessage
	 * dismisses it when any message arrives.
	 */
	private BaseDialog waitDialog;
	/**
	 * Rebuilt for each confirmation dialog (clear history, reset), so it only ever holds the most
	 * recent one.
	 */
	BaseDialog.Builder dialogBuilder = null;
	/**
	 * Index of the animation row currently drawn as checked; defaults to 0 until loadView calls
	 * selectAnimation with the saved mode.
	 */
	private int selectedAnimation;

	@Override
	protected int getExitAnim() {
		return R.anim.bottom_right_exit;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// config must be read before loadView, which uses it to set every toggle's initial icon
		// level.
		super.onCreate(savedInstanceState);
		setTitle(R.string.setup);
		config = AppPreferences.readConfigure(this, false);
		waitDialog = new BaseDialog.Builder(this).setWaitingMessage(getString(R.string.dialog_wait)).getDialog();
		loadView();
	}

	/**
	 * Gives the title at pos the accent color and the other two the dark color; any pos outside 0
	 * to 2 leaves all three dark.
	 */
	private void selectTabTitle(int pos) {
		for (int i = 0; i < tabTitles.length; i++) {
			if (pos == i) {
				ThemeManager.setAccentText(tabTitles[i]);
			} else {
				ThemeManager.setDarkText(tabTitles[i]);
			}
		}
	}

	/**
	 * Opens a dialog with two password-type inputs (entry and confirmation). Both the keyboard
	 * edit action and the OK button go to checkPassword with the same dialog and row drawable, so
	 * either way runs the same check.
	 */
	private void showPasswordDialog(final Drawable lvDrawable) {
		BaseDialog.Builder builder = new BaseDialog.Builder(this);
		final BaseDialog dialog = builder.getDialog();
		dialog.setEditActionListener(new BaseDialog.EditActionListener() {

			@Override
			public void onEditAction(TextView inputTv1, TextView inputTv2) {
				checkPassword(dialog, lvDrawable);
			}
		});

		builder.setTitle(R.string.input_password).setItem(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "")
				.setItemMessage(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "")
				.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialoaInterface, int i) {
						checkPassword(dialog, lvDrawable);
					}
				});
		// The soft keyboard is requested after show, once the dialog's input exists on screen.
		dialog.show();
		dialog.showSoftInput();
	}

	/**
	 * Asks for the current password before protection is removed. password is the stored value
	 * read in onClick, and the typed input is compared against it in relievePassword.
	 */
	private void showRelievePasswordDialog(final Drawable lvDrawable, final String password) {
		BaseDialog.Builder builder = new BaseDialog.Builder(this);
		final BaseDialog dialog = builder.getDialog();
		dialog.setEditActionListener(new BaseDialog.EditActionListener() {

			@Override
			public void onEditAction(TextView inputTv1, TextView inputTv2) {
				relievePassword(dialog, lvDrawable, password);
			}
		});
		builder.setTitle(R.string.relieve_app_password)
				.setMessage(R.string.relieve_app_password_msg)
				.setItem(
						InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "")
				.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialoaInterface, int i) {
						relievePassword(dialog, lvDrawable, password);
					}
				});
		dialog.show();
		dialog.showSoftInput();
	}

	/**
	 * Accepts only when the first input is non-empty and equals the second. It then saves the
	 * password and sets the row icon to 1 if AppPreferences.setPassword reports success, otherwise
	 * to 0. For example, "abc" and "abd" fail the check, so the dialog stays open.
	 */
	private void checkPassword(BaseDialog dialog, Drawable lvDrawable) {
		String inputPasswordOne = dialog.getInputOne();
		String inputPasswordTwo = dialog.getInputTwo();
		if (!TextUtils.isEmpty(inputPasswordOne) && inputPasswordOne.equals(inputPasswordTwo)) {
			dialog.hideSoftInput();
			dialog.dismiss();
			lvDrawable.setLevel(AppPreferences.setPassword(getApplicationContext(), inputPasswordOne) ? 1 : 0);
		}
		// The dialog is still showing only when the check above failed (empty or mismatched
		// input), so this single test covers both error cases with one toast.
		if (dialog.isShowing()) {
			Toast.makeText(getApplicationContext(), R.string.password_error, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * An empty input and a wrong input both give the same error toast and leave the dialog open. A
	 * match clears the password by saving an empty string, and the row icon is set to 0 only if
	 * that save reports success.
	 */
	private void relievePassword(BaseDialog dialog, Drawable lvDrawable, String password) {
		String inputPasswordOne = dialog.getInputOne();
		if (TextUtils.isEmpty(inputPasswordOne)) {
			Toast.makeText(getApplicationContext(), R.string.password_error, Toast.LENGTH_SHORT).show();
		} else if (password.equals(inputPasswordOne)) {
			// 密码正确，解除密码保护
			dialog.hideSoftInput();
			dialog.dismiss();
			lvDrawable.setLevel(AppPreferences.setPassword(getApplicationContext(), "") ? 0 : 1);
		} else {
			Toast.makeText(getApplicationContext(), R.string.password_error, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Checks the row at pos, then unchecks the previous selection only when it differs, so
	 * choosing the same mode twice leaves its icon checked. pos must be in 0 to 5, the range of
	 * animationItems.
	 */
	private void selectAnimation(int pos) {
		Drawable checkDrawable = ((ImageView) animationItems[pos].getChildAt(2)).getDrawable();
		checkDrawable.setLevel(1);
		if (selectedAnimation != pos) {
			Drawable previousCheckDrawable = ((ImageView) animationItems[selectedAnimation].getChildAt(2)).getDrawable();
			previousCheckDrawable.setLevel(0);
		}
		selectedAnimation = pos;
	}

	/**
	 * Shows the exit row only while SynchroApi reports a session, so the row's visibility follows
	 * the sync login state.
	 */
	void refreshExitLayout() {
		if (SynchroApi.hasSession()) {
			exitLayout.setVisibility(View.VISIBLE);
		} else {
			exitLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Resolves views by resource name rather than by a compile-time id: a count of 3 looks up
	 * tv_tag0, tv_tag1 and tv_tag2 in this package. Every name in that range must exist in the
	 * page layout for findViewById to return a view.
	 */
	void applyTagStyle(int tagCount, View localView) {
		if (localView != null) {
			for (int i = 0; i < tagCount ; i++) {	
				ThemeManager.setGrayText((TextView)localView.findViewById(ReaderHistoryAdapter.getResourceId(this, "tv_tag" + i, "id", getPackageName())));
			}
		}
	}
	
	/**
	 * Same name-based lookup as applyTagStyle, but for view_line0 up to view_line(lineCount - 1),
	 * setting each one's divider background.
	 */
	void applyLineStyle(int lineCount, View localView) {
		if (localView != null) {
			for (int i = 0; i < lineCount ; i++) {
				ThemeManager.setLineBackground(localView.findViewById(ReaderHistoryAdapter.getResourceId(this, "view_line" + i, "id", getPackageName())));
			}
		}
	}
	
	/**
	 * Handles results posted by the account helpers through mHandler. The wait dialog is dismissed
	 * first for every message, including unhandled codes, so any reply from a helper ends the
	 * spinner.
	 */
	@Override
	protected void handleMessage(Message msg) {
		if (waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
		switch (msg.what) {
		// 1 and 3 report the outcome of a publish, shown as a long toast.
		case 1:
			Toast.makeText(this, R.string.sns_publish_success, Toast.LENGTH_LONG).show();
			break;
		case 3:
			Toast.makeText(this, R.string.sns_publish_failed, Toast.LENGTH_LONG).show();
			break;
		// 0 is a successful bind. Every account icon is re-read from its helper rather than set to
		// 1, so the icons show the helpers' actual state.
		case 0:
			((ImageView) ((LinearLayout) pageThree.findViewById(R.id.set_account_sina)).getChildAt(2)).getDrawable().setLevel(
					sinaHelper.accessToken != null ? 1 : 0);
			// The renren and tencent helpers are only created under this same SDK condition in
			// loadView, so this guard keeps the code from touching helpers that were never built.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
				((ImageView) ((LinearLayout) pageThree.findViewById(R.id.set_account_renren)).getChildAt(2)).getDrawable().setLevel(
						renrenHelper.renren.isSessionKeyValid() ? 1 : 0);
				((ImageView) ((LinearLayout) pageThree.findViewById(R.id.set_account_tencent)).getChildAt(2)).getDrawable().setLevel(
						tencentHelper.isAuthorized() ? 1: 0);
			}
			Toast.makeText(this, R.string.sns_bind_success, Toast.LENGTH_LONG).show();
			break;
		// 2 is a failed bind. Icons are refreshed the same way as for 0, so a partial change in
		// helper state still shows.
		case 2:
			((ImageView) ((LinearLayout) pageThree.findViewById(R.id.set_account_sina)).getChildAt(2)).getDrawable().setLevel(
					sinaHelper.accessToken != null ? 1 : 0);
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
				((ImageView) ((LinearLayout) pageThree.findViewById(R.id.set_account_renren)).getChildAt(2)).getDrawable().setLevel(
						renrenHelper.renren.isSessionKeyValid() ? 1 : 0);
				((ImageView) ((LinearLayout) pageThree.findViewById(R.id.set_account_tencent)).getChildAt(2)).getDrawable().setLevel(
						tencentHelper.isAuthorized()? 1 : 0);
			}
			Toast.makeText(this, R.string.sns_bind_failed, Toast.LENGTH_LONG).show();
			break;
			
		// 5 carries share text in msg.obj. It is applied only when the tencent share dialog exists
		// and is already showing, and only under the same SDK condition that creates
		// tencentHelper.
		case 5:
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
				if (tencentHelper.shareDialog != null &&  tencentHelper.shareDialog.isShowing()) {
					tencentHelper.shareDialog.setText((String)msg.obj);
					tencentHelper.shareDialog.show();
				}
			}
			break;
			
		}

	}

	@Override
	protected void loadView() {
		// The tab bar, underline views and ViewPager come from this layout, while the three page
		// bodies are inflated separately and handed to the adapter.
		setContentView(R.layout.three_tab_viewpage);
		LayoutInflater inflater = getLayoutInflater();
		pageOne = (ScrollView) inflater.inflate(R.layout.setupactivity_viewpager_0, null);
		pageTwo = (ScrollView) inflater.inflate(R.layout.setupactivity_viewpager_1, null);
		pageThree = (ScrollView) inflater.inflate(R.layout.setupactivity_viewpager_2, null);
		tabLines[0] = findViewById(R.id.label_one_line);
		tabLines[1] = findViewById(R.id.label_two_line);
		tabLines[2] = findViewById(R.id.label_three_line);
		viewPager = (ViewPager) findViewById(R.id.viewpage);
		// The adapter is sized for 3 pages, matching the three pages added below.
		PageAdapter adapter = new PageAdapter(3);
		viewPager.setAdapter(adapter);
		// The activity listens for page changes so onPageSelected can move the tab underline and
		// title color.
		viewPager.setOnPageChangeListener(this);
		adapter.addPage(pageOne);
		adapter.addPage(pageTwo);
		adapter.addPage(pageThree);
		viewPager.setAdapter(adapter);
		// True only when the reset flow in onClick restarted this activity.
		if (getIntent().getBooleanExtra(ACTION_RESET, false)) {
			Toast.makeText(getApplicationContext(), R.string.setupactivity_toast_reset_ok, Toast.LENGTH_SHORT).show();
		}
		TextView label = (TextView) findViewById(R.id.title_bar_label_one);
		label.setText("翻页排版");
		this.labelOne = label;
		label.setOnClickListener(this);
		label = (TextView) findViewById(R.id.title_bar_label_two);
		this.labelTwo = label;
		label.setOnClickListener(this);
		label.setText("阅读设置");
		label = (TextView) findViewById(R.id.title_bar_label_three);
		this.labelThree = label;
		label.setOnClickListener(this);
		label.setText("账户管理");

		tabTitles[0] = labelOne;
		tabTitles[1] = labelTwo;
		tabTitles[2] = labelThree;

		animationItems[0] = (LinearLayout) pageOne.findViewById(R.id.animation_1);
		animationItems[1] = (LinearLayout) pageOne.findViewById(R.id.animation_2);
		animationItems[2] = (LinearLayout) pageOne.findViewById(R.id.animation_3);
		animationItems[3] = (LinearLayout) pageOne.findViewById(R.id.animation_4);
		animationItems[4] = (LinearLayout) pageOne.findViewById(R.id.animation_5);
		animationItems[5] = (LinearLayout) pageOne.findViewById(R.id.animation_6);
		animationItems[0].setOnClickListener(this);
		animationItems[1].setOnClickListener(this);
		animationItems[2].setOnClickListener(this);
		animationItems[3].setOnClickListener(this);
		animationItems[4].setOnClickListener(this);
		animationItems[5].setOnClickListener(this);

		// Marks the saved animate mode's row as checked; a mode outside 0 to 5 would index past
		// animationItems.
		selectAnimation(config.animateMode);

		LinearLayout item = (LinearLayout) pageOne.findViewById(R.id.smart_composing_2);
		item.setOnClickListener(this);
		Drawable checkDrawable = ((ImageView) item.getChildAt(2)).getDrawable();
		// Each composing row shows one boolean from config.smartComposingBean, and onClick flips
		// the same field.
		checkDrawable.setLevel(config.smartComposingBean.twoBlankBeginParagraph ? 1 : 0);
		item = (LinearLayout) pageOne.findViewById(R.id.smart_composing_3);
		item.setOnClickListener(this);
		checkDrawable = ((ImageView) item.getChildAt(2)).getDrawable();
		checkDrawable.setLevel(config.smartComposingBean.deleteBlankLine ? 1 : 0);
		item = (LinearLayout) pageOne.findViewById(R.id.smart_composing_4);
		item.setOnClickListener(this);
		checkDrawable = ((ImageView) item.getChildAt(2)).getDrawable();
		checkDrawable.setLevel(config.smartComposingBean.smartParagraphAnalysis ? 1 : 0);

		item = (LinearLayout) pageTwo.findViewById(R.id.full_screen);
		item.setOnClickListener(this);
		checkDrawable = ((ImageView) item.getChildAt(2)).getDrawable();
		checkDrawable.setLevel(config.fullScreen ? 1 : 0);

		item = (LinearLayout) pageTwo.findViewById(R.id.underline);
		item.setOnClickListener(this);
		checkDrawable = ((ImageView) item.getChildAt(2)).getDrawable();
		checkDrawable.setLevel(config.showUnderline ? 1 : 0);

		item = (LinearLayout) pageTwo.findViewById(R.id.use_volume_key);
		item.setOnClickListener(this);
		checkDrawable = ((ImageView) item.getChildAt(2)).getDrawable();
		checkDrawable.setLevel(config.useVolumeKey ? 1 : 0);

		item = (LinearLayout) pageTwo.findViewById(R.id.password_enable);
		item.setOnClickListener(this);
		checkDrawable = ((ImageView) item.getChildAt(2)).getDrawable();
		// The password row is checked whenever any password is stored; the password itself is not
		// shown.
		checkDrawable.setLevel(TextUtils.isEmpty(AppPreferences.getPassword(getApplicationContext())) ? 0 : 1);

		item = (LinearLayout) pageTwo.findViewById(R.id.open_last_file);
		item.setOnClickListener(this);
		checkDrawable = ((ImageView) item.getChildAt(2)).getDrawable();
		// This toggle is read from AppPreferences, not config, and onClick reads it the same way.
		checkDrawable.setLevel(AppPreferences.isAutoOpenLastBook(getApplicationContext()) ? 1 : 0);

		item = (LinearLayout) pageTwo.findViewById(R.id.keep_last_line);
		item.setOnClickListener(this);
		checkDrawable = ((ImageView) item.getChildAt(2)).getDrawable();
		checkDrawable.setLevel(config.keepLastLine ? 1 : 0);
		
		// bookstore visibility
		item = (LinearLayout) pageTwo.findViewById(R.id.vis_akbookstore);
		item.setOnClickListener(this);
		checkDrawable = ((ImageView) item.getChildAt(2)).getDrawable();
		// The preference records visibility while config records hiding, so the value is inverted
		// here: a visible bookstore gives hideAkbookstore false and level 0. onClick inverts it
		// back when saving.
		config.hideAkbookstore = !AppPreferences.isVisibleAkBookstore(getApplicationContext());
		checkDrawable.setLevel(config.hideAkbookstore ? 1 : 0);
		
		// font setting
		View itemView = pageTwo.findViewById(R.id.set_font);
		itemView.setOnClickListener(this);
		TextView ttfName = (TextView) pageTwo.findViewById(R.id.set_font_name);
		// An empty ttfPath means the default font, shown with its own label string instead of a
		// file name.
		if (TextUtils.isEmpty(config.ttfPath)) {
			ttfName.setText(R.string.setupactivity_page_setfont_defaut);
		} else {
			ttfName.setText(config.getTTFName());
		}
		
		// custom setting start
		itemView = pageTwo.findViewById(R.id.set_custom);
		itemView.setOnClickListener(this);
		// custom setting end
		
		if (!TtsController.isServiceInstalled()) {
			// mobile do not install XunFei tts service
			pageTwo.findViewById(R.id.set_xunfei).setVisibility(View.GONE);
			pageTwo.findViewById(R.id.set_xunfei_line).setVisibility(View.GONE);
		} else {
			// XunFei setting start
			itemView = pageTwo.findViewById(R.id.set_xunfei);
			itemView.setOnClickListener(this);
			// XunFei setting end
		}

		// night mode
		item = (LinearLayout) pageTwo.findViewById(R.id.open_night_mode);
		item.setOnClickListener(this);
		checkDrawable = ((ImageView) item.getChildAt(2)).getDrawable();
		checkDrawable.setLevel(AppPreferences.isNight(this)? 1 : 0);
		// System settings
		View clearHistory = pageTwo.findViewById(R.id.clear_history);
		clearHistory.setOnClickListener(this);
		View reset = pageTwo.findViewById(R.id.reset_software);
		reset.setOnClickListener(this);

		// The helper gets mHandler so its authorize results come back through handleMessage; a
		// non-null accessToken counts as bound.
		sinaHelper = new WeiboHelper(this, mHandler);
		item = (LinearLayout) pageThree.findViewById(R.id.set_account_sina);
		item.setOnClickListener(this);
		checkDrawable = ((ImageView) item.getChildAt(2)).getDrawable();
		checkDrawable.setLevel(sinaHelper.accessToken != null ? 1 : 0);

		// The renren and tencent rows and their separators are only made visible, wired and backed
		// by helpers on this SDK range. Elsewhere those helper fields stay null.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			renrenHelper = new RenrenHelper(this, mHandler);
			item = (LinearLayout) pageThree.findViewById(R.id.set_account_renren);
			item.setVisibility(View.VISIBLE);
			item.setOnClickListener(this);
			checkDrawable = ((ImageView) item.getChildAt(2)).getDrawable();
			checkDrawable.setLevel(renrenHelper.renren.isSessionKeyValid() ? 1 : 0);
			pageThree.findViewById(R.id.setupactivity_viewpager_third).setVisibility(View.VISIBLE);
			
			tencentHelper = new TencentWeiboHelper(this, mHandler, true);
			item = (LinearLayout) pageThree.findViewById(R.id.set_account_tencent);
			item.setVisibility(View.VISIBLE);
			item.setOnClickListener(this);
			checkDrawable = ((ImageView) item.getChildAt(2)).getDrawable();
			checkDrawable.setLevel(tencentHelper.isAuthorized() ? 1: 0);
			pageThree.findViewById(R.id.setupactivity_viewpager_second).setVisibility(View.VISIBLE);
		}
		// A limit of 3 keeps all three pages alive at once.
		viewPager.setOffscreenPageLimit(3);
		adapter.notifyDataSetChanged();
		// The pager opens on the reading page (index 1), and its title is colored to match.
		viewPager.setCurrentItem(1);
		selectTabTitle(1);
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id. Ids not matched here, including the three tab
		// labels, go to the base class in the final else.
		final int id = v.getId();
		// Each animation row updates the check icon, the in-memory mode and the saved mode, using
		// the row's index as the mode value.
		if (id == R.id.animation_1) {
			selectAnimation(0);
			config.animateMode = ANIMATE_MODE_0;
			AppPreferences.setAnimateMode(getApplicationContext(), ANIMATE_MODE_0);
		} else if (id == R.id.animation_2) {
			selectAnimation(1);
			config.animateMode = ANIMATE_MODE_1;
			AppPreferences.setAnimateMode(getApplicationContext(), ANIMATE_MODE_1);
		} else if (id == R.id.animation_3) {
			selectAnimation(2);
			config.animateMode = ANIMATE_MODE_2;
			AppPreferences.setAnimateMode(getApplicationContext(), ANIMATE_MODE_2);
		} else if (id == R.id.animation_4) {
			selectAnimation(3);
			config.animateMode = ANIMATE_MODE_3;
			AppPreferences.setAnimateMode(getApplicationContext(), ANIMATE_MODE_3);
		} else if (id == R.id.animation_5) {
			selectAnimation(4);
			config.animateMode = ANIMATE_MODE_4;
			AppPreferences.setAnimateMode(getApplicationContext(), ANIMATE_MODE_4);
		} else if (id == R.id.animation_6) {
			selectAnimation(5);
			config.animateMode = ANIMATE_MODE_5;
			AppPreferences.setAnimateMode(getApplicationContext(), ANIMATE_MODE_5);
		} else if (id == R.id.smart_composing_2) {
			// Composing toggles flip one field, set the icon from the new value, then save the
			// whole smartComposingBean rather than just the changed field.
			config.smartComposingBean.twoBlankBeginParagraph = !config.smartComposingBean.twoBlankBeginParagraph;
			Drawable checkDrawable = ((ImageView) ((LinearLayout) v).getChildAt(2)).getDrawable();
			checkDrawable.setLevel(!config.smartComposingBean.twoBlankBeginParagraph ? 0 : 1);
			AppPreferences.saveSmartComposing(getApplicationContext(), config.smartComposingBean);

		} else if (id == R.id.smart_composing_3) {
			config.smartComposingBean.deleteBlankLine = !config.smartComposingBean.deleteBlankLine;
			Drawable checkDrawable = ((ImageView) ((LinearLayout) v).getChildAt(2)).getDrawable();
			checkDrawable.setLevel(!config.smartComposingBean.deleteBlankLine ? 0 : 1);
			AppPreferences.saveSmartComposing(getApplicationContext(), config.smartComposingBean);

		} else if (id == R.id.smart_composing_4) {
			config.smartComposingBean.smartParagraphAnalysis = !config.smartComposingBean.smartParagraphAnalysis;
			Drawable checkDrawable = ((ImageView) ((LinearLayout) v).getChildAt(2)).getDrawable();
			checkDrawable.setLevel(!config.smartComposingBean.smartParagraphAnalysis ? 0 : 1);
			AppPreferences.saveSmartComposing(getApplicationContext(), config.smartComposingBean);
		} else if (id == R.id.full_screen) {
			config.fullScreen = !config.fullScreen;
			Drawable checkDrawable = ((ImageView) ((LinearLayout) v).getChildAt(2)).getDrawable();
			checkDrawable.setLevel(!config.fullScreen ? 0 : 1);
			AppPreferences.setFullScreen(getApplicationContext(), config.fullScreen);
		} else if (id == R.id.underline) {
			config.showUnderline = !config.showUnderline;
			Drawable checkDrawable = ((ImageView) ((LinearLayout) v).getChildAt(2)).getDrawable();
			checkDrawable.setLevel(!config.showUnderline ? 0 : 1);
			AppPreferences.setShowUnderline(getApplicationContext(), config.showUnderline);
		} else if (id == R.id.use_volume_key) {
			config.useVolumeKey = !config.useVolumeKey;
			Drawable checkDrawable = ((ImageView) ((LinearLayout) v).getChildAt(2)).getDrawable();
			checkDrawable.setLevel(!config.useVolumeKey ? 0 : 1);
			AppPreferences.setUseVolumeKey(getApplicationContext(), config.useVolumeKey);
		} else if (id == R.id.password_enable) {
			// The stored password decides which dialog opens: none means set a new one, otherwise
			// confirm the current one before removing it. Only whether a password exists is
			// logged.
			String password = AppPreferences.getPassword(getApplicationContext());
			AppLog.logWarn("Splash", "password set: " + !TextUtils.isEmpty(password));
			// The drawable is looked up from pageTwo rather than taken from v, and the dialog
			// callbacks later set its level after a successful save.
			Drawable lvDrawable = ((ImageView) ((LinearLayout) pageTwo.findViewById(R.id.password_enable)).getChildAt(2)).getDrawable();
			if (TextUtils.isEmpty(password)) {
				showPasswordDialog(lvDrawable);
			} else {
				showRelievePasswordDialog(lvDrawable, password);
			}
		} else if (id == R.id.open_last_file) {
			boolean enableAutoOpen = !AppPreferences.isAutoOpenLastBook(getApplicationContext());
			Drawable checkDrawable = ((ImageView) ((LinearLayout) v).getChildAt(2)).getDrawable();
			checkDrawable.setLevel(!enableAutoOpen ? 0 : 1);
			AppPreferences.setAutoOpenLastBook(getApplicationContext(), enableAutoOpen);
		} else if (id == R.id.open_night_mode) {
			// Night mode lives in a static ThemeManager flag. initColors must run before
			// setViewColor so the recoloring uses the new palette. The value is then saved in two
			// separate preferences.
			boolean enableNightMode = !ThemeManager.nightMode;
			ThemeManager.nightMode = enableNightMode;
			ThemeManager.initColors(this);
			Drawable checkDrawable = ((ImageView) ((LinearLayout) v).getChildAt(2)).getDrawable();
			checkDrawable.setLevel(!enableNightMode ? 0 : 1);
			setViewColor();
			AppPreferences.setNight(getApplicationContext(), enableNightMode);
			AppPreferences.setOpenNightMode(this, enableNightMode);
		} else if (id == R.id.keep_last_line) {
			config.keepLastLine = !config.keepLastLine;
			Drawable checkDrawable = ((ImageView) ((LinearLayout) v).getChildAt(2)).getDrawable();
			checkDrawable.setLevel(!config.keepLastLine ? 0 : 1);
			AppPreferences.setKeepLastLine(getApplicationContext(), config.keepLastLine);
		} else if (id == R.id.vis_akbookstore) {
			config.hideAkbookstore = !config.hideAkbookstore;
			Drawable checkDrawable = ((ImageView) ((LinearLayout) v).getChildAt(2)).getDrawable();
			checkDrawable.setLevel(!config.hideAkbookstore ? 0 : 1);
			// The inverse of hideAkbookstore is saved, matching how loadView derived it.
			AppPreferences.setVisibleAkBookstore(getApplicationContext(), !config.hideAkbookstore);
		} else if (id == R.id.set_font) {
			// Request code 10 is matched in onActivityResult to read the chosen font path.
			startActivityForResult(new Intent(getApplicationContext(), FontExplorer.class), 10);
		} else if (id == R.id.set_custom) {
			startActivity(new Intent(getApplicationContext(), CustomActivity.class));
		} else if (id == R.id.set_xunfei) {
			// Opens the speech engine's own settings screen; this row is only clickable when
			// TtsController reports the service installed.
			SpeechUtility.getUtility().openEngineSettings(null);
		} else if (id == R.id.clear_history) {
			dialogBuilder = new BaseDialog.Builder(this);
			dialogBuilder.setTitle(R.string.clear_shelf).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// History is cleared only from the OK callback; cancel just dismisses.
					HistoryManager.clearAll(SetupActivity.this);
					dialog.dismiss();
					Toast.makeText(getApplicationContext(), R.string.setupactivity_toast_clear_ok, Toast.LENGTH_SHORT).show();
				}
			});
			dialogBuilder.show();
		} else if (id == R.id.reset_software) {
			dialogBuilder = new BaseDialog.Builder(this);
			dialogBuilder.setTitle(R.string.reset_default).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Deletes every file in the app's shared-preferences directory, then resets
					// defaults and starts a fresh SetupActivity with ACTION_RESET before finishing
					// this one. The new instance therefore reloads config from the reset
					// preferences and shows the reset toast.
					File dir = new File("/data/data/com.fenrora/shared_prefs");
					if (dir.exists()) {
						File[] files = dir.listFiles();
						for (File f : files) {
							f.delete();
						}
					}
					dialog.dismiss();
					AppPreferences.resetToDefaultSettings(SetupActivity.this);
					Intent intent = new Intent(SetupActivity.this, SetupActivity.class);
					intent.putExtra(ACTION_RESET, true);
					startActivity(intent);
					finish();
				}
			});
			dialogBuilder.show();
		} else if (id == R.id.set_account_sina) {
			// A null accessToken means not bound: tapping then starts authorization, whose result
			// comes back as message 0 or 2. Otherwise it logs out and re-reads the token to set
			// the icon.
			if (sinaHelper.accessToken == null) {
				sinaHelper.authorize();
			} else {
				sinaHelper.logout();
				((ImageView) ((LinearLayout) pageThree.findViewById(R.id.set_account_sina)).getChildAt(2)).getDrawable().setLevel(
						sinaHelper.accessToken == null ? 0 : 1);
			}
		} else if (id == R.id.set_account_renren) {
			// Unlike the sina row, this row shows the wait dialog before authorizing, and
			// handleMessage dismisses it. Logging out re-reads the session state to set the icon
			// instead of assuming 0.
			if (renrenHelper.renren.isSessionKeyValid()) {
				renrenHelper.logout();
				((ImageView) ((LinearLayout) pageThree.findViewById(R.id.set_account_renren)).getChildAt(2)).getDrawable().setLevel(
						renrenHelper.renren.isSessionKeyValid() ? 1: 0);
			} else {
				waitDialog.show();
				renrenHelper.authorize();
			}
		}else if (id == R.id.set_account_tencent) {
			// Same pattern as the renren row: clearing the token and then re-querying isAuthorized
			// decides the icon level.
			if (tencentHelper.isAuthorized()) {
				tencentHelper.clearToken();
				((ImageView) ((LinearLayout) pageThree.findViewById(R.id.set_account_tencent)).getChildAt(2)).getDrawable().setLevel(
						tencentHelper.isAuthorized() ? 1 : 0);
			} else {
				waitDialog.show();
				tencentHelper.authorize();
			}
		} else if (id == R.id.liner_anyview) {
			// Clears sync data and the saved summary, then re-checks SynchroApi.hasSession() to
			// decide whether the exit row stays visible.
			SynchroApi.clearSynchroData();
			AppPreferences.setSummary(this, "");
			refreshExitLayout();
		} else {
			super.onClick(v);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 10 is the font picker; an empty path means the default font.
		if (requestCode == 10 && resultCode == RESULT_OK && data != null) {
			// Keeps the new path only when it is empty or names an existing file. A missing file
			// leaves ttfPath unchanged, but the current value is still saved and the label
			// refreshed.
			String path = data.getStringExtra(FontExplorer.EXTRA_FONT_PATH);
			if (TextUtils.isEmpty(path) || new File(path).exists()) {
				// Treats an empty path as "", so the default-font label is shown below.
				config.ttfPath = TextUtils.isEmpty(path) ? "" : path;
			}
			AppPreferences.setTtfPath(getApplicationContext(), config.ttfPath);
			TextView ttfName = (TextView) pageTwo.findViewById(R.id.set_font_name);
			if (TextUtils.isEmpty(config.ttfPath)) {
				ttfName.setText(R.string.setupactivity_page_setfont_defaut);
			} else {
				ttfName.setText(config.getTTFName());
			}
		}
	}

	@Override
	protected void onTabClick(int sPos) {
		for (int i = 0; i < tabTitles.length; i++) {
			if (sPos == i) {
				tabTitles[i].setPressed(true);
			} else {
				tabTitles[i].setPressed(false);
			}
		}
		if (sPos < 3 && sPos > -1) {
			viewPager.setCurrentItem(sPos, true);
		}
	}

	@Override
	protected void setTabLine(int sPos) {
		tabLines[sPos].setVisibility(View.VISIBLE);
		if (selectedTab != sPos) {
			tabLines[selectedTab].setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void setViewColor() {
		for (int i = 0; i < tabLines.length; i++) {
			ThemeManager.setBackgroundPrimary(tabLines[i]);
		}
		setupSkinToTitlebar();
		ThemeManager.setBackgroundBg(findViewById(R.id.title_bar_three_label));
		ThemeManager.setLineBackground(findViewById(R.id.top_line));
		selectTabTitle(viewPager.getCurrentItem());
		
		final Context self = this;
		// The exit row is looked up and wired here, so exitLayout is ready for refreshExitLayout
		// on the next line and for later sign-outs.
		exitLayout = (LinearLayout) pageThree.findViewById(R.id.liner_anyview);
		exitLayout.setOnClickListener(this);
		ThemeManager.applyItemBackground(self, exitLayout.findViewById(R.id.tv_exit_button));
		refreshExitLayout();
		
		setActionBarBackground();
		
		// The counts passed here and below are how many view_lineN and tv_tagN ids each page
		// layout defines. For example, 8 covers view_line0 to view_line7 on the first page.
		applyLineStyle(8, pageOne);
		applyLineStyle(9, pageTwo);
		applyLineStyle(2, pageThree);
		 
		applyTagStyle(9, pageOne);
		applyTagStyle(12, pageTwo);
		applyTagStyle(3, pageThree);
		
		ThemeManager.setBackgroundAppBg(pageOne);
		ThemeManager.setBackgroundAppBg(pageTwo);
		ThemeManager.setBackgroundAppBg(pageThree);
		ThemeManager.setLineBackground(pageThree.findViewById(R.id.setupactivity_viewpager_second));
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		setTabLine(position);
		selectTabTitle(position);
		selectedTab = position;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds colors each time the screen returns, picking up any theme change and the
		// current sync-session state for the exit row.
		setViewColor();
	}
}
