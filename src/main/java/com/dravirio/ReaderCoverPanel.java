/*
 * Builds and runs the overlay drawn over the reading view. It covers a top bar, a two-row bottom
 * toolbar, sliding control panels for brightness, jump, font size and theme, a two-page catalogue
 * of chapters and bookmarks, in-book search, text-selection actions and translation. The
 * constructor only finds the cover views and wires the top bar. showCover rebuilds the toolbar
 * each time the cover opens: initBottomBar recreates barItems in a fixed order and
 * buildBottomBarTwoRows lays them out. A toolbar click empties controlLayout and inflates one
 * panel into it, so the panels replace one another. Navigation and relayout go through the shared
 * PageController, and each setting change goes to the ReadConfigureBean and is also persisted
 * through AppPreferences.
 */
package com.dravirio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.fenrora.R;
import com.fenrora.api.core.BaseDialog;
import com.fenrora.api.core.PageAdapter;
import com.fenrora.api.network.StatHelper;
import com.fenrora.core.CustomActivity;
import com.fenrora.core.ShareText;
import com.fenrora.core.WebActivity;
import com.fenrora.core.util.Md5Util;
import com.fenrora.data.AppPreferences;
import com.fenrora.data.HistoryManager;
import com.fenrora.reader.bean.MarkPointBean;
import com.fenrora.reader.bean.ReadConfigureBean;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.reader.bean.ThemeBean;
import com.fenrora.reader.booknote.SaveBookNoteActivity;
import com.fenrora.res.ResManager;
import com.fenrora.res.ThemeManager;
import com.fenrora.util.ChapterParser;
import com.fenrora.util.DensityUtil;
import com.fenrora.util.TtsController;
import com.dravirio.bean.NewMarkPointBean;
import com.dravirio.bean.SearchItemBean;
import com.dravirio.layout.NewMarkStore;
import com.dravirio.layout.PageController;
import com.dravirio.view.ReadView;
import com.iflytek.cloud.SpeechUtility;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ReaderCoverPanel implements ViewPager.OnPageChangeListener
{
	/**
	 * Toolbar items in the order initBottomBar adds them. buildBottomBarTwoRows relies on that
	 * order: the first five items form the upper row and the rest form the lower row.
	 */
	private ArrayList<RelativeLayout> barItems;
	protected LayoutInflater inflater = null;
	
	/**
	 * Live reading settings shared with the controller. The panels write into its fields and then
	 * call applyConfig or persist the value, so this object and the stored preferences stay in
	 * step.
	 */
	private ReadConfigureBean readConfig=null;
	private ReadView readView = null;
	private PageController readController = null;
	private ReadActivity readActivity = null;

	/**
	 * Public so the activity can test and drive catalogue visibility. isPanelHidden reads it
	 * together with coverLayout.
	 */
	public LinearLayout catalogueLayout;
	
	private TextView translationResultText = null;
	
	private LinearLayout selectActionLayout = null;
	
	/**
	 * Reassigned by initBottomBar, so it stays null until the toolbar has been built once.
	 * showAutoReadPanel dereferences it.
	 */
	public FrameLayout autoReadLayout;
	
	private FrameLayout bottomBarLayout;
	private FrameLayout controlLayout;
	/**
	 * Root of the whole overlay. Its visibility is the state that showCover toggles on.
	 */
	public RelativeLayout coverLayout;
	private RelativeLayout topBarLayout;
	public  LinearLayout searchLayout;
	private RelativeLayout translationLayout = null;
	
	FrameLayout revocationLayout;
	private ViewPager coverViewPager = null;
	private PageAdapter pagerAdapter = null;
	/**
	 * Remembers which catalogue tab was last shown. Tab clicks and onPageSelected both keep it
	 * current, and initCatalogueView restores it when the catalogue is rebuilt.
	 */
	private boolean chapterTabSelected = true;
	private ChapterAdapter chapterAdapter = null;
	private BookmarkAdapter bookmarkAdapter = null;
	private ListView chapterListView;
	private ListView bookmarkListView;
	
	/**
	 * At most one search is kept. startSearch and toggleSearch cancel the current one before
	 * starting a new search or closing.
	 */
	private AsyncTask<String, Void, Void> searchTask = null;
	private ListView searchListView;
	private SearchResultAdapter searchAdapter = null;
	private View searchLoadingView;
	private BaseDialog loadingDialog = null;
	
	/**
	 * Jump seek bar. Its progress is read as hundredths of a percent, so 1234 stands for 12.34%.
	 * adjustProgress treats 10000 as the top.
	 */
	private SeekBar jumpSeekBar;
	
	private TextView jumpPercentText;
	/**
	 * One TableLayout per toolbar page. The two-row layout produces a single page, and the paged
	 * layout may produce several.
	 */
	private ArrayList<TableLayout> barPages;
	
	/**
	 * Seek-bar position that the undo button on the jump panel returns to, or -1 when there is no
	 * jump to undo. At -1 initJumpPanel hides the button. Closing the cover and using the chapter
	 * buttons reset it to -1.
	 */
	int savedProgress=-1;
	TextView titleText;
	/**
	 * Posts the press-and-hold repeat for the jump panel. It is created on the thread that builds
	 * the panel, so the repeat runs on that thread's looper.
	 */
	private final Handler handler = new Handler();
	/**
	 * One repeater is shared by the minus and plus buttons. Each button sets its step before
	 * starting it.
	 */
	private ProgressRepeater repeatRunnable = new ProgressRepeater();
	private RelativeLayout chapterCover = null;
	private RelativeLayout bookmarkCover = null;
	
	/**
	 * 是否显示等待分析页面的提示
	 */
	private boolean showChapterHint = true;

	/**
	 * Wires only the top bar and the tap-outside-to-close behaviour. The toolbar, catalogue,
	 * search and panels are built later, when first shown. The activity's content view must
	 * already be set, or the findViewById calls return null.
	 */
	public ReaderCoverPanel(ReadActivity context,ReadView readView,PageController readController,ReadConfigureBean readConfigureBean)
	{
		this.readController = readController;
		this.readView = readView;
		this.readConfig = readConfigureBean;
		
		this.readActivity = context;
		coverLayout = (RelativeLayout) context.findViewById(R.id.view_cover_content);
		inflater = LayoutInflater.from(context);
			
		topBarLayout = (RelativeLayout) context.findViewById(R.id.reader_top_bar);
		initTopBar();
		// Taps that land on the cover outside the bars close it with animation. hideCover routes
		// to showCover(true), which hides because the cover is visible at this point.
		coverLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hideCover();
			}
		});
		
		catalogueLayout = (LinearLayout) context.findViewById(R.id.reader_cover_content_catalogue);
		searchLayout = (LinearLayout) context.findViewById(R.id.reader_cover_content_search);
		
		revocationLayout = (FrameLayout) context.findViewById(R.id.reader_revocation);
		titleText = (TextView) context.findViewById(R.id.reader_titleorchatper);
		
	}

	/**
	 * Starts a search for the trimmed keyword. The previous task is cancelled first, so two tasks
	 * never feed the same adapter. A blank keyword therefore only cancels. The keyword is set on
	 * the adapter before the results are cleared, so the highlight spans use the new keyword's
	 * length.
	 */
	private void startSearch()
	{
		if (searchTask != null)
		{
			searchTask.cancel(true);
			searchTask = null;
		}
		
		EditText searchInput = (EditText)searchLayout.findViewById(R.id.reader_cover_content_search_keyword);	
		String searchKeyword = searchInput.getEditableText().toString().trim();
		if (!TextUtils.isEmpty(searchKeyword))
		{
			// Hides the keyboard so the result list is not covered.
			InputMethodManager imm = (InputMethodManager)readActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null)
			{
				if (imm.isActive())
					imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
			}
			
			searchListView.setVisibility(View.VISIBLE);
			
			// clearResults drops both the shown and the pending results. notifyDataSetChanged then
			// redraws the list as empty before the new task adds anything.
			searchAdapter.keyword = searchKeyword;
			searchAdapter.clearResults();
			searchAdapter.notifyDataSetChanged();
			// The page source creates the task and receives this panel. addSearchItem,
			// refreshSearchList and finishSearch are the public entry points for feeding results
			// into the list.
			searchTask = readController.pageSource.createSearchTask(this);
			searchTask.execute(searchKeyword);
		}
	}
	
	/**
	 * Runs each time search opens and gives it a fresh adapter, so earlier results are dropped.
	 * The old loading footer is removed before a new one is added, so only one footer stays
	 * attached. The adapter is reset to null before addFooterView because older ListView versions
	 * reject footers added after an adapter is set.
	 */
	private void initSearchView()
	{
		View searchStartButton = searchLayout.findViewById(R.id.reader_cover_content_search_start_search);
		searchStartButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				startSearch();
			}
		});
		
		View backButton = searchLayout.findViewById(R.id.reader_cover_content_search_back);
		backButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				toggleSearch();
			}
		});
		
		searchListView = (ListView)searchLayout.findViewById(R.id.reader_cover_content_search_content);

		if (searchLoadingView != null)
			searchListView.removeFooterView(searchLoadingView);
		searchListView.setAdapter(null);
		searchLoadingView  = LayoutInflater.from(readActivity).inflate(R.layout.reader_search_loading,null);
		searchListView.addFooterView(searchLoadingView);
		
		searchAdapter = new SearchResultAdapter();
		searchListView.setAdapter(searchAdapter);
		
		searchListView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Clicks on the loading footer give a position equal to the result count.
				// getSearchItem returns null for that position, so those clicks do nothing.
				SearchItemBean item = searchAdapter.getSearchItem(position);
				if (item != null)
				{
					// Moves to the hit's page id and offset, then closes search. toggleSearch also
					// cancels any search still running.
					readController.gotoPosition(item.webPageId, item.offset);
						
					toggleSearch();
				}
			}
		});
		
		// The list stays hidden until startSearch reveals it, so an empty list with its loading
		// footer is not shown before the first query.
		searchListView.setVisibility(View.GONE);
	}
	
	/**
	 * Builds the translation box once. Later calls return at the null check. The result arrives
	 * asynchronously from the activity and is displayed through setTranslationResult.
	 */
	private void initTranslationView()
	{
		if (translationLayout == null)
		{
			translationLayout = (RelativeLayout)readActivity.findViewById(R.id.reader_cover_content_translation);
			translationResultText = (TextView)translationLayout.findViewById(R.id.reader_translation_result);
			
			translationLayout.findViewById(R.id.reader_translation_close).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					hideTranslation();
				}
			});
			
			translationLayout.findViewById(R.id.reader_translation_start).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					String content = readView.getSelectString();
					// The in-progress text stays until setTranslationResult replaces it.
					translationResultText.setText(R.string.read_view_translation_hint_doing);
					readActivity.translate(content);
				}
			});			
		}
	}

	/**
	 * Wires the selection action bar once. Each action reads the reading view's current selection.
	 * An empty selection only shows a toast and leaves selection mode on. A non-empty one runs the
	 * action, hides the bar and returns the reading view to normal mode.
	 */
	private void initSelectActionView()
	{
		if (selectActionLayout == null)
		{
			selectActionLayout = (LinearLayout)readActivity.findViewById(R.id.reader_select_action_layout);
			selectActionLayout.findViewById(R.id.reader_select_close).setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					hideSelectActions();
				}
			});
			
			selectActionLayout.findViewById(R.id.reader_select_reSelect).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					String content = readView.getSelectString();
					if (!TextUtils.isEmpty(content))
					{
						try
						{
							Intent intent = new Intent(readActivity, WebActivity.class);
							// The selection is URL-encoded as UTF-8 and appended as a query value,
							// then the page opens in the in-app web screen. An encoding failure is
							// only printed, and the bar is still closed afterwards.
							intent.putExtra("web_url", "http://ad2.reader.example:8080/j10ad/ea2.jsp?channel=11&wver=t&cid=YOUR_CID&key=" + URLEncoder.encode(content, "UTF-8"));
							readActivity.startActivity(intent);
						}
						catch (Exception e1)
						{
							e1.printStackTrace();
						}
						
						selectActionLayout.setVisibility(View.GONE);
						readView.switchToNormal();
		
					}
					else
					{
						Toast.makeText(readActivity, 
								readActivity.getString(R.string.read_view_toast_no_select),
								Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			selectActionLayout.findViewById(R.id.reader_select_copy).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					String content = readView.getSelectString();
					if (!TextUtils.isEmpty(content))
					{
						ClipboardManager clip = (ClipboardManager) readActivity.getSystemService(Context.CLIPBOARD_SERVICE); 
						// Uses the text-only clipboard service, so only the plain selected text is
						// copied.
						clip.setText(content);
						
						Toast.makeText(readActivity, 
								readActivity.getString(R.string.read_view_toast_copy_to_clipboard),
								Toast.LENGTH_SHORT).show();
						
						selectActionLayout.setVisibility(View.GONE);
						readView.switchToNormal();
					}
					else
					{
						Toast.makeText(readActivity, 
								readActivity.getString(R.string.read_view_toast_no_select),
								Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			selectActionLayout.findViewById(R.id.reader_select_share).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					String content = readView.getSelectString();
					if (!TextUtils.isEmpty(content))
					{
						// The shared text gets the book name appended after a dash, and the name
						// is also passed as the share title.
						content += " —— " + readActivity.book.getBookName();
						
						Intent intent = new Intent(readActivity, ShareText.class);
						intent.putExtra("content", content);
						intent.putExtra("title", readActivity.book.getBookName());
						readActivity.startActivity(intent);
						
						selectActionLayout.setVisibility(View.GONE);
						readView.switchToNormal();
					}
					else
					{
						Toast.makeText(readActivity, 
								readActivity.getString(R.string.read_view_toast_no_select),
								Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			selectActionLayout.findViewById(R.id.reader_select_search).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// This action opens the note-saving screen with the selection as the quoted
					// reference. It does not start a search.
					String content = readView.getSelectString();
					if (!TextUtils.isEmpty(content))
					{
						try
						{
							Intent intent = new Intent(readActivity, SaveBookNoteActivity.class);
							String name = readActivity.book.getBookName();
							// The book id is the MD5 of the file's bytes, so it follows the
							// content rather than the path. Files whose path ends in ".aikan" pass
							// -1 for is_need_upload, and all other files pass 1.
							String id = Md5Util.md5OfFile(new File(readActivity.book.getFilePath()));
							int isNeedUpload = readActivity.book.getFilePath().endsWith(".aikan")?-1:1;
							intent.putExtra("book_type", "local");
							intent.putExtra("reference", content);
							intent.putExtra("book_name", name);
							intent.putExtra("book_id", id);
							intent.putExtra("is_need_upload", isNeedUpload);
							
							readActivity.startActivity(intent);
						}
						catch (Exception e1)
						{
							e1.printStackTrace();
						}
						
						// Hides the activity's own selection layout as well as this panel's.
						// hideSelectActions then resets the reading view's mode.
						readActivity.selectActionLayout.setVisibility(View.GONE);
						hideSelectActions();

					}
					else
					{
						Toast.makeText(readActivity, 
								readActivity.getString(R.string.read_view_toast_no_select),
								Toast.LENGTH_SHORT).show();
					}
				}
			});

		}
	}

	/**
	 * Rebuilds the jump panel on each open. The bar starts at the controller's current percent,
	 * clamped to 0..max. Percent text always shows two decimals: 1205 splits into 12 and 5 and
	 * prints "12.05%", and 1234 prints "12.34%". Dragging only updates the label. The page moves
	 * on release, when seekToPercent receives progress/100 (1205 gives 12.05).
	 */
	private void initJumpPanel()
	{
		LayoutInflater inflater = LayoutInflater.from(readActivity);
		clearControlPanel();
		LinearLayout content = (LinearLayout) inflater.inflate(
				R.layout.reader_control_jump, null);				
		content.setBackgroundDrawable(ResManager.createColorDrawable(Color.parseColor("#333333")));
		
		// The undo button lives in the activity layout, not in the inflated panel, so its listener
		// is re-attached each time the panel is built.
		final Button revocation = (Button)readActivity.findViewById(R.id.iamgeview_revocation);
		controlLayout.addView(content);
		animatePanelIn();
		jumpSeekBar = (SeekBar) content
				.findViewById(R.id.reader_control_jump_seekbar);
		jumpPercentText = (TextView) content
				.findViewById(R.id.reader_control_jump_percent);
		
		int progress = readController.getCurrentPercent();
		if (progress < 0)
			progress = 0;
		
		if (progress > jumpSeekBar.getMax())
			progress = jumpSeekBar.getMax();
		
		jumpSeekBar.setProgress(progress);
		int major = progress / 100;
		int minor = progress - major * 100;
		if (minor < 10)
			jumpPercentText.setText(major +".0"+ minor + "%");
		else
			jumpPercentText.setText(major +"."+ minor + "%");
		jumpSeekBar
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(
							SeekBar seekBar, int progress,
							boolean fromUser)
					{		
						int major = progress / 100;
						int minor = progress - major * 100;
						if (minor < 10)
							jumpPercentText.setText(major +".0"+ minor + "%");
						else
							jumpPercentText.setText(major +"."+ minor + "%");
					}

					@Override
					public void onStartTrackingTouch(
							SeekBar seekBar)
					{
						// Saves the position from before the drag so undo can return to it. The
						// undo button slides in the first time it is needed.
						savedProgress = jumpSeekBar.getProgress();
							
						if(revocationLayout.getVisibility() == View.GONE)
						{
							revocationLayout.setVisibility(View.VISIBLE);
																					
							Animation animation = AnimationUtils.loadAnimation(readActivity,
									R.anim.revoke_in);
							revocationLayout.startAnimation(animation);
						}
						
					}

					@Override
					public void onStopTrackingTouch(
							SeekBar seekBar)
					{
						// The page jumps only when the finger lifts, so a drag does not relayout
						// on every intermediate value.
						readController.seekToPercent((float)jumpSeekBar.getProgress() / 100.0f);
					}
				});	

		content.findViewById(R.id.reader_control_jump_reduced)
	   .setOnTouchListener(new View.OnTouchListener()
	   {

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// A press schedules the repeater after the system long-press timeout. Release or
				// cancel stops it and makes one final step with jumpNow true. Steps taken while
				// holding only move the bar, and that last call seeks to where the bar ended up.
				// removeCallbacks stops a second press from stacking two loops.
				switch (event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					handler.removeCallbacks(repeatRunnable);
					repeatRunnable.step = -1;
					repeatRunnable.running = true;

					//长按后开始循环调节进度
					handler.postDelayed(repeatRunnable,
								ViewConfiguration.getLongPressTimeout());

					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					repeatRunnable.step = 0;
					repeatRunnable.running = false;

					//单击跳转进度
					adjustProgress(-1, true);
					break;
				}
				// Returning false leaves the event to the view's own handling. That handling
				// consumes ACTION_DOWN only because the view is clickable, which is why the later
				// ACTION_UP still reaches this listener.
				return false;
			}
		});
		
	   // The empty click listener makes the view clickable. Without it the view would not keep the
	   // gesture, and the release that stops the repeater would never arrive.
	   content.findViewById(R.id.reader_control_jump_reduced)
	   		 .setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			}
		});
	   
	   content.findViewById(R.id.reader_control_jump_add)
	   		  .setOnTouchListener(new View.OnTouchListener()
	   {
		@Override
		public boolean onTouch(View v,MotionEvent event)
		{
			// Mirror of the minus button with step +1, including the final seeking step on
			// release.
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				handler.removeCallbacks(repeatRunnable);
				repeatRunnable.step = 1;
				repeatRunnable.running = true;

				//长按后开始循环调节进度
				handler.postDelayed(repeatRunnable,
							ViewConfiguration.getLongPressTimeout());

				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				repeatRunnable.step = 0;
				repeatRunnable.running = false;

				//单击跳转进度
				adjustProgress(1, true);
				break;
			}
			return false;
		}
	});
	   
	   content.findViewById(R.id.reader_control_jump_add)
	   		  .setOnClickListener(new OnClickListener ()
	   {
		@Override
		public void onClick(View v)
		{
		}
	   });
	   
	   // Undo swaps the current and saved positions, so pressing it again returns to where the
	   // user was. Example: saved 3000 and current 4500 jump to "30.00%" and leave 4500 saved. The
	   // label parts come from the saved value, read before it is overwritten.
	   revocation.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(savedProgress != -1)
				{
					int major = savedProgress / 100;
					int minor = savedProgress - major * 100;
					int savedPgress = savedProgress;
					savedProgress = jumpSeekBar.getProgress();
																	
					// Kept visible so the swap can be undone in turn.
					revocationLayout.setVisibility(View.VISIBLE);							
					jumpSeekBar.setProgress(savedPgress);
					if (minor < 10)
						jumpPercentText.setText(major +".0"+ minor + "%");
					else
						jumpPercentText.setText(major +"."+ minor + "%");
																					
					readController.seekToPercent(savedPgress/ 100.0f);
				}
			}
		});
		   
		   
		OnClickListener prevChapterListener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// getAdjacentMarkPoints returns null when the controller has no mark points.
				// Otherwise index 0 is the previous chapter and index 1 the next, either possibly
				// null. A real chapter jump discards the undo state.
				MarkPointBean adjacentMarks[] = getAdjacentMarkPoints();
				if (adjacentMarks == null || adjacentMarks[0] == null)
				{
					Toast.makeText(readActivity, "已经是第一张", Toast.LENGTH_SHORT)
							.show();
				}
				else
				{
					savedProgress = -1;
					revocationLayout.setVisibility(View.GONE);
					jumpToMarkPoint(adjacentMarks[0]);
				}
			}
		};			
		
		OnClickListener nextChapterListener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MarkPointBean adjacentMarks[] = getAdjacentMarkPoints();
				if (adjacentMarks == null || adjacentMarks[1] == null)
				{
					Toast.makeText(readActivity, "已经是最后一章", Toast.LENGTH_SHORT)
							.show();
				}
				else
				{
					savedProgress = -1;
					revocationLayout.setVisibility(View.GONE);
					jumpToMarkPoint(adjacentMarks[1]);
				}
			}
		};

		View lastChapter =  content.findViewById(R.id.reader_control_jump_lastChatp);
		lastChapter.setOnClickListener(prevChapterListener);
		View  nextChapter =  content.findViewById(R.id.reader_control_jump_nextChatp);
		nextChapter.setOnClickListener(nextChapterListener);
		// setOnClickListener makes a view clickable, so disabling the chapter buttons has to come
		// after the listeners are attached. This call also retitles the bar as a side effect of
		// getAdjacentMarkPoints.
		if (getAdjacentMarkPoints() == null)
		{
			lastChapter.setClickable(false);
			nextChapter.setClickable(false);
		}
		if(savedProgress == -1) // 没有跳转过，不显示“撤销”按钮
		{
			revocationLayout.setVisibility(View.GONE);
		}
		
	}

	/**
	 * Rebuilds both catalogue pages and their adapters on every open. The chapter list is read
	 * again from the controller and the bookmarks again from the bookmark store. The pager holds
	 * exactly two pages: 0 for chapters and 1 for bookmarks.
	 */
	private void initCatalogueView()
	{
		Drawable panelBg = ThemeManager.createBgDrawable(readActivity);
		readActivity.findViewById(R.id.reader_cover_content_catalogue).setBackgroundDrawable(panelBg);
		
		Drawable tabBg = ResManager.loadDrawableFromPath(readActivity, R.drawable.reader_control_title_bg_image, true);
		readActivity.findViewById(R.id.reader_cover_title_bar_two_label).setBackgroundDrawable(tabBg);
		
		LayoutInflater inflater = LayoutInflater.from(readActivity);
		FrameLayout chapterPage = (FrameLayout)inflater.inflate(R.layout.reader_chapter_page, null);
		FrameLayout bookmarkPage = (FrameLayout)inflater.inflate(R.layout.reader_bookmark_page, null);
		chapterCover = (RelativeLayout)chapterPage.findViewById(R.id.reader_chapter_cover);
		bookmarkCover = (RelativeLayout)bookmarkPage.findViewById(R.id.reader_bookmark_cover);
		chapterListView = (ListView)chapterPage.findViewById(R.id.reader_chapter_listview);
		bookmarkListView = (ListView)bookmarkPage.findViewById(R.id.reader_bookmark_listview);
		
		chapterAdapter = new ChapterAdapter(readActivity);
		bookmarkAdapter = new BookmarkAdapter(readActivity);
		chapterListView.setAdapter(chapterAdapter);
		bookmarkListView.setAdapter(bookmarkAdapter);
		chapterListView.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				MarkPointBean chapterPoint = chapterAdapter.getChapterPoint(position);
				if (chapterPoint != null)
				{
					// Chapter entries navigate by chapter and offset, then close the catalogue.
					readController.gotoPosition(chapterPoint.chapter, chapterPoint.offset);
					toggleCatalogue();					
				}				
				
			}
		});
		
		coverViewPager = (ViewPager)readActivity.findViewById(R.id.reader_cover_viewpager);
		pagerAdapter = new PageAdapter(2);
		coverViewPager.setAdapter(pagerAdapter);
		// This panel is the page listener, so swipes update the tab underline and
		// chapterTabSelected in onPageSelected.
		coverViewPager.setOnPageChangeListener(this);
		pagerAdapter.addPage(chapterPage);
		pagerAdapter.addPage(bookmarkPage);
		pagerAdapter.notifyDataSetChanged();		
		// The last chosen tab is restored without animation. chapterTabSelected follows both the
		// tab clicks below and swipes.
		if(chapterTabSelected){
			showTabLine(0);
			coverViewPager.setCurrentItem(0, false);
		}else{
			showTabLine(1);
			coverViewPager.setCurrentItem(1, false);
		}
		
		// Clicks on the tab that is already shown do nothing. The other tab switches with
		// animation and updates the flag.
		OnClickListener chapterTabListener = new OnClickListener()
		{						
			@Override
			public void onClick(View v)
			{	
				if(!chapterTabSelected)
				{
					showTabLine(0);
					coverViewPager.setCurrentItem(0, true);
				    chapterTabSelected = true;
				}				
			}
		};
		
		OnClickListener bookmarkTabListener = new OnClickListener()
		{					
			@Override
			public void onClick(View v)
			{				
				if(chapterTabSelected)
				{
					showTabLine(1);
					coverViewPager.setCurrentItem(1, true);
				    chapterTabSelected = false;
				}			
			}
		};
		
		readActivity.findViewById(R.id.label_one).setOnClickListener(chapterTabListener);
		readActivity.findViewById(R.id.label_two).setOnClickListener(bookmarkTabListener);
	}
	
	/**
	 * 生成分页的底部工具条
	 */
	private void buildBottomBarPaged()
	{
		// Paged layout: countPerPage is screen width divided by item width. If every item fits
		// there is one page. Otherwise each page shows countPerPage-1 items plus a final "more"
		// cell that flips to the next page, and the last page wraps to the first. Example: 10
		// items with room for 4 gives 3 per page, 10/3=3 with remainder 1, so 4 pages.
		LayoutInflater inflater = LayoutInflater.from(readActivity);
		initBottomBar();
		
		//清空原有项
		bottomBarLayout.removeAllViews();
		
		//生成新的工具条项
		barPages = new ArrayList<TableLayout>();
		
		//每项的宽度
		float itemWidth = readActivity.getResources().getDimension(R.dimen.reader_bar_bottom_width);
		
		int itemCount = barItems.size();
		int pageCount;

		DisplayMetrics displayMetrics = readActivity.getResources().getDisplayMetrics();
		int screenWidth = displayMetrics.widthPixels;
		
		//屏幕限定显示项
		int countPerPage = (int)(screenWidth / itemWidth);		
		LayoutParams focusParams = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		
		//一页显示所有项目
		if (countPerPage >= barItems.size())
		{
			TableLayout layout = new TableLayout(readActivity);
			layout.setStretchAllColumns(true);
			
			TableRow row = new TableRow(readActivity);
			for(int j=0;j<barItems.size();j++)
			{
				row.addView(barItems.get(j));			
			}
			
			layout.addView(row,focusParams);
			barPages.add(layout);
			bottomBarLayout.addView(layout, focusParams);
		}
		else
		{
			pageCount = barItems.size() / (countPerPage - 1);
			if (barItems.size() % (countPerPage - 1) > 0)
				pageCount++;
			
			for (int i = 0; i < pageCount; i++)
			{
				TableLayout layout = new TableLayout(readActivity);
				layout.setStretchAllColumns(true);
				
				TableRow row = new TableRow(readActivity);
				final int fromPage = i;
				for (int j = 0; j < countPerPage; j++)
				{
					// Index of the toolbar item for cell j on page i. The last cell is reserved
					// for "more", so each page advances by countPerPage-1.
					int thePos = (countPerPage - 1) * i + j;
					if (j == countPerPage - 1)
					{
						// The last page's "more" cell goes back to page 0, which makes paging
						// circular.
						final int toPage = (i == pageCount - 1)?0:i + 1;
						RelativeLayout more = (RelativeLayout) inflater.inflate(
								R.layout.reader_bar_item, null);
						((ImageView)more.findViewById(R.id.reader_bar_item_icon)).setImageResource(R.drawable.reader_bottombar_more);
						more.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// Animates the current page out, then swaps visibility and
								// animates the target page in when the out-animation ends, so the
								// two pages are never shown together.
								clearControlPanel();
								Animation outAnimation = AnimationUtils.loadAnimation(readActivity, R.anim.reader_control_bar_item_out);
								outAnimation.setAnimationListener(new AnimationListener()
								{

									@Override
									public void onAnimationEnd(Animation animation)
									{
										Animation inAnimation = AnimationUtils.loadAnimation(readActivity, R.anim.reader_control_bar_item_in);
										barPages.get(fromPage).setVisibility(View.GONE);
										barPages.get(toPage).setVisibility(View.VISIBLE);
										barPages.get(toPage).startAnimation(inAnimation);
									}

									@Override
									public void onAnimationRepeat(
											Animation animation) {}

									@Override
									public void onAnimationStart(Animation animation) {}
								});
								
								barPages.get(fromPage).startAnimation(outAnimation);
							}
						});
						row.addView(more);
					}
					else if (thePos < itemCount)
					{
						RelativeLayout item = barItems.get(thePos);	
						row.addView(item);
					}
					else
					{
						// Cells past the last item get invisible, unclickable placeholders. They
						// keep the stretched columns the same width as on full pages.
						RelativeLayout more = (RelativeLayout) inflater.inflate(
								R.layout.reader_bar_item, null);
						((ImageView)more.findViewById(R.id.reader_bar_item_icon)).setImageResource(R.drawable.reader_bottombar_more);
						more.setClickable(false);
						more.setVisibility(View.INVISIBLE);
						row.addView(more);
					}
				}				
				
				layout.addView(row,focusParams);
				// Pages start invisible, and only page 0 is revealed after the loop.
				layout.setVisibility(View.INVISIBLE);
				barPages.add(layout);
				bottomBarLayout.addView(layout, focusParams);
			}
		}
		
		barPages.get(0).setVisibility(View.VISIBLE);
	}
	
	/**
	 * 生成两排的底部工具条
	 */
	private void buildBottomBarTwoRows()
	{
		// Re-creates barItems and empties the bar before laying it out. The upper row takes items
		// 0 to 4 and the lower row takes the rest, with a divider between them. It needs at least
		// five items, and initBottomBar adds ten.
		initBottomBar();
		
		bottomBarLayout.setVisibility(View.VISIBLE);
		//清空原有项
		bottomBarLayout.removeAllViews();
				
		//生成新的工具条项
		barPages = new ArrayList<TableLayout>();
		
		// In full-screen mode, orientation 0 passes false and any other orientation passes true.
		// That decides whether adjustBottomBarHeight adds the status bar height.
		if(readConfig.fullScreen)
		{
			if(readConfig.screenOrientation == 0){
				adjustBottomBarHeight(false);
			}else{
				adjustBottomBarHeight(true);
			}
		}		
		// The quick auto-read and night buttons come back each time the toolbar is rebuilt,
		// undoing hideQuickButtons from the panel openers.
		showQuickButtons();
		//每项的宽度
		float itemWidth = readActivity.getResources().getDimension(R.dimen.reader_bar_bottom_width);
		DisplayMetrics displayMetrics = readActivity.getResources().getDisplayMetrics();
		int screenWidth = displayMetrics.widthPixels;
		
		LayoutParams focusParams = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		
		//一页显示所有项目
	
		TableLayout layout = new TableLayout(readActivity);
		layout.setStretchAllColumns(true);  //设置单元域是各占有均等英寸（也可以各单元指定占有的比例）
			
		TableRow row1 = new TableRow(readActivity);
		for(int j=0;j<5;j++)
		{
			row1.addView(barItems.get(j));			
		}
			
		layout.addView(row1,focusParams);
				
		View divider = new View(readActivity);
		divider.setBackgroundColor(Color.parseColor("#454545"));
		float scale = readActivity.getResources().getDisplayMetrics().density;
		// One density-independent pixel rounded to whole pixels. At density 2.75 that is 3.25,
		// which becomes 3 px.
		int heightPx = (int)(1 * scale + 0.5f);
		LayoutParams params = new ViewGroup.LayoutParams(
			 LayoutParams.MATCH_PARENT, heightPx);
		layout.addView(divider,params);
		TableRow row2 = new TableRow(readActivity);
		for(int k=5;k<barItems.size();k++)
		{
			row2.addView(barItems.get(k));			
		}
			
		layout.addView(row2,focusParams);
		barPages.add(layout);
		bottomBarLayout.addView(layout, focusParams);
		
		barPages.get(0).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Removes the underline from every toolbar item and leaves controlLayout visible but empty,
	 * ready for one new panel. It reads barItems and controlLayout, so initBottomBar must have run
	 * first.
	 */
	private void clearControlPanel()
	{		
		//隐藏所有按钮的装饰
		for(RelativeLayout item : barItems)
		{
			item.findViewById(R.id.reader_bar_item_underline).setVisibility(View.INVISIBLE);
		}
		
		//清空控制面板
		controlLayout.setVisibility(View.VISIBLE);
		controlLayout.removeAllViews();
	}

	/**
	 * Changes only views that are in the opposite state, so calling it repeatedly has no further
	 * effect.
	 */
	private void showQuickButtons()
	{
		View autoReadView = readActivity.findViewById(R.id.reader_auto_read);
		View nightModeView = readActivity.findViewById(R.id.reader_night);
		
		if (autoReadView.getVisibility() == View.GONE)
		{
			autoReadView.setVisibility(View.VISIBLE);
		}
		
		if (nightModeView.getVisibility() == View.GONE)
		{
			nightModeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Hides the floating quick buttons while a settings panel takes the bottom area.
	 */
	private void hideQuickButtons()
	{
		View autoReadView = readActivity.findViewById(R.id.reader_auto_read);
		View nightModeView = readActivity.findViewById(R.id.reader_night);
		
		if (autoReadView.getVisibility() == View.VISIBLE)
		{
			autoReadView.setVisibility(View.GONE);
		}
		
		if (nightModeView.getVisibility() == View.VISIBLE)
		{
			nightModeView.setVisibility(View.GONE);
		}
	}
	
	
	
	/**
	 * 跳转到进度调整，并根据是否立即跳转决定是否立刻跳转到该位置
	 * @param offset 调整的量
	 * @param jumpNow true表示立即跳转
	 */
	private void adjustProgress(int offset,boolean jumpNow)
	{
		int originProgress = jumpSeekBar.getProgress();
		if ((offset < 0) && (originProgress <= 0))
			return;
		
		if ((offset > 0) && (originProgress >= 10000))
			return;

		jumpSeekBar.setProgress(originProgress + offset);
		if (jumpNow)
		{
			readController.seekToPercent((float)jumpSeekBar.getProgress() / 100.0f);
		}
	}	
		
	/**
	 * Index 0 underlines the chapter tab and index 1 the bookmark tab. Any other index hides both
	 * underlines.
	 */
	private void showTabLine(int index)
	{
		if (index == 0)
			readActivity.findViewById(R.id.label_one_line).setVisibility(View.VISIBLE);
		else
			readActivity.findViewById(R.id.label_one_line).setVisibility(View.INVISIBLE);

		if (index == 1)
			readActivity.findViewById(R.id.label_two_line).setVisibility(View.VISIBLE);
		else
			readActivity.findViewById(R.id.label_two_line).setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Opening rebuilds the catalogue and fades it in. Closing fades it out. Both branches then
	 * restore immersive mode.
	 */
	public void toggleCatalogue()
	{
		if (catalogueLayout.getVisibility() == View.GONE)
		{
			initCatalogueView();
			
			Animation a = AnimationUtils.loadAnimation(readActivity,
					R.anim.fade_in);
			a.setAnimationListener(new Animation.AnimationListener(){

				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation)
				{
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}			
				
			});
			catalogueLayout.setAnimation(a);
			catalogueLayout.setVisibility(View.VISIBLE);		
			
		}
		else
		{
			Animation a = AnimationUtils.loadAnimation(readActivity,
					R.anim.fade_out);
			catalogueLayout.setAnimation(a);
			catalogueLayout.setVisibility(View.GONE);
		}

		readActivity.enterImmersiveMode();
	}

	/**
	 * True only when neither the catalogue nor the cover is visible. The search and translation
	 * layers are not checked.
	 */
	public boolean isPanelHidden()
	{
		return ((catalogueLayout.getVisibility() != View.VISIBLE)
				&& (coverLayout.getVisibility() != View.VISIBLE));
	}

	/**
	 * showCover toggles, so this closes the cover with animation when it is open. On a hidden
	 * cover it would open it instead.
	 */
	public void hideCover()
	{
		showCover(true);
	}
	
	/**
	 * Slider progress p maps to brightness 5 + 5p, so p = 10 gives 55. While dragging, only user
	 * changes preview the brightness, and the value is stored on release. Brightness -1 means
	 * follow the system: the checkbox sets it and disables the slider.
	 */
	protected void showBrightnessPanel()
	{
		LayoutInflater inflater = LayoutInflater.from(readActivity);
		clearControlPanel();
		
		LinearLayout content = (LinearLayout) inflater.inflate(
				R.layout.reader_control_brightness, null);
		content.setBackgroundDrawable(ResManager.createColorDrawable(Color.parseColor("#333333")));						
		controlLayout.addView(content);		
		animatePanelIn();
		
		final SeekBar seekBar = (SeekBar) content
				.findViewById(R.id.reader_control_brightness_seekbar);
		seekBar
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
				{
					@Override
					public void onStopTrackingTouch(
							SeekBar seekBar)
					{						
						int brightness = 5 + seekBar
								.getProgress() * 5;
						readConfig.brightness = brightness;
						AppPreferences.setBrightness(readActivity.getApplicationContext(), brightness);
										
					}

					@Override
					public void onStartTrackingTouch(
							SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(
							SeekBar seekBar, int progress,
							boolean fromUser)
					{
						if (fromUser)
						{
							int brightness = 5 + seekBar
									.getProgress() * 5;
							readActivity.setScreenBrightness(brightness);
						}
					}
				});
		
		final CheckBox checkBox = (CheckBox) content
				.findViewById(R.id.reader_control_brightness_checkbox);
		checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(
					CompoundButton buttonView,
					boolean isChecked)
			{
				if (isChecked)
				{
					readActivity.setScreenBrightness(-1);
					readConfig.brightness = -1;
					AppPreferences.setBrightness(readActivity.getApplicationContext(), -1);
					seekBar.setProgress(0);
				}
				else
				{
					// Leaving system mode when no manual value is stored seeds one from the system
					// brightness setting, with 25 if the setting is absent. That value is applied,
					// stored, and shown on the slider as c/5.
					if (readConfig.brightness < 0)
					{
						int c = Settings.System.getInt(
								readActivity.getContentResolver(),
								Settings.System.SCREEN_BRIGHTNESS, 25);
						readActivity.setScreenBrightness(c);
						readConfig.brightness = c;
						AppPreferences.setBrightness(readActivity.getApplicationContext(), c);
						c = c / 5;
						seekBar.setProgress(c);
					}
					else
					{
						int c = readConfig.brightness / 5;
						seekBar.setProgress(c);
						readActivity.setScreenBrightness(readConfig.brightness);
					}
				}
				seekBar.setEnabled(!isChecked);
			}
		});

		// The check listener is attached before the initial state is set, so setChecked(true) runs
		// the system-mode branch again. Otherwise the slider is placed at (brightness-5)/5, the
		// inverse of 5 + 5p: 55 gives 10.
		if (readConfig.brightness < 0)
		{
			seekBar.setProgress(0);
			checkBox.setChecked(true);
			seekBar.setEnabled(false);
		}
		else
		{
			seekBar.setProgress((readConfig.brightness - 5) / 5);
			checkBox.setChecked(false);
			seekBar.setEnabled(true);
		}
	}

	/**
	 * The back button finishes the reader. The remaining calls wire the bookmark, search,
	 * auto-read and night buttons.
	 */
	protected void initTopBar()
	{
		topBarLayout.findViewById(R.id.reader_back).setOnClickListener(
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						readActivity.finish();
					}
				});
		initBookmarkButton();
		initSearchButton();
		initAutoReadButton();
		initNightButton();
	}

	/**
	 * The slider value is shown as the speed with 0 raised to 1. On release the scroller speed
	 * becomes value/10 and is persisted. It is then converted from dp to pixels for drawing: 25
	 * gives 2.5, which is 7.5 px at density 3. Exit hides the panel's parent and stops auto
	 * reading.
	 */
	public void showAutoReadPanel(int speed)
	{
		// The panel container is the parent of autoReadLayout, and that container is what the exit
		// button hides.
		final View panel = (View) autoReadLayout.getParent();
		panel.setVisibility(View.VISIBLE);
		
		autoReadLayout.removeAllViews();
		autoReadLayout.setVisibility(View.VISIBLE);

		LinearLayout content = (LinearLayout) inflater.inflate(
				R.layout.reader_control_autoread, null);		
		content.setBackgroundDrawable(ResManager.createColorDrawable(Color.parseColor("#333333")));					
		autoReadLayout.addView(content);	
		animatePanelIn();
		
		final SeekBar seekBar = (SeekBar) content.findViewById(R.id.reader_control_autoread_seekbar);
		final TextView textView = (TextView) content.findViewById(R.id.reader_control_autoread_value);				
		
		textView.setText("自动翻页速度：" + speed);
		content.findViewById(R.id.reader_control_autoread_exit)
				.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						panel.setVisibility(View.GONE);
						readActivity.readView.isAutoReading = false;
						readActivity.readView.invalidate();
						readActivity.readView.autoScroller.paused = false;
					}
				});
		seekBar.setProgress(speed);
		seekBar
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
				{
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
						//速度最小为1
						int speed = seekBar.getProgress();
						speed = (speed == 0)?1:speed;
						textView.setText("自动翻页速度：" + speed);
						
						readActivity.readView.autoScroller.speed = speed / 10.0f;
						
						AppPreferences.setAutoReadSpeed(readActivity, readActivity.readView.autoScroller.speed);
						
						// The pixel speed has to be recomputed here because the scroller keeps it
						// separately from the dp speed.
						readActivity.readView.autoScroller.speedPixels = TypedValue
								.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
										readActivity.readView.autoScroller.speed, readActivity
												.getResources()
												.getDisplayMetrics());
												
						readActivity.readView.invalidate();
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser)
					{
						int speed = seekBar.getProgress();
						speed = (speed == 0)?1:speed;
						textView.setText("自动翻页速度：" + speed);
					}
				});		
	}

	/**
	 * Resets the jump bar and label to zero and sets the title gravity: descriptions under five
	 * characters are centred, longer ones are left-aligned. Then it moves to the mark's chapter
	 * and offset.
	 */
	void jumpToMarkPoint(MarkPointBean mp)
	{
		jumpSeekBar.setProgress(0);
		jumpPercentText.setText("0%");
		if (mp.describe.length()<5)
			titleText.setGravity(Gravity.CENTER);
		else
			titleText.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		if (mp != null)
			readController.gotoPosition(mp.chapter, mp.offset);
	}

	/**
	 * Before the translation view is built there is no text view, and the result is dropped.
	 */
	public void setTranslationResult(String s)
	{
		if (translationResultText!= null)
			translationResultText.setText(s);
	}
	
	/**
	 * Opens the catalogue only when it is hidden, then drops the cover without animation. The
	 * parameter is not read.
	 */
	protected void initCatalogueButton(boolean addTopItem)
	{
		
		View catalogueView = topBarLayout.findViewById(R.id.reader_show_catalogue);
		
		catalogueView.setVisibility(View.VISIBLE);		
		catalogueView
				.setOnClickListener(new OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						if (catalogueLayout.getVisibility() == View.GONE)
						{
							toggleCatalogue();
							coverLayout.setVisibility(View.GONE);
						}
					}
				});
	}
	
	/**
	 * Buffers a hit without showing it. The result is true once five or more hits are pending,
	 * which tells the caller to refresh: the fifth add returns true.
	 */
	public boolean addSearchItem(SearchItemBean item)
	{
		return searchAdapter.addPendingItem(item);
	}
	
	/**
	 * Creates a new barItems list on each call and adds items in a fixed order. With the two-row
	 * layout, brightness, rotate, select, translate and listen form the upper row. Catalogue,
	 * jump, font size, theme and more form the lower row.
	 */
	protected void initBottomBar()
	{
		autoReadLayout = (FrameLayout)readActivity.findViewById(R.id.reader_autoread);
		controlLayout = (FrameLayout)readActivity.findViewById(R.id.reader_control);
		autoReadLayout = (FrameLayout)readActivity.findViewById(R.id.reader_autoread);
		// Applies the stored overlay alpha to the top cover layer each time the bar is built.
		ThemeManager.setAlphaByPref(readActivity, readActivity.findViewById(R.id.top_coverlayer));
		controlLayout.setVisibility(View.GONE);

		bottomBarLayout = (FrameLayout) readActivity.findViewById(R.id.reader_bottom_bar);
		barItems = new ArrayList<RelativeLayout>();		
		
		addBrightnessItem();
		addRotateItem();
		addSelectItem();
		addTranslateItem();
		addListenItem();
		addCatalogueItem(true);
		addJumpItem();
		addFontSizeItem();
		addThemeItem();
		addMoreItem();
	}	
	
	/**
	 * Despite its name, this sets the given view's height to the bar height taken from
	 * DensityUtil. It adds no padding.
	 */
	public void applyStatusBarPadding(int topMenuId) {
		View topMenu = readActivity.findViewById(topMenuId);
		int barHeight = DensityUtil.getBarHeight(readActivity);
		ViewGroup.LayoutParams layoutParams = topMenu.getLayoutParams();
		layoutParams.height = barHeight;
		topMenu.setLayoutParams(layoutParams);
	}
	
	protected void onMarkPointSelected(MarkPointBean point)
	{

	}
	
	/**
	 * Records addTopItem in showChapterHint. That flag later decides whether an empty chapter list
	 * offers the analysis button.
	 */
	protected void addCatalogueItem(boolean addTopItem)
	{
		RelativeLayout item = (RelativeLayout) inflater.inflate(
				R.layout.reader_bar_item, null);
		((ImageView) item.findViewById(R.id.reader_bar_item_icon))
				.setImageResource(R.drawable.reader_topbar_catalog);
		((TextView) item.findViewById(R.id.reader_bar_item_tip))
				.setText("目录");
		
		showChapterHint = addTopItem;
		item.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (catalogueLayout.getVisibility() == View.GONE)
				{
					toggleCatalogue();
					coverLayout.setVisibility(View.GONE);
				}
			}
		});
		barItems.add(item);
	}
	
	/**
	 * addBookmark reports whether the bookmark was added. Only on success does the cover close; on
	 * failure it stays open with a failure toast.
	 */
	protected void initBookmarkButton()
	{
		View bookmarkView = topBarLayout.findViewById(R.id.reader_add_bookmark);
		
		bookmarkView.setVisibility(View.VISIBLE);
				
		bookmarkView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The success toast and closing the cover depend only on whether the current page's
				// bookmark was added.
				if (readController.addBookmark())
				{
					Toast.makeText(readActivity, 
							R.string.read_view_toast_add_bookmark_success,
							Toast.LENGTH_SHORT).show();
					
					hideCover();
				}
				else
				{
					Toast.makeText(readActivity, 
							R.string.read_view_toast_add_bookmark_fail,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
		
	@SuppressLint("NewApi")
	public void showCover(boolean animation)
	{
		if (coverLayout.getVisibility() == View.GONE)
		{	
			final View autoReadView = readActivity.findViewById(R.id.reader_auto_read);

			WindowManager  windowManager = (WindowManager)readActivity.getSystemService(
                    Context.WINDOW_SERVICE);
			if(windowManager.getDefaultDisplay().getHeight() < windowManager.getDefaultDisplay().getWidth()){
				RelativeLayout.LayoutParams rprams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				rprams.addRule(RelativeLayout.LEFT_OF, R.id.reader_night);
				rprams.addRule(RelativeLayout.ALIGN_TOP, R.id.reader_night);
				rprams.rightMargin = 15;			
				autoReadView.setLayoutParams(rprams);
			}else{
				RelativeLayout.LayoutParams rprams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				rprams.addRule(RelativeLayout.ABOVE, R.id.reader_night);
				rprams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.reader_night);
				rprams.bottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,20,readActivity.getResources().getDisplayMetrics());
				autoReadView.setLayoutParams(rprams);
			}			
			
			// Orientation 0 only shows the status bar, while any other orientation shows the full
			// system UI.
			if(readConfig.screenOrientation == 0){
				readActivity.showStatusBar();
			}else{
				readActivity.showSystemUi();
			}
			buildBottomBarTwoRows();
						
			if(animation)
			{
				Animation bottomToRightAnimation = AnimationUtils.loadAnimation(readActivity, R.anim.left_in);
				bottomBarLayout.startAnimation(bottomToRightAnimation);
								
				Animation topToLeftAnimation = AnimationUtils.loadAnimation(readActivity, R.anim.right_in);
				topBarLayout.startAnimation(topToLeftAnimation);
							
			}
			coverLayout.setVisibility(View.VISIBLE);
		}else{
			savedProgress = -1;
			if(animation)
			{
				if(controlLayout.getVisibility() == View.VISIBLE)
				{
					Animation controlToRightAnimation = AnimationUtils.loadAnimation(readActivity, R.anim.right_out);
					controlLayout.startAnimation(controlToRightAnimation);
				}
				Animation bottomToRightAnimation = AnimationUtils.loadAnimation(readActivity, R.anim.right_out);
				
				// An INVISIBLE bottom bar means a settings panel replaced it, so it is not
				// animated out.
				if (bottomBarLayout.getVisibility() != View.INVISIBLE)
				{
					bottomBarLayout.startAnimation(bottomToRightAnimation);
				}
					
				Animation topToLeftAnimation = AnimationUtils.loadAnimation(readActivity, R.anim.left_out);
				topBarLayout.startAnimation(topToLeftAnimation);
				
				// The cover is hidden, and immersive mode restored, only when the top bar's
				// slide-out ends. This keeps the bars visible while they animate. Attaching the
				// listener right after startAnimation still works because the animation begins on
				// the next frame.
				topToLeftAnimation.setAnimationListener(new Animation.AnimationListener(){

					@Override
					public void onAnimationStart(Animation animation) {}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						coverLayout.setVisibility(View.GONE);
						readActivity.enterImmersiveMode();
					}

					@Override
					public void onAnimationRepeat(Animation animation) {}			
					
				});
				// The undo button animates out with the bars and is set to GONE at the end of its
				// own animation.
				if(revocationLayout.getVisibility() == View.VISIBLE)
				{
				
				Animation controlToRightAnimation = AnimationUtils.loadAnimation(readActivity, R.anim.right_out);
				revocationLayout.startAnimation(controlToRightAnimation);				
				controlToRightAnimation.setAnimationListener(new Animation.AnimationListener(){

					@Override
					public void onAnimationStart(Animation animation) {}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						
						revocationLayout.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {}			
					
				});	
			}
			}
			else
			{
				// Without animation the cover disappears at once and immersive mode returns
				// immediately.
				coverLayout.setVisibility(View.GONE);
				readActivity.enterImmersiveMode();
			}
		    
		}	
	}
	
	protected void initSearchButton()
	{
		View v = topBarLayout.findViewById(R.id.reader_search);
		v.setVisibility(View.VISIBLE);
		
		v.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Opens search only when it is closed, and drops the cover without animation.
				if (searchLayout.getVisibility() == View.GONE)
				{
					toggleSearch();
					coverLayout.setVisibility(View.GONE);
				}
			}
		});
	}
	
	/**
	 * Has an effect only while the navigation bar is shown. The bar becomes 163dp tall, plus the
	 * status bar height when isGone is true. At density 2 that is 326 px, or 326 px plus the
	 * status bar.
	 */
	public void adjustBottomBarHeight(boolean isGone) {
		if(DensityUtil.isNavBarShown(readActivity)){	
			ViewGroup.LayoutParams params = bottomBarLayout.getLayoutParams();
			if(isGone){
				int statusBarHeight =  DensityUtil.getStatusBarHeight(readActivity);
				int barHeight = DensityUtil.dpToPx(readActivity, 163);
				params.height = statusBarHeight + barHeight;	
			}else{
				int barHeight = DensityUtil.dpToPx(readActivity, 163);
				params.height = barHeight;	
			}        		
			bottomBarLayout.setLayoutParams(params);
		}
	}
	
	/**
	 * The editor listener is attached on each call. On open, the search view is rebuilt, the input
	 * cleared and focused, and the keyboard toggled. On close, the keyboard is hidden, the running
	 * search cancelled, the layer hidden and immersive mode restored.
	 */
	public void toggleSearch()
	{
		EditText searchInput = (EditText)searchLayout.findViewById(R.id.reader_cover_content_search_keyword);	
		searchInput.setOnEditorActionListener(new OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				
				// Either a hardware Enter key event or an IME "done" action without a key event
				// starts the search. Other actions are left unhandled.
				boolean enterTriggered = (event != null?(event.getKeyCode() == KeyEvent.KEYCODE_ENTER):false);
				boolean searchTriggered = event == null && actionId == EditorInfo.IME_ACTION_DONE;
				
				if (enterTriggered || searchTriggered)
				{
					startSearch();
					handled = true;
				}
				
				return handled;
			}
		});
		
		InputMethodManager imm = (InputMethodManager)readActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		if (searchLayout.getVisibility() == View.GONE)
		{
			initSearchView();
			
			searchLayout.setVisibility(View.VISIBLE);
			
			searchInput.setText("");
			searchInput.requestFocus();
			
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		}
		else
		{
			if (imm != null)
			{
				if (imm.isActive())
					imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
			}
			
			if (searchTask != null)
			{
				searchTask.cancel(true);
				searchTask = null;
			}
			
			searchLayout.setVisibility(View.GONE);
			
			readActivity.enterImmersiveMode();			
		}
	}
	
	/**
	 * Moves pending hits into the list through the overridden notifyDataSetChanged.
	 */
	public void refreshSearchList()
	{
		searchAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Flushes the last pending hits, removes the loading footer and releases the task. It
	 * dereferences searchTask, so it must be called while a search is registered. A toast reports
	 * an empty result.
	 */
	public void finishSearch()
	{
		searchAdapter.notifyDataSetChanged();
		searchListView.removeFooterView(searchLoadingView);
		
		searchTask.cancel(true);
		searchTask = null;
		
		if (searchAdapter.getCount() <= 0)
			Toast.makeText(readActivity, R.string.read_view_search_no_data, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Holds results in two lists. Hits wait in pendingResults until notifyDataSetChanged appends
	 * them to searchResults, so the list only changes during a notify.
	 */
	public class SearchResultAdapter extends BaseAdapter
	{
		public ArrayList<SearchItemBean> searchResults = null;
		public ArrayList<SearchItemBean> pendingResults = null;
		public String keyword = "";
		
		public SearchResultAdapter()
		{
			searchResults = new ArrayList<SearchItemBean>(100);
			pendingResults = new ArrayList<SearchItemBean>(5);
		}
		
		/**
		 * Out-of-range positions give null instead of throwing, which covers the footer row.
		 */
		public SearchItemBean getSearchItem(int position)
		{
			return (position < 0) || (position >= this.getCount())?null:searchResults.get(position);
		}
		
		public void clearResults()
		{
			if (searchResults != null)
				searchResults.clear();
			
			if (pendingResults != null)
				pendingResults.clear();
		}
		
		public boolean addPendingItem(SearchItemBean item)
		{
			pendingResults.add(item);
			
			return pendingResults.size() >= 5;
		}
		
		@Override
		public int getCount()
		{
			return searchResults.size();
		}
		
		@Override
		public Object getItem(int position)
		{
			return getSearchItem(position);
		}
		
		@Override
		public long getItemId(int position)
		{
			return 0;
		}
		
		/**
		 * The created TextView is its own tag, so a recycled view is reused directly. The text is
		 * the hit's percent prefix followed by its snippet. The span colours keyword.length()
		 * characters starting right after the prefix. Example: prefix "12% " and keyword "cat"
		 * colour characters 4 to 7.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View result;
			TextView searchItem;
			
			if (convertView == null)
			{
				result = new TextView(readActivity);
				searchItem = (TextView)result;
				searchItem.setPadding(
						(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, readActivity.getResources().getDisplayMetrics()), 
						(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, readActivity.getResources().getDisplayMetrics()),
						(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, readActivity.getResources().getDisplayMetrics()), 
						(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, readActivity.getResources().getDisplayMetrics()));
				searchItem.setLineSpacing(1.32f, 1.32f);
				searchItem.setTextColor(Color.parseColor("#CCCCCC"));
				result.setTag(searchItem);
			}			
			else
			{
				result = convertView;
				searchItem = (TextView)convertView.getTag();			
			}
			
			SearchItemBean item = getSearchItem(position);
			if (item != null)
			{
				SpannableStringBuilder builder = new SpannableStringBuilder(item.percent + item.string);
				builder.setSpan(new ForegroundColorSpan(0xFFFF6600), item.percent.length(), item.percent.length() + keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				searchItem.setText(builder);
			}
			return result;
		}
		
		/**
		 * Merging pending hits here means any refresh, including the one in startSearch, shows
		 * whatever has arrived so far.
		 */
		@Override
		public void notifyDataSetChanged()
		{
			if (pendingResults.size() > 0)
			{
				searchResults.addAll(pendingResults);
				pendingResults.clear();
			}
			
			super.notifyDataSetChanged();
		}
	}
	
	/**
	 * Tapping closes the cover without animation and puts the reading view into box selection. It
	 * shows the translation layer with an empty result. initTranslationView runs while the item is
	 * built, so translationLayout exists before the first tap.
	 */
	protected void addTranslateItem()
	{
		// add translation
		RelativeLayout item = (RelativeLayout) inflater.inflate(
				R.layout.reader_bar_item, null);
		((ImageView) item.findViewById(R.id.reader_bar_item_icon))
				.setImageResource(R.drawable.reader_bottombar_translate);
		((TextView) item.findViewById(R.id.reader_bar_item_tip))
				.setText("翻译");
		item.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showCover(false);

				readView.touchMode = ReadView.MODE_SELECT_BOX;
				
				translationLayout.setVisibility(View.VISIBLE);
				TextView resultView = (TextView) translationLayout.findViewById(R.id.reader_translation_result);
				resultView.setText("");
				// The hint shows only while showSelectHint is set, and the flag is cleared and
				// saved before the hint plays, so it appears once. The select item reads the same
				// flag, so whichever of the two is used first consumes it.
				if (readConfig.showSelectHint)
				{
					readConfig.showSelectHint = !readConfig.showSelectHint;
					AppPreferences.setShowSelectHint(readActivity, readConfig.showSelectHint);
					
					final View hintView = readActivity.findViewById(R.id.reader_select_hint);
					hintView.setOnClickListener(new OnClickListener()
					{
						
						@Override
						public void onClick(View v)
						{
							// Tapping the hint plays the hide animation, and the view becomes GONE
							// only when it ends.
							Animation hideAnimation = AnimationUtils.loadAnimation(readActivity.getApplicationContext(),
									R.anim.reader_hint_hide);
							hideAnimation.setAnimationListener(new Animation.AnimationListener()
							{
								@Override
								public void onAnimationEnd(Animation animation)
								{
									hintView.setVisibility(View.GONE);
								}

								@Override
								public void onAnimationRepeat(Animation animation) {}

								@Override
								public void onAnimationStart(Animation animation) {}
							});
							
							hintView.startAnimation(hideAnimation);
						}
					});
					
					Animation showAnimation = AnimationUtils.loadAnimation(readActivity.getApplicationContext(),
							R.anim.reader_hint_show);
					showAnimation.setAnimationListener(new Animation.AnimationListener()
					{
						@Override
						public void onAnimationEnd(Animation animation) {}

						@Override
						public void onAnimationRepeat(Animation animation) {}

						@Override
						public void onAnimationStart(Animation animation)
						{
							// The hint becomes visible when the show animation starts, so the
							// animation is not drawn on a hidden view.
							hintView.setVisibility(View.VISIBLE);
						}
					});
					
					hintView.startAnimation(showAnimation);
				}
			}
		});
		
		barItems.add(item);
		
		// init translation view
		initTranslationView();
	}

	/**
	 * When the TTS service is installed, a stat event is recorded, reading starts and the cover
	 * closes. Otherwise a dialog offers the download: the negative button, labelled as the
	 * download, opens the speech utility's component URL in a viewer, and the positive button
	 * cancels. The cover closes in both cases.
	 */
	protected void addListenItem()
	{
		RelativeLayout item = (RelativeLayout) inflater.inflate(
				R.layout.reader_bar_item, null);
		((ImageView) item.findViewById(R.id.reader_bar_item_icon))
				.setImageResource(R.drawable.reader_bottombar_listen);
		((TextView) item.findViewById(R.id.reader_bar_item_tip))
				.setText("听书");
		item.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{			
				if (TtsController.isServiceInstalled())
				{
					StatHelper.recordEvent(readActivity, "1010", "listen_book", 1);
					readActivity.speechController.startReading();
					hideCover();
				}
				else
				{
					BaseDialog.Builder builder = new BaseDialog.Builder(readActivity);
					builder.setTitle(readActivity.getString(R.string.tts_download_title));
					builder.setMessage(readActivity.getString(R.string.tts_download_message));
					builder.setNegativeButton(readActivity.getString(R.string.tts_download),
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(
										DialogInterface dialog, int which)
								{
									dialog.dismiss();
									Uri uri = Uri.parse(SpeechUtility.getUtility().getComponentUrl());
									Intent intent = new Intent(Intent.ACTION_VIEW,uri);
									readActivity.startActivity(intent);
								}
							});
					builder.setPositiveButton(readActivity.getString(android.R.string.cancel),
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(
										DialogInterface dialog, int which)
								{
									dialog.dismiss();
								}
							});
					
					BaseDialog dialog = builder.getDialog();
					dialog.show();
					
					hideCover();
				}
			}
		});
		
		barItems.add(item);
	}
	
	/**
	 * Uses translationLayout and translationResultText, so the translation view must have been
	 * built first, as addTranslateItem does.
	 */
	public void hideTranslation()
	{
		translationLayout.setVisibility(View.GONE);
		translationResultText.setText("");
		readView.switchToNormal();
	}
	
	/**
	 * Tapping closes the cover without animation, shows the action bar and switches the reading
	 * view to line selection. Its hint is a different view from the translate hint, but it shares
	 * the same one-time flag.
	 */
	protected void addSelectItem()
	{
		// add selection item
		RelativeLayout item = (RelativeLayout) inflater.inflate(
				R.layout.reader_bar_item, null);
		((ImageView) item.findViewById(R.id.reader_bar_item_icon))
				.setImageResource(R.drawable.reader_bottombar_selected);
		((TextView) item.findViewById(R.id.reader_bar_item_tip))
				.setText("选取");
		item.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showCover(false);

				selectActionLayout.setVisibility(View.VISIBLE);
				readView.touchMode = ReadView.MODE_SELECT_LINE;
				
				if (readConfig.showSelectHint)
				{
					readConfig.showSelectHint = !readConfig.showSelectHint;
					AppPreferences.setShowSelectHint(readActivity, readConfig.showSelectHint);
					
					final View hintView = readActivity.findViewById(R.id.read_select_hint);
					hintView.setOnClickListener(new OnClickListener()
					{						
						@Override
						public void onClick(View v)
						{
							Animation hideAnimation = AnimationUtils.loadAnimation(readActivity,
									R.anim.reader_hint_hide);
							hideAnimation.setAnimationListener(new Animation.AnimationListener()
							{
								@Override
								public void onAnimationEnd(Animation animation)
								{
									hintView.setVisibility(View.GONE);
								}

								@Override
								public void onAnimationRepeat(Animation animation) {}

								@Override
								public void onAnimationStart(Animation animation) {}
							});
							
							hintView.startAnimation(hideAnimation);
						}
					});
					
					Animation showAnimation = AnimationUtils.loadAnimation(readActivity,
							R.anim.reader_hint_show);
					showAnimation.setAnimationListener(new Animation.AnimationListener()
					{
						@Override
						public void onAnimationEnd(Animation animation) {}

						@Override
						public void onAnimationRepeat(Animation animation) {}

						@Override
						public void onAnimationStart(Animation animation)
						{
							hintView.setVisibility(View.VISIBLE);
						}
					});
					
					hintView.startAnimation(showAnimation);
				}
			}
		});
		barItems.add(item);
		
		initSelectActionView();
	}
	
	/**
	 * Safe to call before the select item exists, because initSelectActionView builds the bar on
	 * demand.
	 */
	public void showSelectActions()
	{
		initSelectActionView();
		selectActionLayout.setVisibility(View.VISIBLE);
	}
	
	public void hideSelectActions()
	{
		selectActionLayout.setVisibility(View.GONE);
		readView.switchToNormal();
	}
	
	/**
	 * The bar is set INVISIBLE rather than GONE, which tells showCover to skip its close
	 * animation. The status bar is shown and the quick buttons hidden while the theme panel is
	 * open.
	 */
	protected void addThemeItem()
	{
		// add theme setting
		RelativeLayout item = (RelativeLayout) inflater.inflate(
				R.layout.reader_bar_item, null);
		((ImageView) item.findViewById(R.id.reader_bar_item_icon))
				.setImageResource(R.drawable.reader_bottombar_theme);
		((TextView) item.findViewById(R.id.reader_bar_item_tip)).setText(
				"主题");

		item.setOnClickListener(new OnClickListener()
		{					
			@Override
			public void onClick(View v)
			{
				 bottomBarLayout.setVisibility(View.INVISIBLE);
				 showThemePanel();
				 
				 readActivity.showStatusBar();
				 hideQuickButtons();
			}
		});

		barItems.add(item);
	}
	
	/**
	 * The grid has 6 columns when orientation is 0 and 4 otherwise. A cell shows the theme's
	 * background image when the theme uses one and it loads, and falls back to its colour
	 * otherwise. A check mark marks the theme whose name matches the current one.
	 */
	protected void showThemePanel()
	{		
		final LayoutInflater inflater = LayoutInflater.from(readActivity);
		clearControlPanel();
				
		final LinearLayout content = (LinearLayout) inflater.inflate(
				R.layout.reader_control_themes, null);
		
		Drawable contentBG = ResManager.createColorDrawable(Color.parseColor("#333333"));
		final GridView gallery = (GridView)content.findViewById(R.id.themesGridview);
		if (readConfig.screenOrientation == 0){
			gallery.setNumColumns(6);
		}else{
			gallery.setNumColumns(4);
		}
		content.setBackgroundDrawable(contentBG);
		controlLayout.addView(content);		
		
		final ArrayList<ThemeBean> themes = ThemeBean.getAllThemes(readActivity,false);
		gallery.setAdapter(new BaseAdapter()
		{
			@Override
			public int getCount()
			{
				return themes.size();
			}
			
			@Override
			public Object getItem(int position)
			{
				return themes.get(position);
			}
			
			@Override
			public long getItemId(int position)
			{
				return position;
			}
			
			@Override
			public View getView(final int position, View convertView, ViewGroup parent)
			{
				final ImageView holderImage; 
				if (convertView == null)
				{
					convertView = inflater.inflate(R.layout.reader_control_themes_item, null);
					holderImage = (ImageView)convertView.findViewById(R.id.imageview);
					convertView.setTag(holderImage);
				}
				else
				{
					holderImage = (ImageView)convertView.getTag();
				}
				
				if (themes.get(position).bgUsedImage && !TextUtils.isEmpty(themes.get(position).bgImageName) )
				{
					Drawable bgDrawable = ResManager.loadDrawableFromPath(readActivity, themes.get(position).bgImageName, themes.get(position).bgImageTiled);
					if (bgDrawable != null){
						holderImage.setBackgroundDrawable(bgDrawable);
					}else{
						holderImage.setBackgroundColor(themes.get(position).bgColor);
					}
				}
				else
				{
					holderImage.setBackgroundColor(themes.get(position).bgColor);
				}
				
				if (themes.get(position).name.equals(readConfig.currentTheme.name))
				{
					holderImage.setImageResource(R.drawable.reader_bottom_themeselect);		
				}
				else
				{
					holderImage.setImageBitmap(null);
				}	
				// The click target is the image's parent cell from the item layout, so the whole
				// cell responds to taps.
				RelativeLayout item = ((RelativeLayout)holderImage.getParent());
				item.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Choosing a theme copies it into the current theme and also records it as
						// useThemeName. Leaving night mode restores that name. The choice is
						// persisted, the config re-applied, the page relaid out, and the grid
						// refreshed to move the check mark.
						holderImage.setImageResource(R.drawable.reader_bottom_themeselect);												
						readConfig.currentTheme.setThemeBean(themes.get(position));
						readConfig.useThemeName = themes.get(position).name;
						AppPreferences.saveCurrentTheme(readActivity.getApplicationContext(), themes.get(position));						
						readController.applyConfig(readConfig, readActivity);
						readController.relayout();
						
						notifyDataSetChanged();
					}
				});
				
				return convertView;
			}
		});
		
		animatePanelIn();	
	}

	@Override
	public void onPageScrollStateChanged(int state) {}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	/**
	 * Keeps the underline and chapterTabSelected in step when the pager is swiped.
	 */
	@Override
	public void onPageSelected(int page)
	{
		showTabLine(page);
		chapterTabSelected = (page == 0);
	}
	
	/**
	 * Always animates controlLayout, whichever panel was just added.
	 */
	void animatePanelIn()
	{
		Animation a = AnimationUtils.loadAnimation(readActivity, R.anim.bottom_in);
		controlLayout.startAnimation(a);
	}
	
	/**
	 * Sets the bar INVISIBLE before showing the panel, for the same reason as the theme item:
	 * showCover then skips the bar's close animation.
	 */
	protected void addFontSizeItem()
	{
		// add font size
		RelativeLayout item = (RelativeLayout) inflater.inflate(
				R.layout.reader_bar_item, null);
		((ImageView) item.findViewById(R.id.reader_bar_item_icon))
				.setImageResource(R.drawable.reader_bottombar_fontsize);
		((TextView) item.findViewById(R.id.reader_bar_item_tip))
				.setText("字体");

		item.setOnClickListener(new OnClickListener()
		{					
			@Override
			public void onClick(View v)
			{
				 bottomBarLayout.setVisibility(View.INVISIBLE);
				 showFontSizePanel();
				 readActivity.showStatusBar();
				 hideQuickButtons();
			}
		});
		
		barItems.add(item);		
	}
	
	/**
	 * The slider offset is fontSize - 10, so 18 sits at 8. Release requests progress + 10, and the
	 * buttons shift by one step. The renderer may refuse a size, and then nothing changes. On
	 * success, the config takes the size the renderer reports. The style and line gap follow, and
	 * cached page positions are flushed before relayout because they were computed for the old
	 * size.
	 */
	protected void showFontSizePanel()
	{
		LayoutInflater inflater = LayoutInflater.from(readActivity);
		clearControlPanel();		
		
		LinearLayout content = (LinearLayout) inflater.inflate(
				R.layout.reader_control_fontsize, null);
		
		Drawable contentBG = ResManager.createColorDrawable(Color.parseColor("#333333"));
		content.setBackgroundDrawable(contentBG);
		controlLayout.addView(content);
		animatePanelIn();
				
		final SeekBar fontSizeSeekBar = (SeekBar) content
				.findViewById(R.id.reader_control_fontsize_seekbar);
		fontSizeSeekBar.setProgress(readConfig.fontSize - 10);
		
		//字体调整，拖拽滚动条后立即刷新
		fontSizeSeekBar
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
				{
					@Override
					public void onStopTrackingTouch(
							SeekBar seekBar)
					{
						
						int changeSize = seekBar.getProgress() + 10;  
						
						if (readController.renderer.setFontSize(changeSize))
						{	
							readConfig.fontSize = readController.renderer.getFontSize();
							AppPreferences.setFontSize(readActivity.getApplicationContext(), readConfig.fontSize);
							readController.textStyle.setFontSize(readConfig.fontSize);
							readController.renderer.updateLineGap(readController.textStyle);
							readController.flushPositionCache();
							readController.relayout();
						}						
					}

					@Override
					public void onStartTrackingTouch(
							SeekBar seekBar)
					{
						
					}

					@Override
					public void onProgressChanged(
							SeekBar seekBar, int progress,
							boolean fromUser)
					{
					}
				});
		
		content.findViewById(R.id.reader_control_fontsize_reduced)
			   .setOnClickListener(new OnClickListener ()
		{
			@Override
			public void onClick(View v)
			{								
				if (readController.renderer.shiftFontSize(-1))
				{
					readConfig.fontSize = readController.renderer.getFontSize();
					AppPreferences.setFontSize(readActivity.getApplicationContext(), readConfig.fontSize);
					readController.textStyle.setFontSize(readConfig.fontSize);
					readController.renderer.updateLineGap(readController.textStyle);
					readController.flushPositionCache();
					readController.relayout();
				}				
			}
		});
		
		content.findViewById(R.id.reader_control_fontsize_add)
	   		   .setOnClickListener(new OnClickListener ()
		{
			@Override
			public void onClick(View v)
			{
				if (readController.renderer.shiftFontSize(1))
				{
					readConfig.fontSize = readController.renderer.getFontSize();
					AppPreferences.setFontSize(readActivity.getApplicationContext(), readConfig.fontSize);
					readController.textStyle.setFontSize(readConfig.fontSize);
					readController.renderer.updateLineGap(readController.textStyle);
					readController.flushPositionCache();
					readController.relayout();
				}
			}
		});
	}
	
	protected void addJumpItem()
	{
		RelativeLayout item = (RelativeLayout) inflater.inflate(
				R.layout.reader_bar_item, null);
		((ImageView) item.findViewById(R.id.reader_bar_item_icon))
				.setImageResource(R.drawable.reader_bottombar_turnto);
		((TextView) item.findViewById(R.id.reader_bar_item_tip)).setText("跳转");

		item.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				bottomBarLayout.setVisibility(View.INVISIBLE);
				initJumpPanel();
				
				readActivity.showStatusBar();
				hideQuickButtons();
			}
		});
		
		barItems.add(item);		
	}
	/**
	 * Finds the first mark whose chapter equals the current page's webPageId and returns its
	 * neighbours as [previous, next]. Example with three marks: a match at 1 gives [m0, m2], and a
	 * match at 0 gives [null, m1]. A single mark, or no match, gives [null, null]. It returns null
	 * only when there are no marks. On a match it also sets the title text and its gravity.
	 */
	MarkPointBean[] getAdjacentMarkPoints()
	{
		MarkPointBean result[] = new MarkPointBean[2];
		MarkPointBean markPoints[] = readController.getMarkPoints();
		
		int currentChapter = readController.pageCurrent.webPageId;
		if (markPoints != null)
		{
			for (int i = 0; i < markPoints.length; i++)
			{
				if (markPoints[i].chapter != currentChapter)
					continue;
				else
				{
					if ((i < (markPoints.length - 1)) && (i > 0))
					{
						result[0] = markPoints[i - 1];
						result[1] = markPoints[i + 1];
					}
					else if (i == 0 && i < markPoints.length - 1)
					{
						result[0] = null;
						result[1] = markPoints[i + 1];
					}
					else if (i ==  markPoints.length - 1 && i > 0)
					{
						result[0] = markPoints[i - 1];
						result[1] = null;
					}	
					if (markPoints[i].describe.length()<5)
						titleText.setGravity(Gravity.CENTER);
					else
						titleText.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);	
					titleText.setText(markPoints[i].describe);
					break;
				}
			}
		}
		else
			return null;
		
		return result;
	}

	/**
	 * The icon shows a sun while the night theme is active and a moon otherwise. A tap switches to
	 * the theme named "night", or back to the theme named by useThemeName. It persists that theme,
	 * flips and saves ThemeManager.nightMode, reloads the colours, then applies and relays out. If
	 * no theme name matches, the current theme stays but the mode still flips.
	 */
	protected void initNightButton()
	{
		final ImageView view = (ImageView)readActivity.findViewById(R.id.reader_night);
		view.setVisibility(View.VISIBLE);
		
		if (readConfig.currentTheme.name.equals("night"))
		{
			view.setImageResource(R.drawable.reader_sun);
		}
		else
		{
			view.setImageResource(R.drawable.reader_moon);
		}
		
		view.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				StatHelper.recordEvent(readActivity, "1003", "night", 1);
				if (!readConfig.currentTheme.name.equals("night"))
				{
					for (ThemeBean t : ThemeBean.getAllThemes(readActivity.getApplicationContext(), true))
					{
						if ("night".equals(t.name))
						{
							readConfig.currentTheme.setThemeBean(t);
							AppPreferences.saveCurrentTheme(readActivity.getApplicationContext(), t);
							break;
						}
					}
					
					ThemeManager.nightMode = true;
					AppPreferences.setNight(readActivity, ThemeManager.nightMode);
					ThemeManager.initColors(readActivity);
					view.setImageResource(R.drawable.reader_sun);
				}
				else
				{
					for (ThemeBean t : ThemeBean.getAllThemes(readActivity.getApplicationContext(), true))
					{
						if (readConfig.useThemeName.equals(t.name))
						{
							readConfig.currentTheme.setThemeBean(t);
							AppPreferences.saveCurrentTheme(readActivity.getApplicationContext(), t);							
							break;
						}
					}
					
					ThemeManager.nightMode = false;
					AppPreferences.setNight(readActivity, ThemeManager.nightMode);
					ThemeManager.initColors(readActivity);
					view.setImageResource(R.drawable.reader_moon);
				}
				
				readController.applyConfig(readConfig, readActivity);
				readController.relayout();
			}
		});
	}
	
	protected void initAutoReadButton()
	{
		// Starting auto-read drops the cover directly instead of through showCover, so no close
		// animation plays and the undo state is left as it is.
		readActivity.findViewById(R.id.reader_auto_read).setOnClickListener(
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The first use shows an explanation, and auto-read starts only from its
						// OK button. enterImmersiveMode runs at once in both branches.
						if (AppPreferences.consumeAutoReadFirstUsed
								(readActivity))
						{
							BaseDialog.Builder builder = new BaseDialog.Builder(readActivity);
							builder.setTitle(R.string.read_view_dialog_auto_read_nav_title)
								.setMessage(R.string.read_view_dialog_auto_read_nav_message)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {					
									@Override
									public void onClick(DialogInterface dialog, int which) {
										readView.startAutoRead();
										coverLayout.setVisibility(View.GONE);
										dialog.dismiss();
									}
								});
							BaseDialog dialog = builder.getDialog();					
							dialog.show();
						}
						else
						{
							readView.startAutoRead();
							coverLayout.setVisibility(View.GONE);
						}
						
						readActivity.enterImmersiveMode();
					}
				});
	}
	
	/**
	 * Not added by initBottomBar. It swaps themes like the top-bar night button but leaves
	 * ThemeManager.nightMode and the stored night flag unchanged.
	 */
	protected void addNightItem()
	{
		RelativeLayout item = (RelativeLayout) inflater.inflate(
				R.layout.reader_bar_item, null);
		if (readConfig.currentTheme.name.equals("night"))
		{
			((ImageView) item.findViewById(R.id.reader_bar_item_icon))
				.setImageResource(R.drawable.reader_bottombar_sun);
		}
		else
		{
			((ImageView) item.findViewById(R.id.reader_bar_item_icon))
				.setImageResource(R.drawable.reader_bottombar_moon);
		}
		item.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!readConfig.currentTheme.name.equals("night"))
				{
					for (ThemeBean t : ThemeBean.getAllThemes(readActivity.getApplicationContext(), true))
					{
						if ("night".equals(t.name))
						{
							readConfig.currentTheme.setThemeBean(t);
							AppPreferences.saveCurrentTheme(readActivity.getApplicationContext(), t);
							break;
						}
					}
					
					((ImageView) v.findViewById(R.id.reader_bar_item_icon))
						.setImageResource(R.drawable.reader_bottombar_sun);
				}
				else
				{
					for (ThemeBean t : ThemeBean.getAllThemes(readActivity.getApplicationContext(), true))
					{
						if (readConfig.useThemeName.equals(t.name))
						{
							readConfig.currentTheme.setThemeBean(t);
							AppPreferences.saveCurrentTheme(readActivity.getApplicationContext(), t);
							break;
						}
					}
					
					((ImageView) v.findViewById(R.id.reader_bar_item_icon))
						.setImageResource(R.drawable.reader_bottombar_moon);
				}
				
				readController.applyConfig(readConfig, readActivity);
				readController.relayout();
			}
		});
		
		barItems.add(item);
	}
	
	protected void addBrightnessItem()
	{
		RelativeLayout item = (RelativeLayout) inflater.inflate(
				R.layout.reader_bar_item, null);
		((ImageView) item.findViewById(R.id.reader_bar_item_icon))
				.setImageResource(R.drawable.reader_bottombar_light);
		((TextView) item.findViewById(R.id.reader_bar_item_tip)).setText(
				"亮度");

		// The bar is set INVISIBLE so showCover skips its slide-out while the brightness panel is
		// up.
		item.setOnClickListener(new OnClickListener()
		{					
			@Override
			public void onClick(View v)
			{
				bottomBarLayout.setVisibility(View.INVISIBLE);
				 
				showBrightnessPanel();
				
				readActivity.showStatusBar();
				hideQuickButtons();
				
			}
		});
		
		barItems.add(item);		
	}

	protected void addRotateItem()
	{
		RelativeLayout item = (RelativeLayout) inflater.inflate(
				R.layout.reader_bar_item, null);
		((ImageView) item.findViewById(R.id.reader_bar_item_icon))
				.setImageResource(R.drawable.reader_bottombar_around);
		((TextView) item.findViewById(R.id.reader_bar_item_tip)).setText("旋转");

		// Closes the cover without animation, then flips orientation between 0 and 1. Those are
		// the platform's landscape and portrait request values. The choice is saved and requested
		// from the activity. Other code reads the same field: 0 gets six theme columns and a
		// status-bar-only cover.
		item.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showCover(false);
				
				if(readConfig.screenOrientation == 1)
				{
					readConfig.screenOrientation = 0;
				}
				else
				{
					readConfig.screenOrientation = 1;
				}
				
				AppPreferences.setScreenOrientation(readActivity, readConfig.screenOrientation);
				readActivity.setRequestedOrientation(readConfig.screenOrientation);
			}
		});
		
		barItems.add(item);		
	}
	
	protected void addMoreItem()
	{
		RelativeLayout item = (RelativeLayout) inflater.inflate(
				R.layout.reader_bar_item, null);
		((ImageView) item.findViewById(R.id.reader_bar_item_icon))
				.setImageResource(R.drawable.reader_bottombar_more);
		((TextView) item.findViewById(R.id.reader_bar_item_tip)).setText("更多");
		
		item.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Progress is saved before the reader finishes. The next screen is started with
				// fromReader set, using the still-valid activity.
				readController.saveProgress();
				readActivity.finish();
				
				Intent intent = new Intent(readActivity.getApplicationContext(),CustomActivity.class);
				intent.putExtra("fromReader", true);
				readActivity.startActivity(intent);
			}
		});
		
		barItems.add(item);		
	}
	
	/**
	 * Takes the mark points at construction and tries again in getCount while they are null. Each
	 * notify after a chapter analysis therefore rereads them, and parsed chapters appear without
	 * rebuilding the adapter.
	 */
	private class ChapterAdapter extends BaseAdapter
	{
		private MarkPointBean[] chapterPoints = null;
		private LayoutInflater inflater = null;

		public ChapterAdapter(Context context)
		{
			chapterPoints =  readController.getMarkPoints();			
			inflater = LayoutInflater.from(context);
		}
		
		public MarkPointBean getChapterPoint(int position)
		{
			return (position < 0) || (position >= this.getCount())?null:chapterPoints[position];
		}

		@Override
		public int getCount()
		{
			if (chapterPoints == null){
				chapterPoints =  readController.getMarkPoints();
			}
			// getCount also sets the empty-state cover. With no chapter data at all and
			// showChapterHint set, it shows the analysis button. With an empty array, or with the
			// hint disabled, it shows the idle image and hides the button.
			if (chapterPoints == null || chapterPoints.length <= 0)
			{
				if (chapterPoints == null && showChapterHint)
				{
					chapterCover.setVisibility(View.VISIBLE);
					((ImageView)chapterCover.findViewById(R.id.reader_chapter_image)).setImageResource(R.drawable.reader_miao);
					LinearLayout analisysButton = (LinearLayout)chapterCover.findViewById(R.id.reader_chapter_start_analisys);
					analisysButton.setOnClickListener(new OnClickListener()
					{	
						@Override
						public void onClick(View view)
						{
							// Analysis parses the book file with the encoding from its history
							// record and reports through analysisHandler. The waiting dialog stays
							// until that handler dismisses it.
							ReaderHistoryBean readerHistoryBean = HistoryManager.getRecordByPath(readActivity.getApplicationContext(), readActivity.book.getFilePath());
							new ChapterParser().start(analysisHandler,readActivity.book.getFilePath(), readerHistoryBean.getEncoding());
							BaseDialog.Builder builder = new BaseDialog.Builder(readActivity);
							builder.setWaitingMessage(readActivity.getString(R.string.pleasewait));
							loadingDialog = builder.getDialog();
							loadingDialog.show();
						}
					});
				}
				else
				{
					chapterCover.setVisibility(View.VISIBLE);
					((ImageView)chapterCover.findViewById(R.id.reader_chapter_image)).setImageResource(R.drawable.reader_sleepy);
					chapterCover.findViewById(R.id.reader_chapter_start_analisys).setVisibility(View.GONE);
					((TextView)chapterCover.findViewById(R.id.reader_chapter_hint)).setText(R.string.read_view_hint_chapter_3);
				}
				return 0;
			}
			else
			{
				chapterCover.setVisibility(View.GONE);
				return chapterPoints.length;
			}
		}

		@Override
		public Object getItem(int position)
		{
			return getChapterPoint(position);
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View result;
			ChapterViewHolder holder;
			
			if (convertView != null)
			{
				result = convertView;
				holder = (ChapterViewHolder)convertView.getTag();
			}
			else
			{
				result = inflater.inflate(R.layout.reader_chapter_item, null);
				holder = new ChapterViewHolder();
				holder.percentText = (TextView)result.findViewById(R.id.reader_chapter_item_percent);
				holder.contentText = (TextView)result.findViewById(R.id.reader_chapter_item_content);
				
				result.setTag(holder);
			}
			
			MarkPointBean chapter = getChapterPoint(position);
			if (chapter != null)
			{
				// The percent is based on the entry's index, not its text position: entry 3 of 8
				// gives 3*100/8 = 37%.
				String percent = position * 100 / chapterPoints.length + "% ";
				holder.percentText.setText(percent);
				holder.contentText.setText(chapter.describe);
			}
			
			return result;
		}
		
		private class ChapterViewHolder
		{
			public TextView percentText;
			public TextView contentText;
		}
	}
	
	/**
	 * Loads bookmarks for the book's file path, and a missing store gives an empty array. getCount
	 * shows the empty cover when there are no marks and hides it otherwise.
	 */
	private class BookmarkAdapter extends BaseAdapter
	{
		public NewMarkPointBean[] markPoints = null;
		private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
		private LayoutInflater inflater = null;
		
		public BookmarkAdapter(Context context)
		{
			markPoints = NewMarkStore.loadMarks(readActivity.book.getFilePath()); 
			inflater = LayoutInflater.from(context);
			if (markPoints == null)
			{
				markPoints = new NewMarkPointBean[0];
			}
		}
		
		public NewMarkPointBean getMarkPoint(int position)
		{
			return (position < 0) || (position >= this.getCount())?null:markPoints[position];
		}
		
		@Override
		public int getCount()
		{
			if (markPoints == null)
			{
				markPoints = new NewMarkPointBean[0];
			}
			if (markPoints.length <= 0)
			{
				bookmarkCover.setVisibility(View.VISIBLE);
			}
			else
			{
				bookmarkCover.setVisibility(View.GONE);
			}
			return markPoints.length;
		}

		@Override
		public Object getItem(int position)
		{
			return getMarkPoint(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final NewMarkPointBean mark;
			BookmarkViewHolder holder;
			View result;
			if (convertView == null)
			{
				holder = new BookmarkViewHolder();
				result = inflater.inflate(R.layout.reader_bookmark_item, null);
				holder.percentText = (TextView)result.findViewById(R.id.reader_bookmark_item_percent);
				holder.timeText = (TextView)result.findViewById(R.id.reader_bookmark_item_time);
				holder.contentText = (TextView)result.findViewById(R.id.reader_bookmark_item_content);
				holder.deleteButton = (ImageView)result.findViewById(R.id.reader_bookmark_item_delete);
				result.setTag(holder);
			}
			else
			{
				result = convertView;
				holder = (BookmarkViewHolder)convertView.getTag();
			}
			
			mark = getMarkPoint(position);
			if (mark != null)
			{
				holder.percentText.setText(mark.percent);
				// Whole days since the stored millisecond timestamp. Zero or negative, for example
				// a timestamp ahead of the clock, shows "today" and HH:mm. 1 to 9 shows the count,
				// the suffix and the time; 36 hours gives 1. Above 9 a fixed long-ago text is
				// shown.
				long ageDays = (System.currentTimeMillis() - Long.valueOf(mark.dateTime))/(24*60*60*1000);
				String time;
				if (ageDays <= 0){
					time = readActivity.getString(R.string.read_view_chapter_bookmark_today)
							+ "  "  + timeFormat.format(new Date(Long.valueOf(mark.dateTime)));
				}else{
					if (ageDays > 9){
						time = readActivity.getString(R.string.read_view_chapter_bookmark_long_time_age);
					}else{
						time = ageDays + readActivity.getString(R.string.read_view_chapter_bookmark_time)
							+ "  "  + timeFormat.format(new Date(Long.valueOf(mark.dateTime)));
					}
				}
				holder.timeText.setText(time);
				holder.contentText.setText(mark.snapTxt);
				holder.deleteButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// After removal the list is reloaded from the store, so it matches what is
						// saved.
						NewMarkStore.removeMark(readActivity.book.getFilePath(), mark);
						markPoints = NewMarkStore.loadMarks(readActivity.book.getFilePath());
						BookmarkAdapter.this.notifyDataSetChanged();
					}
				});
				
				result.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// The offset is stored as comma-separated integers, so "12,3" becomes [12,
						// 3]. It is passed with the chapter id to findPageAt. A non-numeric part
						// throws NumberFormatException before navigation.
						String[] offsetStrings = mark.offset.split(",");
						int[] offsets = new int[offsetStrings.length];
						for (int k = 0;k<offsetStrings.length;k++)
						{
							offsets[k] = Integer.valueOf(offsetStrings[k]);
						}
						readController.findPageAt(Integer.valueOf(mark.chapterId), offsets);
						toggleCatalogue();
					}
				});
			}
			
			return result;
		}
		
		private class BookmarkViewHolder
		{
			public TextView percentText;
			public TextView timeText;
			public TextView contentText;
			public ImageView deleteButton;
		}
	}
	/**
	 * While running is set, each run moves the jump bar one step without seeking and posts itself
	 * again after 80 ms. Clearing running stops it at the next run. Holding for one second past
	 * the long-press timeout gives about 12 steps, or 0.12%.
	 */
	public class ProgressRepeater implements Runnable
	{
		public boolean running = true;
		public int step = 0;
		
		@Override
		public void run()
		{
			if (running)
			{
				ReaderCoverPanel.this.adjustProgress(step, false);
				// Reposts the shared field, which is this same instance.
				ReaderCoverPanel.this.handler.postDelayed(repeatRunnable, 80);
			}
		}
	}
	
		/**
		 * 消息处理
		 */
		private final Handler analysisHandler = new Handler()
		{
			// Dismisses the waiting dialog if it is showing, then refreshes the chapter list.
			// Message code 1 and any other code are handled the same way. The handler is created
			// on the panel's thread, so the parser's messages are handled there.
			@Override
			public void handleMessage(Message msg)
			{
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				if(msg.what == 1){
					chapterAdapter.notifyDataSetChanged();
				}else{
					chapterAdapter.notifyDataSetChanged();
				}
			}
		};
}
