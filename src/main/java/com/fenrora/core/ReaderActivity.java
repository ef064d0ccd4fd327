/*
 * Runs the reading screen. onCreate loads the reading configuration and the application's current
 * book, then binds the layout, the ReaderView and the helper objects, and finishes at once when
 * there is no book. The page is drawn by the BaseReader held in the reader field. Overlays sit on
 * top of it: the menu cover with top and bottom bars, the catalogue and bookmark pager, search,
 * and jump, brightness, font, theme, auto-read, selection, translation and listening panels. The
 * bottom bar is rebuilt each time the menu opens, from the items that the add*Item methods put
 * into barItems. A single uiHandler brings idle checks, search batches, translation results,
 * message-driven page turns and per-minute reading-time ticks onto the main thread. Progress is
 * saved on start, pause, low memory, a crash and several exit paths. An originalSession only
 * writes history once the user has confirmed adding the book to the shelf.
 */
package com.fenrora.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import cn.tormedex.sdk.AkBookInfo;
import cn.tormedex.sdk.AkBookService;
import cn.tormedex.sdk.AkChapterInfo;

import com.fenrora.AnyviewApp;
import com.fenrora.BaseActivity;
import com.fenrora.R;
import com.fenrora.api.ContextHolder;
import com.fenrora.api.FormatType;
import com.fenrora.api.SdcardListener;
import com.fenrora.api.core.BaseDialog;
import com.fenrora.api.core.Book;
import com.fenrora.api.core.PageAdapter;
import com.fenrora.api.network.StatHelper;
import com.fenrora.core.util.AppPaths;
import com.fenrora.core.util.CrashHandler;
import com.fenrora.core.util.Md5Util;
import com.fenrora.core.util.ReadArgs;
import com.fenrora.core.util.SdcardStatusMonitor;
import com.fenrora.core.util.TextPaginator;
import com.fenrora.core.util.VoiceActivityDetector;
import com.fenrora.core.util.YoudaoTranslator;
import com.fenrora.data.AppPreferences;
import com.fenrora.data.BackupStore;
import com.fenrora.data.MarkPointStore;
import com.fenrora.data.ChapterPointStore;
import com.fenrora.data.HistoryManager;
import com.fenrora.reader.BaseReader;
import com.fenrora.reader.TextPageView;
import com.fenrora.reader.UmdPageProvider;
import com.fenrora.reader.bean.MarkPointBean;
import com.fenrora.reader.bean.ReadConfigureBean;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.reader.bean.ThemeBean;
import com.fenrora.reader.booknote.SaveBookNoteActivity;
import com.fenrora.res.ResManager;
import com.fenrora.res.ThemeManager;
import com.fenrora.synchro.SynchroApi;
import com.fenrora.util.ChapterParser;
import com.fenrora.util.DensityUtil;
import com.fenrora.util.FileUtils;
import com.fenrora.util.TextUtils2;
import com.fenrora.util.TtsController;
import com.fenrora.view.ReaderView;
import com.dravirio.log.AppLog;
import com.dravirio.log.KeyboardLight;
import com.iflytek.cloud.SpeechUtility;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 阅读界面
 */
public class ReaderActivity extends BaseActivity implements ViewPager.OnPageChangeListener,
		SdcardListener, TextPaginator.PaginationListener, ReaderView.ReaderCallback {
	/** 检查是否保持屏幕常亮 */
	private static final int MSG_IDLE_CHECK = 200;
	/** 搜索结果发生变更 */
	private static final int MSG_REFRESH_SEARCH = 201;
	/** 搜索完成 */
	private static final int MSG_SEARCH_DONE = 202;
	/** 翻译结果 */
	public static final int MSG_TRANSLATION_RESULT = 203;
	/** 进行下一步的翻页操作 */
	public static final int MSG_TURN_PAGE = 204;
	/** 初始化失败的提示 */
	public static final int MSG_INIT_FAIL = 205;
	/** 阅读的时间 */
	public static final int MSG_READ_TIME = 206;

	public static final String TAG = "ReaderAcivity";

	/** 最后一次加载章节的时间 */
	protected static long lastChapterLoadTime = 0;

	/** 当前的阅读器实例引用 */
	protected BaseReader reader = null;
	
	/** 阅读视图对象引用 */
	protected ReaderView readerView;
	
	/** 全文搜索器 */
	private TextPaginator paginator = null;

	/** 键盘灯控制器实例引用 */
	private KeyboardLight keyboardLight = null;
	
	/** 当前阅读的书籍引用 */
	protected Book book;
	
	/** 菜单的遮罩视图 */
	private View coverView;

	/** 搜索结果列表的适配器 */
	private SearchResultAdapter searchAdapter = null;

	/** 目录和书签的ViewPager */
	private ViewPager coverPager = null;
	
	/** 目录和书签的ViewPager适配器 */
	private PageAdapter pagerAdapter = null;

	/** 顶部菜单容器，用于放置顶部菜单项 */
	private RelativeLayout topBar;

	/** 底部菜单的容器，用于放置底部菜单项 */
	private FrameLayout bottomBarContainer;

	/** 自动阅读的布局容器 */
	public FrameLayout autoReadContainer;

	/** 跳转、主题、亮度、字体等控制面板的容器 */
	private FrameLayout controlContainer;

	/** 底部工具条的页面集合 */
	private ArrayList<TableLayout> barPages;

	/** 菜单项的集合 */
	private ArrayList<RelativeLayout> barItems;

	/** 目录布局的引用 */
	private LinearLayout catalogueLayout;

	/** 搜索布局的引用 */
	private LinearLayout searchLayout;

	/** 布局构造器 */
	protected LayoutInflater inflater = null;

	/** 阅读配置 */
	public ReadConfigureBean config = null;
	
	/** 跳转或自动阅读的进度条 */
	private SeekBar seekBar;

	/** 显示阅读百分比的文本 */
	private TextView percentText;

	/** 听书控制器 */
	public TtsController ttsPlayer;

	/** 上次跳转阅读进度 */
	int savedJumpProgress = -1;
	
	/** 上次跳转阅读进度撤销按钮 */
	FrameLayout revocationLayout;
	
	/** 章节名，没有章节时显示书名 */
	TextView chapterTitleView;

	/** 没有目录时的提示布局 */
	RelativeLayout chapterCover = null;

	/** 没有书签时的提示布局 */
	RelativeLayout bookmarkCover = null;

	/** 翻译布局 */
	private RelativeLayout translationLayout;

	/** 长按选择布局 */
	private LinearLayout selectActionLayout;

	/** 章节列表 */
	private ListView chapterListView;

	/** 书签列表 */
	private ListView bookmarkListView;

	/** 搜索结果列表 */
	private ListView searchListView;

	/** 搜索结果列表底部的加载提示 */
	private View searchLoadingFooter;

	/** 是否支持目录解析 */
	boolean chapterPanelEnabled = true;

	/** 当前是否显示目录页 */
	private boolean isChapterTab = true;

	/** 目录列表的适配器 */
	private ChapterAdapter chapterAdapter = null;

	/** 书签列表的适配器 */
	private BookmarkAdapter bookmarkAdapter = null;

	/** 当前Activity的Decor视图引用 */
	private View decorView;

	/** 艾看书城使用的章节数据 */
	public AkChapterInfo[] chapters;
	/**
	 * When this is non-null together with bookInfo, the book comes from the online store. Chapter
	 * clicks, chapter jumps and bookmark clicks then set bookInfo.cId and call openFile on the
	 * temp ".aikan" file, instead of moving the reader inside its current text.
	 */
	public AkBookService bookService = null;
	/**
	 * bookId names the temp file and the saved chapter list. cId holds the current chapter id,
	 * which findNeighborMarks and ChapterAdapter compare against the chapter ids fetched from the
	 * store.
	 */
	public AkBookInfo bookInfo = null;

	/** 原始书籍的章节信息 */
	public OriReaderActivity.ChapterLoader originalSession = null;

	/** 用户是否有过交互 */
	private boolean userInteracted = false;

	/** 是否已确认加入书架 */
	boolean shelfConfirmed = false;

	/** 电量广播过滤器 */
	private IntentFilter batteryFilter;

	/** 目录解析时的等待对话框 */
	private BaseDialog loadingDialog = null;

	/** SD卡卸载的提示对话框 */
	private BaseDialog sdcardDialog = null;

	/** 自动阅读提示对话框 */
	private BaseDialog autoReadDialog = null;

	/** 用户没有交互的检查次数 */
	private int idleTicks = 0;

	/** 是否保持屏幕常亮状态 */
	private boolean keepScreenOn = false;

	/**
	 * Built in onCreate with uiHandler. The MSG_TRANSLATION_RESULT case reads its resultText into
	 * the translation panel, after the start button has passed the current selection to
	 * translate().
	 */
	private YoudaoTranslator translator = null;

	/**
	 * Created only when config.animateMode is 5, and left null if its constructor throws
	 * IllegalArgumentException. onResume and onPause start and stop it only when it is non-null.
	 */
	private VoiceActivityDetector voiceDetector = null;

	/** 加入书架的确认对话框 */
	BaseDialog confirmDialog;

	/** 是否处于激活 */
	public boolean isResumed = false;

	/** 处理长按调整进度 */
	private ScrollTask scrollTask = null;

	/** 长按调整进度的任务循环 */
	private final Handler delayHandler = new Handler();

	/** 更新阅读时间 */
	Runnable syncTimeTask = new Runnable() {
		@Override
		public void run() {
			AppLog.logVerbose("=========================更新了阅读时间");
			// Runs once per MSG_READ_TIME tick, which is posted every 60 seconds while the
			// activity is started. Each run therefore adds one minute of reading time through
			// SynchroApi.
			SynchroApi.incrementReadMinutes();
		}
	};

	/**
	 * All UI work arriving by message runs here on the main thread. The what values 200 to 206
	 * have named cases. Any other value falls into the default branch, which treats it as the
	 * chapter parser finishing. That parser receives this handler when the catalogue cover starts
	 * a parse.
	 */
	private final Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Runs every 5 seconds. A tick counts as idle only when no interaction flag was raised
			// since the last tick and auto-scroll is off. Any activity resets the counter and
			// clears the flag for the next 5-second window.
			case MSG_IDLE_CHECK:
				// 如果用户有过交互
				if (!userInteracted && !readerView.isAutoScrolling()) {
					idleTicks++;
				} else {
					idleTicks = 0;
					userInteracted = false;
				}
				// Each tick is 5 seconds, so 24 ticks is 120 seconds. Counts 0 to 23 keep the
				// screen on, and the 24th idle tick in a row lets it sleep. setKeepScreenOn only
				// touches the window flags when the value actually changes.
				setKeepScreenOn(idleTicks < 24);//两分钟
				// Reschedules itself, so the check keeps looping until onPause removes
				// MSG_IDLE_CHECK.
				uiHandler.sendEmptyMessageDelayed(MSG_IDLE_CHECK, 5000);
				break;
			// 搜索结果发生变更
			case MSG_REFRESH_SEARCH:
				// notifyDataSetChanged is overridden in the adapter to move pending results into
				// the visible list first. This call publishes the batch of five that onMatch
				// signalled.
				searchAdapter.notifyDataSetChanged();
				break;
			// 搜索完成
			case MSG_SEARCH_DONE:
				// No more results will come, so the loading footer goes. The notify also flushes
				// any leftover results that never reached a full batch of five.
				searchListView.removeFooterView(searchLoadingFooter);
				searchAdapter.notifyDataSetChanged();
				if (searchAdapter.getCount() <= 0) {
					Toast.makeText(getApplicationContext(),
							R.string.read_view_search_no_data,
							Toast.LENGTH_SHORT).show();
				} else {
					// 将位置选中到当前页码前面
					int offset = reader.getCurrentPosition();
					// Finds the first result past the current reading position and selects the one
					// before it, so the list opens near the reader. Example: results at offsets
					// 100, 900 and 2000 with position 1000 stop at index 2 and select index 1. If
					// no result lies beyond the position, the selection is left unchanged.
					ArrayList<SearchResult> items = searchAdapter.results;
					SearchResult it;
					for (int i = 0; i < items.size(); i++) {
						it = items.get(i);
						// A null entry ends the scan early.
						if (it == null)
							break;
						if (it.offset > offset) {
							searchListView.setSelection(i > 0 ? i - 1 : 0);
							break;
						}
					}
				}
				break;
			// 翻译结果
			case MSG_TRANSLATION_RESULT:
				((TextView) translationLayout
						.findViewById(R.id.reader_translation_result))
						.setText(translator.resultText);
				break;
			// A page turn requested by message, for example from a helper that was given
			// uiHandler. Afterwards it counts as user interaction and restarts the 5-second idle
			// timer.
			case MSG_TURN_PAGE:
				// 没有打开菜单、搜索或选择时才翻页
				if (coverView.getVisibility() != View.VISIBLE
						&& searchLayout.getVisibility() != View.VISIBLE
						&& !readerView.isMarkActive()) {
					// On the last page a text reader may still move on through goNextChapter(). The
					// toast appears only when that fails or the reader is not a TextPageView.
					if (reader.isLastPage()) {
						if (reader instanceof TextPageView) {
							boolean success = ((TextPageView) reader)
									.goNextChapter();
							if (!success) {
								Toast.makeText(ReaderActivity.this,
										R.string.read_view_is_the_last_page,
										Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(ReaderActivity.this,
									R.string.read_view_is_the_last_page,
									Toast.LENGTH_SHORT).show();
						}
					} else {
						readerView.turnPage(reader, 1);
						readerView.gotoPage(1);
					}
					AppLog.logVerbose("通过消息翻页");
					userInteracted = true;
					// Removing any pending check before sending a new one keeps exactly one idle
					// check queued, and starts its 5-second window from this page turn.
					uiHandler.removeMessages(MSG_IDLE_CHECK);
					uiHandler.sendEmptyMessageDelayed(MSG_IDLE_CHECK, 5000);
				}
				break;
			// 初始化失败
			case MSG_INIT_FAIL:
				Toast.makeText(ReaderActivity.this,
						R.string.read_view_blow_init_fail, Toast.LENGTH_SHORT)
						.show();
				break;
			case MSG_READ_TIME:
				// syncTimeTask is posted rather than run inline, then the next tick is scheduled
				// 60 seconds later. onStart sends the first tick after 3 seconds, and onPause
				// removes any tick still pending.
				uiHandler.post(syncTimeTask);
				uiHandler.sendEmptyMessageDelayed(MSG_READ_TIME, 60 * 1000);
				break;
			// Any other what value means chapter parsing has ended. The wait dialog opened from
			// the catalogue cover is dismissed and the catalogue list is refreshed.
			// ChapterAdapter.getCount reloads the saved chapters while its array is still null.
			default:
				// 目录解析完成
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				if (msg.what == 1) {
					chapterAdapter.notifyDataSetChanged();
				} else {
					chapterAdapter.notifyDataSetChanged();
				}
				break;
			}
		}
	};

	/** The process-wide handler that was installed before this activity's own. */
	private Thread.UncaughtExceptionHandler previousCrashHandler = null;

	/** The crash handler installed by this activity. */
	private CrashHandler crashHandler = null;

	/** 程序崩溃时保存进度并退出 */
	private final ContextHolder exitCallback = new ContextHolder() {
		@Override
		public Context getContext() {
			return ReaderActivity.this.getApplicationContext();
		}

		// CrashHandler calls this. Progress is saved by the same rule as onPause: an
		// original-source session always saves its chapter progress, but writes history only after
		// the shelf was confirmed. Any other book always writes history. Then the activity
		// finishes and the current process is killed.
		@Override
		public void release() {
			if (reader != null) {
				if (originalSession != null) {
					originalSession.saveReadingProgress(reader);
					if (shelfConfirmed) {
						reader.saveHistory();
					}
				} else {
					reader.saveHistory();
				}
			}
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	};

	/**
	 * Registered in onResume and unregistered in onPause. It copies the battery level and scale
	 * extras into the static ReadArgs fields, storing 0 when an extra is missing.
	 */
	private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
				ReadArgs.level = intent.getIntExtra("level", 0);
				ReadArgs.batteryScale = intent.getIntExtra("scale", 0);
			}
		}
	};

	/** 隐藏系统用户界面 */
	private void hideSystemUi() {
		// The three LAYOUT flags keep the content laid out as though the bars were hidden, so
		// showing or hiding them does not resize the page. IMMERSIVE_STICKY lets a swipe reveal
		// the bars for a moment. decorView is set only by setupSystemUi, so this does nothing
		// outside full-screen mode on KITKAT or newer.
		if (decorView != null) {
			decorView.setSystemUiVisibility( //
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN //
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION //
							| View.SYSTEM_UI_FLAG_FULLSCREEN //
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	/** 显示系统界面 */
	private void showSystemUi() {
		// Drops the HIDE_NAVIGATION, FULLSCREEN and IMMERSIVE_STICKY flags but keeps the layout
		// flags, so the bars appear over the page without re-laying it out. Like hideSystemUi,
		// this does nothing while decorView is null.
		if (decorView != null) {
			decorView.setSystemUiVisibility( //
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
	}

	/** 键盘灯是否应该关闭 */
	private boolean isControlsHidden() {
		// True only when the catalogue, the menu cover and search are all off screen and text
		// marking is inactive. onStart uses it to decide whether the keyboard light is turned off
		// or on.
		return (catalogueLayout.getVisibility() != View.VISIBLE
				&& coverView.getVisibility() != View.VISIBLE
				&& searchLayout.getVisibility() != View.VISIBLE && !readerView
					.isMarkActive());
	}

	/**
	 * 按列数把菜单项分到多页中
	 */
	private void buildBottomBarPages() {
		initContainers();
		bottomBarContainer.removeAllViews();
		barPages = new ArrayList<TableLayout>();
		float barWidth = getResources().getDimension(
				R.dimen.reader_bar_bottom_width);
		// 每一页能显示的列数
		int columnCount = (int) (getResources().getDisplayMetrics().widthPixels / barWidth);
		ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		TableLayout table;
		TableRow row;
		RelativeLayout childItem;
		// 只需要一页
		if (columnCount >= barItems.size()) {
			table = new TableLayout(this);
			table.setStretchAllColumns(true);
			row = new TableRow(this);
			for (int i = 0; i < barItems.size(); i++) {
				row.addView(barItems.get(i));
			}
			table.addView(row, param);
			barPages.add(table);
			bottomBarContainer.addView(table, param);
		} else {
			// 需要N页
			int pageCount = barItems.size() / (columnCount - 1);
			// When items overflow, each page holds columnCount - 1 items and keeps its last column for
			// the page switch. For 10 items and 5 columns that is 4 items per page and 3 pages.
			if (barItems.size() % (columnCount - 1) > 0) {
				pageCount++;
			}
			// 每页最后一列用于切换到下一页
			for (int page = 0; page < pageCount; page++) {
				table = new TableLayout(this);
				table.setStretchAllColumns(true);
				row = new TableRow(this);
				for (int i = 0; i < columnCount; i++) {
					// Each earlier page showed columnCount - 1 items, because its last column is
					// the switcher. With 5 columns, page 1 starts at item 4 and page 2 at item 8.
					final int index = (columnCount - 1) * page + i;
					if (i == (columnCount - 1)) {
						// 获得下一页的索引值
						final int pageNext = (page == pageCount - 1 ? 0 : page + 1);
						childItem = (RelativeLayout) inflater.inflate(
								R.layout.reader_bar_item, null);
						((ImageView) childItem
								.findViewById(R.id.reader_bar_item_icon))
								.setImageResource(R.drawable.reader_bottombar_more);
						// The anonymous listener needs final copies of the loop values, so each
						// switcher remembers its own pair of pages.
						final int currentPage = page;
						final int nextPage = pageNext;
						childItem.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								showControlContainer();
								Animation animation = AnimationUtils
										.loadAnimation(ReaderActivity.this,
												R.anim.reader_control_bar_item_out);
								animation
										.setAnimationListener(new AnimationListener() {
											@Override
											public void onAnimationStart(
													Animation animation) {
											}

											@Override
											public void onAnimationRepeat(
													Animation animation) {
											}

											@Override
											public void onAnimationEnd(
													Animation animation) {
												Animation ainAnimation = AnimationUtils
														.loadAnimation(
																ReaderActivity.this,
																R.anim.reader_control_bar_item_in);
												// The pages swap only when the exit animation ends,
												// so the outgoing page stays visible while it slides
												// out.
												barPages.get(currentPage).setVisibility(View.GONE);
												barPages.get(nextPage).setVisibility(View.VISIBLE);
												barPages.get(nextPage).startAnimation(ainAnimation);
											}

										});
								barPages.get(currentPage).startAnimation(animation);
							}
						});
						row.addView(childItem);
					} else if (index < barItems.size()) {
						row.addView(barItems.get(index));
					} else {
						// Slots past the last item get an invisible, non-clickable placeholder,
						// which keeps the switcher in the last column.
						childItem = (RelativeLayout) inflater.inflate(
								R.layout.reader_bar_item, null);
						((ImageView) childItem
								.findViewById(R.id.reader_bar_item_icon))
								.setImageResource(R.drawable.reader_bottombar_more);
						childItem.setClickable(false);
						childItem.setVisibility(View.INVISIBLE);
						row.addView(childItem);
					}
				}
				table.addView(row, param);
				// Every page starts INVISIBLE. Page 0 is made visible after the loop.
				table.setVisibility(View.INVISIBLE);
				barPages.add(table);
				bottomBarContainer.addView(table, param);
			}
		}
		barPages.get(0).setVisibility(View.VISIBLE);
	}

	/** 构建两行的底部工具条 */
	private void buildSimpleBottomBar() {
		initAddBookmarkButton();
		initSearchButton();
		initAutoReadButton();
		initNightButton();
		// initViews runs after the top-bar buttons are set up. initContainers inside it replaces
		// barItems with a new empty list, so the rows below contain only the items added during
		// initViews.
		initViews();
		// The bar height is padded for a navigation bar only in full-screen mode.
		if (config.fullScreen) {
			// 横屏时导航栏不在底部
			if (config.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				adjustBottomBarHeight(false);
			} else {
				adjustBottomBarHeight(true);
			}
		}
		ThemeManager.applyImageFilter((ImageView) topBar
				.findViewById(R.id.reader_back));
		bottomBarContainer.setVisibility(View.VISIBLE);
		bottomBarContainer.removeAllViews();

		barPages = new ArrayList<TableLayout>();

		ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		TableLayout table;
		TableRow row;

		// 只需要一页
		table = new TableLayout(this);
		table.setStretchAllColumns(true);
		row = new TableRow(this);
		// The first row takes at most five items. A 1-dp grey separator follows, and the second
		// row takes the rest, so seven items split 5 and 2.
		for (int i = 0; i < 5 && i < barItems.size(); i++) {
			row.addView(barItems.get(i));
		}
		table.addView(row, param);

		View view = new View(this);
		view.setBackgroundColor(Color.parseColor("#454545"));

		float scale = getResources().getDisplayMetrics().density;
		// Converts 1 dp to whole pixels with rounding. A density of 2.75 gives 3.25, truncated to
		// 3 pixels.
		int dpAsPixels = (int) (1 * scale + 0.5f);

		ViewGroup.LayoutParams lineparam = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, dpAsPixels);

		table.addView(view, lineparam);

		row = new TableRow(this);
		for (int i = 5; i < barItems.size(); i++) {
			row.addView(barItems.get(i));
		}
		table.addView(row, param);

		barPages.add(table);
		bottomBarContainer.addView(table, param);
		barPages.get(0).setVisibility(View.VISIBLE);
	}

	/** 隐藏所有辅助的按钮 */
	private void hideAuxiliaryButtons() {
		// The bottom-bar items that open the font, theme, brightness and jump panels call this
		// right after showing their panel.
		View auto_read = findViewById(R.id.reader_auto_read);
		View night = findViewById(R.id.reader_night);
		if(auto_read.getVisibility() == View.VISIBLE){
			auto_read.setVisibility(View.GONE);
		}
		if(night.getVisibility() == View.VISIBLE){
			night.setVisibility(View.GONE);
		}
	}

	/** 创建翻译的面板 */
	private void initTranslationPanel() {
		translationLayout = (RelativeLayout) findViewById(R.id.reader_cover_content_translation);
		translationLayout.findViewById(R.id.reader_translation_close)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						translationLayout.setVisibility(View.GONE);
						((TextView) translationLayout.findViewById(R.id.reader_translation_result)).setText("");
						// Closing clears the shown result and leaves mark mode. refreshReader then
						// realigns the page to a line before redrawing.
						setMarkMode(false);
					}
				});
		translationLayout.findViewById(R.id.reader_translation_start)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						StatHelper.recordEvent(ReaderActivity.this, "1009",
								"translate", 1);
						// Translates whatever the reader's selection currently holds. The
						// in-progress hint stays on screen until the MSG_TRANSLATION_RESULT case
						// replaces it.
						String content = reader.selection.getSelectedText();
						((TextView) translationLayout.findViewById(R.id.reader_translation_result))
								.setText(R.string.read_view_translation_hint_doing);
						translator.translate(content);
					}
				});
	}

	/** 初始化长按选择操作 */
	private void initSelectActionPanel() {
		// Each call rebinds every listener. onLongPressSelect calls it only while
		// selectActionLayout is still null, and addSelectItem calls it when its item is created.
		selectActionLayout = (LinearLayout) findViewById(R.id.reader_select_action_layout);
		selectActionLayout.findViewById(R.id.reader_select_close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectActionLayout.setVisibility(View.GONE);
				setMarkMode(false);
			}
		});
		// 网页搜索
		selectActionLayout.findViewById(R.id.reader_select_reSelect)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The selected text is URL-encoded as UTF-8 and appended to the web_url
						// extra given to WebActivity. Any exception is printed, and the panel
						// still closes and leaves mark mode.
						String content = reader.selection.getSelectedText();
						if (!TextUtils.isEmpty(content)) {
							try {
								Intent intent = new Intent(ReaderActivity.this,
										WebActivity.class);
								intent.putExtra("web_url", 
										"http://ad2.easou.com:8080/j10ad/ea2.jsp?channel=11&wver=t&cid=YOUR_CID&key="
												+ URLEncoder.encode(content,"UTF-8"));
								startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
							selectActionLayout.setVisibility(View.GONE);
							setMarkMode(false);
						} else {
							Toast.makeText(ReaderActivity.this, getString(R.string.read_view_toast_no_select), Toast.LENGTH_SHORT).show();
						}
					}
				});
		// 复制
		selectActionLayout.findViewById(R.id.reader_select_copy).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				StatHelper.recordEvent(ReaderActivity.this, "1008", "copy_text",	1);
				String content = reader.selection.getSelectedText();
				if (!TextUtils.isEmpty(content)) {
					// Uses the older text ClipboardManager, whose setText copies plain text.
					ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					cmb.setText(content);
					Toast.makeText(ReaderActivity.this,	getString(R.string.read_view_toast_copy_to_clipboard), Toast.LENGTH_SHORT).show();
					selectActionLayout.setVisibility(View.GONE);
					setMarkMode(false);
				} else {
					Toast.makeText(ReaderActivity.this, getString(R.string.read_view_toast_no_select),	Toast.LENGTH_SHORT).show();
				}
			}
		});
		// 分享
		selectActionLayout.findViewById(R.id.reader_select_share).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = reader.selection.getSelectedText();
				if (!TextUtils.isEmpty(content)) {
					// The shared text is the selection, then " —— ", then the book title. The
					// title is also passed as its own extra.
					String share = content + " —— " + reader.getTitle();
					Intent intent = new Intent(ReaderActivity.this,ShareText.class);
					intent.putExtra("content", share);
					intent.putExtra("title", reader.getTitle());
					startActivity(intent);
					selectActionLayout.setVisibility(View.GONE);
					setMarkMode(false);
				} else {
					Toast.makeText(ReaderActivity.this,	getString(R.string.read_view_toast_no_select), Toast.LENGTH_SHORT).show();
				}
			}
		});
		// 建立一条读书笔记
		selectActionLayout.findViewById(R.id.reader_book_note).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = reader.selection.getSelectedText();
				if (!TextUtils.isEmpty(content)) {
					try {
						Intent intent = new Intent(ReaderActivity.this,
								SaveBookNoteActivity.class);
						String bookType;
						String bookName;
						String bookId;
						// 艾看书籍
						if (book.getFilePath().endsWith(".aikan")) {
							bookType = "aikan";
							bookName = bookInfo.bookName;
							bookId = bookInfo.bookId;
						} else {
							bookType = "local";
							bookId = Md5Util.md5OfFile(new File(book
									.getFilePath()));
							bookName = FileUtils.getFileName(
									book.getBookName(), true);
						}
						intent.putExtra("reference", content);
						intent.putExtra("book_name", bookName);
						intent.putExtra("book_id", bookId);
						intent.putExtra("book_path", book.getFilePath());
						intent.putExtra("book_type", bookType);
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
					selectActionLayout.setVisibility(View.GONE);
					setMarkMode(false);
				} else {
					Toast.makeText(ReaderActivity.this,	getString(R.string.read_view_toast_no_select), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/** 显示控制面板的容器并清空内容 */
	private void showControlContainer() {
		// Each panel opener calls this first, so the container holds only the panel being shown.
		controlContainer.setVisibility(View.VISIBLE);
		controlContainer.removeAllViews();
	}

	/** 显示跳转面板 */
	private void showJumpPanel() {
		showControlContainer();
		showImmersiveSystemUi();
		// 跳转布局的初始化
		LinearLayout jump = (LinearLayout) inflater.inflate(
				R.layout.reader_control_jump, null);
		jump.setBackgroundDrawable(ResManager
				.createColorDrawable(Color.parseColor("#333333")));
		// Looked up in the activity layout rather than in the inflated panel, so the undo button
		// is the same view each time the panel is rebuilt.
		Button revocation = (Button) findViewById(R.id.iamgeview_revocation);
		controlContainer.addView(jump);
		playControlAnimation();
		seekBar = (SeekBar) jump.findViewById(R.id.reader_control_jump_seekbar);

		/** 显示百分比的TextView */
		percentText = (TextView) jump
				.findViewById(R.id.reader_control_jump_percent);

		// Progress is measured in hundredths of a percent. A reader value outside the SeekBar
		// range is clamped to 0 or the maximum.
		int progress = reader.getProgress();
		if (progress < 0) {
			progress = 0;
		}
		if (progress > seekBar.getMax()) {
			progress = seekBar.getMax();
		}
		seekBar.setProgress(progress);
		// 显示当前进度的百分比
		int baifen = progress / 100;
		int xiaoshu = progress - baifen * 100;
		if (xiaoshu < 10) {
			percentText.setText(baifen + ".0" + xiaoshu + "%");
		} else {
			percentText.setText(baifen + "." + xiaoshu + "%");
		}

		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// 显示当前进度的百分比
				int baifen = progress / 100;
				int xiaoshu = progress - baifen * 100;

				if (xiaoshu < 10) {
					percentText.setText(baifen + ".0" + xiaoshu + "%");
				} else {
					percentText.setText(baifen + "." + xiaoshu + "%");
				}

				// Only non-store, non-original books map the thumb to a chapter title. Progress is
				// scaled to a text offset, so 2500 over a length of 400000 gives offset 100000.
				// The chapter whose offset equals it, or the entry before the first larger offset,
				// supplies the title.
				if (book.getType() != FormatType.KUAIKAN
						&& book.getType() != FormatType.ORIGINAL) {
					// 显示拖动位置所在的章节名
					int jumpSeek = (int) (ReaderActivity.this.seekBar
							.getProgress() * reader.getTextLength() / 10000L);
					String path = book.getFilePath();
					MarkPointBean[] marks = null;
					if (marks == null) {
						marks = ChapterPointStore.loadChapters(path);
					}
					if (marks != null) {
						for (int i = 0; i < marks.length; i++) {
							if (marks[i].offset == jumpSeek) {
								// Titles shorter than five characters are centred and longer ones
								// are left-aligned. The same rule applies wherever
								// chapterTitleView is set.
								if (marks[i].describe.length() < 5) {
									chapterTitleView.setGravity(Gravity.CENTER);
								} else {
									chapterTitleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
								}
								chapterTitleView.setText(marks[i].describe);
								return;
							}
							if (marks[i].offset > jumpSeek) {
								int index = 0;
								if (i - 1 > 0) {
									index = i - 1;
								}
								if (marks[index].describe.length() < 5) {
									chapterTitleView.setGravity(Gravity.CENTER);
								} else {
									chapterTitleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
								}
								chapterTitleView.setText(marks[index].describe);
								return;
							}
						}
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Records where the drag began, so the undo button can return to it. The undo
				// button slides in the first time it appears.
				savedJumpProgress = ReaderActivity.this.seekBar.getProgress();
				if(revocationLayout.getVisibility() == View.GONE){
					revocationLayout.setVisibility(View.VISIBLE);
					Animation animation = AnimationUtils.loadAnimation(ReaderActivity.this, R.anim.revoke_in);
					revocationLayout.startAnimation(animation);
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Both branches convert the released progress to an offset as progress ×
				// getTextLength() / 10000, move the reader there and rebuild the page drawables.
				if (book.getType() == FormatType.KUAIKAN) {
					int jumpSeek = (int) (ReaderActivity.this.seekBar
							.getProgress() * reader.getTextLength() / 10000L);
					reader.setPosition(jumpSeek);
					readerView.initDrawables();
				} else {
					int jumpSeek = (int) (ReaderActivity.this.seekBar.getProgress()
							* reader.getTextLength() / 10000L);
					AppLog.logVerbose(TAG, "ReaderActivity.this.jumpSeegetProgress():" + ReaderActivity.this.seekBar.getProgress() 
							+ "ReaderActivity.this.reader.getFilesize():"
									+ reader.getTextLength());
					reader.setPosition(jumpSeek);
					readerView.initDrawables();
				}
			}
		});

		jump.findViewById(R.id.reader_control_jump_reduced).setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Pressing minus arms scrollTask. After the long-press timeout it steps the
					// slider down every 80 ms without moving the reader.
					scrollTask.direction = -1;
					scrollTask.running = true;
					delayHandler.postDelayed(scrollTask, ViewConfiguration.getLongPressTimeout());
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// Release stops the loop. The final step runs with jump=true, so the reader
					// moves to the accumulated progress. A quick tap therefore moves one hundredth
					// of a percent.
					scrollTask.direction = 0;
					scrollTask.running = false;
					adjustProgress(-1, true);
					readerView.initDrawables();
					break;
				default:
					break;
				}
				// Returning false leaves the event to the view's own touch handling, including its
				// click listener.
				return false;
			}
		});

		// Setting a click listener makes the view clickable, so it keeps receiving the touch
		// sequence up to ACTION_UP that the touch listener above relies on.
		jump.findViewById(R.id.reader_control_jump_reduced).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		jump.findViewById(R.id.reader_control_jump_add).setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					scrollTask.direction = 1;
					scrollTask.running = true;
					delayHandler.postDelayed(scrollTask, ViewConfiguration.getLongPressTimeout());
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					scrollTask.direction = 0;
					scrollTask.running = false;
					adjustProgress(1, true);
					readerView.initDrawables();
					break;
				default:
					break;
				}
				return false;
			}
		});

		// 撤销上次跳转
		revocation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Swaps the saved and the current progress, so a second press returns to where the
				// undo started. Then the reader moves as it does at the end of a drag.
				if(savedJumpProgress != -1){
					int baifen = savedJumpProgress / 100;
					int xiaoshu = savedJumpProgress - baifen * 100;
					int tmpPro = savedJumpProgress;
					savedJumpProgress = seekBar.getProgress();
					seekBar.setProgress(tmpPro);
					if (xiaoshu < 10) {
						percentText.setText(baifen + ".0" + xiaoshu + "%");
					} else {
						percentText.setText(baifen + "." + xiaoshu + "%");
					}
					if (book.getType() == FormatType.KUAIKAN) {
						int jumpSeek = (int) (seekBar.getProgress() * reader.getTextLength() / 10000L);
						reader.setPosition(jumpSeek);
						readerView.initDrawables();
					} else {
						int jumpSeek = (int) (seekBar.getProgress() * reader.getTextLength() / 10000L);
						AppLog.logVerbose(TAG,"ReaderActivity.this.jumpSeegetProgress():"
								+ seekBar.getProgress()
								+ "ReaderActivity.this.reader.getFilesize():"
								+ reader.getTextLength());
						reader.setPosition(jumpSeek);
						readerView.initDrawables();
					}
				}
			}
		});
		//上一章
		View lastChapter = jump.findViewById(R.id.reader_control_jump_lastChatp);
		lastChapter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Slot 0 holds the previous chapter's mark and slot 1 the next. A null array or
				// slot means there is none. A successful jump forgets the undo point and hides its
				// button.
				MarkPointBean[] neighborMarks = findNeighborMarks();
				if (neighborMarks != null && neighborMarks[0] != null) {
					savedJumpProgress = -1;
					revocationLayout.setVisibility(View.GONE);
					jumpToMarkPoint(neighborMarks[0]);
				} else {
					Toast.makeText(ReaderActivity.this, "已经是第一张", Toast.LENGTH_SHORT).show();
				}
			}
		});
		//下一章
		View nextChapter = jump.findViewById(R.id.reader_control_jump_nextChatp);
		nextChapter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MarkPointBean[] neighborMarks = findNeighborMarks();
				if (neighborMarks != null && neighborMarks[1] != null) {
					savedJumpProgress = -1;
					revocationLayout.setVisibility(View.GONE);
					jumpToMarkPoint(neighborMarks[1]);
				} else {
					Toast.makeText(ReaderActivity.this, "已经是最后一章", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// With no chapter data both buttons stop being clickable. This call also sets the chapter
		// title view as a side effect.
		if (findNeighborMarks() == null) {
			lastChapter.setClickable(false);
			nextChapter.setClickable(false);
		}
		// The undo button shows only after a drag has recorded a start point.
		if (savedJumpProgress == -1) {
			revocationLayout.setVisibility(View.GONE);
		}
	}

	/** 切换搜索面板的状态 */
	private void toggleSearchPanel() {
		final EditText etKeyword = (EditText) searchLayout
				.findViewById(R.id.reader_cover_content_search_keyword);
		etKeyword.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// event is null when the soft keyboard's action button fires, and then
				// IME_ACTION_DONE decides. With a hardware key, only Enter counts.
				boolean enterDown = (event != null);
				boolean isKeyDown = enterDown && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
				if (enterDown ? isKeyDown : actionId == EditorInfo.IME_ACTION_DONE) {
					// The Enter key sends a down and an up event; only the down one searches.
					if (!enterDown || event.getAction() == KeyEvent.ACTION_DOWN)
						runSearch();
					handled = true;
				}
				return handled;
			}
		});

		// Opening shows the system bars, rebuilds the search list and its adapter, clears the
		// keyword and raises the keyboard. Closing hides the bars and the keyboard, hides the
		// panel and turns off the keyboard light.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (searchLayout.getVisibility() == View.GONE) {
			showSystemUi();
			// 初始化搜索面板
			initSearchPanel();
			searchLayout.setVisibility(View.VISIBLE);
			etKeyword.setText("");
			etKeyword.requestFocus();
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);//弹出虚拟键盘
		} else {
			hideSystemUi();
			if (imm != null && imm.isActive()) {
				imm.hideSoftInputFromWindow(etKeyword.getWindowToken(), 0);
			}
			searchLayout.setVisibility(View.GONE);
			keyboardLight.turnOff();
		}
	}

	/** 运行搜索操作 */
	private void runSearch() {
		// Ignored while a search is running. searching is set by onSearchStart and cleared by
		// onSearchFinish.
		if (!searchAdapter.searching) {
			EditText etKeyword = (EditText) searchLayout
					.findViewById(R.id.reader_cover_content_search_keyword);
			String keyword = etKeyword.getEditableText().toString().trim();
			if (!TextUtils.isEmpty(keyword)) {
				// 隐藏输入法
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null && imm.isActive()) {
					imm.hideSoftInputFromWindow(etKeyword.getWindowToken(), 0);
				}
				// 创建搜索器
				String path = book.getFilePath();
				// UMD books are searched through the parser of the current reader's loader, which
				// requires reader to be a TextPageView. Online-store and original-source paths get
				// a toast and return. All other paths are searched straight from the file.
				if (path.toLowerCase().endsWith("umd")) {
					paginator = new TextPaginator(((UmdPageProvider) ((TextPageView) reader).loader.source).getParser(),
							this);
				} else if (path.toLowerCase().endsWith("aikan") 
						|| path.toLowerCase().endsWith("origi")) {
					Toast.makeText(getApplicationContext(), "功能暂不可用", Toast.LENGTH_SHORT).show();
					return;
				} else {
					paginator = new TextPaginator(path, this);
				}
				// The paginator uses the text encoding stored in this book's reading-history
				// record.
				ReaderHistoryBean hisBean = HistoryManager
						.getRecordByPath(getApplicationContext(), path);

				paginator.configure(hisBean.getEncoding(), 0, false);
				paginator.start(keyword);
				searchListView.setVisibility(View.VISIBLE);

				// 清空遗留结果
				searchAdapter.keyword = keyword;
				// The adapter keeps the keyword because getView uses its length to size the
				// highlight span.
				searchAdapter.clearResults();
				searchAdapter.notifyDataSetChanged();
			}
		}
	}

	/** 初始化搜索面板 */
	private void initSearchPanel() {
		searchLayout.findViewById(R.id.reader_cover_content_search_start_search).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				runSearch();
			}
		});
		searchLayout.findViewById(R.id.reader_cover_content_search_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSearchPanel();
			}
		});

		searchListView = (ListView) searchLayout
				.findViewById(R.id.reader_cover_content_search_content);
		// The old footer is removed first, so repeated openings do not stack loading footers.
		if (searchLoadingFooter != null) {
			searchListView.removeFooterView(searchLoadingFooter);
		}
		searchLoadingFooter = LayoutInflater.from(this).inflate(R.layout.reader_search_loading, null);
		searchListView.addFooterView(searchLoadingFooter);
		// A new adapter is created on every opening, which drops the results of any earlier
		// search.
		searchAdapter = new SearchResultAdapter(this);
		searchListView.setAdapter(searchAdapter);
		searchListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SearchResult result = searchAdapter.getResultAt(position);
				if (result != null) {
					// Moves the reader to the match offset and prefetches. Then it closes the
					// panel and redraws.
					reader.setPosition(result.offset);
					reader.prefetch();
					toggleSearchPanel();
					readerView.initDrawables();
				}
			}
		});
		searchListView.setVisibility(View.GONE);
	}

	/** 切换菜单 */
	private void toggleMenu() {
		toggleMenuPanel(true);
	}

	/** 初始化目录面板 */
	private void initCataloguePanel() {
		// Runs every time the catalogue opens. The new chapter and bookmark adapters reload their
		// data from ChapterPointStore and MarkPointStore.
		Drawable bgDrawable = ThemeManager.createBgDrawable(getApplicationContext());
		findViewById(R.id.reader_cover_content_catalogue).setBackgroundDrawable(bgDrawable);

		//设置顶部标题的背景
		Drawable labelLayoutBgDrawable = ResManager.loadDrawableFromPath(getApplicationContext(), R.drawable.reader_control_title_bg_image, true);
		findViewById(R.id.reader_cover_title_bar_two_label).setBackgroundDrawable(labelLayoutBgDrawable);

		// 初始化章节和书签
		FrameLayout chapter = (FrameLayout) inflater.inflate(R.layout.reader_chapter_page, null);
		FrameLayout bookmark = (FrameLayout) inflater.inflate(R.layout.reader_bookmark_page, null);

		chapterCover = (RelativeLayout) chapter.findViewById(R.id.reader_chapter_cover);
		bookmarkCover = (RelativeLayout) bookmark.findViewById(R.id.reader_bookmark_cover);

		chapterListView = (ListView) chapter.findViewById(R.id.reader_chapter_listview);
		bookmarkListView = (ListView) bookmark.findViewById(R.id.reader_bookmark_listview);
		ThemeManager.applyDivider(bookmarkListView, this);
		ThemeManager.applyDivider(chapterListView, this);
		chapterAdapter = new ChapterAdapter(this);
		bookmarkAdapter = new BookmarkAdapter(this);

		// 添加适配器
		chapterListView.setAdapter(chapterAdapter);
		bookmarkListView.setAdapter(bookmarkAdapter);
		chapterListView
				.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Online-store and original-source chapters reopen their temp file, using
						// the chapter id kept in the mark's createTime. Other books hand the mark
						// to openBookmark.
						MarkPointBean item = chapterAdapter.getChapterAt(position);
						if (item != null) {
							if (bookService != null && bookInfo != null) {
								toggleCatalogue();
								bookInfo.cId = ("" + item.createTime);
								openFile(AppPaths.TEMP_DIR + bookInfo.bookId + ".aikan",item.offset);
								AppLog.logVerbose(TAG, "chapter is not null " + item);
							} else if (originalSession != null) {
								toggleCatalogue();
								originalSession.currentChapterId = "" + item.createTime;
								openFile(AppPaths.TEMP_DIR + originalSession.bookId + ".origi", item.offset);
								readerView.initDrawables();
								readerView.setReader(reader);
								AppLog.logVerbose(TAG, "chapter is not null"
										+ item);
							} else {
								AppLog.logVerbose(TAG, "chapter is null");
								openBookmark(item);
								toggleCatalogue();
								readerView.initDrawables();
							}
						}
					}
				});
		// 双页
		coverPager = (ViewPager) findViewById(R.id.reader_cover_viewpager);
		// The pager has two pages: index 0 is chapters and index 1 is bookmarks.
		pagerAdapter = new PageAdapter(2);
		coverPager.setAdapter(pagerAdapter);
		coverPager.setOnPageChangeListener(this);
		pagerAdapter.addPage(chapter);
		pagerAdapter.addPage(bookmark);
		pagerAdapter.notifyDataSetChanged();

		// 更新标签栏
		if (isChapterTab) {
			// isChapterTab survives between openings, so the catalogue reopens on the tab that was
			// last chosen through a label.
			updateTabLabels(0);
			coverPager.setCurrentItem(0, false);
		} else {
			updateTabLabels(1);
			coverPager.setCurrentItem(1, false);
		}

		findViewById(R.id.label_one).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isChapterTab) {
					updateTabLabels(0);
					coverPager.setCurrentItem(0, true);
					isChapterTab = true;
				}
			}
		});
		findViewById(R.id.label_two).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isChapterTab) {
					updateTabLabels(1);
					coverPager.setCurrentItem(1, true);
					isChapterTab = false;
				}
			}
		});
	}

	/**
	 * 设置状态栏高度
	 * 
	 * @param viewId
	 *            需要设置的View的Id
	 */
	private void setStatusBarHeight(int viewId) {
		View view = findViewById(viewId);
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.height = DensityUtil.statusBarHeight(this);
		view.setLayoutParams(params);
	}

	/** 调节滑块的进度 */
	private void adjustProgress(int step, boolean jump) {
		// Steps only while the result stays within 0 to 10000, so a -1 step at 0 and a +1 step at
		// 10000 are ignored. With jump true, progress 5000 over a length of 300000 moves the
		// reader to offset 150000.
		int progress = seekBar.getProgress();
		if ((step >= 0 || progress > 0) && (step <= 0 || progress < 10000)) {
			progress += step;
			seekBar.setProgress(progress);
			if (jump) {
				int jumpSeek = (int) (seekBar.getProgress() * reader.getTextLength() / 10000L);
				reader.setPosition(jumpSeek);
			}
		}
	}

	/** 刷新阅读视图 */
	private void refreshReader(boolean marked, boolean translate) {
		// Leaving mark mode realigns the page to a line start before redrawing. The cast requires
		// reader to be a TextPageView.
		readerView.enableMarking(marked, translate);
		if (!marked) {
			((TextPageView) reader).alignToLine();
			readerView.initDrawables();
		}
		readerView.initDrawables();
	}

	/** 设置系统用户界面的更改监听器 */
	private void setupSystemUi() {
		decorView = getWindow().getDecorView();
		decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				// Whenever the bars come back while the menu cover is GONE and the catalogue is
				// not visible, they are hidden again.
				if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0
						&& coverView.getVisibility() == View.GONE
						&& catalogueLayout.getVisibility() != View.VISIBLE) {
					hideSystemUi();
				}
			}
		});
		hideSystemUi();
	}

	/**
	 * 自动阅读面板初始化
	 * @param readSpeed
	 */
	private void initAutoReadPanel(int readSpeed) {
		// The container's parent frame is the visible auto-read panel. onBackPressed, onKeyDown
		// and onPause check that frame's visibility to tell whether the panel is open.
		final View freameItem = (View) autoReadContainer.getParent();
		freameItem.setVisibility(View.VISIBLE);
		autoReadContainer.removeAllViews();
		autoReadContainer.setVisibility(View.VISIBLE);
		LinearLayout autoReadPanel = (LinearLayout) inflater.inflate(R.layout.reader_control_autoread, null);
		autoReadPanel.setBackgroundDrawable(ResManager
				.createColorDrawable(Color.parseColor("#333333")));
		autoReadContainer.addView(autoReadPanel);
		playControlAnimation();
		// This replaces the shared seekBar field, which the jump panel and adjustProgress also
		// use.
		seekBar = (SeekBar) autoReadPanel.findViewById(R.id.reader_control_autoread_seekbar);
		final TextView value = (TextView)autoReadPanel.findViewById(R.id.reader_control_autoread_value);
		value.setText("自动翻页速度：" + readSpeed);
		autoReadPanel.findViewById(R.id.reader_control_autoread_exit).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				freameItem.setVisibility(View.GONE);
				ReaderView.autoReading = false;
				readerView.restoreAnimation();
				keyboardLight.turnOff();
			}
		});
		seekBar.setProgress(readSpeed);
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// A progress of 0 is shown as 1, so the displayed speed is at least 1.
				int pro = seekBar.getProgress();
				if(pro == 0){
					pro = 1;
				}
				value.setText("自动翻页速度：" + pro);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int pro = seekBar.getProgress();
				if(pro == 0){
					pro = 1;
				}
				value.setText("自动翻页速度：" + pro);
				// The speed is progress / 10, so progress 25 gives 2.5. The scroll step is that
				// many dp converted to pixels. Both are applied only when the drag ends.
				readerView.autoReadSpeed = pro / 10F;
				//保存速度值
				AppPreferences.setAutoReadSpeed(ReaderActivity.this, readerView.autoReadSpeed);
				//记录绘制滚动的位移
				readerView.autoScrollStep = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, readerView.autoReadSpeed, getResources().getDisplayMetrics());
				readerView.invalidate();
			}
		});
	}

	/** 只隐藏状态栏 */
	private void hideStatusBar() {
		// Hides only the status bar. The navigation bar stays.
		if (decorView != null) {
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
	}

	/** 设置屏幕亮度 */
	private void setScreenBrightness(int brightness) {
		// Values from 0 to 14 are raised to 15. Values from 15 to 255 map to window brightness
		// from 0 to 1, so 128 gives about 0.50. Any negative value hands control back to the
		// system brightness, and values above 255 are ignored.
		if (brightness >= 0 && brightness < 15) {
			brightness = 15;
		}
		if (brightness > 0 && brightness <= 255) {
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.screenBrightness = brightness / 255.0F;
			getWindow().setAttributes(params);
		} else if (brightness < 0) {
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.screenBrightness = -1f;
			getWindow().setAttributes(params);
		}
	}

	/** 导航栏在底部时，底部工具条要加上导航栏的高度 */
	private void adjustBottomBarHeight(boolean navigationAtBottom) {
		// The bar is 163 dp tall, plus the navigation bar height when that bar sits at the bottom.
		// Without a navigation bar the layout height is left as it was.
		if (DensityUtil.hasNavigationBar(this)) {
			ViewGroup.LayoutParams params = bottomBarContainer.getLayoutParams();
			params.height = navigationAtBottom ? DensityUtil.dpToPx(this, 163.0F) + DensityUtil.navigationBarHeight(this) : DensityUtil.dpToPx(this, 163.0F);
			bottomBarContainer.setLayoutParams(params);
		}
	}

	/** 沉浸式隐藏导航栏 */
	private void showImmersiveSystemUi() {
		// Hides the navigation bar but keeps the status bar, unlike hideSystemUi.
		if (decorView != null) {
			decorView.setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	/** 更新标签栏 */
	private void updateTabLabels(int position) {
		// Shows the underline of label one for position 0 and of label two for position 1.
		if (position == 0) {
			findViewById(R.id.label_one_line).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.label_one_line).setVisibility(View.INVISIBLE);
		}
		if (position == 1) {
			findViewById(R.id.label_two_line).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.label_two_line).setVisibility(View.INVISIBLE);
		}
	}

	/** 显示或隐藏菜单面板 */
	private void toggleMenuPanel(boolean animate) {
		// Opening picks the system UI by orientation, turns the keyboard light on and rebuilds the
		// bottom bar, then shows the cover. Closing prefetches reader content and either animates
		// out or hides everything at once.
		if (coverView.getVisibility() == View.GONE) {
			if (config.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				showImmersiveSystemUi();
			} else {
				showSystemUi();
			}
			reader.setLandscape(false);
			keyboardLight.turnOn();
			// The bar is rebuilt on every opening, so item icons reflect the current config, such
			// as the night icon.
			buildSimpleBottomBar();

			if (animate) {
				// 弹出菜单的动画
				final Animation animation = AnimationUtils.loadAnimation(
						this, R.anim.left_in);
				bottomBarContainer.startAnimation(animation);
				final Animation animation2 = AnimationUtils.loadAnimation(
						this, R.anim.right_in);
				topBar.startAnimation(animation2);
			}
			coverView.setVisibility(View.VISIBLE);
		} else {
			reader.prefetch();
			// 隐藏界面
			if (animate) {
				if (controlContainer.getVisibility() == View.VISIBLE) {
					final Animation animation = AnimationUtils.loadAnimation(
							this, R.anim.right_out);
					controlContainer.startAnimation(animation);
				}
				final Animation animation = AnimationUtils.loadAnimation(this,
						R.anim.right_out);
				if (bottomBarContainer.getVisibility() != View.INVISIBLE) {
					bottomBarContainer.startAnimation(animation);
				}
				
				final Animation animation2 = AnimationUtils.loadAnimation(this,
						R.anim.left_out);
				topBar.startAnimation(animation2);
				// With animation, the cover is hidden, the keyboard light turned off and the bars
				// hidden only when the top bar's exit animation ends.
				animation2.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						coverView.setVisibility(View.GONE);
						keyboardLight.turnOff();
						hideSystemUi();
					}
				});
				// An open undo button slides out together with the menu and is set GONE when its
				// animation ends.
				if(revocationLayout.getVisibility() == View.VISIBLE){
					final Animation animation3 = AnimationUtils.loadAnimation(this,
							R.anim.right_out);
					revocationLayout.startAnimation(animation3);
					animation3.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							revocationLayout.setVisibility(View.GONE);
							hideSystemUi();
						}
					});
				}
			} else {
				coverView.setVisibility(View.GONE);
				keyboardLight.turnOff();
				hideSystemUi();
			}
		}
	}

	/** 控制面板弹出的动画 */
	void playControlAnimation() {
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.bottom_in);
		controlContainer.startAnimation(animation);
	}

	/** 初始化听书的设置面板 */
	public void initSpeakerPanel() {
		// 设置发音人参数
		final SharedPreferences pref = getSharedPreferences(
				"com.iflytek.setting", MODE_PRIVATE);
		// Speech settings live in a private SharedPreferences file. speech_speed is stored as a
		// string and defaults to "50". voice_name is written when one of the three voices is
		// picked.
		findViewById(R.id.stop_speak).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (ttsPlayer.isReading()) {
							ttsPlayer.stopReading();
						}
					}
				});
		final TextView speedProgress = (TextView) findViewById(R.id.speaker_speed_progress);
		speedProgress
				.setText(pref.getString(
						"speech_speed", "50"));
		SeekBar speedSeekBar = (SeekBar) findViewById(R.id.speaker_seekbar);
		speedSeekBar.setProgress(Integer
				.valueOf(pref.getString(
						"speech_speed", "50")).intValue());
		speedSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				speedProgress.setText(String.valueOf(progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The speed is applied to the player and saved only when the drag ends. While
				// dragging, only the label changes.
				ttsPlayer
						.setSpeed(String.valueOf(seekBar.getProgress()));
				pref.edit()
						.putString(
								"speech_speed",
								String.valueOf(seekBar.getProgress())).apply();
			}
		});

		RadioGroup speaker = (RadioGroup) findViewById(R.id.speaker_name_group);
		// Three voice names map to their radio buttons. Any other stored voice checks the "more"
		// button.
		if (ttsPlayer.voiceName.equals("xiaoyan")) {
			speaker.check(R.id.radio_btn_teacher);
		} else if (ttsPlayer.voiceName.equals("xiaochun")) {
			speaker.check(R.id.radio_btn_boy);
		} else if (ttsPlayer.voiceName.equals("xiaoyin")) {
			speaker.check(R.id.radio_btn_girl);
		} else {
			speaker.check(R.id.radio_btn_more);
		}
		
		speaker.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.radio_btn_teacher:
					ttsPlayer.switchVoice("xiaoyan");
					pref.edit().putString("voice_name", "xiaoyan").apply();
					break;
				case R.id.radio_btn_boy:
					ttsPlayer.switchVoice("xiaochun");
					pref.edit().putString("voice_name", "xiaochun").apply();
					break;
				case R.id.radio_btn_girl:
					ttsPlayer.switchVoice("xiaoyin");
					pref.edit().putString("voice_name", "xiaoyin").apply();
					break;
				// The "more" button gets no action here. Its click listener opens the external
				// speaker settings.
				default:
					break;
				}
			}
		});

		((RadioButton) findViewById(R.id.radio_btn_more))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ttsPlayer.stopSpeaking();
						// 进入发音人设置界面
						Intent intent = new Intent(
								"com.iflytek.vflynote.activity.speaker.SpeakerSetting");
						// Request code 200 makes onActivityResult reload the speakers when that
						// screen returns.
						startActivityForResult(intent, 200);
					}
				});

		// 定时退出
		findViewById(R.id.radio_btn_15m).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Timer lengths are minutes converted to milliseconds: 15 × 60 × 1000 =
						// 900000.
						ttsPlayer.startTimer(15 * 60 * 1000L,
								(RadioButton) v);
					}
				});

		findViewById(R.id.radio_btn_30m).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						ttsPlayer.startTimer(30 * 60 * 1000L,
								(RadioButton) v);
					}
				});

		findViewById(R.id.radio_btn_60m).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						ttsPlayer.startTimer(60 * 60 * 1000L,
								(RadioButton) v);
					}
				});

		findViewById(R.id.radio_btn_90m).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						ttsPlayer.startTimer(90 * 60 * 1000L,
								(RadioButton) v);
					}
				});
	}

	/** 显示或隐藏听书菜单 */
	protected void toggleSpeakerMenu() {
		// Showing the menu pauses reading and hiding it resumes. The same touch layer in onCreate
		// toggles it while reading.
		View closePlayLayout = findViewById(R.id.speaker_menu_layout);
		if (closePlayLayout.getVisibility() == View.GONE) {
			closePlayLayout.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.bottom_in));
			closePlayLayout.setVisibility(View.VISIBLE);
			ttsPlayer.pauseReading();
		} else {
			closePlayLayout.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.bottom_out));
			closePlayLayout.setVisibility(View.GONE);
			ttsPlayer.resumeReading();
		}
	}

	/** 管理屏幕亮度 */
	protected void showBrightnessPanel() {
		showControlContainer();
		showImmersiveSystemUi();
		LinearLayout lightLayout = (LinearLayout) inflater.inflate(
				R.layout.reader_control_brightness, null);
		lightLayout.setBackgroundDrawable(ResManager
				.createColorDrawable(Color.parseColor("#333333")));
		controlContainer.addView(lightLayout);
		playControlAnimation();
		final SeekBar lightSeekBar = (SeekBar) lightLayout
				.findViewById(R.id.reader_control_brightness_seekbar);
		lightSeekBar
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Only user drags change the brightness live, so the setProgress calls
						// this method makes do not.
						if (fromUser) {
							// A slider level maps to brightness as level × 5 + 5. Level 0 gives 5,
							// which setScreenBrightness raises to 15, and level 10 gives 55.
							int brightness = seekBar.getProgress() * 5 + 5;
							setScreenBrightness(brightness);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// 滚动停止时设置亮度
						int brightness = seekBar.getProgress() * 5 + 5;
						// The value is stored in config and preferences only when the drag ends.
						config.brightness = brightness;
						AppPreferences.setBrightness(getApplicationContext(),
								brightness);
					}
				});
		final CheckBox autoCb = (CheckBox) lightLayout
				.findViewById(R.id.reader_control_brightness_checkbox);
		autoCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Auto mode stores -1, so the system brightness applies, and the slider resets to
				// 0 and is disabled.
				if (isChecked) {
					setScreenBrightness(-1);
					config.brightness = -1;
					AppPreferences.setBrightness(getApplicationContext(), -1);
					lightSeekBar.setProgress(0);
				} else {
					// 如果之前是自动亮度状态，手动设置一个亮度
					if (config.brightness < 0) {
						// Coming from auto mode, the system brightness becomes the manual value,
						// with 25 if the setting cannot be read. The slider level is brightness /
						// 5, so 128 places it at 25.
						int curBrightness = Settings.System.getInt(
								getContentResolver(),
								Settings.System.SCREEN_BRIGHTNESS, 25);
						setScreenBrightness(curBrightness);
						config.brightness = curBrightness;
						AppPreferences.setBrightness(getApplicationContext(),
								curBrightness);
						int level = curBrightness / 5;
						lightSeekBar.setProgress(level);
					} else {
						int level = config.brightness / 5;
						lightSeekBar.setProgress(level);
						setScreenBrightness(config.brightness);
					}
				}
				lightSeekBar.setEnabled(!isChecked);
			}
		});
		// Runs after the listener is attached. Checking the box for a negative brightness
		// therefore runs the auto branch, which stores -1 again.
		if (config.brightness < 0) {
			lightSeekBar.setProgress(0);
			autoCb.setChecked(true);
			lightSeekBar.setEnabled(false);
		} else {
			int level = config.brightness / 5;
			lightSeekBar.setProgress(level);
			autoCb.setChecked(false);
			lightSeekBar.setEnabled(true);
		}
	}

	/** 设置字号 */
	protected void showFontSizePanel() {
		showControlContainer();
		showImmersiveSystemUi();
		LinearLayout sizeLayout = (LinearLayout) inflater.inflate(
				R.layout.reader_control_fontsize, null);
		sizeLayout.setBackgroundDrawable(ResManager
				.createColorDrawable(Color.parseColor("#333333")));
		controlContainer.addView(sizeLayout);
		playControlAnimation();
		SeekBar fontSizeSeekBar = (SeekBar) sizeLayout
				.findViewById(R.id.reader_control_fontsize_seekbar);
		// The slider progress is font size minus 10, so progress 8 means size 18. The buttons
		// below step by one between 10 and 40. Each change re-applies the text settings and
		// rebuilds the page drawables.
		fontSizeSeekBar.setProgress(config.fontSize - 10);
		fontSizeSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// 滚动停止时设置字号
						config.fontSize = seekBar.getProgress() + 10;
						AppPreferences.setFontSize(getApplicationContext(), config.fontSize);
						reader.applyTextSettings(true, true);
						readerView.initDrawables();
					}
				});
		// 缩小字号
		sizeLayout.findViewById(R.id.reader_control_fontsize_reduced)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (config.fontSize > 10) {
							config.fontSize--;
							AppPreferences.setFontSize(getApplicationContext(),
									config.fontSize);
							reader.applyTextSettings(true, true);
							readerView.initDrawables();
						}
					}
				});
		// 放大字号
		sizeLayout.findViewById(R.id.reader_control_fontsize_add)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (config.fontSize < 40) {
							config.fontSize++;
							AppPreferences.setFontSize(getApplicationContext(),
									config.fontSize);
							reader.applyTextSettings(true, true);
							readerView.initDrawables();
						}
					}
				});
	}

	/** 切换目录面板的状态 */
	protected void toggleCatalogue() {
		// Opening rebuilds the whole panel before fading it in. Both directions hide the system
		// bars again.
		if (catalogueLayout.getVisibility() == View.GONE) {
			initCataloguePanel();
			Animation animation = AnimationUtils.loadAnimation(this,
					R.anim.fade_in);
			animation.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});
			catalogueLayout.setAnimation(animation);
			catalogueLayout.setVisibility(View.VISIBLE);
		} else {
			Animation animation = AnimationUtils.loadAnimation(this,
					R.anim.fade_out);
			catalogueLayout.setAnimation(animation);
			catalogueLayout.setVisibility(View.GONE);
			keyboardLight.turnOff();
		}
		hideSystemUi();
	}

	@Override
	public void onToggleMenu() {
		toggleMenu();
	}

	/** 返回菜单或目录是否可见 */
	@Override
	public boolean onKeyAction() {
		AppLog.logDebug("info", "ReaderActivity--- onKeyAction() ");
		// Any key action counts as interaction for the 5-second idle check.
		userInteracted = true;
		return (coverView.getVisibility() == View.VISIBLE || catalogueLayout.getVisibility() == View.VISIBLE);
	}

	/** 开始搜索 */
	@Override
	public void onSearchStart() {
		searchAdapter.searching = true;
	}

	/** 搜索结束 */
	@Override
	public void onSearchFinish() {
		searchAdapter.searching = false;
		// The footer removal and the result selection are done by the handler, on the main thread.
		uiHandler.sendEmptyMessage(MSG_SEARCH_DONE);
	}

	/** 重绘阅读视图 */
	public void refreshReaderView() {
		// postInvalidate may be called from any thread.
		if (readerView != null) {
			readerView.postInvalidate();
		}
	}

	/**
	 * 计算两个日期之间相差的天数
	 * 
	 * @param smdate
	 *            较小的时间
	 * @param bdate
	 *            较大的时间
	 * @return 相差天数
	 */
	public long daysBetween(long smdate, long bdate) {
		// Counts UTC calendar-day boundaries crossed, not whole 24-hour spans. 23:00 on one day to
		// 01:00 the next day (UTC) gives 1.
		return bdate / (60 * 60 * 24 * 1000L) - smdate / (60 * 60 * 24 * 1000L);
	}

	/** 初始化返回按钮 */
	protected void initBackButton() {
		topBar.findViewById(R.id.reader_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// confirmAddToShelf returns false for books that are not from an original source,
				// and those finish here. Otherwise it takes over closing, possibly after a dialog.
				if (!confirmAddToShelf()) {
					finish();
				}
			}
		});
	}

	/** 打开书签 */
	protected void openBookmark(MarkPointBean chapter) {
	}

	/** 初始化菜单的容器和菜单项，子类在其后添加各自的菜单项 */
	protected void initViews() {
		initContainers();
	}

	/** 重新打开书籍并定位到 position */
	protected void reopenBook(String path, int position) {
	}

	/** 是否有等待添加的书签 */
	public boolean isMarkPending() {
		return readerView.isMarkActive();
	}

	/** 重新打开文件 */
	protected void openFile(String path, int offset) {
		AppLog.logVerbose(TAG, "reopen:" + path);
	}

	/** 避免设备自动休眠 */
	public void setKeepScreenOn(boolean screenOn) {
		// The flags change only on a real transition. The cached keepScreenOn spares a window
		// update on each 5-second idle tick.
		if (keepScreenOn != screenOn) {
			this.keepScreenOn = screenOn;
			if (screenOn) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}

	@Override
	public boolean onMatch(int offset, String keyword) {
		// 10000L makes the multiplication long, so offset * 10000 cannot overflow int. An offset
		// of 5000 with getTextLength() of 200000 gives 250 hundredths of a percent.
		String prefix = "(" + TextUtils2.formatHundredths(offset * 10000L / reader.getTextLength()) + "%)...";
		SearchResult item = new SearchResult();
		item.prefix = prefix;
		item.offset = offset;
		item.keyword = keyword;
		// Results are buffered, and the handler is poked only when a batch of five is ready.
		// Whatever remains is flushed by MSG_SEARCH_DONE.
		if (searchAdapter.addPendingResult(item)) {
			uiHandler.sendEmptyMessage(MSG_REFRESH_SEARCH);
		}
		return false;
	}

	/** 初始化控制面板的容器和菜单项集合 */
	protected void initContainers() {
		// Each call hides the control container and replaces barItems with a new empty list.
		controlContainer = (FrameLayout) findViewById(R.id.reader_control);
		autoReadContainer = (FrameLayout) findViewById(R.id.reader_autoread);
		controlContainer.setVisibility(View.GONE);
		bottomBarContainer = (FrameLayout) findViewById(R.id.reader_bottom_bar);
		inflater = LayoutInflater.from(this);
		barItems = new ArrayList<RelativeLayout>();
	}

	/** 跳转到标记点位置 */
	void jumpToMarkPoint(MarkPointBean item) {
		// Resets the jump slider to 0 and shows the target chapter title. Online-store and
		// original-source books then reopen the chapter file at the mark's offset, and other books
		// go through openBookmark.
		if (item != null) {
			seekBar.setProgress(0);
			percentText.setText("0%");
			if (item.describe.length() < 5) {
				chapterTitleView.setGravity(Gravity.CENTER);
			} else {
				chapterTitleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			}
			chapterTitleView.setText(item.describe);
			if (bookService != null && bookInfo != null) {
				bookInfo.cId = ("" + item.createTime);
				openFile(AppPaths.TEMP_DIR + bookInfo.bookId + ".aikan",
						 item.offset);
				AppLog.logVerbose(TAG, "chapter is not null" + item);
			} else if (originalSession != null) {
				originalSession.currentChapterId = "" + item.createTime;
				openFile(AppPaths.TEMP_DIR + originalSession.bookId + ".origi",
						 item.offset);
				AppLog.logVerbose(TAG, "chapter is not null" + item);
			} else {
				AppLog.logVerbose(TAG, "chapter is null");
				openBookmark(item);
				readerView.initDrawables();
			}
		}
	}

	/** 重新打开原始书籍的章节 */
	protected void reopenOriginal(String path, int offset) {
	}

	/** 初始化顶部的目录按钮 */
	protected void initCatalogueButton(boolean enabled) {
		View childItem = topBar.findViewById(R.id.reader_show_catalogue);
		childItem.setVisibility(View.VISIBLE);
		this.chapterPanelEnabled = enabled;
		childItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (catalogueLayout.getVisibility() == View.GONE) {
					toggleCatalogue();
					coverView.setVisibility(View.GONE);
					// 对于艾看书籍，先从网络更新本地的章节
					if (bookService != null && bookInfo != null) {
						// The fetch runs on a new thread. The catalogue opened just before it was
						// built from the chapters already stored.
						new Thread(new Runnable() {
							@Override
							public void run() {
								// lastChapterLoadTime is static, so this fetch runs at most once
								// per process. The result is saved under the book id with an
								// ".aikan" suffix.
								if (lastChapterLoadTime == 0) {
									lastChapterLoadTime = System
											.currentTimeMillis();
									MarkPointBean[] marks = null;
									AkChapterInfo[] infos = AkBookService
											.chapterListGet(
													ReaderActivity.this,
													bookInfo.bookId, 1);
									if (infos != null && infos.length > 0) {
										marks = new MarkPointBean[infos.length];
										for (int i = 0; i < marks.length; i++) {
											marks[i] = new MarkPointBean(0,
													infos[i].payStatus, 0,
													infos[i].chapterName);
											// The store chapter id must parse as a long. It is
											// kept in createTime, which is later copied back into
											// bookInfo.cId when a chapter is opened.
											marks[i].createTime = Long
													.parseLong(infos[i].chapterId);
										}
									}
									// 如果有获取到章节，保存本地
									if (marks != null && marks.length > 0) {
										ChapterPointStore.saveChapters(
												bookInfo.bookId + ".aikan",
												marks);
									}
								}
							}
						}).start();
					}
				}
			}
		});
	}

	@Override
	public boolean onShowAutoReadPanel(int speed) {
		initAutoReadPanel(speed);
		return false;
	}

	@Override
	public void onPageChanged(int page) {
	}

	/** 目录菜单项 */
	protected void addCatalogueItem(boolean enabled) {
		RelativeLayout childItem = (RelativeLayout) inflater.inflate(
				R.layout.reader_bar_item, null);
		((ImageView) childItem.findViewById(R.id.reader_bar_item_icon))
				.setImageResource(R.drawable.reader_topbar_catalog);
		ThemeManager
				.applyImageFilter((ImageView) childItem
						.findViewById(R.id.reader_bar_item_icon));
		((TextView) childItem.findViewById(R.id.reader_bar_item_tip))
				.setText("目录");
		// 根据文件格式把功能禁用
		this.chapterPanelEnabled = enabled;
		// Same click behaviour as initCatalogueButton, but attached to a bottom-bar item that is
		// added to barItems.
		childItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (catalogueLayout.getVisibility() == View.GONE) {
					toggleCatalogue();
					coverView.setVisibility(View.GONE);
					// 对于艾看书籍，先从网络更新本地的章节
					if (bookService != null && bookInfo != null) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								if (lastChapterLoadTime == 0) {
									lastChapterLoadTime = System
											.currentTimeMillis();
									MarkPointBean[] marks = null;
									AkChapterInfo[] infos = AkBookService
											.chapterListGet(
													ReaderActivity.this,
													bookInfo.bookId, 1);
									if (infos != null && infos.length > 0) {
										marks = new MarkPointBean[infos.length];
										for (int i = 0; i < marks.length; i++) {
											marks[i] = new MarkPointBean(0,
													infos[i].payStatus, 0,
													infos[i].chapterName);
											marks[i].createTime = Long
													.parseLong(infos[i].chapterId);
										}
									}
									// 如果有获取到章节，保存本地
									if (marks != null && marks.length > 0) {
										ChapterPointStore.saveChapters(
												bookInfo.bookId + ".aikan",
												marks);
									}
								}
							}
						}).start();
					}
				}
			}
		});
		// 插入菜单项集合
		barItems.add(childItem);
	}

	/** 长按后显示选择操作 */
	@Override
	public boolean onLongPressSelect() {
		// Built lazily the first time a long press occurs, unless addSelectItem has already built
		// it.
		if (selectActionLayout == null) {
			initSelectActionPanel();
		}
		selectActionLayout.setVisibility(View.VISIBLE);
		// The first-use flag is cleared and saved. No hint animation plays here, unlike in
		// addSelectItem.
		if (config.showSelectHint) {
			config.showSelectHint = !config.showSelectHint;
			AppPreferences.setShowSelectHint(ReaderActivity.this, config.showSelectHint);
		}
		return true;
	}

	/** 切换标记模式 */
	public void setMarkMode(boolean marked) {
		refreshReader(marked, false);
	}

	/** 关闭当前Activity */ 
	@Override
	public void finish() {
		// Each exit that goes through finish uses this fade-and-zoom transition.
		super.finish();
		overridePendingTransition(R.anim.fade_enter, R.anim.zoom_exit);
	}

	/**
	 * 原始书籍退出时询问是否加入书架
	 */
	public boolean confirmAddToShelf() {
		// Returns true when it took over closing. For an original-source session it either shows
		// the add-to-shelf dialog, whose two buttons both finish, or finishes at once if the shelf
		// was already confirmed. The confirm button sets shelfConfirmed before finishing, so
		// onPause then writes history.
		boolean handled = true;
		if (originalSession != null) {
			if (!shelfConfirmed) {
				// The dialog is built once and shown again on later calls.
				if (confirmDialog == null) {
					confirmDialog = new BaseDialog.Builder(ReaderActivity.this)
							.setTitle("书架")
							.setMessage("是否加入书架")
							.setLeftButton("取消 ",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											finish();
										}
									})
							.setRightButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,	int which) {
											shelfConfirmed = true;
											finish();
										}
									}).setMessage("是否加入书架").create();
				}
				confirmDialog.show();
			} else {
				finish();
			}
		} else {
			handled = false;
		}
		return handled;
	}

	/** 当前阅读视图 */
	public ReaderView getReaderView() {
		return readerView;
	}

	/** 当前阅读器 */
	public BaseReader getReader() {
		return reader;
	}

	/** 初始化搜索按钮 */
	protected void initSearchButton() {
		View childItem = topBar.findViewById(R.id.reader_search);
		ThemeManager.applyImageFilter((ImageView) childItem);
		childItem.setVisibility(View.VISIBLE);
		childItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				StatHelper
						.recordEvent(ReaderActivity.this, "1013", "search_content",1);
				// Opens search only when it is closed. It hides the menu cover directly, without
				// the menu's exit animation.
				if (searchLayout.getVisibility() == View.GONE) {
					toggleSearchPanel();
					coverView.setVisibility(View.GONE);
				}
			}
		});
	}

	/** 初始化夜间模式按钮 */
	protected void initNightButton() {
		final ImageView childItem = (ImageView) findViewById(R.id.reader_night);
		childItem.setVisibility(View.VISIBLE);
		if (config.currentTheme.name.equals("night")) {
			childItem.setImageResource(R.drawable.reader_sun);
		} else {
			childItem.setImageResource(R.drawable.reader_moon);
		}
		ThemeManager.applyImageFilter(childItem);
		childItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				StatHelper.recordEvent(ReaderActivity.this, "1003", "night" ,1);
				// Entering night mode looks up the theme named night. Leaving restores the theme
				// named by config.useThemeName. Both save the theme and the night flag, recompute
				// colours, swap the icon, redraw and close the menu.
				if (!config.currentTheme.name.equals("night")) {
					ArrayList<ThemeBean> themes = ThemeBean
							.getAllThemes(getApplicationContext(), true);
					for (ThemeBean t : themes) {
						if ("night".equals(t.name)) {
							config.currentTheme.setThemeBean(t);
							AppPreferences.saveCurrentTheme(
									getApplicationContext(), t);
							break;
						}
					}
					ThemeManager.nightMode = true;
					AppPreferences.setNight(ReaderActivity.this,
							ThemeManager.nightMode);
					ThemeManager.initColors(ReaderActivity.this);
					childItem.setImageResource(R.drawable.reader_sun);
				} else {
					ArrayList<ThemeBean> themes = ThemeBean
							.getAllThemes(getApplicationContext(), true);
					for (ThemeBean t : themes) {
						if (config.useThemeName.equals(t.name)) {
							config.currentTheme.setThemeBean(t);
							AppPreferences.saveCurrentTheme(
									getApplicationContext(), t);
							break;
						}
					}
					ThemeManager.nightMode = false;
					AppPreferences.setNight(ReaderActivity.this,
							ThemeManager.nightMode);
					ThemeManager.initColors(ReaderActivity.this);
					childItem.setImageResource(R.drawable.reader_moon);
				}
				ThemeManager.applyImageFilter(childItem);
				// Curl points and drawables are rebuilt with the new theme colours.
				readerView.calcCurlPoints();
				readerView.initDrawables();
				toggleMenu();
			}
		});
	}

	/** 初始化自动阅读按钮 */
	protected void initAutoReadButton() {
		View childItemAutoRead = findViewById(R.id.reader_auto_read);
		RelativeLayout.LayoutParams layoutParams;
		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		// Landscape means the display is wider than it is tall. The button then sits left of the
		// night button with a 15-pixel margin; portrait places it above, with a 20-dp margin.
		if (wm.getDefaultDisplay().getHeight() < wm.getDefaultDisplay()
				.getWidth()) {
			// 横屏显示
			layoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.reader_night);
			layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.reader_night);
			layoutParams.rightMargin = 15;
			childItemAutoRead.setLayoutParams(layoutParams);
		} else {
			// 竖屏显示
			layoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ABOVE, R.id.reader_night);
			layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.reader_night);
			layoutParams.bottomMargin = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 20, getResources()
							.getDisplayMetrics());
			childItemAutoRead.setLayoutParams(layoutParams);
		}
		ThemeManager.applyImageFilter((ImageView) childItemAutoRead);
		childItemAutoRead.setVisibility(View.VISIBLE);

		childItemAutoRead.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				StatHelper.recordEvent(ReaderActivity.this, "1012", "auto_read",1);
				// When consumeAutoReadFirstUsed returns true, an explanation dialog appears and
				// its OK button starts auto-scroll. Otherwise scrolling starts at once. In both
				// cases it starts only while search is closed.
				if (AppPreferences.consumeAutoReadFirstUsed(ReaderActivity.this)) {
					// 第一次使用弹出对话框
					BaseDialog.Builder builder = new BaseDialog.Builder(
							ReaderActivity.this);
					builder.setTitle(
							R.string.read_view_dialog_auto_read_nav_title)
							.setMessage(
									R.string.read_view_dialog_auto_read_nav_message)
							.setRightButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (searchLayout.getVisibility() == View.GONE) {
										readerView.startAutoScroll();
										coverView.setVisibility(View.GONE);
									}
									dialog.dismiss();
								}
							});
					autoReadDialog = builder.create();
					autoReadDialog.show();
				} else if (searchLayout.getVisibility() == View.GONE) {
					readerView.startAutoScroll();
					coverView.setVisibility(View.GONE);
				}
				hideSystemUi();
				keyboardLight.turnOff();
			}
		});
	}

	/** 初始化添加书签按钮 */
	protected void initAddBookmarkButton() {
		View childItem = topBar.findViewById(R.id.reader_add_bookmark);
		ThemeManager.applyImageFilter((ImageView) childItem);
		childItem.setVisibility(View.VISIBLE);
		childItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				StatHelper.recordEvent(ReaderActivity.this, "1001",	"add_mark", 1);
				if (reader.addBookmark()) {
					Toast.makeText(ReaderActivity.this,	R.string.read_view_toast_add_bookmark_success, Toast.LENGTH_SHORT).show();
					toggleMenu();
				} else {
					// 第一页和最后一页不能添加书签
					Toast.makeText(ReaderActivity.this,	"第一页和最后一页不能添加书签!", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/** 全屏或原始大小菜单项 */
	protected void addFitScreenItem() {
		RelativeLayout childItem = (RelativeLayout) inflater.inflate(
				R.layout.reader_bar_item, null);
		if (config.fitScreen) {
			((ImageView) childItem.findViewById(R.id.reader_bar_item_icon))
					.setImageResource(R.drawable.reader_bottombar_original_size);
		} else {
			((ImageView) childItem.findViewById(R.id.reader_bar_item_icon))
					.setImageResource(R.drawable.reader_bottombar_fill_screen);
		}

		childItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showControlContainer();
				// Flips fitScreen, swaps the icon and saves the setting. This item has no label
				// text and no image filter.
				if (config.fitScreen) {
					config.fitScreen = false;
					((ImageView) v.findViewById(R.id.reader_bar_item_icon)).setImageResource(R.drawable.reader_bottombar_fill_screen);
				} else {
					config.fitScreen = true;
					((ImageView) v.findViewById(R.id.reader_bar_item_icon)).setImageResource(R.drawable.reader_bottombar_original_size);
				}
				AppPreferences.setFitScreen(getApplicationContext(),
						config.fitScreen);
				readerView.initDrawables();
			}
		});
		barItems.add(childItem);
	}

	/** 字体菜单项 */
	protected void addFontItem() {
		RelativeLayout childItem = (RelativeLayout) inflater.inflate(
				R.layout.reader_bar_item, null);
		((ImageView) childItem.findViewById(R.id.reader_bar_item_icon))
				.setImageResource(R.drawable.reader_bottombar_fontsize);
		ThemeManager.applyImageFilter((ImageView) childItem
				.findViewById(R.id.reader_bar_item_icon));
		((TextView) childItem.findViewById(R.id.reader_bar_item_tip))
				.setText("字体");

		childItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 关闭底部工具条
				bottomBarContainer.setVisibility(View.INVISIBLE);
				// 数据统计—字号
				StatHelper.recordEvent(ReaderActivity.this, "1005",	"font", 1);
				// The panel opens over the hidden bottom bar. The theme, brightness and jump items
				// follow the same sequence.
				showFontSizePanel();
				hideAuxiliaryButtons();
			}
		});
		barItems.add(childItem);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 更改完成发音人后，重新载入发音参数
		if (requestCode == 200) {
			ttsPlayer.loadSpeakers(true);
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes the topmost layer in a fixed order: menu, catalogue, search, mark mode with
		// its panels, then auto-read. Only with nothing open does it leave, asking about the shelf
		// for original-source sessions.
		userInteracted = true;
		if (coverView.getVisibility() == View.VISIBLE) {
			toggleMenu();
		} else if (catalogueLayout.getVisibility() == View.VISIBLE) {
			toggleCatalogue();
		} else if (searchLayout.getVisibility() == View.VISIBLE) {
			toggleSearchPanel();
		} else if (readerView.isMarkActive()) {
			setMarkMode(false);
			if (translationLayout != null && translationLayout.getVisibility() == View.VISIBLE) {
				translationLayout.setVisibility(View.GONE);
			}
			if (selectActionLayout != null && selectActionLayout.getVisibility() == View.VISIBLE) {
				selectActionLayout.setVisibility(View.GONE);
			}
			keyboardLight.turnOff();
		} else if (readerView.isAutoScrolling()) {
			// The first back press closes the open speed panel. A later press stops auto-scroll
			// through restoreAnimation.
			View freameItem = (View) autoReadContainer.getParent();
			if (freameItem.getVisibility() == View.VISIBLE) {
				freameItem.setVisibility(View.GONE);
				ReaderView.autoReading = false;
			} else {
				readerView.restoreAnimation();
				keyboardLight.turnOff();
			}
			hideSystemUi();
		} else if (!confirmAddToShelf()) {
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppLog.logDebug("info", "ReaderActivity--- onConfigurationChanged() ");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to come before setContentView. Here it runs even before
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Installed for the whole process until onDestroy puts the previous handler back. A crash
		// saves the reading progress through exitCallback and then kills the process.
		previousCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
		crashHandler = new CrashHandler(exitCallback);
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);
		AppLog.logDebug("info", "ReaderActivity--- onCreate() ");
		// 读取配置信息
		config = AppPreferences.readConfigure(this, false);

		// 方向标志应该在页面初始化之前
		setRequestedOrientation(config.screenOrientation);
		// 获取当前阅读的书籍信息
		book = ((AnyviewApp) getApplication()).getCurrentBook();

		// Without a current book or file path, no layout is set and the activity toasts and
		// finishes.
		if (book != null && book.getFilePath() != null) {
			setContentView(R.layout.reader);

			inflater = LayoutInflater.from(this);
			coverView = findViewById(R.id.view_cover_content);

			readerView = (ReaderView) findViewById(R.id.textContent);
			readerView.setAnimation(config.animateMode);
			// Animation mode 5 creates a voice detector that is given uiHandler. If the detector
			// cannot be created, the mode runs without it.
			if (config.animateMode == 5) {
				try {
					voiceDetector = new VoiceActivityDetector(uiHandler);
				} catch (IllegalArgumentException e) {
					voiceDetector = null;
				}
			}

			// Full screen pads the root frame by the status bar height and creates the keyboard
			// light with FLAG_SYSTEM_UI. Otherwise FLAG_WINDOW is used.
			if (config.fullScreen) {
				int statusBarHeight = DensityUtil.statusBarHeight(this);
				findViewById(R.id.reader_father_framelayout).setPadding(0, statusBarHeight, 0, 0);
				keyboardLight = KeyboardLight.create(this, readerView, KeyboardLight.FLAG_SYSTEM_UI);
				// The system-UI listener and the status-bar spacers are set up only on KITKAT or
				// newer.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					setupSystemUi();
					setStatusBarHeight(R.id.reader_status_bar);
					setStatusBarHeight(R.id.search_status_bar);
				}
			} else {
				keyboardLight = KeyboardLight.create(this, readerView, KeyboardLight.FLAG_WINDOW);
			}
			keyboardLight.apply();
			keyboardLight.setCallback(null);

			topBar = (RelativeLayout) findViewById(R.id.reader_top_bar);
			initBackButton();

			coverView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!readerView.isMarkActive()) {
						toggleMenu();
					}
				}
			});

			// 听书时的触摸事件
			findViewById(R.id.reader_on_touch_get).setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Touches on this layer always mark interaction, but are consumed only while
					// TTS is reading, when a lift toggles the speaker menu. Otherwise they pass
					// through to the page.
					boolean handled = true;
					userInteracted = true;
					AppLog.logVerbose("temp", "onTouch(View v, MotionEvent event)");
					if (ttsPlayer != null && ttsPlayer.isReading()) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							toggleSpeakerMenu();
						}
					} else {
						handled = false;
					}
					return handled;
				}
			});

			catalogueLayout = (LinearLayout) findViewById(R.id.reader_cover_content_catalogue);

			searchLayout = (LinearLayout) findViewById(R.id.reader_cover_content_search);

			batteryFilter = new IntentFilter();
			batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);

			// The jump panel's touch handlers use scrollTask, so it must exist before that panel
			// is shown.
			scrollTask = new ScrollTask();

			translator = new YoudaoTranslator(this, uiHandler);
			
			/** 跳转后可撤销 */
			revocationLayout = (FrameLayout) findViewById(R.id.reader_revocation);
			chapterTitleView = (TextView) findViewById(R.id.reader_titleorchatper);
		} else {
			Toast.makeText(getApplicationContext(), R.string.reader_open_file_error, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		AppLog.logDebug("info", "ReaderActivity--- onCreateOptionsMenu() ");
		// The menu key opens the reader's own menu when nothing else is active. Returning false
		// stops any system options menu from showing.
		if (!readerView.isAutoScrolling()
				&& catalogueLayout.getVisibility() != View.VISIBLE
				&& searchLayout.getVisibility() != View.VISIBLE
				&& !readerView.isMarkActive()) {
			toggleMenu();
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		AppLog.logDebug("info", "ReaderActivity--- onDestroy() ");
		super.onDestroy();
		// The previous crash handler is restored only if this activity's handler is still
		// installed. A handler set later elsewhere is left in place.
		if (Thread.getDefaultUncaughtExceptionHandler() == crashHandler) {
			Thread.setDefaultUncaughtExceptionHandler(previousCrashHandler);
		}
		if (readerView != null) {
			readerView.release();
			readerView.destroyDrawingCache();
		}
		if (reader != null) {
			reader.close();
		}
		if (ttsPlayer != null) {
			ttsPlayer.destroy();
		}
		// Runs last, after the view, reader and TTS player are released.
		BackupStore.saveHistory(getApplicationContext());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		AppLog.logDebug("info", "ReaderActivity--- onKeyDown() ");
		boolean handled;
		// While TTS is reading, any key other than volume stops it. Volume keys return false and
		// keep their system effect.
		if (ttsPlayer != null && ttsPlayer.isReading()) {
			if (keyCode != KeyEvent.KEYCODE_VOLUME_UP
					&& keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
				ttsPlayer.stopReading();
				handled = true;
			} else {
				handled = false;
			}
		} else if (readerView.isAutoScrolling()
				&& (keyCode == KeyEvent.KEYCODE_VOLUME_UP
						|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
			View freameItem = (View) autoReadContainer.getParent();
			if (freameItem.getVisibility() == View.VISIBLE) {
				// While the speed panel is open, volume keys go to the superclass.
				handled = super.onKeyDown(keyCode, event);
			} else {
				// Volume keys change the auto-scroll speed in steps of 0.1, clamped between 0.1
				// and 6.0, so three presses of volume up from 1.0 give 1.3. The speed is saved and
				// converted to a dp scroll step, as the speed panel does.
				ReaderView.autoReadDelay = 10;
				switch (keyCode) {
				case KeyEvent.KEYCODE_VOLUME_UP:
					readerView.autoReadSpeed += 0.1;
					if (readerView.autoReadSpeed > 6.0F) {
						readerView.autoReadSpeed = 6.0F;
						Toast.makeText(this, R.string.read_view_auto_speed_max,	Toast.LENGTH_SHORT).show();
					}
					break;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					readerView.autoReadSpeed -= 0.1;
					if (readerView.autoReadSpeed < 0.1) {
						readerView.autoReadSpeed = 0.1F;
						Toast.makeText(this, R.string.read_view_auto_speed_min, Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
				}
				AppPreferences.setAutoReadSpeed(this, readerView.autoReadSpeed);
				readerView.autoScrollStep = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, readerView.autoReadSpeed,
								getResources().getDisplayMetrics());
				readerView.invalidate();
				handled = true;
			}
		} else if (reader.config.useVolumeKey && keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// 没有打开菜单、搜索或选择时才翻页
			if (coverView.getVisibility() != View.VISIBLE && searchLayout.getVisibility() != View.VISIBLE && !readerView.isMarkActive()) {
				// On the first page a text reader may still move back through goPrevChapter(). The
				// toast appears only when that fails or the reader is not a TextPageView.
				if (reader.isFirstPage()) {
					if (reader instanceof TextPageView) {
						boolean success = ((TextPageView) reader).goPrevChapter();
						if (!success) {
							Toast.makeText(this, R.string.read_view_is_the_first_page, Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(this, R.string.read_view_is_the_first_page, Toast.LENGTH_SHORT).show();
					}
				} else {
					readerView.turnPage(reader, -1);
					readerView.gotoPage(-1);
				}
			}
			// In this branch the key is consumed even when an overlay blocks the page turn, so
			// volume-up does not reach the system.
			handled = true;
		} else if (reader.config.useVolumeKey && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			// 没有打开菜单、搜索或选择时才翻页
			if (coverView.getVisibility() != View.VISIBLE && searchLayout.getVisibility() != View.VISIBLE && !readerView.isMarkActive()) {
				if (reader.isLastPage()) {
					if (reader instanceof TextPageView) {
						boolean success = ((TextPageView) reader).goNextChapter();
						if (!success) {
							Toast.makeText(this, R.string.read_view_is_the_last_page, Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(this, R.string.read_view_is_the_last_page, Toast.LENGTH_SHORT).show();
					}
				} else {
					readerView.turnPage(reader, 1);
					readerView.gotoPage(1);
				}
			}
			handled = true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
				|| keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			// D-pad and space keys turn pages without checking overlays and do not cross chapter
			// boundaries.
			if (reader.isFirstPage()) {
				Toast.makeText(this, R.string.read_view_is_the_first_page, Toast.LENGTH_SHORT).show();
			} else {
				readerView.turnPage(reader, -1);
				readerView.gotoPage(-1);
			}
			handled = true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
				|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN
				|| keyCode == KeyEvent.KEYCODE_SPACE) {
			if (reader.isLastPage()) {
				Toast.makeText(this, R.string.read_view_is_the_last_page, Toast.LENGTH_SHORT).show();
			} else {
				readerView.turnPage(reader, 1);
				readerView.gotoPage(1);
			}
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Matching key-ups are consumed only when a TTS player exists and is not reading. With no
		// player they go to the superclass.
		boolean handled = false;
		if (ttsPlayer != null && !ttsPlayer.isReading()) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
					|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
					|| keyCode == KeyEvent.KEYCODE_DPAD_LEFT
					|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
					|| keyCode == KeyEvent.KEYCODE_DPAD_UP
					|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN
					|| keyCode == KeyEvent.KEYCODE_SPACE) {
				handled = true;
			}
		}
		return handled ? true : super.onKeyUp(keyCode, event);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		AppLog.logDebug("info", "ReaderActivity--- onLowMemory() ");
		// Saves progress by the same originalSession and shelfConfirmed rule as onPause.
		if (reader != null) {
			reader.setLandscape(false);
			if (originalSession != null) {
				originalSession.saveReadingProgress(reader);
				if (shelfConfirmed) {
					reader.saveHistory();
				}
			} else {
				reader.saveHistory();
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the tab underline in step with swipes. isChapterTab changes only through the label
		// clicks.
		updateTabLabels(position);
	}

	@Override
	protected void onPause() {
		AppLog.logDebug("info", "ReaderActivity--- onPause() ");
		super.onPause();
		// Pausing stops auto-scroll and closes its speed panel if it is open.
		if (readerView.isAutoScrolling()) {
			readerView.restoreAnimation();
			View freameItem = (View) autoReadContainer.getParent();
			if (freameItem.getVisibility() == View.VISIBLE) {
				freameItem.setVisibility(View.GONE);
				ReaderView.autoReading = false;
			}
		}
		if (reader != null) {
			reader.setLandscape(false);
			if (originalSession != null) {
				originalSession.saveReadingProgress(reader);
				if (shelfConfirmed) {
					reader.saveHistory();
				}
			} else {
				reader.saveHistory();
			}
		}

		if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			reader.setLandscape(false);
		}
		// Undoes what onStart and onResume set up: the read-time ticks, the battery receiver, the
		// SD-card monitor registration and the idle checks.
		uiHandler.removeMessages(MSG_READ_TIME);
		AppLog.logVerbose("取消了阅读时间消息");
		unregisterReceiver(batteryReceiver);
		SdcardStatusMonitor.getInstance().unregister(getApplicationContext());
		// Clearing the keep-on flag lets the screen sleep while the activity is paused.
		setKeepScreenOn(false);
		idleTicks = 0;
		uiHandler.removeMessages(MSG_IDLE_CHECK);
		
		if (voiceDetector != null) {
			voiceDetector.stop();
		}
		isResumed = false;
	}

	@Override
	protected void onResume() {
		AppLog.logDebug("info", "ReaderActivity--- onResume() ");
		super.onResume();

		// Registers for battery updates and checks storage at once, so the SD-card dialog is shown
		// or dismissed on each resume.
		registerReceiver(batteryReceiver, batteryFilter);
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			onSdcardStatusChanged(false);
		} else {
			onSdcardStatusChanged(true);
		}

		setKeepScreenOn(true);
		idleTicks = 0;
		// The first idle check comes after 2 seconds. The handler then repeats it every 5 seconds.
		uiHandler.sendEmptyMessageDelayed(MSG_IDLE_CHECK, 2000);

		if (voiceDetector != null) {
			voiceDetector.start();
		}
		isResumed = true;
		if (ttsPlayer != null && !ttsPlayer.isReading() && ttsPlayer.needsRefresh) {
			ttsPlayer.scrollToCurrent();
		}
	}

	@Override
	public void onSdcardStatusChanged(boolean mounted) {
		// The dialog is built once. While storage is unmounted it cannot be cancelled, and its
		// button saves progress and opens the home screen.
		if (sdcardDialog == null) {
			BaseDialog.Builder builder = new BaseDialog.Builder(this);
			builder.setTitle(R.string.sdcard_unmounted).setRightButton(R.string.quit_force,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (originalSession != null) {
								originalSession.saveReadingProgress(reader);
								if (shelfConfirmed) {
									reader.saveHistory();
								}
							} else {
								reader.saveHistory();
							}
							Intent home = new Intent(Intent.ACTION_MAIN);
							home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							home.addCategory(Intent.CATEGORY_HOME);
							startActivity(home);
						}
					});
			sdcardDialog = builder.create();
		}
		if (!mounted) {
			if (!sdcardDialog.isShowing()) {
				sdcardDialog.setCancelable(false);
				sdcardDialog.show();
			}
		} else if (sdcardDialog.isShowing()) {
			sdcardDialog.setCancelable(true);
			sdcardDialog.dismiss();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Attaches the reader to the view before progress is saved.
		readerView.attach(reader, this);
		if (originalSession != null) {
			originalSession.saveReadingProgress(reader);
			if (shelfConfirmed) {
				reader.saveHistory();
			}
		} else {
			reader.saveHistory();
		}

		if (isControlsHidden()) {
			keyboardLight.turnOff();
		} else {
			keyboardLight.turnOn();
		}
		// 刷新屏幕亮度
		if (config.brightness >= 0) {
			setScreenBrightness(config.brightness);
		}

		// Reading time starts counting 3 seconds after start. MSG_READ_TIME then repeats every
		// minute until onPause removes it.
		uiHandler.sendEmptyMessageDelayed(MSG_READ_TIME, 3 * 1000);
		AppLog.logDebug("添加了阅读时间消息 ");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	/** 更多设置 */
	protected void addMoreItem() {
		RelativeLayout childItem = (RelativeLayout) inflater.inflate(R.layout.reader_bar_item, null);
		((ImageView) childItem.findViewById(R.id.reader_bar_item_icon))
				.setImageResource(R.drawable.reader_bottombar_more);
		ThemeManager.applyImageFilter((ImageView) childItem
				.findViewById(R.id.reader_bar_item_icon));
		((TextView) childItem.findViewById(R.id.reader_bar_item_tip)).setText("更多");
		childItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				StatHelper.recordEvent(ReaderActivity.this, "1011",
						"custom_setting", 1);
				// Saves progress before leaving. For an original-source session the current
				// chapter id is also stored on the book. Then the activity finishes and opens
				// custom settings with fromReader set to true.
				if (originalSession != null) {
					book.setExtra(originalSession.currentChapterId);
					originalSession.saveReadingProgress(reader);
					if (shelfConfirmed) {
						reader.saveHistory();
					}
				} else {
					reader.saveHistory();
				}
				finish();
				// 进入自定义设置
				Intent intent = new Intent(
						getApplicationContext(), CustomActivity.class);
				intent.putExtra("fromReader", true);
				startActivity(intent);
			}
		});
		barItems.add(childItem);
	}

	/** 主题菜单项 */
	protected void addThemeItem() {
		RelativeLayout childItem = (RelativeLayout) inflater.inflate(
				R.layout.reader_bar_item, null);
		((ImageView) childItem.findViewById(R.id.reader_bar_item_icon))
				.setImageResource(R.drawable.reader_bottombar_theme);
		ThemeManager.applyImageFilter((ImageView) childItem
				.findViewById(R.id.reader_bar_item_icon));
		((TextView) childItem.findViewById(R.id.reader_bar_item_tip))
				.setText("主题");

		childItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 关闭底部工具条
				bottomBarContainer.setVisibility(View.INVISIBLE);
				// 数据统计—背景
				StatHelper.recordEvent(ReaderActivity.this, "1007","bg_set",1);
				showThemePanel();
				hideAuxiliaryButtons();
			}
		});
		barItems.add(childItem);
	}

	/** 旋转屏幕菜单项 */
	protected void addRotateItem() {
		RelativeLayout childItem;
		childItem = (RelativeLayout) inflater.inflate(
				R.layout.reader_bar_item, null);
		((ImageView) childItem.findViewById(R.id.reader_bar_item_icon))
				.setImageResource(R.drawable.reader_bottombar_around);
		ThemeManager.applyImageFilter((ImageView) childItem
				.findViewById(R.id.reader_bar_item_icon));
		((TextView) childItem.findViewById(R.id.reader_bar_item_tip))
				.setText("旋转");

		childItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				StatHelper.recordEvent(ReaderActivity.this, "1006", "around_", 1);
				// Closes the menu without animation first. The orientation flips between portrait
				// and landscape only, so any other stored value becomes landscape. The new value
				// is saved and requested.
				toggleMenuPanel(false);
				if (config.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
					config.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				} else {
					config.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				}
				AppPreferences.setScreenOrientation(ReaderActivity.this,
						config.screenOrientation);
				setRequestedOrientation(config.screenOrientation);
				readerView.initDrawables();
			}
		});

		barItems.add(childItem);
	}

	/** 翻译菜单项 */
	protected void addTranslateItem() {
		RelativeLayout childItem = (RelativeLayout) inflater.inflate(
				R.layout.reader_bar_item, null);
		((ImageView) childItem.findViewById(R.id.reader_bar_item_icon))
				.setImageResource(R.drawable.reader_bottombar_translate);
		ThemeManager.applyImageFilter((ImageView) childItem
				.findViewById(R.id.reader_bar_item_icon));
		((TextView) childItem.findViewById(R.id.reader_bar_item_tip))
				.setText("翻译");

		childItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Enters mark mode with translation on, closes the menu and shows an empty
				// translation panel.
				refreshReader(true, true);	
				toggleMenuPanel(false);
				translationLayout.setVisibility(View.VISIBLE);
				((TextView) translationLayout
						.findViewById(R.id.reader_translation_result))
						.setText("");
				
				// The hint appears once. The flag is cleared and saved before the show animation
				// starts, and tapping the hint plays its hide animation and then sets it GONE.
				if (config.showSelectHint) {
					config.showSelectHint = !config.showSelectHint;
					AppPreferences.setShowSelectHint(ReaderActivity.this,
							config.showSelectHint);
					final View hintLayout = findViewById(R.id.reader_select_hint);
					hintLayout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Animation animation = AnimationUtils.loadAnimation(
									getApplicationContext(),
									R.anim.reader_hint_hide);
							animation
									.setAnimationListener(new AnimationListener() {
										@Override
										public void onAnimationStart(
												Animation animation) {
										}

										@Override
										public void onAnimationRepeat(
												Animation animation) {
										}

										@Override
										public void onAnimationEnd(
												Animation animation) {
											hintLayout
													.setVisibility(View.GONE);
										}
									});
							hintLayout.startAnimation(animation);
						}
					});
					Animation animation = AnimationUtils.loadAnimation(
							getApplicationContext(), R.anim.reader_hint_show);
					animation.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							hintLayout.setVisibility(View.VISIBLE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
						}
					});
					hintLayout.startAnimation(animation);
				}
			}
		});
		barItems.add(childItem);
		// The translation panel's buttons are bound when this item is created.
		initTranslationPanel();
	}

	@Override
	public void setViewColor() {
	}

	/** 选取菜单项 */
	protected void addSelectItem() {
		RelativeLayout childItem;
		childItem = (RelativeLayout) inflater.inflate(
				R.layout.reader_bar_item, null);
		((ImageView) childItem.findViewById(R.id.reader_bar_item_icon))
				.setImageResource(R.drawable.reader_bottombar_selected);
		ThemeManager.applyImageFilter((ImageView) childItem
				.findViewById(R.id.reader_bar_item_icon));
		((TextView) childItem.findViewById(R.id.reader_bar_item_tip))
				.setText("选取");

		childItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Enters mark mode without translation, closes the menu and shows the selection
				// panel, which is bound when this item is added.
				refreshReader(true, false);
				toggleMenuPanel(false);
				selectActionLayout.setVisibility(View.VISIBLE);
				if (config.showSelectHint) {
					config.showSelectHint = !config.showSelectHint;
					AppPreferences.setShowSelectHint(ReaderActivity.this,	config.showSelectHint);
					final View hintLayout = findViewById(R.id.reader_select_hint);
					hintLayout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),	R.anim.reader_hint_hide);
							animation.setAnimationListener(new AnimationListener() {
										@Override
										public void onAnimationStart(Animation animation) {
										}

										@Override
										public void onAnimationRepeat(Animation animation) {
										}

										@Override
										public void onAnimationEnd(Animation animation) {
											hintLayout.setVisibility(View.GONE);
										}
									});
							hintLayout.startAnimation(animation);
						}
					});

					Animation animation = AnimationUtils.loadAnimation(
							getApplicationContext(), R.anim.reader_hint_show);
					animation.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							hintLayout.setVisibility(View.VISIBLE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
						}
					});
					hintLayout.startAnimation(animation);
				}
			}
		});
		barItems.add(childItem);
		// Binding here means selectActionLayout is non-null before this item can be clicked.
		initSelectActionPanel();
	}

	/** 亮度菜单项 */
	protected void addBrightnessItem() {
		RelativeLayout childItem;
		childItem = (RelativeLayout) inflater.inflate(
				R.layout.reader_bar_item, null);
		((ImageView) childItem.findViewById(R.id.reader_bar_item_icon))
				.setImageResource(R.drawable.reader_bottombar_light);
		ThemeManager.applyImageFilter((ImageView) childItem
				.findViewById(R.id.reader_bar_item_icon));
		((TextView) childItem.findViewById(R.id.reader_bar_item_tip))
				.setText("亮度");

		childItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 关闭底部工具条
				bottomBarContainer.setVisibility(View.INVISIBLE);
				// 数据统计—亮度
				StatHelper.recordEvent(ReaderActivity.this, "1004", "light", 1);
				showBrightnessPanel();
				hideAuxiliaryButtons();
			}
		});
		barItems.add(childItem);
	}

	/** 夜间与日间模式的切换菜单项 */
	protected void addNightItem() {
		RelativeLayout childItem;
		childItem = (RelativeLayout) inflater.inflate(
				R.layout.reader_bar_item, null);
		if (config.currentTheme.name.equals("night")) {
			((ImageView) childItem.findViewById(R.id.reader_bar_item_icon))
					.setImageResource(R.drawable.reader_bottombar_sun);
		} else {
			((ImageView) childItem.findViewById(R.id.reader_bar_item_icon))
					.setImageResource(R.drawable.reader_bottombar_moon);
		}

		childItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				StatHelper.recordEvent(ReaderActivity.this, "1003", "night", 1);
				// Same switch as the night button, but the icon is changed on this bar item and no
				// image filter is reapplied.
				if (!config.currentTheme.name.equals("night")) {
					ArrayList<ThemeBean> themes = ThemeBean
							.getAllThemes(getApplicationContext(), true);
					for (ThemeBean t : themes) {
						if ("night".equals(t.name)) {
							config.currentTheme.setThemeBean(t);
							AppPreferences.saveCurrentTheme(
									getApplicationContext(), t);
							break;
						}
					}
					ThemeManager.nightMode = true;
					AppPreferences.setNight(ReaderActivity.this,
							ThemeManager.nightMode);
					ThemeManager.initColors(ReaderActivity.this);
					((ImageView) v.findViewById(R.id.reader_bar_item_icon))
							.setImageResource(R.drawable.reader_bottombar_sun);
				} else {
					ArrayList<ThemeBean> themes = ThemeBean
							.getAllThemes(getApplicationContext(), true);
					for (ThemeBean t : themes) {
						if (config.useThemeName.equals(t.name)) {
							config.currentTheme.setThemeBean(t);
							AppPreferences.saveCurrentTheme(
									getApplicationContext(), t);
							break;
						}
					}
					ThemeManager.nightMode = false;
					AppPreferences.setNight(ReaderActivity.this,
							ThemeManager.nightMode);
					ThemeManager.initColors(ReaderActivity.this);
					((ImageView) v.findViewById(R.id.reader_bar_item_icon))
							.setImageResource(R.drawable.reader_bottombar_moon);
				}
				readerView.calcCurlPoints();
				readerView.initDrawables();
				toggleMenu();
			}
		});
		barItems.add(childItem);
	}

	/** 听书菜单项 */
	protected void addListenItem() {
		RelativeLayout childItem;
		childItem = (RelativeLayout) inflater.inflate(
				R.layout.reader_bar_item, null);
		((ImageView) childItem.findViewById(R.id.reader_bar_item_icon))
				.setImageResource(R.drawable.reader_bottombar_listen);
		ThemeManager.applyImageFilter((ImageView) childItem
				.findViewById(R.id.reader_bar_item_icon));
		((TextView) childItem.findViewById(R.id.reader_bar_item_tip))
				.setText("听书");
		childItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With the speech service installed, text marking is enabled and reading starts.
				// Otherwise a dialog offers to open the component download address that
				// SpeechUtility provides, and the menu closes either way.
				if (TtsController.isServiceInstalled()) {
					StatHelper.recordEvent(ReaderActivity.this, "1010","listen_book",	1);
					readerView.setMarkText(true);
					ttsPlayer.startReading();
					toggleMenu();
				} else {
					// 语音服务未安装，提示下载
					BaseDialog.Builder builder = new BaseDialog.Builder(
							ReaderActivity.this);
					builder.setTitle(getString(
							R.string.tts_download_title));
					builder.setMessage(getString(
							R.string.tts_download_message));
					builder.setLeftButton(getString(R.string.tts_download),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									Uri uri = Uri
											.parse(SpeechUtility.getUtility()
													.getComponentUrl());
									Intent intent = new Intent(
											Intent.ACTION_VIEW, uri);
									startActivity(intent);
								}
							});

					builder.setRightButton(getString(android.R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.create().show();

					toggleMenu();
				}
			}
		});
		barItems.add(childItem);
	}

	/** 跳转菜单项 */
	protected void addJumpItem() {
		RelativeLayout childItem;
		childItem = (RelativeLayout) inflater.inflate(
				R.layout.reader_bar_item, null);
		((ImageView) childItem.findViewById(R.id.reader_bar_item_icon))
				.setImageResource(R.drawable.reader_bottombar_turnto);
		ThemeManager.applyImageFilter((ImageView) childItem
				.findViewById(R.id.reader_bar_item_icon));
		((TextView) childItem.findViewById(R.id.reader_bar_item_tip))
				.setText("跳转");

		childItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 关闭底部工具条
				bottomBarContainer.setVisibility(View.INVISIBLE);
				// 数据统计—跳转
				StatHelper.recordEvent(ReaderActivity.this, "1002","jump",1);
				showJumpPanel();
				hideAuxiliaryButtons();
			}
		});
		barItems.add(childItem);
	}

	/**
	 * 找到当前阅读定位相邻的两个章节标记点，并显示当前章节名；没有章节时返回空
	 * 
	 * @return
	 */
	MarkPointBean[] findNeighborMarks() {
		// The current chapter is located one of three ways. Store books match store chapter ids
		// against bookInfo.cId, and original-source books match createTime against
		// currentChapterId. Other books compare mark offsets with the reader position. Index 0
		// gives no previous chapter, and the last index gives no next one. With a single chapter,
		// neither neighbour is set.
		int titleIndex = 0;
		MarkPointBean[] neighborMarks = new MarkPointBean[2];
		String path = book.getFilePath();
		MarkPointBean[] marks = null;
		if (marks == null) {
			marks = ChapterPointStore.loadChapters(path);
		}

		if (marks != null && marks.length > 0) {
			// Store chapter ids are fetched when not cached. The index found in chapters is then
			// used directly on marks, so the two arrays are read in the same order.
			if (book.getType() == FormatType.KUAIKAN) {
				if (chapters == null) {
					// 在线获取章节列表
					chapters = AkBookService.chapterListGet(this,
							bookInfo.bookId, 3);
				}
				if (chapters != null && chapters.length > 0) {
					for (int i = 0, length = chapters.length; i < length; i++) {
						if (chapters[i].chapterId.equals(bookInfo.cId)) {
							// 相邻两个章节标记
							if (i < marks.length - 1 && i > 0) {
								neighborMarks[0] = marks[i - 1];
								neighborMarks[1] = marks[i + 1];
							} else if (i == 0 && i < marks.length - 1) {
								neighborMarks[0] = null;
								neighborMarks[1] = marks[i + 1];
							} else if (i == marks.length - 1 && i > 0) {
								neighborMarks[0] = marks[i - 1];
								neighborMarks[1] = null;
							}
							if (marks[i].describe.length() < 5) {
								chapterTitleView.setGravity(Gravity.CENTER);
							} else {
								chapterTitleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
							}
							chapterTitleView.setText(marks[i].describe);
							break;
						}
					}
				}
			} else if (book.getType() != FormatType.ORIGINAL) {
				int position = reader.getCurrentPosition();
				for (int i = 0; i < marks.length; i++) {
					if (marks[i].offset == position) {
						if (i < marks.length - 1 && i > 0) {
							neighborMarks[0] = marks[i - 1];
							neighborMarks[1] = marks[i + 1];
						} else if (i == 0 && i < marks.length - 1) {
							neighborMarks[0] = null;
							neighborMarks[1] = marks[i + 1];
						} else if (i == marks.length - 1 && i > 0) {
							neighborMarks[0] = marks[i - 1];
							neighborMarks[1] = null;
						}
						if (marks[i].describe.length() < 5) {
							chapterTitleView.setGravity(Gravity.CENTER);
						} else {
							chapterTitleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
						}
						chapterTitleView.setText(marks[i].describe);
						break;
					}
					// The position falls inside chapter i-1, so the neighbours are i-2 and i.
					// Offsets 0, 1000 and 5000 with position 3000 give i=2: the title comes from
					// index 1, the previous mark is index 0 and the next is index 2. A position
					// past the last mark ends the loop with nothing set.
					if (marks[i].offset > position) {
						// 当前位置在上一个章节中
						if ((i - 1) < marks.length - 1 && (i - 1) > 0) {
							neighborMarks[0] = marks[i - 2];
							neighborMarks[1] = marks[i];
						} else if ((i - 1) == 0 && (i - 1) < marks.length - 1) {
							neighborMarks[0] = null;
							neighborMarks[1] = marks[i];
						} else if ((i - 1) == marks.length - 1 && (i - 1) > 0) {
							neighborMarks[0] = marks[i - 2];
							neighborMarks[1] = null;
						}
						if (i - 1 > 0) {
							titleIndex = i - 1;
						}
						if (marks[titleIndex].describe.length() < 5) {
							chapterTitleView.setGravity(Gravity.CENTER);
						} else {
							chapterTitleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
						}
						chapterTitleView.setText(marks[titleIndex].describe);
						break;
					}
				}
			} else {
				if (marks == null) {
					marks = ChapterPointStore.loadChapters(book.getFilePath());
				}
				if (marks != null && marks.length > 0) {
					for (int i = 0, length = marks.length; i < length; i++) {
						if (marks[i].createTime == Long
								.valueOf(originalSession.currentChapterId)
								.longValue()) {
							if (i < marks.length - 1 && i > 0) {
								neighborMarks[0] = marks[i - 1];
								neighborMarks[1] = marks[i + 1];
							} else if (i == 0 && i < marks.length - 1) {
								neighborMarks[0] = null;
								neighborMarks[1] = marks[i + 1];
							} else if (i == marks.length - 1 && i > 0) {
								neighborMarks[0] = marks[i - 1];
								neighborMarks[1] = null;
							}
							if (marks[i].describe.length() < 5) {
								chapterTitleView.setGravity(Gravity.CENTER);
							} else {
								chapterTitleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
							}
							chapterTitleView.setText(marks[i].describe);
							break;
						}
					}
				}
			}
		} else {
			// Without chapters the title falls back to the book name, and null is returned.
			// Callers read null as no chapter navigation.
			if (marks == null && chapterPanelEnabled) {
				neighborMarks = null;
			}
			// 没有章节时显示书名
			if (book.getBookName().length() < 5) {
				chapterTitleView.setGravity(Gravity.CENTER);
			} else {
				chapterTitleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			}
			chapterTitleView.setText(book.getBookName());
			neighborMarks = null;
		}
		return neighborMarks;
	}

	/** 显示主题面板 */
	protected void showThemePanel() {
		showControlContainer();
		showImmersiveSystemUi();
		LinearLayout themeLayout = (LinearLayout) inflater.inflate(
				R.layout.reader_control_themes, null);
		Drawable bgDrawable = ResManager.createColorDrawable(Color.parseColor("#333333"));
		GridView themeGrid = (GridView) themeLayout.findViewById(R.id.themesGridview);
		// Landscape shows 6 theme columns, any other orientation 4.
		if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			themeGrid.setNumColumns(6);
		} else {
			themeGrid.setNumColumns(4);
		}
		themeLayout.setBackgroundDrawable(bgDrawable);
		controlContainer.addView(themeLayout);
		final ArrayList<ThemeBean> themes = ThemeBean.getAllThemes(this, false);
		themeGrid.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return themes.size();
			}

			@Override
			public Object getItem(int position) {
				return themes.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				ImageView imageView;
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.reader_control_themes_item, null);
					imageView = (ImageView) convertView.findViewById(R.id.imageview);
					convertView.setTag(imageView);
				} else {
					imageView = (ImageView) convertView.getTag();
				}
				ThemeBean theme = themes.get(position);
				// An image theme falls back to its colour when the image cannot be loaded.
				if (theme.bgUsedImage && !TextUtils.isEmpty(theme.bgImageName)) {
					Drawable themeDrawable = ResManager.loadDrawableFromPath(ReaderActivity.this, theme.bgImageName,
							theme.bgImageTiled);
					if (themeDrawable != null) {
						imageView.setBackgroundDrawable(themeDrawable);
					} else {
						imageView.setBackgroundColor(theme.bgColor);
					}
				} else {
					imageView.setBackgroundColor(theme.bgColor);
				}
				// The selection mark is drawn only on the theme whose name matches the current
				// one.
				if (theme.name.equals(config.currentTheme.name)) {
					imageView.setImageResource(R.drawable.reader_bottom_themeselect);
				} else {
					imageView.setImageBitmap(null);
				}
				final ImageView selectedView = imageView;
				((RelativeLayout) imageView.getParent()).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Selecting a theme sets both the current theme and useThemeName, which
						// the night toggle restores when leaving night mode. notifyDataSetChanged
						// redraws the grid, so only the new theme keeps the mark.
						selectedView.setImageResource(R.drawable.reader_bottom_themeselect);
						config.currentTheme.setThemeBean(themes.get(position));
						config.useThemeName = themes.get(position).name;
						AppPreferences.saveCurrentTheme(getApplicationContext(), themes.get(position));
						readerView.calcCurlPoints();
						readerView.initDrawables();
						notifyDataSetChanged();
					}
				});
				return convertView;
			}
		});
		playControlAnimation();
	}

	/** 搜索结果 */
	public class SearchResult {
		/**
		 * offset is the text position of the match, and prefix holds the formatted percentage
		 * shown before the keyword.
		 */
		public int offset = 0;
		public String prefix = "";
		public String keyword = "";
	}

	/** 搜索结果列表的适配器 */
	private class SearchResultAdapter extends BaseAdapter {
		/**
		 * Results pass through two lists. onMatch appends to pending under its lock, and results
		 * is what the list displays. notifyDataSetChanged moves pending into results before
		 * refreshing.
		 */
		public ArrayList<SearchResult> results = null;
		/** 还没有显示的结果 */
		public ArrayList<SearchResult> pending = null;
		public String keyword = "";
		public boolean searching = false;

		public SearchResultAdapter(Context context) {
			results = new ArrayList<SearchResult>(100);
			pending = new ArrayList<SearchResult>(5);
		}

		public SearchResult getResultAt(int position) {
			// Positions out of range, such as the footer row, return null.
			return position >= 0 && position < getCount() ? results.get(position) : null;
		}

		public void clearResults() {
			if (results != null) {
				results.clear();
			}
			if (pending != null) {
				synchronized (pending) {
					pending.clear();
				}
			}
		}

		/** 添加一个结果，攒够5个时返回true */
		public boolean addPendingResult(SearchResult result) {
			synchronized (pending) {
				pending.add(result);
				// Returns true on the fifth add and on every add after it until a flush, so each
				// full batch triggers a refresh.
				return pending.size() >= 5;
			}
		}

		@Override
		public int getCount() {
			return results.size();
		}

		@Override
		public Object getItem(int position) {
			return getResultAt(position);
		}

		@Override
		public long getItemId(int position) {
			return 0L;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			TextView textView;
			if (convertView == null) {
				view = new TextView(ReaderActivity.this);
				textView = (TextView) view;
				textView.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0F,
						getResources().getDisplayMetrics()),
						(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0F, getResources().getDisplayMetrics()),
						(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0F, getResources().getDisplayMetrics()),
						(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0F, getResources().getDisplayMetrics()));
				textView.setLineSpacing(1.32F, 1.32F);
				textView.setTextColor(Color.parseColor("#CCCCCC"));
				view.setTag(textView);
			} else {
				textView = (TextView) convertView.getTag();
				view = convertView;
			}
			SearchResult result = getResultAt(position);
			if (result != null) {
				// 高亮关键字
				SpannableStringBuilder builder = new SpannableStringBuilder(result.prefix + result.keyword);
				// The highlight starts after the prefix and spans the adapter's current keyword
				// length. With a 10-character prefix and the keyword "sea", characters 10 to 13
				// are coloured.
				builder.setSpan(new ForegroundColorSpan(0xFFFF6600), result.prefix.length(),
						result.prefix.length() + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				textView.setText(builder);
			}
			return view;
		}

		@Override
		public void notifyDataSetChanged() {
			// Takes the same lock as addPendingResult and clearResults before moving pending items
			// into results.
			synchronized (pending) {
				if (pending.size() > 0) {
					results.addAll(pending);
					pending.clear();
				}
			}
			super.notifyDataSetChanged();
		}
	}

	/** 书签列表的适配器 */
	private class BookmarkAdapter extends BaseAdapter {
		/**
		 * Loaded from MarkPointStore when the adapter is built and again after each delete. A null
		 * load becomes an empty array.
		 */
		public MarkPointBean[] bookmarks = null;
		private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

		public BookmarkAdapter(Context context) {
			bookmarks = MarkPointStore.loadMarks(book.getFilePath());
			if (bookmarks == null) {
				bookmarks = new MarkPointBean[0];
			}
		}

		public MarkPointBean getBookmarkAt(int position) {
			return position >= 0 && position < getCount() ? bookmarks[position] : null;
		}

		@Override
		public int getCount() {
			// getCount also switches the empty-state cover, so every list refresh updates it.
			if (bookmarks == null) {
				bookmarks = new MarkPointBean[0];
			}
			if (bookmarks.length <= 0) {
				bookmarkCover.setVisibility(View.VISIBLE);
			} else {
				bookmarkCover.setVisibility(View.GONE);
			}
			return bookmarks.length;
		}

		@Override
		public Object getItem(int position) {
			return getBookmarkAt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BookmarkHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.reader_bookmark_item, null);
				holder = new BookmarkHolder();
				holder.percentText = (TextView) convertView.findViewById(R.id.reader_bookmark_item_percent);
				holder.timeText = (TextView) convertView.findViewById(R.id.reader_bookmark_item_time);
				holder.contentText = (TextView) convertView.findViewById(R.id.reader_bookmark_item_content);
				holder.deleteButton = (ImageView) convertView.findViewById(R.id.reader_bookmark_item_delete);
				convertView.setTag(holder);
			} else {
				holder = (BookmarkHolder) convertView.getTag();
			}
			final MarkPointBean bookmark = getBookmarkAt(position);
			AppLog.logVerbose(TAG, "temp:" + bookmark);
			if (bookmark != null) {
				// Online-store bookmarks always show a fixed percentage. Other books show
				// hundredths of a percent of reader.getTextLength().
				String percent = book.getFilePath().endsWith(".aikan") ? "10% "
						: TextUtils2.formatHundredths(bookmark.offset * 10000L / reader.getTextLength()) + "% ";
				holder.percentText.setText(percent);
				// days is 0 or less for today, shown as the today label plus HH:mm. From 1 to 9 it
				// shows the count and the time, and above 9 a fixed long-ago label. A bookmark
				// from three UTC days ago shows 3 with its time.
				long days = daysBetween(bookmark.createTime, System.currentTimeMillis());
				String time = days <= 0L
						? getString(R.string.read_view_chapter_bookmark_today) + "  "
								+ timeFormat.format(new Date(bookmark.createTime))
						: days > 9L
								? getString(R.string.read_view_chapter_bookmark_long_time_age)
								: days + getString(R.string.read_view_chapter_bookmark_time)
										+ "  " + timeFormat.format(new Date(bookmark.createTime));
				holder.timeText.setText(time);
				holder.deleteButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Removes the mark, then reloads the array before refreshing the list.
						MarkPointStore.removeMark(reader.getPath(), bookmark);
						bookmarks = MarkPointStore.loadMarks(book.getFilePath());
						notifyDataSetChanged();
					}
				});
				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (book.getFilePath().endsWith(".aikan")) {
							if (bookmark != null) {
								if (bookService != null && bookInfo != null) {
									// A 13-digit value gets the notice toast instead of opening.
									// Any other value is taken as a chapter id, stored in
									// bookInfo.cId, and the chapter file is reopened at offset 0.
									String chapterId = String.valueOf(bookmark.createTime);
									// 旧版本的书签保存的是时间戳
									if (chapterId != null && chapterId.length() == 13) {
										Toast.makeText(getApplicationContext(),
												"由于书城调整，不支持老版本书签数据，请重新添加书签，对此带来的不便我们深感歉意。",
												Toast.LENGTH_SHORT).show();
									} else {
										bookInfo.cId = chapterId;
										toggleCatalogue();
										openFile(AppPaths.TEMP_DIR + bookInfo.bookId + ".aikan", 0);
										AppLog.logVerbose(TAG, "chapter is not null" + String.valueOf(bookmark));
									}
								} else {
									AppLog.logVerbose(TAG, "chapter is null");
									openBookmark(bookmark);
									toggleCatalogue();
									readerView.initDrawables();
								}
							}
						} else if (book.getFilePath().endsWith(".origi")) {
							if (originalSession != null) {
								String chapterId = String.valueOf(bookmark.createTime);
								if (chapterId != null && chapterId.length() == 13) {
									Toast.makeText(getApplicationContext(),
											"意外的错误", Toast.LENGTH_SHORT).show();
								} else {
									originalSession.currentChapterId = chapterId;
									toggleCatalogue();
									reopenOriginal(AppPaths.TEMP_DIR + originalSession.bookId + ".origi", bookmark.offset);
									AppLog.logVerbose(TAG, "chapter is not null" + String.valueOf(bookmark));
								}
							} else {
								AppLog.logVerbose(TAG, "chapter is null");
								openBookmark(bookmark);
								toggleCatalogue();
								readerView.initDrawables();
							}
						} else {
							// Local books move inside the current text to the bookmark offset,
							// then prefetch and redraw.
							reader.setPosition(bookmark.offset);
							reader.prefetch();
							toggleCatalogue();
							readerView.initDrawables();
						}
					}
				});
				holder.contentText.setText(bookmark.describe);
			}
			return convertView;
		}

		private class BookmarkHolder {
			TextView percentText;
			TextView timeText;
			TextView contentText;
			ImageView deleteButton;
		}
	}

	/** 目录列表的适配器 */
	private class ChapterAdapter extends BaseAdapter {
		/**
		 * Reloaded from the store whenever it is null, which is how the list picks up chapters
		 * after a parse.
		 */
		public MarkPointBean[] chapterMarks = null;
		/** 是否已经定位到当前章节 */
		private boolean positioned = false;
		/** 当前章节的序号 */
		private int currentIndex = -1;

		public ChapterAdapter(Context context) {
			chapterMarks = ChapterPointStore.loadChapters(book.getFilePath());
			positioned = false;
		}

		public MarkPointBean getChapterAt(int position) {
			return position >= 0 && position < getCount() ? chapterMarks[position] : null;
		}

		/**
		 * Apart from counting, the first call that finds chapters positions the list on the
		 * current chapter and sets currentIndex, which getView highlights. positioned stops this
		 * from running again.
		 */
		@Override
		public int getCount() {
			int count = 0;
			final String path = book.getFilePath();
			if (chapterMarks == null) {
				chapterMarks = ChapterPointStore.loadChapters(path);
			}
			if (chapterMarks != null && chapterMarks.length > 0) {
				if (!positioned) {
					chapterCover.setVisibility(View.GONE);
					if (book.getType() == FormatType.KUAIKAN) {
						currentIndex = -1;
						if (chapters == null) {
							chapters = AkBookService.chapterListGet(ReaderActivity.this,
									bookInfo.bookId, 3);
						}
						if (chapters != null && chapters.length > 0) {
							int length = chapters.length;
							for (int i = 0; currentIndex == -1 && i < length; i++) {
								if (chapters[i].chapterId.equals(bookInfo.cId)) {
									currentIndex = i;
									break;
								}
							}
						}
						// Store and original-source books count as positioned only when the
						// current chapter is past index 0, so a match at index 0 is looked up
						// again on later calls.
						if (currentIndex > 0) {
							chapterListView.setSelection(currentIndex);
							positioned = true;
						}
					} else if (book.getType() != FormatType.ORIGINAL) {
						currentIndex = -1;
						int position = reader.getCurrentPosition();
						for (int i = 0; i < chapterMarks.length; i++) {
							if (chapterMarks[i].offset == position) {
								currentIndex = i <= 0 ? 0 : i;
								chapterListView.setSelection(currentIndex);
								positioned = true;
								break;
							}
							// The position lies inside a chapter. With offsets 0, 1000 and 5000
							// and position 3000, i is 2 and index 1 is selected.
							if (chapterMarks[i].offset > position) {
								if (i - 1 > 0) {
									count = i - 1;
								}
								currentIndex = count;
								chapterListView.setSelection(currentIndex);
								positioned = true;
								break;
							}
						}
					} else {
						currentIndex = -1;
						if (chapterMarks == null) {
							chapterMarks = ChapterPointStore.loadChapters(book.getFilePath());
						}
						if (chapterMarks != null && chapterMarks.length > 0) {
							int length = chapterMarks.length;
							for (; currentIndex == -1 && count < length; count++) {
								if (chapterMarks[count].createTime == Long.valueOf(originalSession.currentChapterId).longValue()) {
									currentIndex = count;
									break;
								}
							}
						}
						if (currentIndex > 0) {
							chapterListView.setSelection(currentIndex);
							positioned = true;
						}
					}
				}
				count = chapterMarks.length;
			} else if (chapterMarks == null && chapterPanelEnabled) {
				// 还没有目录，提示开始解析
				chapterCover.setVisibility(View.VISIBLE);
				((ImageView) chapterCover.findViewById(R.id.reader_chapter_image))
						.setImageResource(R.drawable.reader_miao);
				((LinearLayout) chapterCover.findViewById(R.id.reader_chapter_start_analisys))
						.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ReaderHistoryBean hisBean = HistoryManager.getRecordByPath(getApplicationContext(), path);
						// Starts the chapter parser with uiHandler and the encoding from reading
						// history. The wait dialog shown next is dismissed by the handler's
						// default case.
						new ChapterParser().start(uiHandler, path, hisBean.getEncoding());
						BaseDialog.Builder builder = new BaseDialog.Builder(ReaderActivity.this);
						builder.setMessage(getString(R.string.pleasewait));
						loadingDialog = builder.create();
						loadingDialog.show();
					}
				});
			} else {
				// An empty chapter list, or a missing one while parsing is disabled, shows the
				// cover without the start button.
				chapterCover.setVisibility(View.VISIBLE);
				((ImageView) chapterCover.findViewById(R.id.reader_chapter_image))
						.setImageResource(R.drawable.reader_sleepy);
				chapterCover.findViewById(R.id.reader_chapter_start_analisys).setVisibility(View.GONE);
				((TextView) chapterCover.findViewById(R.id.reader_chapter_hint))
						.setText(R.string.read_view_hint_chapter_3);
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			return getChapterAt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChapterHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.reader_chapter_item, null);
				holder = new ChapterHolder();
				holder.percentText = (TextView) convertView.findViewById(R.id.reader_chapter_item_percent);
				holder.contentText = (TextView) convertView.findViewById(R.id.reader_chapter_item_content);
				convertView.setTag(holder);
			} else {
				holder = (ChapterHolder) convertView.getTag();
			}
			MarkPointBean item = getChapterAt(position);
			if (item != null) {
				if (bookService != null) {
					// For store books, a chapter value of 2 is labelled "[VIP]".
					if (item.chapter == 2) {
						holder.percentText.setText("[VIP]");
					} else {
						holder.percentText.setText("");
					}
				} else if (originalSession != null) {
					// Original-source chapters show the downloaded label when a file named after
					// the chapter value exists under the book's temp directory.
					if (new File(AppPaths.TEMP_DIR + originalSession.bookId + "/" + item.chapter).exists()) {
						holder.percentText.setText("已下载");
					} else {
						holder.percentText.setText("");
					}
				} else {
					// Whole-percent position of the chapter. An offset of 50000 with getTextLength()
					// of 200000 shows "25% ".
					String percent = item.offset * 100 / reader.getTextLength() + "% ";
					holder.percentText.setText(percent);
				}
				holder.contentText.setText(item.describe);
				// Only the row at currentIndex gets the focused background. Every other row is
				// reset to transparent, because views are recycled.
				if (position == currentIndex) {
					convertView.setBackgroundResource(R.color.item_focused);
				} else {
					convertView.setBackgroundResource(R.color.transparent);
				}
			}
			return convertView;
		}

		private class ChapterHolder {
			TextView percentText;
			TextView contentText;
		}
	}

	/** 长按时连续调整进度 */
	public class ScrollTask implements Runnable {
		/**
		 * Set by the jump panel's touch handlers. Clearing running stops the loop at its next run.
		 */
		public boolean running = true;
		public int direction = 0;

		@Override
		public void run() {
			if (running) {
				adjustProgress(direction, false);
				// Reposts itself every 80 ms while running, about 12 steps a second. Holding a
				// button for two seconds moves the slider about 25 hundredths of a percent, and
				// the reader moves only on release.
				delayHandler.postDelayed(scrollTask, 80L);
			}
		}
	}
}
