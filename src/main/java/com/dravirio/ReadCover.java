/*
 * Drives the overlay layer of a reader screen. A tap on the cover panel toggles a top bar and a
 * bottom bar. Their buttons open sub-panels for brightness, rotation, text selection, translation,
 * listening, jumping, font size and themes, and also a full-text search and a catalogue with
 * chapter and bookmark tabs. The constructor wires the top bar once, while the bottom bar items
 * are re-inflated into controlBarList and laid out again every time the cover opens. Sub-panels
 * share the single readerControl frame, which resetReaderBar empties before each panel adds its
 * own layout. Setting changes are written to readConfigureBean, saved through
 * SharedPreferenceHelper and pushed to Read, which reloads the page, and every navigation goes
 * through Read.jumpToRead.
 */
package com.dravirio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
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
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.fenrora.R;
import com.fenrora.api.core.BaseDialog;
import com.fenrora.api.core.TabController;
import com.fenrora.api.util.BaiduStatistics;
import com.fenrora.core.CustomActivity;
import com.fenrora.core.ShareText;
import com.fenrora.core.WebActivity;
import com.fenrora.core.util.Md5Util;
import com.fenrora.data.HistoryManagement;
import com.fenrora.data.SharedPreferenceHelper;
import com.fenrora.reader.bean.MarkPointBean;
import com.fenrora.reader.bean.ReadConfigureBean;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.reader.bean.ThemeBean;
import com.fenrora.reader.booknote.SaveBookNoteActivity;
import com.fenrora.res.Res;
import com.fenrora.res.SkinBuilder;
import com.fenrora.util.ChapterAnalysis;
import com.dravirio.bean.NewMarkPointBean;
import com.dravirio.bean.SearchItemBean;
import com.dravirio.read.NewMarkManagement;
import com.dravirio.read.Read;
import com.dravirio.view.ReadView;
import android.support.v4.view.ViewPager;
import com.quararex.tts.service.TTSPlugin;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Registered as the page listener of the catalogue ViewPager in setLayoutCatalogue; of the three
 * callbacks only onPageSelected does any work.
 */
public class ReadCover implements ViewPager.OnPageChangeListener {

	protected LayoutInflater inflater = null;
	private ReadConfigureBean readConfigureBean = null;
	public RelativeLayout coverPanel = null;
	public LinearLayout coverPanelCatalogue = null;
	public LinearLayout coverPanelSearch = null;
	private RelativeLayout readerTopBar = null;
	private FrameLayout readerBottomBar = null;
	public FrameLayout autoreadControl = null;
	private FrameLayout readerControl = null;

	private ReadView readView = null;
	private Read read = null;
	private ReadActivity activity = null;

	private TextView translationResult = null;
	private LinearLayout selectActionPanel = null;
	private RelativeLayout translationPanel = null;

	private ViewPager viewPager = null;
	private TabController viewPagerAdapter = null;
	/**
	 * Chooses which catalogue tab opens: true shows the chapter page (index 0), false the bookmark
	 * page (index 1); the two tab labels in setLayoutCatalogue are what change it.
	 */
	private boolean isShowCapter = true;

	private ChapterAdapter chapterAdapter = null;
	private BookAdapter bookmarkAdapter = null;
	private ListView readerChaperList = null;
	private ListView readerBookmarkList = null;
	/**
	 * The search task currently running, kept so that a new search or searchEnd can cancel it; it
	 * is null while no search runs.
	 */
	private AsyncTask<String, Void, Void> srearchInFullFile = null;
	private View searchListFootView = null;
	private ListView searchList = null;
	private SearchAdapter searchAdapter = null;
	
	private BaseDialog mWaitDialog = null;

	/**
	 * Bottom bar items in the order they were added; createBottomBarItem replaces the list with
	 * freshly inflated views, and showBottomBarOperation2 depends on both that order and on the
	 * list holding at least five entries.
	 */
	private ArrayList<RelativeLayout> controlBarList = null;
	/**
	 * Table layouts built from controlBarList; the entry at index 0 is made visible whenever the
	 * bar is laid out.
	 */
	private ArrayList<TableLayout> controlBarRowList = null;
	
	private TextView jumpPercent;
	private SeekBar jumpSeekBar;
	FrameLayout reader_revocation;
	TextView reader_titleorchatper;
	/**
	 * Slider progress recorded just before the last drag on the jump slider, used by the undo
	 * button; -1 means there is nothing to undo, and it returns to -1 when the cover closes or a
	 * chapter button jumps.
	 */
	int lastJumpOffset = -1;
	
	/**
	 * Main-thread handler that schedules the repeating steps of mLongPressRunnable while a jump
	 * button is held.
	 */
	private final Handler handlerJump = new Handler();
	/**
	 * Repeats a jump step while a jump button is held down.
	 */
	public class LongPressRunnable implements Runnable {
		public boolean continueRun = true;
		public int step = 0;

		/**
		 * Each run moves the slider by one step without moving the text, then reposts the shared
		 * mLongPressRunnable 80 ms later; the loop stops only when a touch handler clears
		 * continueRun. Holding a button for one second past the long-press timeout therefore moves
		 * the slider about 12 steps, which is 0.12%.
		 */
		public void run() {
			if (continueRun) {
				jumpTo(step, false);
				handlerJump.postDelayed(mLongPressRunnable, 80);
			}
		}
	}

	/**
	 * One instance shared by both jump buttons; ACTION_DOWN removes any pending post of it before
	 * scheduling, so a new press does not start a second loop next to an old one.
	 */
	private LongPressRunnable mLongPressRunnable = new LongPressRunnable();

	private RelativeLayout chapterCover = null;
	private RelativeLayout bookmarkCover = null;
	/**
	 * When true and the book has no chapter list, the chapter tab offers to analyse the file for
	 * chapters; addBottomItemCatalogue sets it.
	 */
	private boolean showFindChapterLink = true;
	protected void selectOneChapter(MarkPointBean chapter) {
	}

	/**
	 * Receives the message from the ChapterAnalysis run started in the chapter tab. On any message
	 * it closes the wait dialog and refreshes the chapter adapter, whose getCount fetches the
	 * chapters again while its array is still null.
	 */
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (mWaitDialog != null && mWaitDialog.isShowing())
				mWaitDialog.dismiss();

			if (msg.what == 1) {
				chapterAdapter.notifyDataSetChanged();
			} else {
				chapterAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Looks up the cover views in the activity layout, so it has to run after the activity's
	 * content view is set, or the lookups return null and setOnClickListener fails. The top bar is
	 * wired here once, while the bottom bar is built later on each opening of the cover. A tap on
	 * the empty area of the cover panel toggles the whole cover.
	 */
	public ReadCover(ReadActivity activity, ReadView view, Read read,
			ReadConfigureBean readConfigureBean) {

		this.read = read;
		this.readView = view;
		this.readConfigureBean = readConfigureBean;

		this.activity = activity;

		coverPanel = (RelativeLayout) activity
				.findViewById(R.id.view_cover_content);
		inflater = LayoutInflater.from(activity);
		readerTopBar = (RelativeLayout) activity
				.findViewById(R.id.reader_top_bar);
		createTopBarItem();

		coverPanel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				coverPanelVisibleChange();
			}
		});

		coverPanelCatalogue = (LinearLayout) activity
				.findViewById(R.id.reader_cover_content_catalogue);
		coverPanelSearch = (LinearLayout) activity
				.findViewById(R.id.reader_cover_content_search);
		reader_revocation = (FrameLayout) activity
				.findViewById(R.id.reader_revocation);
		reader_titleorchatper = (TextView) activity
				.findViewById(R.id.reader_titleorchatper);
	}
	private View virtualKey;
/**
 * Stores the view that receives the immersive system UI flags when the cover opens or closes;
 * while it is null those flags are skipped and only mSystemUiHider is used.
 */
public void setContainer(View container)
{
	this.virtualKey = container;
}
	@SuppressWarnings("deprecation")
	protected void createTopBarItem() {
		readerTopBar.findViewById(R.id.reader_back).setOnClickListener(
		new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});

		addTopItemAddBookmark();
		addTopItemSearch();
		addAutoRead();
		addNight();

	}

	protected void addTopItemAddBookmark() {
		View temp = readerTopBar.findViewById(R.id.reader_add_bookmark);
		temp.setVisibility(View.VISIBLE);
		temp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read.addBookmark reports whether the bookmark was stored; on success the cover
				// closes, on failure only a toast appears and the cover stays open.
				if (read.addBookmark()) {
					Toast.makeText(activity, R.string.read_view_toast_add_bookmark_success, Toast.LENGTH_SHORT).show();
					coverPanelVisibleChange();
				} else {
					Toast.makeText(activity, R.string.read_view_toast_add_bookmark_fail, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	protected void addTopItemCatalogue(boolean showFindChapterLink) {
		View temp = readerTopBar.findViewById(R.id.reader_show_catalogue);

			temp.setVisibility(View.VISIBLE);

		temp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the catalogue only while it is hidden and hides the cover panel, so the
				// catalogue is shown on its own.
				if (coverPanelCatalogue.getVisibility() == View.GONE) {
					coverPanelCatalogueVisibleChange();
					coverPanel.setVisibility(View.GONE);
				}
			}
		});
	}

	protected void addTopItemSearch() {
		View temp = readerTopBar.findViewById(R.id.reader_search);

			temp.setVisibility(View.VISIBLE);

		temp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the search panel only while it is hidden and hides the cover panel, so the
				// search panel is shown on its own.
				if (coverPanelSearch.getVisibility() == View.GONE) {
					coverPanelSearchVisibleChange();
					coverPanel.setVisibility(View.GONE);
				}
			}
		});
	}
	/**
	 * Toggles the search panel. The editor listener is installed again on every call, which
	 * replaces the earlier one.
	 */
	public void coverPanelSearchVisibleChange() {
		final EditText edit = (EditText) coverPanelSearch.findViewById(R.id.reader_cover_content_search_keyword);
		edit.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// A hardware keyboard delivers a KeyEvent, and then only the Enter key counts; a
				// soft keyboard sends a null event with an action id, and then only
				// IME_ACTION_DONE counts. Returning true consumes the action so the editor does
				// nothing further with it.
				boolean actiondone = event != null;
				if (actiondone) {
					actiondone = event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
				} else if (actionId == EditorInfo.IME_ACTION_DONE) {
					actiondone = true;
				}
				if (actiondone) {
					onBeginSearch();
					handled = true;
				}
				return handled;
			}
		});

		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Opening rebuilds the result list and adapter through setLayoutSearch, clears the
		// previous keyword, focuses the box and toggles the soft keyboard open.
		if (coverPanelSearch.getVisibility() == View.GONE) {
			setLayoutSearch();
			coverPanelSearch.setVisibility(View.VISIBLE);
			edit.setText("");
			edit.requestFocus();
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		} else {
			// Closing hides the keyboard only if the input method is active, then hides the panel
			// and the system UI again.
			if (imm != null && imm.isActive()) {
				imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
			}
			coverPanelSearch.setVisibility(View.GONE);
			activity.mSystemUiHider.hide();
		}
	}
	/**
	 * Cancels any search still running before starting another, so only one task feeds the adapter
	 * at a time.
	 */
	private void onBeginSearch() {
		if (srearchInFullFile != null) {
			srearchInFullFile.cancel(true);
			srearchInFullFile = null;
		}
		EditText keywordBox = (EditText) coverPanelSearch.findViewById(R.id.reader_cover_content_search_keyword);
		String keyword = keywordBox.getEditableText().toString().trim();
		// The keyword is trimmed first, so a box holding only spaces starts nothing and leaves the
		// current results in place.
		if (!TextUtils.isEmpty(keyword)) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null && imm.isActive()) {
				imm.hideSoftInputFromWindow(keywordBox.getWindowToken(), 0);
			}

			searchList.setVisibility(View.VISIBLE);
			// The keyword is kept on the adapter because getView uses its length to colour each
			// hit.
			searchAdapter.keyword = keyword;
			searchAdapter.clearData();
			searchAdapter.notifyDataSetChanged();

			// A new task is taken from Read's content manager and given this cover; the adapter
			// was emptied just before, so its results start from zero rows.
			srearchInFullFile = read.contentManager.getSearchAsyncTask(this);
			srearchInFullFile.execute(keyword);
		}
	}

	/**
	 * Buffers one result; returns true once the buffer holds five or more. Buffered items stay
	 * invisible until a notifyDataSetChanged on the adapter, for example through
	 * updateSearchItems, moves them into the list.
	 */
	public boolean addSearchItem(SearchItemBean newSearchItem) {
		return searchAdapter.addItems(newSearchItem);
	}

	public void updateSearchItems() {
		searchAdapter.notifyDataSetChanged();
	}

	/**
	 * Flushes whatever is still buffered, removes the loading footer, drops the task and shows a
	 * toast when the search produced no rows at all.
	 */
	public void searchEnd() {
		searchAdapter.notifyDataSetChanged();
		searchList.removeFooterView(searchListFootView);
		srearchInFullFile.cancel(true);
		srearchInFullFile = null;
		if (searchAdapter.getCount() <= 0)
			Toast.makeText(activity, R.string.read_view_search_no_data, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Keeps two lists: searchItems holds the visible rows and tempSearchItems buffers new results.
	 * getCount and getItem see only searchItems, so a result appears only after
	 * notifyDataSetChanged has moved the buffer across.
	 */
	public class SearchAdapter extends BaseAdapter {
		public ArrayList<SearchItemBean> searchItems = null;
		public ArrayList<SearchItemBean> tempSearchItems = null;
		public String keyword = "";

		public SearchAdapter() {
			searchItems = new ArrayList<SearchItemBean>(100);
			tempSearchItems = new ArrayList<SearchItemBean>(5);
		}

		public void clearData() {
			if (searchItems != null)
				searchItems.clear();
			if (tempSearchItems != null)
				tempSearchItems.clear();
		}

		/**
		 * Flushes the buffer before the normal notification, so any refresh also publishes pending
		 * results; with 3 visible rows and 5 buffered ones the list shows 8 rows afterwards.
		 */
		public void notifyDataSetChanged() {
			if (tempSearchItems.size() > 0) {
				searchItems.addAll(tempSearchItems);
				tempSearchItems.clear();
			}
			super.notifyDataSetChanged();
		}

		public boolean addItems(SearchItemBean searchItem) {
			tempSearchItems.add(searchItem);
			return (tempSearchItems.size() >= 5);
		}

		public int getCount() {
			return searchItems.size();
		}

		public SearchItemBean getItem(int position) {
			// Positions outside the visible rows, such as the loading footer at position
			// getCount(), return null; callers check for null before using the item.
			if (position < 0 || position >= getCount()) {
				return null;
			}
			return searchItems.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * A plain TextView serves as its own view holder and is stored as its own tag. The row
		 * text is the percent prefix followed by the hit string, and the span colours
		 * keyword.length() characters starting right after the prefix; with a four-character
		 * prefix and a four-letter keyword it colours indices 4 to 7.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView holder;
			if (convertView == null) {
				convertView = new TextView(activity);
				holder = (TextView) convertView;
				// Padding of 2 dp at the sides and 8 dp at the top and bottom, converted to pixels
				// for the display density.
				holder.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, activity.getResources().getDisplayMetrics()),
						(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, activity.getResources().getDisplayMetrics()),
						(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, activity.getResources().getDisplayMetrics()),
						(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, activity.getResources().getDisplayMetrics()));
				holder.setLineSpacing(1.32f, 1.32f);
				holder.setTextColor(Color.parseColor("#CCCCCC"));
				convertView.setTag(holder);
			} else {
				holder = (TextView) convertView.getTag();
			}
			SearchItemBean temp = getItem(position);
			if (temp != null) {
				SpannableStringBuilder style = new SpannableStringBuilder(temp.percent + temp.string);
				style.setSpan(new ForegroundColorSpan(0xFFFF6600), temp.percent.length(), temp.percent.length() + keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.setText(style);
			}

			return convertView;
		}
	}

	/**
	 * Rebuilds the result list each time the panel opens. The old footer is removed and the
	 * adapter detached, then a fresh loading footer is added before the new adapter is set,
	 * because on older platform versions ListView accepts footers only before setAdapter. The list
	 * stays hidden until a search starts.
	 */
	private void setLayoutSearch() {

		coverPanelSearch.findViewById(R.id.reader_cover_content_search_start_search).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBeginSearch();
			}
		});

		coverPanelSearch.findViewById(R.id.reader_cover_content_search_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				coverPanelSearchVisibleChange();
			}
		});

		searchList = (ListView) coverPanelSearch.findViewById(R.id.reader_cover_content_search_content);
		if (searchListFootView != null) {
			searchList.removeFooterView(searchListFootView);
		}
		searchList.setAdapter(null);
		searchListFootView = LayoutInflater.from(activity).inflate(R.layout.reader_search_loading, null);
		searchList.addFooterView(searchListFootView);
		searchAdapter = new SearchAdapter();
		searchList.setAdapter(searchAdapter);

		searchList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A click jumps to the hit's page id and offset and closes the search panel; the
				// footer row yields null from getItem and is ignored.
				SearchItemBean searchItem = searchAdapter.getItem(position);
				if (searchItem != null) {
					read.jumpToRead(searchItem.webPageId, searchItem.offset);
					coverPanelSearchVisibleChange();
				}
			}
		});
		searchList.setVisibility(View.GONE);
	}

	/**
	 * Runs on every opening of the cover through showBottomBarOperation2. It re-inflates the ten
	 * items into a new controlBarList in a fixed order: brightness, rotation, selection,
	 * translation, listening, catalogue, jump, font size, theme and more. The two-row layout
	 * depends on this order, and the shared readerControl panel starts hidden.
	 */
	protected void createBottomBarItem() {

		autoreadControl = (FrameLayout) activity.findViewById(R.id.reader_autoread);
		readerControl = (FrameLayout) activity.findViewById(R.id.reader_control);

			autoreadControl = (FrameLayout) activity.findViewById(R.id.reader_autoread);
			SkinBuilder.changeReaderView(activity, activity.findViewById(R.id.top_coverlayer));

		readerControl.setVisibility(View.GONE);
		readerBottomBar = (FrameLayout) activity.findViewById(R.id.reader_bottom_bar);
		
		controlBarList = new ArrayList<RelativeLayout>();
		addBottomItemLight();
		addBottomItemAround();
		addBottomItemSelected();
		addBottomItemTranslation();
		addBottomItemRead();
		addBottomItemCatalogue(true);
		addBottomItemJump();
		addBottomItemFontSize();
		addBottomItemTheme();
		
			addBottomItemCustomSet();
	}

	protected void addBottomItemLight() {
		RelativeLayout layout = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.reader_bar_item, null);
		((ImageView) layout.findViewById(R.id.reader_bar_item_icon)).setImageResource(R.drawable.reader_bottombar_light);
		((TextView) layout.findViewById(R.id.reader_bar_item_tip)).setText("亮度");
		layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The bottom bar becomes INVISIBLE rather than GONE while a sub-panel shows;
				// coverPanelVisibleChange checks for INVISIBLE to skip the bar's exit animation.
				readerBottomBar.setVisibility(View.INVISIBLE);
				showControlPanelBrightness();
			}
		});
		controlBarList.add(layout);
	}

	/**
	 * Bottom bar form of the night toggle. Its icon shows the sun while the night theme is active
	 * and the moon otherwise, and it switches only the reading theme, not the app skin.
	 */
	protected void addBottomItemNight() 
	{
		RelativeLayout layout = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.reader_bar_item, null);
		if (readConfigureBean.currentTheme.name.equals("night")) {
			((ImageView) layout.findViewById(R.id.reader_bar_item_icon)).setImageResource(R.drawable.reader_bottombar_sun);
		} else {
			((ImageView) layout.findViewById(R.id.reader_bar_item_icon)).setImageResource(R.drawable.reader_bottombar_moon);
		}
		layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Switching to night picks the theme named "night" from the full list; switching
				// back restores useThemeName, the theme last chosen in the theme grid. If no theme
				// matches, currentTheme stays as it was, but the page is still reloaded.
				if (!readConfigureBean.currentTheme.name.equals("night")) {

					ArrayList<ThemeBean> allTheme = ThemeBean.getAllThemes(activity.getApplicationContext(), true);
					for (ThemeBean temp : allTheme) {
						if ("night".equals(temp.name)) {
							readConfigureBean.currentTheme.setThemeBean(temp);
							SharedPreferenceHelper.saveThemeBean(activity.getApplicationContext(), temp);
							break;
						}
					}
					((ImageView) view.findViewById(R.id.reader_bar_item_icon)).setImageResource(R.drawable.reader_bottombar_sun);
				} else {
					ArrayList<ThemeBean> allTheme = ThemeBean.getAllThemes(activity.getApplicationContext(), true);
					for (ThemeBean temp : allTheme) {
						if (readConfigureBean.useThemeName.equals(temp.name)) {
							readConfigureBean.currentTheme.setThemeBean(temp);
							SharedPreferenceHelper.saveThemeBean(activity.getApplicationContext(), temp);
							break;
						}
					}
					((ImageView) view.findViewById(R.id.reader_bar_item_icon)).setImageResource(R.drawable.reader_bottombar_moon);

				}
				read.setReadConfigure(readConfigureBean, activity);
				read.reload();
			}
		});
		controlBarList.add(layout);
	}

	/**
	 * Top bar night toggle. Unlike the bottom bar form, it also flips the app-wide SkinBuilder
	 * night flag, saves it and reinitialises the skin. The reading theme is saved first, then the
	 * skin, and Read is given the configuration last so the reload paints with both.
	 */
	protected void addNight() {
		final ImageView temp = (ImageView) activity.findViewById(R.id.reader_night);
		temp.setVisibility(View.VISIBLE);
		if (readConfigureBean.currentTheme.name.equals("night")) {
			temp.setImageResource(R.drawable.reader_sun);
		} else {
			temp.setImageResource(R.drawable.reader_moon);
		}
		temp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// 百度统计夜间模式点击
				BaiduStatistics.onEvent(activity, "1003", "night", 1);
				if (!readConfigureBean.currentTheme.name.equals("night")) {

					ArrayList<ThemeBean> allTheme = ThemeBean.getAllThemes(activity.getApplicationContext(), true);
					// The loop variable named temp shadows the ImageView only inside the loop; the
					// setImageResource call after the loop acts on the button again.
					for (ThemeBean temp : allTheme) {
						if ("night".equals(temp.name)) {
							readConfigureBean.currentTheme.setThemeBean(temp);
							SharedPreferenceHelper.saveThemeBean(activity.getApplicationContext(), temp);
							break;
						}
					}
					SkinBuilder.isNightMode = true;
					SharedPreferenceHelper.saveIsAppNightMode(activity, SkinBuilder.isNightMode);
					SkinBuilder.initialize(activity);
					temp.setImageResource(R.drawable.reader_sun);
				} else {
					ArrayList<ThemeBean> allTheme = ThemeBean.getAllThemes(activity.getApplicationContext(), true);
					for (ThemeBean temp : allTheme) {
						if (readConfigureBean.useThemeName.equals(temp.name)) {
							readConfigureBean.currentTheme.setThemeBean(temp);
							SharedPreferenceHelper.saveThemeBean(activity.getApplicationContext(), temp);
							break;
						}
					}
					SkinBuilder.isNightMode = false;
					SharedPreferenceHelper.saveIsAppNightMode(activity, SkinBuilder.isNightMode);
					SkinBuilder.initialize(activity);
					temp.setImageResource(R.drawable.reader_moon);
				}
				read.setReadConfigure(readConfigureBean, activity);
				read.reload();
			}
		});
	}

	/**
	 * On the first use, an explanation dialog appears and auto-reading starts only from its OK
	 * button; later taps start it directly. The system UI is hidden right away in both cases,
	 * before the dialog is answered.
	 */
	protected void addAutoRead() {
		View temp = activity.findViewById(R.id.reader_auto_read);

		temp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (SharedPreferenceHelper.isFirstUseAutoRead(activity)) {
					BaseDialog.Builder builder = new BaseDialog.Builder(activity);
					builder.setTitle(R.string.read_view_dialog_auto_read_nav_title)
							.setMessage(R.string.read_view_dialog_auto_read_nav_message)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									readView.startAutoRead();
									coverPanel.setVisibility(View.GONE);
									dialog.dismiss();
								}
							});
					BaseDialog autoReadNavDialog = builder.create();
					autoReadNavDialog.show();
				} else {
					readView.startAutoRead();
					coverPanel.setVisibility(View.GONE);
				}
				activity.mSystemUiHider.hide();
			}
		});
	}

	/**
	 * Shows the auto-read speed panel in the parent container of autoreadControl, which is
	 * assigned only in createBottomBarItem, so the cover must have been opened at least once
	 * before this is called. The value is the slider position, ten times autoReadRawSpeed.
	 */
	public void showControlPanelAutoRead(int value) {
		final View v = (View) autoreadControl.getParent();
		v.setVisibility(View.VISIBLE);
		autoreadControl.removeAllViews();
		autoreadControl.setVisibility(View.VISIBLE);
		LinearLayout jumpLayout = (LinearLayout) inflater.inflate(R.layout.reader_control_autoread, null);
		Drawable bgDrawable = Res.getDrawable(Color.parseColor("#333333"));
		jumpLayout.setBackgroundDrawable(bgDrawable);
		autoreadControl.addView(jumpLayout);
		StartreaderControlAnimation();
		final SeekBar jumpSeekBar = (SeekBar) jumpLayout.findViewById(R.id.reader_control_autoread_seekbar);
		final TextView textview = (TextView) jumpLayout.findViewById(R.id.reader_control_autoread_value);
		textview.setText("自动翻页速度：" + value);
		View exitView = jumpLayout.findViewById(R.id.reader_control_autoread_exit);
		exitView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				v.setVisibility(View.GONE);
				// Exiting hides the container and stops auto-reading by clearing flags on the read
				// view, then redraws it.
				activity.readView.isAutoReading = false;
				activity.readView.invalidate();
				activity.readView.turnAuto.speadAutoReadParse = false;
			}
		});
		jumpSeekBar.setProgress(value);
		jumpSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The speed is applied only on release: progress 25 gives a raw speed of 2.5,
				// which is saved and then converted from dip to pixels, so 2.5 becomes 5 px at
				// density 2.0. A position of 0 is raised to 1 so the speed is never zero.
				int tempValue = seekBar.getProgress();
				if (tempValue == 0)
					tempValue = 1; // to avoid zero speed

				textview.setText("自动翻页速度：" + tempValue);
				activity.readView.turnAuto.autoReadRawSpeed = tempValue / 10.0f;
				SharedPreferenceHelper.saveAutoReadSpeed(activity, activity.readView.turnAuto.autoReadRawSpeed);
				activity.readView.turnAuto.autoReadSpeed = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						activity.readView.turnAuto.autoReadRawSpeed, activity.getResources().getDisplayMetrics());
				activity.readView.invalidate();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// While the slider is dragged, only the label follows it, with the same rule that
				// shows 0 as 1.
				int tempValue = seekBar.getProgress();
				if (tempValue == 0)
					tempValue = 1; // to avoid zero speed
				textview.setText("自动翻页速度：" + tempValue);
			}
		});
	}

	protected void addBottomItemRead() {
		RelativeLayout layout = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.reader_bar_item, null);
		((ImageView) layout.findViewById(R.id.reader_bar_item_icon)).setImageResource(R.drawable.reader_bottombar_listen);
		((TextView) layout.findViewById(R.id.reader_bar_item_tip)).setText("听书");
		layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				// When the speech plugin is installed, reading aloud starts and the cover closes.
				// Otherwise a dialog offers a download through an ACTION_VIEW intent, and the
				// cover closes behind the dialog.
				if (TTSPlugin.checkTTSInstall(activity)) {
					activity.readListenerUtil.startRead();
					coverPanelVisibleChange();
				} else {
					BaseDialog.Builder builder = new BaseDialog.Builder(activity);
					builder.setTitle(activity.getString(R.string.tts_download_title));
					builder.setMessage(activity.getString(R.string.tts_download_message));

					builder.setNegativeButton(activity.getString(R.string.tts_download), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://download.example/files/%E5%90%AC%E5%90%AC%E4%B8%AD%E5%BF%83.apk"));
							activity.startActivity(intent);
							dialog.dismiss();

						}
					});
					builder.setPositiveButton(activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
					coverPanelVisibleChange();
				}
			}
		});
		controlBarList.add(layout);
	}

	protected void addBottomItemTranslation() {
		RelativeLayout layout = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.reader_bar_item, null);
		((ImageView) layout.findViewById(R.id.reader_bar_item_icon)).setImageResource(R.drawable.reader_bottombar_translate);
		((TextView) layout.findViewById(R.id.reader_bar_item_tip)).setText("翻译");
		layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The cover closes without animation and the translation panel opens with an empty
				// result; the read view is switched to another view mode for selecting text.
				coverPanelVisibleChange(false);
				readView.viewMode = 7;
				translationPanel.setVisibility(View.VISIBLE);
				((TextView) translationPanel.findViewById(R.id.reader_translation_result)).setText("");
				// The selection hint appears only once: showSelectHint is flipped to false and
				// saved before the animation starts.
				if (readConfigureBean.showSelectHint) {
					readConfigureBean.showSelectHint = !readConfigureBean.showSelectHint;
					SharedPreferenceHelper.saveShowSelectHint(activity, readConfigureBean.showSelectHint);
					final View hint = activity.findViewById(R.id.reader_select_hint);
					// A tap on the hint plays the hide animation and sets the hint to GONE when it
					// ends; the show animation below makes it visible when it starts.
					hint.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Animation showHint = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.reader_hint_hide);
							showHint.setAnimationListener(new AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {
								}

								@Override
								public void onAnimationEnd(Animation animation) {
									hint.setVisibility(View.GONE);
								}

								@Override
								public void onAnimationRepeat(Animation animation) {
								}
							});
							hint.startAnimation(showHint);
						}
					});
					Animation showHint = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.reader_hint_show);
					showHint.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							hint.setVisibility(View.VISIBLE);
						}

						@Override
						public void onAnimationEnd(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}
					});
					hint.startAnimation(showHint);
				}
			}
		});
		controlBarList.add(layout);

		createTranslation();
	}

	/**
	 * Called from addBottomItemTranslation on every opening of the cover; the null check binds the
	 * panel's listeners only the first time. The start button shows a placeholder text and hands
	 * the selected text to the activity, and the answer comes back through setTranslationResult.
	 */
	private void createTranslation() {
		if (translationPanel == null) {
			translationPanel = (RelativeLayout) activity.findViewById(R.id.reader_cover_content_translation);
			translationResult = ((TextView) translationPanel.findViewById(R.id.reader_translation_result));
			translationPanel.findViewById(R.id.reader_translation_close).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					exitTranslationMode();
				}
			});

			translationPanel.findViewById(R.id.reader_translation_start).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String selectedString = readView.getSelectString();

					translationResult.setText(R.string.read_view_translation_hint_doing);
					activity.translationString(selectedString);
				}
			});
		}
	}

	/**
	 * Expects createTranslation to have run, since translationPanel and translationResult are set
	 * only there.
	 */
	public void exitTranslationMode() {
		translationPanel.setVisibility(View.GONE);
		translationResult.setText("");
		readView.exitSelectMode();
	}

	/**
	 * A result that arrives before the panel exists is dropped.
	 */
	public void setTranslationResult(String resultString) {
		if (translationResult != null) {
			translationResult.setText(resultString);
		}
	}

	protected void addBottomItemSelected() {
		RelativeLayout layout = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.reader_bar_item, null);
		((ImageView) layout.findViewById(R.id.reader_bar_item_icon)).setImageResource(R.drawable.reader_bottombar_selected);
		((TextView) layout.findViewById(R.id.reader_bar_item_tip)).setText("选取");
		layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Closes the cover without animation, shows the selection actions and switches the
				// read view to the selection mode that getSelectString reads from.
				coverPanelVisibleChange(false);
				selectActionPanel.setVisibility(View.VISIBLE);
				readView.viewMode = 6;
				if (readConfigureBean.showSelectHint) {
					// With showSelectHint true this expression yields false, so, as with
					// translation, the hint appears only once.
					readConfigureBean.showSelectHint = !readConfigureBean.showSelectHint ? true : false;
					SharedPreferenceHelper.saveShowSelectHint(activity, readConfigureBean.showSelectHint);
					final View hint = activity.findViewById(R.id.read_select_hint);
					hint.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Animation showHint = AnimationUtils.loadAnimation(activity, R.anim.reader_hint_hide);
							showHint.setAnimationListener(new AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {
								}

								@Override
								public void onAnimationEnd(Animation animation) {
									hint.setVisibility(View.GONE);
								}

								@Override
								public void onAnimationRepeat(Animation animation) {
								}
							});
							hint.startAnimation(showHint);
						}
					});
					Animation showHint = AnimationUtils.loadAnimation(activity, R.anim.reader_hint_show);
					showHint.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							hint.setVisibility(View.VISIBLE);
						}

						@Override
						public void onAnimationEnd(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}
					});
					hint.startAnimation(showHint);
				}
			}
		});
		controlBarList.add(layout);

		createSelectActionItem();
	}

	/**
	 * Public entry point for showing the selection actions; it creates the panel first in case the
	 * bottom bar has never been built.
	 */
	public void showSelectActionItem() {
		createSelectActionItem();
		selectActionPanel.setVisibility(View.VISIBLE);
	}

	protected void addBottomItemCatalogue(boolean showFindChapterLink) {
		RelativeLayout layout = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.reader_bar_item, null);
		((ImageView) layout.findViewById(R.id.reader_bar_item_icon)).setImageResource(R.drawable.reader_topbar_catalog);
		((TextView) layout.findViewById(R.id.reader_bar_item_tip)).setText("目录");
		// Stores the flag that ChapterAdapter.getCount reads when the book has no chapter list.
		this.showFindChapterLink = showFindChapterLink;
		layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (coverPanelCatalogue.getVisibility() == View.GONE) {
					coverPanelCatalogueVisibleChange();
					coverPanel.setVisibility(View.GONE);
				}
			}
		});
		controlBarList.add(layout);
	}

	/**
	 * Creates the selection action panel once. Each action reads the current selection; an empty
	 * selection only shows a toast and stays in selection mode, while a completed action hides the
	 * panel and leaves selection mode.
	 */
	private void createSelectActionItem() {
		if (selectActionPanel == null) {
			selectActionPanel = (LinearLayout) activity.findViewById(R.id.reader_select_action_layout);
			selectActionPanel.findViewById(R.id.reader_select_close).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					exitSelectMode();
				}
			});

			selectActionPanel.findViewById(R.id.reader_select_reSelect).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String selectString = readView.getSelectString();
					if (!TextUtils.isEmpty(selectString)) {
						try {
							
							Intent intent = new Intent(activity, WebActivity.class);
							// The selection is URL-encoded as UTF-8 before it is appended to a
							// fixed web address. Any exception is only logged, and the panel still
							// closes.
							String url = "http://ad2.easou.com:8080/j10ad/ea2.jsp?channel=11&wver=t&cid=YOUR_CID&key=" + URLEncoder.encode(selectString, "UTF-8");
							intent.putExtra("web_url", url);
							activity.startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
						selectActionPanel.setVisibility(View.GONE);
						readView.exitSelectMode();
					} else {
						Toast.makeText(activity, activity.getString(R.string.read_view_toast_no_select), Toast.LENGTH_SHORT).show();
					}
				}
			});

			selectActionPanel.findViewById(R.id.reader_select_copy).setOnClickListener(new OnClickListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onClick(View v) {
					String selectString = readView.getSelectString();
					if (!TextUtils.isEmpty(selectString)) {
						ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
						clipboard.setText(selectString);
						Toast.makeText(activity, activity.getString(R.string.read_view_toast_copy_to_clipboard), Toast.LENGTH_SHORT).show();
						selectActionPanel.setVisibility(View.GONE);
						readView.exitSelectMode();
					} else {
						Toast.makeText(activity, activity.getString(R.string.read_view_toast_no_select), Toast.LENGTH_SHORT).show();
					}
				}
			});

			selectActionPanel.findViewById(R.id.reader_select_share).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String selectString = readView.getSelectString();
					if (!TextUtils.isEmpty(selectString)) {
						// The shared text is the selection, a dash separator and the book name,
						// and the book name also becomes the share title.
						selectString = new StringBuilder().append(selectString).append(" —— ").append(activity.book.getBookName()).toString();
						Intent share = new Intent(activity, ShareText.class);
						share.putExtra("content", selectString);
						share.putExtra("title", activity.book.getBookName());
						activity.startActivity(share);
						selectActionPanel.setVisibility(View.GONE);
						readView.exitSelectMode();
					} else {
						Toast.makeText(activity, activity.getString(R.string.read_view_toast_no_select), Toast.LENGTH_SHORT).show();
					}
				}
			});

			selectActionPanel.findViewById(R.id.reader_select_search).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String selectString = readView.getSelectString();
					if (!TextUtils.isEmpty(selectString)) {
						try {
							Intent intent = new Intent(activity, SaveBookNoteActivity.class);
							String bookName = activity.book.getBookName();
							// The note's book id is an MD5 value that Md5Util computes from the
							// book file. is_need_upload is -1 for paths with one particular
							// extension and 1 otherwise. Any exception is logged and the panel
							// still closes.
							String bookId = Md5Util.getMD5(new File(activity.book.getFilePath()));
							int isNeedUpload = activity.book.getFilePath().endsWith(".aikan") ? -1 : 1;
							intent.putExtra("book_type", "local");
							intent.putExtra("reference", selectString);
							intent.putExtra("book_name", bookName);
							intent.putExtra("book_id", bookId);
							intent.putExtra("is_need_upload", isNeedUpload);
							activity.startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
						activity.selectActionPanel.setVisibility(View.GONE);
						exitSelectMode();
					} else {
						Toast.makeText(activity, activity.getString(R.string.read_view_toast_no_select), Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}

	/**
	 * Expects the panel to exist, which createSelectActionItem guarantees once the bottom bar or
	 * showSelectActionItem has run.
	 */
	public void exitSelectMode() {
		selectActionPanel.setVisibility(View.GONE);
		readView.exitSelectMode();
	}

	@SuppressWarnings("deprecation")
	protected void addBottomItemTheme() {
		RelativeLayout layout = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.reader_bar_item, null);
		((ImageView) layout.findViewById(R.id.reader_bar_item_icon)).setImageResource(R.drawable.reader_bottombar_theme);
		((TextView) layout.findViewById(R.id.reader_bar_item_tip)).setText("主题");
		layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				readerBottomBar.setVisibility(View.INVISIBLE);
				showControlPanelThemes();
			}
		});
		controlBarList.add(layout);
	}

	/**
	 * Builds the theme grid in the shared control panel on every opening, using the list of themes
	 * from ThemeBean.getAllThemes with false as its second argument.
	 */
	@SuppressWarnings("deprecation")
	protected void showControlPanelThemes() {
		final LayoutInflater inflater = LayoutInflater.from(activity);

		resetReaderBar();

		LinearLayout themesLayout = (LinearLayout) inflater.inflate(R.layout.reader_control_themes, null);

		Drawable bgDrawable = Res.getDrawable(Color.parseColor("#333333"));

		final GridView gridView = (GridView) themesLayout.findViewById(R.id.themesGridview);

		themesLayout.setBackgroundDrawable(bgDrawable);
		readerControl.addView(themesLayout);

		final ArrayList<ThemeBean> themeList = ThemeBean.getAllThemes(activity, false);
		final BaseAdapter themeAdapter = new BaseAdapter() {
			@Override
			public long getItemId(int id) {
				return id;
			}

			@Override
			public Object getItem(int position) {
				return themeList.get(position);
			}

			@Override
			public int getCount() {
				return themeList.size();
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				final ImageView imageview;
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.reader_control_themes_item, null);
					imageview = (ImageView) convertView.findViewById(R.id.imageview);
					convertView.setTag(imageview);
				} else {
					imageview = (ImageView) convertView.getTag();
				}
				// A theme with a named background image shows that drawable; when the name is
				// empty or the drawable cannot be loaded, the theme's colour is shown instead.
				if (themeList.get(position).bgUsedImage && !TextUtils.isEmpty(themeList.get(position).bgImageName)) {
					Drawable drawable = Res.getDrawable(activity, themeList.get(position).bgImageName,
							themeList.get(position).bgImageTiled);
					if (drawable != null)
						imageview.setBackgroundDrawable(drawable);
					else
						imageview.setBackgroundColor(themeList.get(position).bgColor);
				} else {
					imageview.setBackgroundColor(themeList.get(position).bgColor);
				}
				// The check mark marks the theme whose name matches the current theme; recycled
				// views clear it with a null bitmap so an old mark does not linger.
				if (themeList.get(position).name.equals(readConfigureBean.currentTheme.name)) {
					imageview.setImageResource(R.drawable.reader_bottom_themeselect);
				} else {
					imageview.setImageBitmap(null);
				}
				((RelativeLayout) imageview.getParent()).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						imageview.setImageResource(R.drawable.reader_bottom_themeselect);

						readConfigureBean.currentTheme.setThemeBean(themeList.get(position));
						readConfigureBean.useThemeName = themeList.get(position).name;
						SharedPreferenceHelper.saveThemeBean(activity.getApplicationContext(), themeList.get(position));
						read.setReadConfigure(readConfigureBean, activity);
						read.reload();
						notifyDataSetChanged();
					}
				});
				return convertView;
			}
		};

		gridView.setAdapter(themeAdapter);
		StartreaderControlAnimation();

	}

	/**
	 * Slides the shared control panel in from the bottom; each panel calls it after adding its
	 * layout.
	 */
	void StartreaderControlAnimation() {
		Animation animationBottom = AnimationUtils.loadAnimation(activity, R.anim.bottom_in);
		readerControl.startAnimation(animationBottom);

	}

	protected void addBottomItemFontSize() {
		RelativeLayout layout = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.reader_bar_item, null);
		((ImageView) layout.findViewById(R.id.reader_bar_item_icon)).setImageResource(R.drawable.reader_bottombar_fontsize);
		((TextView) layout.findViewById(R.id.reader_bar_item_tip)).setText("字体");
		layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				readerBottomBar.setVisibility(View.INVISIBLE);
				showControlPanelFontsize();
			}
		});
		controlBarList.add(layout);
	}

	/**
	 * The slider position is fontSize minus 10, so size 18 shows position 8, and a release applies
	 * the position plus 10; the two buttons step by one point. Every accepted change follows the
	 * same order: read back the size attributeManager now holds, save it, resize the paint,
	 * recompute line spacing, clear the epub position, reload. A change attributeManager refuses
	 * alters nothing.
	 */
	protected void showControlPanelFontsize() {
		LayoutInflater inflater = LayoutInflater.from(activity);

		resetReaderBar();

		LinearLayout fontsizeLayout = (LinearLayout) inflater.inflate(R.layout.reader_control_fontsize, null);

		Drawable bgDrawable = Res.getDrawable(Color.parseColor("#333333"));
		fontsizeLayout.setBackgroundDrawable(bgDrawable);
		readerControl.addView(fontsizeLayout);
		StartreaderControlAnimation();
		SeekBar seekBar = (SeekBar) fontsizeLayout.findViewById(R.id.reader_control_fontsize_seekbar);
		seekBar.setProgress(readConfigureBean.fontSize - 10);
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (read.attributeManager.setNormalTextSize(seekBar.getProgress() + 10)) {
					readConfigureBean.fontSize = read.attributeManager.getNormalTextSize();
					SharedPreferenceHelper.saveFontSize(activity.getApplicationContext(), readConfigureBean.fontSize);
					read.paintFactory.setNormalPaintSize(readConfigureBean.fontSize);
					read.attributeManager.resetLineSpace(read.paintFactory);
					read.clearEpubPosition();
					read.reload();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});

		fontsizeLayout.findViewById(R.id.reader_control_fontsize_reduced).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (read.attributeManager.addNormalTextSize(-1)) {
					readConfigureBean.fontSize = read.attributeManager.getNormalTextSize();
					SharedPreferenceHelper.saveFontSize(activity.getApplicationContext(), readConfigureBean.fontSize);
					read.paintFactory.setNormalPaintSize(readConfigureBean.fontSize);
					read.attributeManager.resetLineSpace(read.paintFactory);
					read.clearEpubPosition();
					read.reload();
				}
			}
		});
		fontsizeLayout.findViewById(R.id.reader_control_fontsize_add).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (read.attributeManager.addNormalTextSize(1)) {
					readConfigureBean.fontSize = read.attributeManager.getNormalTextSize();
					SharedPreferenceHelper.saveFontSize(activity.getApplicationContext(), readConfigureBean.fontSize);
					read.paintFactory.setNormalPaintSize(readConfigureBean.fontSize);
					read.attributeManager.resetLineSpace(read.paintFactory);
					read.clearEpubPosition();
					read.reload();
				}
			}
		});

	}

	protected void addBottomItemJump() {
		RelativeLayout layout = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.reader_bar_item, null);
		((ImageView) layout.findViewById(R.id.reader_bar_item_icon)).setImageResource(R.drawable.reader_bottombar_turnto);
		((TextView) layout.findViewById(R.id.reader_bar_item_tip)).setText("跳转");
		layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				readerBottomBar.setVisibility(View.INVISIBLE);
				showControlPanelJump();
			}
		});
		controlBarList.add(layout);
	}
	
	/**
	 * Finds the current chapter by comparing each mark's chapter with the current page id and
	 * returns [previous, next], each null at an end. It returns [marks[1], null] when three
	 * chapters exist and the third is current. With a single chapter, or when nothing matches,
	 * both entries stay null, and with no chapter list the result is null. As a side effect it
	 * shows the chapter description in the title label, centred when shorter than five characters
	 * and left-aligned otherwise.
	 */
	MarkPointBean[] CheckChatp()
	{
		MarkPointBean[] nearChatp=new MarkPointBean[2];//[0]-》上一张，[1]-》下一张,可以为null
		MarkPointBean[] marks = read.getChapters();
		int currWebPageId = read.curPaper.webPageId;
		if (marks == null) {
			return null;
		}
			for (int i = 0; i < marks.length; i++) {
				if (marks[i].chapter == currWebPageId) {
					if(i < marks.length - 1 && i > 0)
					{
						nearChatp[0]= marks[i - 1];
						nearChatp[1]= marks[i + 1];
					}
					else if(i == 0 && i < marks.length - 1)
					{
						nearChatp[0] = null;
						nearChatp[1]= marks[i + 1];
					}
					else if(i == marks.length - 1 && i > 0)
					{
						nearChatp[0]= marks[i - 1];
						nearChatp[1] = null;
					}
						 if(marks[i].describe.length()<5)reader_titleorchatper.setGravity(Gravity.CENTER);
						 else reader_titleorchatper.setGravity(Gravity.LEFT|Gravity.CENTER);
						 reader_titleorchatper.setText(marks[i].describe);
						break;
				}
			}
		return nearChatp;
	}

	/**
	 * The slider counts hundredths of a percent, and jumpTo treats 10000 as its end, i.e. 100%.
	 * The current progress is clamped to the slider range before it is shown.
	 */
	private void showControlPanelJump() {
		LayoutInflater inflater = LayoutInflater.from(activity);
		resetReaderBar();
		LinearLayout jumpLayout = (LinearLayout) inflater.inflate(R.layout.reader_control_jump, null);
		Drawable bgDrawable = Res.getDrawable(Color.parseColor("#333333"));
		jumpLayout.setBackgroundDrawable(bgDrawable);
		Button button_revocation = (Button)activity.findViewById(R.id.iamgeview_revocation);
		readerControl.addView(jumpLayout);
		StartreaderControlAnimation();
		jumpSeekBar = (SeekBar) jumpLayout.findViewById(R.id.reader_control_jump_seekbar);
		jumpPercent = (TextView) jumpLayout.findViewById(R.id.reader_control_jump_percent);
		int value = read.getCurrentReadProgress();
		if (value < 0) {
			value = 0;
		}
		if (value > jumpSeekBar.getMax()) {
			value = jumpSeekBar.getMax();
		}
		jumpSeekBar.setProgress(value);
		// The label splits the progress into whole and hundredth parts: 1234 gives "12.34%", and
		// 1205 gives n2 = 5, padded to "12.05%".
		int n1 = value / 100;
		int n2 = value - n1 * 100;
		if (n2 < 10) {
			jumpPercent.setText(n1 + ".0" + n2 + "%");
		} else {
			jumpPercent.setText(n1 + "." + n2 + "%");
		}
		jumpSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int b = (int)jumpSeekBar.getProgress() / 100;
				// On release the text jumps to progress / 100 as a float percent, so 1234 jumps to
				// 12.34.
				read.jumpToRead((float) jumpSeekBar.getProgress() / 100);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// The position before the drag is recorded for undo, and the undo panel slides in
				// if it is hidden.
				lastJumpOffset = jumpSeekBar.getProgress();
				if(reader_revocation.getVisibility() == View.GONE)
				{
				reader_revocation.setVisibility(View.VISIBLE);
				Animation animationBottom = AnimationUtils.loadAnimation(activity, R.anim.revoke_in);
				reader_revocation.startAnimation(animationBottom);
				}
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int n1 = progress / 100;
				int n2 = progress - n1 * 100;
				if (n2 < 10) {
					jumpPercent.setText(n1 + ".0" + n2 + "%");
				} else {
					jumpPercent.setText(n1 + "." + n2 + "%");
				}
			}
		});

		jumpLayout.findViewById(R.id.reader_control_jump_reduced).setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// A press schedules the first repeat after the system long-press timeout, so a
					// quick tap never reaches the repeating loop.
					handlerJump.removeCallbacks(mLongPressRunnable);
					mLongPressRunnable.step = -1;
					mLongPressRunnable.continueRun = true;
					handlerJump.postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// Release or cancel stops the loop and applies one last step with an immediate
					// jump. A quick tap moves 0.01% and jumps, while a long press moves the slider
					// silently and jumps once on release.
					mLongPressRunnable.step = 0;
					mLongPressRunnable.continueRun = false;
					jumpTo(-1, true);
					break;
				}
				// Returning false leaves the event to the view's own touch handling.
				return false;
			}
		});

		// The empty click listener makes the view clickable, so it claims ACTION_DOWN and keeps
		// receiving the UP or CANCEL event that ends the loop.
		jumpLayout.findViewById(R.id.reader_control_jump_reduced).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		jumpLayout.findViewById(R.id.reader_control_jump_add).setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					handlerJump.removeCallbacks(mLongPressRunnable);
					mLongPressRunnable.step = 1;
					mLongPressRunnable.continueRun = true;
					handlerJump.postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					mLongPressRunnable.step = 0;
					mLongPressRunnable.continueRun = false;
					jumpTo(1, true);
					break;
				}
				return false;
			}
		});

		jumpLayout.findViewById(R.id.reader_control_jump_add).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		// Undo swaps the recorded position with the current one, so a second undo goes back again.
		// After dragging from 2000 to 5000, undo returns to 2000 and records 5000; undo once more
		// and the text returns to 5000.
		button_revocation.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v)
		{
			// undo the last jump, remembering the current position for the next undo
			if (lastJumpOffset != -1) {
				int n1 = lastJumpOffset / 100;
				int n2 = lastJumpOffset - n1 * 100;
				int temp = lastJumpOffset;
				lastJumpOffset = jumpSeekBar.getProgress();
				// 0 is the value of View.VISIBLE.
				reader_revocation.setVisibility(0);
				jumpSeekBar.setProgress(temp);
				if (n2 < 10) {
					jumpPercent.setText(n1 + ".0" + n2 + "%");
				} else {
					jumpPercent.setText(n1 + "." + n2 + "%");
				}
				read.jumpToRead((float) temp / 100);

			}
		}
	  });
		final View jumpLastButton = (View) jumpLayout.findViewById(R.id.reader_control_jump_lastChatp);
		jumpLastButton.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			// With no previous chapter only a toast appears; otherwise the undo record is cleared,
			// its panel hidden and the text jumps to the chapter.
			MarkPointBean[] tempMark = CheckChatp();
			if (tempMark == null || tempMark[0] == null) Toast.makeText(activity, "已经是第一张", Toast.LENGTH_SHORT).show();
			 else {
				 lastJumpOffset = -1;
				 reader_revocation.setVisibility(View.GONE);
				 jumpLastorNextChapter(tempMark[0]);
			}
		}
		});
		final View jumpNextButton = (View) jumpLayout.findViewById(R.id.reader_control_jump_nextChatp);
		jumpNextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MarkPointBean[] tempMark = CheckChatp();
				if (tempMark == null || tempMark[1] == null) Toast.makeText(activity, "已经是最后一章", Toast.LENGTH_SHORT).show();
				 else {
					 lastJumpOffset = -1;
					 reader_revocation.setVisibility(View.GONE);
					 jumpLastorNextChapter(tempMark[1]);
				}
			}
			});
		// Without a chapter list both chapter buttons are made non-clickable. This comes after
		// their listeners are set, because setOnClickListener makes a view clickable again.
		MarkPointBean[] tempMark = CheckChatp();
		if(tempMark == null) { 
			jumpLastButton.setClickable(false);
			jumpNextButton.setClickable(false);
		}
		 // The undo panel is hidden whenever no earlier drag has been recorded.
		 if(lastJumpOffset == -1) reader_revocation.setVisibility(View.GONE);
	}
	/**
	 * Resets the slider and label to zero, aligns the title by the same five-character rule as
	 * CheckChatp and jumps to the chapter's page id and offset.
	 */
	void jumpLastorNextChapter(MarkPointBean chapter)
	{
		 jumpSeekBar.setProgress(0);
		jumpPercent.setText("0%");
		if(chapter.describe.length()<5)reader_titleorchatper.setGravity(Gravity.CENTER);
		 else reader_titleorchatper.setGravity(Gravity.LEFT|Gravity.CENTER);
		if(chapter != null) read.jumpToRead(chapter.chapter, chapter.offset);
	}

	/**
	 * The step is -1, 0 or 1. A decrease applies only while progress is above 0 and an increase
	 * only below 10000, so -1 at 0 and +1 at 10000 are ignored. jumpNow moves the text at once;
	 * the repeating loop passes false.
	 */
	private void jumpTo(final int step, final boolean jumpNow) {
		int progress = jumpSeekBar.getProgress();
		if ((step >= 0 || progress > 0) && (step <= 0 || progress < 10000)) {
			progress = progress + step;
			jumpSeekBar.setProgress(progress);
			if (jumpNow) {
				read.jumpToRead((float) jumpSeekBar.getProgress() / 100);
				
			}

		}
	}

	/**
	 * Closes the cover without animation, then toggles between portrait and landscape, treating
	 * any other stored value as landscape and switching it to portrait. The choice is saved and
	 * requested from the activity.
	 */
	protected void addBottomItemAround() {
		RelativeLayout layout = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.reader_bar_item, null);
		((ImageView) layout.findViewById(R.id.reader_bar_item_icon)).setImageResource(R.drawable.reader_bottombar_around);
		((TextView) layout.findViewById(R.id.reader_bar_item_tip)).setText("旋转");
		layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				coverPanelVisibleChange(false);
				if (readConfigureBean.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
					readConfigureBean.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				else
					readConfigureBean.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				SharedPreferenceHelper.saveScreenOrientation(activity, readConfigureBean.screenOrientation);
				activity.setRequestedOrientation(readConfigureBean.screenOrientation);
				
			}
		});
		controlBarList.add(layout);
	}

	protected void addBottomItemCustomSet() {
		RelativeLayout layout = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.reader_bar_item, null);
		((ImageView) layout.findViewById(R.id.reader_bar_item_icon)).setImageResource(R.drawable.reader_bottombar_more);
		((TextView) layout.findViewById(R.id.reader_bar_item_tip)).setText("更多");
		layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The reading status is saved before the activity finishes; CustomActivity is then
				// told through fromReader that it was opened from here.
				read.saveStatus();
				activity.finish();
				Intent intentCustom = new Intent(activity.getApplicationContext(), CustomActivity.class);
				intentCustom.putExtra("fromReader", true);
				activity.startActivity(intentCustom);
			}
		});
		controlBarList.add(layout);
	}

	/**
	 * getCount also switches the empty-state cover of the chapter tab, so every count query by the
	 * list updates that cover.
	 */
	private class ChapterAdapter extends BaseAdapter {
		private MarkPointBean[] marks = null;
		private LayoutInflater inflater = null;

		public ChapterAdapter(Context context) {
			marks = read.getChapters();
			inflater = LayoutInflater.from(context);
		}

		/**
		 * Three cases: chapters exist, so the cover hides and their count is returned; no chapter
		 * list with showFindChapterLink set, which offers analysis; or an empty list or the flag
		 * off, which shows a hint and hides the analysis link.
		 */
		public int getCount() {
			if (marks == null) {
				marks = read.getChapters();
			}
			if (marks == null || marks.length <= 0) {
				if (marks == null && showFindChapterLink) {
					chapterCover.setVisibility(View.VISIBLE);
					((ImageView) chapterCover.findViewById(R.id.reader_chapter_image)).setImageResource(R.drawable.reader_miao);
					LinearLayout temp = ((LinearLayout) chapterCover.findViewById(R.id.reader_chapter_start_analisys));
					temp.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							ReaderHistoryBean rh = HistoryManagement.findReaderHistory(activity.getApplicationContext(), activity.book.getFilePath());
							// The analysis gets the handler and the encoding from the reader
							// history. The wait dialog is kept in mWaitDialog so the handler can
							// dismiss it when the analysis reports back.
							new ChapterAnalysis().analysis(handler, activity.book.getFilePath(), rh.getEncoding());
							BaseDialog.Builder builder = new BaseDialog.Builder(activity);
							builder.setWaitingMessage(activity.getString(R.string.pleasewait));
							mWaitDialog = builder.create();
							mWaitDialog.show();
						}
					});
				} else {
					chapterCover.setVisibility(View.VISIBLE);
					((ImageView) chapterCover.findViewById(R.id.reader_chapter_image)).setImageResource(R.drawable.reader_sleepy);
					chapterCover.findViewById(R.id.reader_chapter_start_analisys).setVisibility(View.GONE);
					((TextView) chapterCover.findViewById(R.id.reader_chapter_hint)).setText(R.string.read_view_hint_chapter_3);
				}
				return 0;
			}
			chapterCover.setVisibility(View.GONE);
			return marks.length;
		}

		@Override
		public MarkPointBean getItem(int position) {
			if (position < 0 || position >= getCount()) {
				return null;
			}
			return marks[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChapterItem holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.reader_chapter_item, null);
				holder = new ChapterItem();
				holder.percent = (TextView) convertView.findViewById(R.id.reader_chapter_item_percent);
				holder.content = (TextView) convertView.findViewById(R.id.reader_chapter_item_content);
				convertView.setTag(holder);
			} else {
				holder = (ChapterItem) convertView.getTag();
			}
			final MarkPointBean temp = getItem(position);
			if (temp != null) {
				// The percent is integer arithmetic over the chapter count: position 10 of 50
				// chapters shows "20% ", and the first chapter shows "0% ".
				String per = position * 100 / marks.length + "% ";// 加上空格
				holder.percent.setText(per);
				holder.content.setText(temp.describe);
			}
			return convertView;
		}

		private class ChapterItem {
			TextView percent;
			TextView content;
		}
	}

	/**
	 * After the constructor, marks is never null: a null load becomes an empty array, and an empty
	 * array shows the bookmark cover instead of rows.
	 */
	private class BookAdapter extends BaseAdapter {
		public NewMarkPointBean[] marks = null;
		private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
		private LayoutInflater inflater = null;

		public BookAdapter(Context context) {
			marks = NewMarkManagement.loadBookMarks(activity.book.getFilePath());
			inflater = LayoutInflater.from(context);
			if (marks == null) {
				marks = new NewMarkPointBean[0];
			}
		}

		public int getCount() {
			if (marks == null) {
				marks = new NewMarkPointBean[0];
			}
			if (marks.length <= 0) {
				bookmarkCover.setVisibility(View.VISIBLE);
			} else {
				bookmarkCover.setVisibility(View.GONE);
			}
			return marks.length;
		}

		@Override
		public NewMarkPointBean getItem(int position) {
			if (position < 0 || position >= getCount()) {
				return null;
			}
			return marks[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			BookMarkItem holder;
			if (view == null) {
				view = inflater.inflate(R.layout.reader_bookmark_item, null);
				holder = new BookMarkItem();
				holder.percent = (TextView) view.findViewById(R.id.reader_bookmark_item_percent);
				holder.time = (TextView) view.findViewById(R.id.reader_bookmark_item_time);
				holder.content = (TextView) view.findViewById(R.id.reader_bookmark_item_content);
				holder.delete = (ImageView) view.findViewById(R.id.reader_bookmark_item_delete);
				view.setTag(holder);
			} else {
				holder = (BookMarkItem) view.getTag();
			}
			final NewMarkPointBean temp = getItem(position);
			if (temp != null) {
				holder.percent.setText(temp.percent);
				String time;
				// days elapsed since the bookmark was saved
				long dateDiffer = (System.currentTimeMillis() - Long.valueOf(temp.dateTime)) / (24 * 60 * 60 * 1000);

				// dateTime holds milliseconds as text. Under a day gives the "today" label plus
				// HH:mm, 30 hours gives 1 day with the time, and ten days or more gives the
				// long-ago label without a time.
				if (dateDiffer <= 0) {
					time = activity.getString(R.string.read_view_chapter_bookmark_today) + "  "
							+ timeFormat.format(new Date(Long.valueOf(temp.dateTime)));
				} else if (dateDiffer > 9) {
					time = activity.getString(R.string.read_view_chapter_bookmark_long_time_age);
				} else {
					time = dateDiffer + activity.getString(R.string.read_view_chapter_bookmark_time) + "  "
							+ timeFormat.format(new Date(Long.valueOf(temp.dateTime)));

				}
				holder.time.setText(time);
				holder.content.setText(temp.snapTxt);

				holder.delete.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Deleting reloads the list from storage instead of editing the array;
						// getCount turns a null result into an empty array.
						NewMarkManagement.deleteMarks(activity.book.getFilePath(), temp);
						marks = NewMarkManagement.loadBookMarks(activity.book.getFilePath());
						notifyDataSetChanged();
					}
				});
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The offset is stored as comma-separated integers, e.g. "3,0,12" becomes
						// {3, 0, 12}, and chapterId as a decimal string. After the jump the
						// catalogue closes.
						String[] nodesString = temp.offset.split(",");
						int[] nodes = new int[nodesString.length];
						for (int i = 0; i < nodesString.length; i++) {
							nodes[i] = Integer.valueOf(nodesString[i]);
						}
						read.jumpToRead(Integer.valueOf(temp.chapterId), nodes);
						coverPanelCatalogueVisibleChange();
					}
				});
			}
			return view;
		}

		private class BookMarkItem {
			TextView percent;
			TextView time;
			TextView content;
			ImageView delete;
		}
	}

	/**
	 * Opening rebuilds the whole catalogue through setLayoutCatalogue, so chapters and bookmarks
	 * reflect their current state, and fades it in; closing fades it out and hides the system UI.
	 */
	public void coverPanelCatalogueVisibleChange() {
		if (coverPanelCatalogue.getVisibility() == View.GONE) {
			setLayoutCatalogue();
			Animation animationBottom = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
			animationBottom.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			coverPanelCatalogue.setAnimation(animationBottom);
			coverPanelCatalogue.setVisibility(View.VISIBLE);
		} else {
			Animation animationBottom = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
			coverPanelCatalogue.setAnimation(animationBottom);
			coverPanelCatalogue.setVisibility(View.GONE);
			activity.mSystemUiHider.hide();
		}

	}

	/**
	 * 是否处于正常阅读状态 无遮挡状态
	 */
	public boolean isInReadMode() {
		// Returns true only when neither the catalogue nor the cover panel is visible.
		return (coverPanelCatalogue.getVisibility() != View.VISIBLE) && (coverPanel.getVisibility() != View.VISIBLE);
	}


	public void coverPanelVisibleChange() {
		coverPanelVisibleChange(true);
	}
	@SuppressLint("NewApi")
	public void coverPanelVisibleChange(boolean startAnimation) {
		if (coverPanel.getVisibility() == View.GONE) {
				View temp = activity.findViewById(R.id.reader_auto_read);
				WindowManager wm = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);  
				int height = wm.getDefaultDisplay().getHeight(); 
				int width =wm.getDefaultDisplay().getWidth();
				// A display wider than it is tall counts as landscape. There the auto-read button
				// sits left of the night button with aligned tops and a 15 px margin; in portrait
				// it sits above it with aligned right edges and a 20 dp margin.
				if(height < width){
					LayoutParams lp4 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
							 LayoutParams.WRAP_CONTENT);
			           lp4.addRule(RelativeLayout.LEFT_OF,R.id.reader_night);
			           lp4.addRule(RelativeLayout.ALIGN_TOP, R.id.reader_night);
					   lp4.rightMargin = 15;
			           temp.setLayoutParams(lp4);
					 }else{
					 LayoutParams lp4 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					            LayoutParams.WRAP_CONTENT);
					           lp4.addRule(RelativeLayout.ABOVE, R.id.reader_night);
					           lp4.addRule(RelativeLayout.ALIGN_RIGHT, R.id.reader_night);
					 lp4.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  20,  activity.getResources().getDisplayMetrics());
					           temp.setLayoutParams(lp4);
					 }
			// From API 19 on, the stored container gets sticky immersive mode. mSystemUiHider
			// hides the system UI above API 16 and shows it on older versions.
			if(Build.VERSION.SDK_INT >= 19)
			{if(virtualKey != null)
			{
				virtualKey.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			}
			}
			if(Build.VERSION.SDK_INT > 16) activity.mSystemUiHider.hide();
			else activity.mSystemUiHider.show();

			// The bottom bar is rebuilt before the animations start, so they run on the new items.
			showBottomBarOperation2();
			if (startAnimation) {
				Animation animationBottom = AnimationUtils.loadAnimation(
						activity, R.anim.left_in);
				readerBottomBar.startAnimation(animationBottom);
				Animation animationTop = AnimationUtils.loadAnimation(activity, R.anim.right_in);
				readerTopBar.startAnimation(animationTop);
			}
			coverPanel.setVisibility(View.VISIBLE);
		} else {
			lastJumpOffset = -1;
			if (startAnimation) {
				// The control panel and the bottom bar are animated only when they are showing; a
				// bar left INVISIBLE by a sub-panel is skipped.
				if (readerControl.getVisibility() == View.VISIBLE) {
					Animation animationControl = AnimationUtils.loadAnimation(activity, R.anim.right_out);
					readerControl.startAnimation(animationControl);
				}

				Animation animationBottom = AnimationUtils.loadAnimation(activity, R.anim.right_out);

					if (readerBottomBar.getVisibility() != View.INVISIBLE) {
						readerBottomBar.startAnimation(animationBottom);
					}
					Animation animationTop = AnimationUtils.loadAnimation(activity, R.anim.left_out);
					readerTopBar.startAnimation(animationTop);
					animationTop.setAnimationListener(new AnimationListener() {
						public void onAnimationStart(Animation animation) {
						}

						// Only at the end of the top bar's animation is the cover hidden and
						// immersive mode reapplied, now also hiding the navigation bar.
						public void onAnimationEnd(Animation animation) {
							coverPanel.setVisibility(View.GONE);
							activity.mSystemUiHider.hide();
							if(Build.VERSION.SDK_INT >= 19)
								if(virtualKey != null)
								{
									virtualKey.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
								}
						}

						public void onAnimationRepeat(Animation animation) {
						}
					});
				// The undo panel slides out and becomes GONE when its animation ends.
				if (reader_revocation.getVisibility() == View.VISIBLE) {
					Animation animationControl = AnimationUtils.loadAnimation(activity, R.anim.right_out);
					reader_revocation.startAnimation(animationControl);
					animationControl.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							reader_revocation.setVisibility(View.GONE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}
					});
				}
			} else {
				// Without animation the cover hides at once.
				coverPanel.setVisibility(View.GONE);
				activity.mSystemUiHider.hide();
			}
		}

	}

	/**
	 * Slider position p maps to brightness p * 5 + 5, so 0 gives 5 and 9 gives 50. Dragging
	 * previews the value through the activity, and the value is saved only on release.
	 */
	protected void showControlPanelBrightness() {
		LayoutInflater inflater = LayoutInflater.from(activity);

		resetReaderBar();

		// add brightness page
		LinearLayout brightnessLayout = (LinearLayout) inflater.inflate(R.layout.reader_control_brightness, null);

		Drawable bgDrawable = Res.getDrawable(Color.parseColor("#333333"));
		brightnessLayout.setBackgroundDrawable(bgDrawable);
		readerControl.addView(brightnessLayout);
		StartreaderControlAnimation();

		final SeekBar brightnessBar = (SeekBar) brightnessLayout.findViewById(R.id.reader_control_brightness_seekbar);
		brightnessBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int br = seekBar.getProgress() * 5 + 5;
				readConfigureBean.brightness = br;
				SharedPreferenceHelper.saveBrightness(activity.getApplicationContext(), br);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					int br = seekBar.getProgress() * 5 + 5;
					activity.setBrightness(br);
				}
			}
		});

		final CheckBox checkbox = (CheckBox) brightnessLayout.findViewById(R.id.reader_control_brightness_checkbox);
		checkbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking the box stores -1, and the negative value makes the next opening show
				// the box checked and the slider disabled.
				if (isChecked) {
					activity.setBrightness(-1);
					readConfigureBean.brightness = -1;
					SharedPreferenceHelper.saveBrightness(activity.getApplicationContext(), -1);
					brightnessBar.setProgress(0);
				} else if (readConfigureBean.brightness < 0) {
					// The system brightness, 25 if the setting is missing, is scaled from 0..255
					// to the slider range; with a maximum of 19, a system value of 128 gives 9,
					// i.e. 50.
					int progress = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 25) * brightnessBar.getMax() / 255;
					int br = progress * 5 + 5;
					activity.setBrightness(br);
					readConfigureBean.brightness = br;
					SharedPreferenceHelper.saveBrightness(activity.getApplicationContext(), br);
					brightnessBar.setProgress(progress);
				} else {
					// Unchecking with a stored value restores it. The bar shows (brightness - 5) / 5,
					// so 50 shows step 9.
					int progress = (readConfigureBean.brightness - 5) / 5;
					brightnessBar.setProgress(progress);
					activity.setBrightness(readConfigureBean.brightness);
				}
				brightnessBar.setEnabled(!isChecked ? true : false);
			}
		});

		// The initial state follows the stored value. The listener is already attached, so a
		// change of state made by setChecked runs it as well.
		if (readConfigureBean.brightness < 0) {
			brightnessBar.setProgress(0);
			checkbox.setChecked(true);
			brightnessBar.setEnabled(false);
		} else {
			int progress = (readConfigureBean.brightness - 5) / 5;
			brightnessBar.setProgress(progress);
			checkbox.setChecked(false);
			brightnessBar.setEnabled(true);
		}
	}

	/**
	 * Runs on every opening of the catalogue. It applies skin backgrounds, inflates both pages,
	 * creates new adapters and a new two-page ViewPager adapter, and restores the last chosen tab.
	 */
	private void setLayoutCatalogue() {
		
		Drawable bodyTitleBG = SkinBuilder.getAppBackground(activity);
		View bodyTitle = activity.findViewById(R.id.reader_cover_content_catalogue);
		bodyTitle.setBackgroundDrawable(bodyTitleBG);
		
		Drawable topTitleBG = Res.getDrawable(activity, R.drawable.reader_control_title_bg_image, true);
		View topTitle = activity.findViewById(R.id.reader_cover_title_bar_two_label);
		topTitle.setBackgroundDrawable(topTitleBG);
		
		LayoutInflater inflater = LayoutInflater.from(activity);
		FrameLayout chapterPage = (FrameLayout) inflater.inflate(R.layout.reader_chapter_page, null);
		FrameLayout bookmarkPage = (FrameLayout) inflater.inflate(R.layout.reader_bookmark_page, null);
		chapterCover = (RelativeLayout) chapterPage.findViewById(R.id.reader_chapter_cover);
		bookmarkCover = (RelativeLayout) bookmarkPage.findViewById(R.id.reader_bookmark_cover);
		readerChaperList = (ListView) chapterPage.findViewById(R.id.reader_chapter_listview);
		readerBookmarkList = (ListView) bookmarkPage.findViewById(R.id.reader_bookmark_listview);
		chapterAdapter = new ChapterAdapter(activity);
		bookmarkAdapter = new BookAdapter(activity);
		readerChaperList.setAdapter(chapterAdapter);
		readerBookmarkList.setAdapter(bookmarkAdapter);
		readerChaperList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MarkPointBean chapter = chapterAdapter.getItem(position);
				if (chapter != null) {
					read.jumpToRead(chapter.chapter, chapter.offset);
					coverPanelCatalogueVisibleChange();
				}
			}
		});

		viewPager = (ViewPager) activity.findViewById(R.id.reader_cover_viewpager);
		viewPagerAdapter = new TabController(2);
		viewPager.setAdapter(viewPagerAdapter);
		viewPager.setOnPageChangeListener(this);
		viewPagerAdapter.addView(chapterPage);
		viewPagerAdapter.addView(bookmarkPage);
		viewPagerAdapter.notifyDataSetChanged();
		// The initial tab is set without animation; taps on the tab labels animate.
		if (isShowCapter) {
			setTab(0);
			viewPager.setCurrentItem(0, false);
		} else {
			setTab(1);
			viewPager.setCurrentItem(1, false);
		}
		activity.findViewById(R.id.label_one).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isShowCapter) {
					setTab(0);
					viewPager.setCurrentItem(0, true);
					isShowCapter = true;
				}
			}
		});
		activity.findViewById(R.id.label_two).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isShowCapter) {
					setTab(1);
					viewPager.setCurrentItem(1, true);
					isShowCapter = false;
				}
			}
		});

	}

	/**
	 * A paged layout of the bottom bar. When every item fits across the screen width they share
	 * one row. Otherwise each row holds rowItemsNum - 1 items plus a more button that shows the
	 * next row, and the last row leads back to the first. Rows start INVISIBLE and row 0 is shown
	 * at the end.
	 */
	private void showBottomBarOperation() {
		LayoutInflater inflater = LayoutInflater.from(activity);

		createBottomBarItem();
		readerBottomBar.removeAllViews();
		TableLayout tableLayout = null;
		TableRow tableRow = null;
		controlBarRowList = new ArrayList<TableLayout>();
		int tableRows = 0;
		float barIconWidth = activity.getResources().getDimension(R.dimen.reader_bar_bottom_width);
		float viewWidth = activity.getResources().getDisplayMetrics().widthPixels;
		int rowItemsNum = (int) (viewWidth / barIconWidth);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		if (rowItemsNum >= controlBarList.size()) {
			tableLayout = new TableLayout(activity);
			tableLayout.setStretchAllColumns(true);
			tableRow = new TableRow(activity);
			for (int i = 0; i < controlBarList.size(); i++) {
				tableRow.addView(controlBarList.get(i));
			}
			tableLayout.addView(tableRow, layoutParams);
			controlBarRowList.add(tableLayout);
			readerBottomBar.addView(tableLayout, layoutParams);
		} else {
			// Ceiling division: 4 icons across and 10 items give 3 items per row, so 10 / 3 = 3
			// plus 1 for the remainder, i.e. 4 rows.
			tableRows = controlBarList.size() / (rowItemsNum - 1);
			if (controlBarList.size() % (rowItemsNum - 1) > 0) {
				tableRows += 1;
			}
			for (int i = 0; i < tableRows; i++) {
				tableLayout = new TableLayout(activity);
				tableLayout.setStretchAllColumns(true);
				tableRow = new TableRow(activity);
				for (int j = 0; j < rowItemsNum; j++) {
					int index = (rowItemsNum - 1) * i + j;
					if (j == rowItemsNum - 1) { // 每行最后为下一行的按钮
						int nextId = 0;
						int thisId = 0;
						nextId = i + 1;
						if (i == tableRows - 1) {
							nextId = 0;
						}
						thisId = i;
						final int nextId2 = nextId;
						final int thisId2 = thisId;
						RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.reader_bar_item, null);
						((ImageView) layout.findViewById(R.id.reader_bar_item_icon)).setImageResource(R.drawable.reader_bottombar_more);
						// The more button animates the current row out and, when that ends, hides
						// it and animates the next row in.
						layout.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View view) {
								resetReaderBar();
								Animation animation = AnimationUtils.loadAnimation(activity, R.anim.reader_control_bar_item_out);

								animation.setAnimationListener(new AnimationListener() {
									@Override
									public void onAnimationStart(Animation animation) {
									}

									@Override
									public void onAnimationRepeat(Animation animation) {
									}

									@Override
									public void onAnimationEnd(Animation animation) {
										Animation ani = AnimationUtils.loadAnimation(activity, R.anim.reader_control_bar_item_in);
										controlBarRowList.get(thisId2).setVisibility(View.GONE);
										controlBarRowList.get(nextId2).setVisibility(View.VISIBLE);
										controlBarRowList.get(nextId2).startAnimation(ani);
									}
								});
								controlBarRowList.get(thisId2).startAnimation(animation);
							}
						});
						tableRow.addView(layout);
					} else {
						if (index < controlBarList.size()) {
							tableRow.addView(controlBarList.get(index));
						} else {
							// Invisible placeholders fill the short last row so the stretched
							// columns stay aligned with the rows above.
							RelativeLayout emptyLayout = (RelativeLayout) inflater.inflate(R.layout.reader_bar_item, null);
							((ImageView) emptyLayout.findViewById(R.id.reader_bar_item_icon)).setImageResource(R.drawable.reader_bottombar_more);
							emptyLayout.setClickable(false);
							emptyLayout.setVisibility(View.INVISIBLE);
							tableRow.addView(emptyLayout);
						}
					}
				}
				tableLayout.addView(tableRow, layoutParams);
				tableLayout.setVisibility(View.INVISIBLE);
				controlBarRowList.add(tableLayout);
				readerBottomBar.addView(tableLayout, layoutParams);
			}
		}
		controlBarRowList.get(0).setVisibility(View.VISIBLE);
	}
	private void showBottomBarOperation2() {
		createBottomBarItem();
		readerBottomBar.setVisibility(View.VISIBLE);
		readerBottomBar.removeAllViews();
		TableLayout tableLayout = null;
		TableRow tableRow = null;
		TableRow tableRow2 = null;
		controlBarRowList = new ArrayList<TableLayout>();
		float barIconWidth = activity.getResources().getDimension(R.dimen.reader_bar_bottom_width);
		float viewWidth = activity.getResources().getDisplayMetrics().widthPixels;
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				// first five items on the top row, the rest below a divider line
				tableLayout = new TableLayout(activity);
				tableLayout.setStretchAllColumns(true);
				tableRow = new TableRow(activity);
				for (int j = 0; j < 5; j++) {
					tableRow.addView(controlBarList.get(j));
				}
				tableLayout.addView(tableRow, layoutParams);
				View v = new View(activity);
				v.setBackgroundColor(Color.parseColor("#454545"));
				float scale = activity.getResources().getDisplayMetrics().density;
				ViewGroup.LayoutParams lineParams = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, (int)(1.0f * scale + 0.5f));
				tableLayout.addView(v, lineParams);
				tableRow2 = new TableRow(activity);
				for (int j = 5; j <controlBarList.size() ; j++) {
					tableRow2.addView(controlBarList.get(j));
				}
				tableLayout.addView(tableRow2, layoutParams);
				controlBarRowList.add(tableLayout);
				readerBottomBar.addView(tableLayout, layoutParams);
		controlBarRowList.get(0).setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the underline of every item, then shows and empties the shared control panel so the
	 * panel added next is its only child.
	 */
	private void resetReaderBar() {
		for (RelativeLayout layout : controlBarList) {
			layout.findViewById(R.id.reader_bar_item_underline).setVisibility(View.INVISIBLE);
		}
		readerControl.setVisibility(View.VISIBLE);
		readerControl.removeAllViews();
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
		// Keeps the tab underline in step with swipes between the catalogue pages.
		setTab(arg0);
	}

	/**
	 * Index 0 underlines the first label and index 1 the second; any other index hides both
	 * underlines.
	 */
	private void setTab(int index) {
		if (index == 0) {
			activity.findViewById(R.id.label_one_line).setVisibility(View.VISIBLE);
		} else {
			activity.findViewById(R.id.label_one_line).setVisibility(View.INVISIBLE);
		}
		if (index == 1) {
			activity.findViewById(R.id.label_two_line).setVisibility(View.VISIBLE);
		} else {
			activity.findViewById(R.id.label_two_line).setVisibility(View.INVISIBLE);
		}
	}
	
	
}
