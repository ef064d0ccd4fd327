/*
 * Shows an online resource screen with two swipeable tabs: index 0 lists covers and index 1 lists
 * themes, each backed by a ResListAdapter that reads its counts and items from a shared
 * ResProvider. Each list row gets a ResItemHolder that fills its views, loads its thumbnail
 * through the shared OnlineIconLoader, and marks whether the resource is in use. Tapping a row's
 * status button applies that resource, refreshes the list and, for themes, recolors the screen.
 * onCreate must build the provider, loader and adapters before loadView, because loadView attaches
 * the adapters to the lists. A preview overlay reports download progress and then shows the
 * finished cover.
 */
package com.fenrora.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.tormedex.sdk.AkBookStore;

import com.fenrora.AnyviewApp;
import com.fenrora.R;
import com.fenrora.adisk.bean.NewTheme;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.api.core.BaseDialog;
import com.fenrora.api.core.PageAdapter;
import com.fenrora.api.net.BitmapTaskListener;
import com.fenrora.api.net.TaskStatus;
import com.fenrora.data.AppPreferences;
import com.fenrora.res.CoverBuilder;
import com.fenrora.res.OnlineIconLoader;
import com.fenrora.res.ResHolder;
import com.fenrora.res.ResManager;
import com.fenrora.res.ResProvider;
import com.fenrora.res.ThemeManager;
import com.dravirio.log.AppLog;

import java.util.ArrayList;

public class OnlineResActivity extends AbsActivity implements ViewPager.OnPageChangeListener {

	static final String TAG = "OnlineResActivity";

	/**
	 * Preview overlay controls used by loadPreview, setProgress, showPreview and onTaskFinished.
	 */
	private OnlineResActivity.ProgressCover progressView;
	
	/**
	 * Switches the preview overlay between a progress display (bar plus percent text) and a
	 * finished cover image.
	 */
	class ProgressCover{
		ProgressBar progressBar;
		TextView progressText;
		ImageView coverView;

		void resetProgress() {
			progressBar.setVisibility(View.VISIBLE);
			progressText.setVisibility(View.VISIBLE);
			coverView.setVisibility(View.GONE);
			progressBar.setProgress(0);
			progressText.setText("0%");
		}
		
		/**
		 * Expects a fraction and truncates it to a whole percent, so 0.374 shows "37%" with the
		 * bar at 37.
		 */
		void setProgress(double progress){
			int percent = (int) (progress * 100);
			progressText.setText(percent + "%");
			progressBar.setProgress(percent);
		}

		void showCover(Bitmap bitmap){
			progressBar.setVisibility(View.GONE);
			progressText.setVisibility(View.GONE);
			coverView.setVisibility(View.VISIBLE);
			coverView.setImageBitmap(bitmap);
		}
	}
	
	static final int PAGE_COUNT = 2;
	public static final int DEFAULT_TAB = 0; 

	ViewPager pager;
	ResProvider resRepository;
	
	/**
	 * A selected value of 0 shows nothing. Otherwise the overlay is revealed, and a cached bitmap
	 * is shown at once if one exists; if not, the progress reads 0% and waits for updates.
	 */
	void loadPreview(int tabType, int selected) {
		if (selected == 0)
			return;
		ResHolder cr = resRepository.getResource(tabType, selected);
		findViewById(R.id.preview_mash).setVisibility(View.VISIBLE);
		
		Bitmap bm = coverLoader.loadCachedBitmap(cr);
		if (bm != null)
			progressView.showCover(bm);
		else
			progressView.setProgress(0);
	}
	
	/**
	 * One per inflated list row, reused as the row is recycled, so position and holder change on
	 * every bind.
	 */
	class ResItemHolder implements View.OnClickListener, BitmapTaskListener{
		int position;
		int tabType;
		ImageView thumbView;
		TextView nameView;
		TextView producerView;
		TextView sizeView;
		TextView statusButton;
		ProgressBar progressBar;
		OnlineResActivity owner;
		ResHolder holder;

		public ResItemHolder(OnlineResActivity activity, int tabType) {
			super();
			this.tabType = tabType;
			owner = activity;
		}

		@Override
		public Context getContext() {
			return owner.getApplicationContext();
		}
		
		/**
		 * Can be called off the UI thread; the update is posted, and the bar is made visible on
		 * the first call.
		 */
		void setDownloadProgress(final int progress){
			owner.runOnUiThread(new Runnable() {
					@Override
					public void run() {
                        if (progressBar.getVisibility() != View.VISIBLE)
                            progressBar.setVisibility(View.VISIBLE);
						progressBar.setProgress(progress);
					}
				});
		}

		/**
		 * Fills the row for one resource: the thumbnail comes from the icon cache or a default
		 * drawable, text comes from the holder, and the status button reads "使用中" (in use) or "使用"
		 * (use).
		 */
		void bind(final int position, ResHolder holder) {
			this.position = position;
			this.holder = holder;

			// Captured so the async icon callback can tell whether this row still shows the same
			// resource.
			final long boundId = holder.getId();
			Bitmap bm = owner.coverLoader.loadIcon(tabType, holder, new BitmapTaskListener() {
				@Override
				public Context getContext() {
					return ResItemHolder.this.getContext();
				}

				@Override
				public void onStatus(TaskStatus status) {
					ResItemHolder.this.onStatus(status);
				}

				@Override
				public void onBitmapLoaded(String url, final Bitmap bitmap) {
					owner.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// If the row was recycled for another item before the icon arrived,
							// the ids differ and the late bitmap is dropped.
							if (ResItemHolder.this.holder.getId() == boundId)
								thumbView.setImageBitmap(bitmap);
						}
					});
				}
			});
			if (bm != null)
				thumbView.setImageBitmap(bm);
			else
				thumbView.setImageResource(R.drawable.default_cover);
			
			// The prefixes mean "Name:" and "Author:".
			nameView.setText("名称：" + holder.getFilename());
			producerView.setText("作者：" + holder.getAuthor());

            if (tabType == 1){ //theme
            	
                // Theme rows hide the thumbnail entirely.
                thumbView.setVisibility(View.GONE);

                // ResProvider sets selectedTheme before the list binds; while it is null no row is
                // marked as in use.
                if (selectedTheme != null && holder.theme.id == selectedTheme.id) {
                    statusButton.setBackgroundResource(R.drawable.new_button_orange);
                    statusButton.setText("使用中");
                    holder.setInUse(true);
                } else {
                    statusButton.setBackgroundResource(R.drawable.new_button_green);
                    statusButton.setText("使用");
                    holder.setInUse(false);
                }

            } else if (tabType == 0){ // cover
                // Builds the cover config on first use, because the in-use check below reads
                // CoverBuilder.config.path.
                if (CoverBuilder.config == null)
                    CoverBuilder.applyCover(owner);
                
                // Uses a locally cached image for this position when one exists; the bound check
                // is the same as position < length.
                if (resRepository.cachePaths != null && position <= resRepository.cachePaths.length - 1){
                	String path = resRepository.cachePaths[position];
                	if (!TextUtils.isEmpty(path)){
                		Bitmap bitmap = BitmapFactory.decodeFile(path);
                		// If decoding fails, the thumbnail set earlier stays.
                		if (bitmap != null)
                			thumbView.setImageBitmap(bitmap);
                	}
                }

                // A cover is in use when its file path matches the configured cover path.
                if (holder.getFilepath().equals(CoverBuilder.config.path)) {
                    statusButton.setBackgroundResource(R.drawable.new_button_orange);
                    statusButton.setText("使用中");
                } else {
                    statusButton.setBackgroundResource(R.drawable.new_button_green);
                    statusButton.setText("使用");
                }
            }
			statusButton.setOnClickListener(this);
		}

		@Override
		public void onStatus(TaskStatus status) {}

		/**
		 * Posts the bitmap to the UI thread without the id check used by the listener in bind.
		 */
		@Override
		public void onBitmapLoaded(String url, final Bitmap bitmap) {
			owner.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					thumbView.setImageBitmap(bitmap);
				}
			});
			
		}

		@Override
		public void onClick(View v) {
			AppLog.logVerbose("当前点击了Onclick");
			v.setClickable(true);
			// The theme is looked up again by position from the provider, not taken from the bound
			// holder.
			if (tabType == 1) {
                ResHolder holder = resRepository.getResource(1, position);
                // Tapping the theme already in use does nothing. Otherwise the theme is saved,
                // colors reload, the screen and store title are recolored, and the theme list is
                // refreshed so every row re-binds with its new label.
                if (!holder.isInUse()) {
                	selectedTheme = holder.theme;
                    holder.setInUse(true);
                    AppPreferences.saveAppTheme(selectedTheme, OnlineResActivity.this);
                    ThemeManager.loadThemeColors(owner);
                    applyViewColor();
                    // Night mode uses a fixed title color; otherwise it uses the theme's primary
                    // color.
                    AkBookStore.setTitleColor(ThemeManager.nightMode ? Color.parseColor("#25415e") : ThemeManager.primaryColor);
                    adapters[1].notifyDataSetChanged();
                }
            } else if (tabType == 0) {
                // Covers are applied on each tap, then the list is refreshed so the in-use label
                // moves to the new row.
                ResManager.applyResource(owner, 0, holder);
                adapters[0].notifyDataSetChanged();
            }
		}

	}

	/**
	 * Serves one tab. The count and items come from the provider for that tabType, and row views
	 * are recycled through their tags.
	 */
	class ResListAdapter extends BaseAdapter{

		/**
		 * Gains one entry per inflated row view, not per data position.
		 */
		final ArrayList<ResItemHolder> items = new ArrayList<ResItemHolder>();
		final OnlineResActivity activity; 
		final int tabType;
		
		public ResListAdapter(OnlineResActivity activity, int tabType) {
			super();
			this.activity = activity;
			this.tabType = tabType;
		}

		@Override
		public int getCount() {
			return activity.resRepository.getResourceCount(tabType);
		}

		@Override
		public Object getItem(int position) {
			// Returns the boxed position; callers get the data through the provider instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Linear scan over the row holders. Returns the first whose bound resource id matches, or
		 * null if no row currently shows it.
		 */
		ResItemHolder findItemById(long id){
			ResItemHolder found = null;
			for (ResItemHolder item: items){
				if (id == item.holder.getId()){
					found = item;
					break;
				}
			}
			return found;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ResItemHolder holder;
			// A new row inflates the layout, wires a ResItemHolder to its views and stores it as
			// the tag. A recycled row reuses its tag, and both paths then re-bind to the current
			// position.
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(R.layout.net_res_item, null);
				holder = new ResItemHolder(OnlineResActivity.this, tabType);
				holder.thumbView = (ImageView) convertView.findViewById(R.id.thumb);
				ThemeManager.setAlphaByPref(activity, holder.thumbView);
				holder.nameView = (TextView) convertView.findViewById(R.id.name);
				holder.producerView = (TextView)convertView.findViewById(R.id.producer);
				holder.sizeView = (TextView) convertView.findViewById(R.id.res_size);
				holder.statusButton = (TextView) convertView.findViewById(R.id.status);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressbar);
				holder.statusButton.setOnClickListener(holder);
				convertView.setTag(holder);
				items.add(holder);
			} else {
				holder = (ResItemHolder) convertView.getTag();
			}
			holder.bind(position, activity.resRepository.getResource(tabType, position));
			return convertView;
		}

	}
	/**
	 * Shared by row binding and the preview overlay for cached and remote images.
	 */
	OnlineIconLoader coverLoader;
	private final View[] labelLines = new View[PAGE_COUNT];
	private final ListView[] listViews = new ListView[PAGE_COUNT];

	public ResListAdapter[] adapters = new ResListAdapter[PAGE_COUNT];
	/**
	 * Null until a theme is chosen in onClick or set by the provider; rows compare against its id.
	 */
	public NewTheme selectedTheme;

	private int currentTab = DEFAULT_TAB;

	TextView labelOne, labelTwo;
	TextView[] tabLabels = new TextView[PAGE_COUNT]; 

	private int mapTab(int index) {
		return index;
	}

	public void applyViewColor() {
		setViewColor();
	}

	/**
	 * Callable from any thread; the overlay update is posted to the UI thread.
	 */
	public void setProgress(final double progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.setProgress(progress);
            }
        });
	}

    public void onProgressChanged(int progress) {

    }

    public void showPreview(final Bitmap bitmap){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.showCover(bitmap);
            }
        });
    }
	
	/**
	 * Posted to the UI thread: the overlay goes back to 0% and is hidden, ready for the next
	 * preview.
	 */
	public void onTaskFinished(TaskStatus status) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressView.resetProgress();
                findViewById(R.id.preview_mash).setVisibility(View.GONE);
			}
		});
	}

	private int normalizeTab(int p) {
		return p;
	}

	@Override
	protected int getExitAnim() {
		int anim;
		// takePendingCount decides the exit: 2 slides out toward bottom center, 3 toward bottom
		// right, and any other value uses the default.
		switch (AnyviewApp.takePendingCount()) {
		case 2:
			anim = R.anim.bottom_center_exit;
			break;
		case 3:
			anim = R.anim.bottom_right_exit;
			break;
		default:
			anim = super.getExitAnim();
			break;
		}
		return anim;
	}
	
	/**
	 * Accents the label of the chosen tab and darkens the others. An index outside 0 and 1 leaves
	 * every label dark.
	 */
	private void showTab(int index) {
		if (0 == index) {
			ThemeManager.setDarkText(labelTwo);
			ThemeManager.setAccentText(labelOne);
		} else if (1 == index) {
			ThemeManager.setDarkText(labelOne);
			ThemeManager.setAccentText(labelTwo);
		}
		for (int i = 0; i < tabLabels.length; i++) {
			if (index == i) {
				ThemeManager.setAccentText(tabLabels[i]);
			} else {
				ThemeManager.setDarkText(tabLabels[i]);
			}
		}
	}

	@Override
	protected void handleMessage(Message msg) {
		// Message 0 refreshes the cover list; other codes are ignored.
		switch (msg.what) {
		case 0:
			adapters[0].notifyDataSetChanged();
			break;
		}
	}


	@Override
	protected void loadView() {
		// Assumes the adapters already exist; setAdapter on each list reads the count from
		// resRepository right away.
		setContentView(R.layout.net_res_layout);

		labelLines[0] = findViewById(R.id.label_one_line);
		labelLines[1] = findViewById(R.id.label_two_line);

		labelOne = (TextView) findViewById(R.id.title_bar_label_one);
		labelOne.setOnClickListener(this);
		labelTwo = (TextView) findViewById(R.id.title_bar_label_two);
		labelTwo.setOnClickListener(this);

		tabLabels[0] = labelOne;
		tabLabels[1] = labelTwo;

		// Pages are added in tab order, so page 0 is covers and page 1 is themes, matching the
		// adapter indexes.
		PageAdapter pagerAdapter = new PageAdapter(PAGE_COUNT);
		this.pager = (ViewPager) findViewById(R.id.res_page);
		this.pager.setOnPageChangeListener(OnlineResActivity.this);

		LayoutInflater inflater = getLayoutInflater();

		View coverPage = inflater.inflate(R.layout.listview_single, null);
		ListView coverList = (ListView) coverPage.findViewById(R.id.listview);
        coverList.setSelector(ThemeManager.createPressDrawable());
		this.listViews[0] = coverList;
		coverList.setAdapter(adapters[0]);
		pagerAdapter.addPage(coverPage);

		View themePage = inflater.inflate(R.layout.listview_single, null);
		ListView themeList = (ListView) themePage.findViewById(R.id.listview);
		this.listViews[1] = themeList;
		themeList.setSelector(ThemeManager.createPressDrawable());
		themeList.setAdapter(adapters[1]);
		pagerAdapter.addPage(themePage);

		this.pager.setAdapter(pagerAdapter);
		pagerAdapter.notifyDataSetChanged();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before the adapters and loadView, because adapter counts and bindings read from
		// it.
		resRepository = new ResProvider(this);
		coverLoader = new OnlineIconLoader(this);
		adapters[0] = new ResListAdapter(OnlineResActivity.this, 0);
		adapters[1] = new ResListAdapter(OnlineResActivity.this, 1);

		loadView();
		setTitle(R.string.res_online);
		pager.setCurrentItem(0);
	}


	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	/**
	 * Moves the underline and label accent to the new page.
	 */
	@Override
	public void onPageSelected(int index) {
		setTabLine(index);
		showTab(index);
		normalizeTab(index);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reapplies theme colors on each resume, so changes made elsewhere show up here.
		setViewColor();
	}

	@Override
	protected void onTabClick(int id) {
		// Ids 0 through 3 pass this check and become the pager item.
		if (id <= 3 && id > -1) {
			pager.setCurrentItem(id, true);
		}
	}

	@Override
	protected void setTabLine(int selectedTabIndex) {
		labelLines[selectedTabIndex].setVisibility(View.VISIBLE);
		if (currentTab != selectedTabIndex)
			labelLines[currentTab].setVisibility(View.INVISIBLE);
		currentTab = selectedTabIndex;
	}

	@Override
	public void setViewColor() {
		setupSkinToTitlebar();
		for (int i = 0; i < labelLines.length; i++)
			ThemeManager.setBackgroundPrimary(labelLines[i]);

        ThemeManager.setBackgroundBg(findViewById(R.id.title_bar_three_label));

		if (statusBar != null)
			ThemeManager.setBackgroundPrimary(statusBar);

		showTab(pager.getCurrentItem());

		ThemeManager.setLineBackground(findViewById(R.id.top_line));

		// setNavigationBarColor exists only from API 21, so older devices keep their default bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        	getWindow().setNavigationBarColor(ThemeManager.getPrimaryColor());
            
	}

	private BaseDialog loadingDialog;
	@Override
	public void showProgressBar() {
		// One dialog is built lazily and reused, and it is shown only if not already on screen.
		if (loadingDialog == null){
			BaseDialog.Builder builder = new BaseDialog.Builder(this);
			builder.setWaitingMessage(getString(R.string.pleasewait));
			loadingDialog = builder.getDialog();
		}
		if (! loadingDialog.isShowing()){
			loadingDialog.show();
		}
	}

	@Override
	public void hideProgressBar() {
		// Does nothing if the dialog was never created or is already hidden.
		if (loadingDialog != null && loadingDialog.isShowing()){
			loadingDialog.dismiss();
		}
	}
}
