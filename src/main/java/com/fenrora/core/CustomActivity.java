/*
 * Shows a live preview of a sample text page and lets the user change the reader's look: text,
 * background and shadow colours, a background image, the font, underlines, horizontal padding and
 * line spacing. onCreate loads the shared ReadConfigureBean, keeps a separate ThemeBean for later
 * comparison, writes the sample text file and builds a TextPageView over it. onStart then attaches
 * that page to the ReaderView and binds every control. Each control edits readConfig in place and
 * redraws the preview through initDrawables. Padding, line space, underline and font are stored at
 * once, while theme fields (colours, shadow, background) are stored in onPause only when the theme
 * differs from the one at opening.
 */
package com.fenrora.core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.tormedex.sdk.AkBookService;

import com.fenrora.R;
import com.fenrora.api.network.BookOpener;
import com.fenrora.api.network.StatHelper;
import com.fenrora.core.util.AppPaths;
import com.fenrora.data.AppPreferences;
import com.fenrora.data.HistoryManager;
import com.fenrora.reader.BaseReader;
import com.fenrora.reader.TextPageView;
import com.fenrora.reader.bean.ReadConfigureBean;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.reader.bean.ThemeBean;
import com.fenrora.res.ThemeManager;
import com.fenrora.view.ColorSelectView;
import com.fenrora.view.ReaderView;
import com.dravirio.log.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class CustomActivity extends Activity implements View.OnClickListener, ColorSelectView.OnMoveListener {

    /**
     * Used only as the tag of the debug log written when the back key reopens the last history
     * record.
     */
    private static final String TAG = "CustomActivity";

    /**
     * Loaded in onCreate and passed as the same object to TextPageView, so every field the
     * controls write reaches the preview without any copy step.
     */
    public ReadConfigureBean readConfig = null;
    protected ReaderView readerView;
    /** current reader manager **/
    protected BaseReader readerManager = null;

    /** custom txt file path ***/
    protected String customFilePath = null;

    /**
     * Request codes that onActivityResult switches on; a picked image leads straight into a crop
     * request, whose result arrives under REQUEST_CROP_IMAGE.
     */
    private static final int REQUEST_PICK_IMAGE = 100;
    private static final int REQUEST_CROP_IMAGE = 101;
    private static final int REQUEST_PICK_FONT = 102;

    /**
     * Fixed destination given to the crop activity through EXTRA_OUTPUT, so each new background
     * image replaces the previous bg.jpg in SYS_DIR.
     */
    private final File bgImageFile = new File(AppPaths.SYS_DIR + "bg.jpg");
    private SeekBar shadowSizeSeekBar = null;
    private TextView shadowSizeText = null;
    private SeekBar linesPaddingSeekBar = null;
    private TextView linesPaddingText = null;
    private SeekBar paddingSeekBar = null;
    private TextView paddingText = null;
    private TextView fontNameText = null;
    private ImageView bgImageToggle = null;
    private TextView colorPanelTitle = null;

    private ColorSelectView colorSelectView;

    private LinearLayout colorPanel = null;
    private ImageView fontColorImage;
    private ImageView bgColorImage;
    private ImageView shadowColorImage;
    /**
     * Set from the "fromReader" intent extra; when true, leaving this screen reopens the most
     * recent history record.
     */
    private boolean fromReader = false;

    /***
     * 打开界面时的主题，用于判断是否有改动
     */
    private ThemeBean originalTheme = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView further down, because Android
        // refuses window features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        readConfig = AppPreferences.readConfigure(this, true);
        // originalTheme is a separate object from readConfig.currentTheme, filled through
        // setThemeBean; the controls mutate currentTheme in place and onPause compares the two
        // with equals.
        originalTheme = new ThemeBean();
        originalTheme.setThemeBean(readConfig.currentTheme);

        setContentView(R.layout.reader_custom);

        // Must run before the TextPageView is built, because it sets customFilePath, which that
        // constructor receives.
        copyCustomTextFile();

        readerView = (ReaderView) findViewById(R.id.reader_custom_content);
        readerView.setAnimation(readConfig.animateMode);

        colorSelectView = (ColorSelectView) findViewById(R.id.reader_custom_color_select_view);
        colorSelectView.setMoveAction(this);

        // The page is created with the sample file, an empty second argument and the shared
        // config, but it is not attached to readerView until onStart.
        readerManager = new TextPageView(CustomActivity.this, customFilePath, "", readConfig);

        Drawable bgDrawable = ThemeManager.createBgDrawable(this.getApplicationContext());
        findViewById(R.id.reader_custom_scrollview).setBackgroundDrawable(bgDrawable);

        // Looks up tv_tag0 to tv_tag7 by resource name in this package through
        // ReaderHistoryAdapter.getResourceId, then greys each label.
        for (int i = 0; i < 8; i++) {
            ThemeManager.setGrayText((TextView) findViewById(ReaderHistoryAdapter.getResourceId(CustomActivity.this, "tv_tag" + i, "id", CustomActivity.this.getPackageName())));
        }
        ThemeManager.setGrayText((TextView) findViewById(R.id.reader_custom_name_bg_image));
        ThemeManager.setGrayText((TextView) findViewById(R.id.reader_custom_textview_shadow_size));
        ThemeManager.setGrayText((TextView) findViewById(R.id.reader_custom_textview_left_right_padding));
        ThemeManager.setGrayText((TextView) findViewById(R.id.reader_custom_textview_lines_padding));
        ThemeManager.setGrayText((TextView) findViewById(R.id.reader_custom_set_font_name));
        ThemeManager.setGrayText((TextView) findViewById(R.id.reader_custom_color_select_view_name));
        // Read last in onCreate; only onBackPressed uses it.
        fromReader = getIntent().getBooleanExtra("fromReader", false);
    }

    /**
     * Called from onStart, so it runs each time the activity becomes visible: widgets are
     * re-synced from readConfig, listeners are set again, and the colour panel is hidden at the
     * end.
     */
    private void bindViews() {

        colorPanelTitle = (TextView) findViewById(R.id.reader_custom_color_select_view_name);
        fontColorImage = (ImageView) findViewById(R.id.reader_custom_set_font_color_imageview);
        bgColorImage = (ImageView) findViewById(R.id.reader_custom_set_bg_color_imageview);
        shadowColorImage = (ImageView) findViewById(R.id.reader_custom_set_shadow_color_imageview);

        colorPanel = (LinearLayout) findViewById(R.id.reader_custom_color_select_panel);

        // The background drawable is applied here as well as in onCreate, so it is re-created on
        // every onStart.
        Drawable bgDrawable = ThemeManager.createBgDrawable(this.getApplicationContext());
        findViewById(R.id.reader_custom_scrollview).setBackgroundDrawable(bgDrawable);

        bgImageToggle = (ImageView) findViewById(R.id.reader_custom_set_bg_image_imageview);
        bgImageToggle.setOnClickListener(this);
        // Level 1 shows the image option as on and level 0 as off; onClick and the crop result use
        // the same convention.
        if (readConfig.currentTheme.bgUsedImage) {
            bgImageToggle.setImageLevel(1);
        } else {
            bgImageToggle.setImageLevel(0);
        }

        findViewById(R.id.reader_custom_set_font_color).setOnClickListener(this);
        findViewById(R.id.reader_custom_set_bg_color).setOnClickListener(this);
        findViewById(R.id.reader_custom_set_bg_image).setOnClickListener(this);
        findViewById(R.id.reader_custom_set_font).setOnClickListener(this);
        findViewById(R.id.reader_custom_set_underline).setOnClickListener(this);
        findViewById(R.id.reader_custom_window).setOnClickListener(this);
        findViewById(R.id.reader_custom_set_shadow_color).setOnClickListener(this);

        LinearLayout showUnderlineContainer = ((LinearLayout) findViewById(R.id.reader_custom_set_underline));
        // The underline indicator is the third child (index 2) of its row, and onClick relies on
        // the same position when toggling it.
        ImageView showUnderlineImage = (ImageView) showUnderlineContainer.getChildAt(2);
        showUnderlineImage.getDrawable().setLevel(readConfig.showUnderline ? 1 : 0);

        fontNameText = (TextView) findViewById(R.id.reader_custom_set_font_name);
        // An empty ttfPath stands for the default font, so the default label is shown instead of a
        // file name.
        if (TextUtils.isEmpty(readConfig.ttfPath)) {
            fontNameText.setText(R.string.setupactivity_page_setfont_defaut);
        } else {
            fontNameText.setText(readConfig.getTTFName());
        }

        paddingText = (TextView) findViewById(R.id.reader_custom_textview_left_right_padding);
        paddingText.setText("" + readConfig.leftPadding);
        paddingSeekBar = (SeekBar) findViewById(R.id.reader_custom_seekbar_left_right_padding);
        // setProgress is called before this listener is registered, so the initial value does not
        // trigger onProgressChanged on the first bind.
        paddingSeekBar.setProgress(readConfig.leftPadding);
        paddingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // One slider drives both sides, keeping the padding symmetric; for example,
                // progress 12 gives leftPadding = rightPadding = 12.
                readConfig.leftPadding = progress;
                readConfig.rightPadding = progress;
                paddingText.setText("" + readConfig.leftPadding);
                // Slide points are recalculated before the redraw, because the page layout depends
                // on the padding.
                readerView.calcSlidePoints();
                readerView.initDrawables();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Stored only when the drag ends, not on every step; storing leftPadding alone is
                // enough because the right padding always equals it here.
                AppPreferences.setHorizontalPadding(CustomActivity.this, readConfig.leftPadding);
            }
        });

        linesPaddingText = (TextView) findViewById(R.id.reader_custom_textview_lines_padding);
        linesPaddingText.setText("" + readConfig.lineSpace);
        linesPaddingSeekBar = (SeekBar) findViewById(R.id.reader_custom_seekbar_lines_padding);
        linesPaddingSeekBar.setProgress(readConfig.lineSpace);
        linesPaddingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same pattern as the padding slider: the preview updates while dragging, and the
                // value is stored when the drag stops.
                readConfig.lineSpace = progress;
                linesPaddingText.setText("" + readConfig.lineSpace);
                readerView.calcSlidePoints();
                readerView.initDrawables();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                AppPreferences.setLineSpace(CustomActivity.this, readConfig.lineSpace);
            }
        });
        shadowSizeText = (TextView) findViewById(R.id.reader_custom_textview_shadow_size);
        shadowSizeText.setText("" + readConfig.currentTheme.shadowRadius);
        shadowSizeSeekBar = (SeekBar) findViewById(R.id.reader_custom_seekbar_shadow_size);
        // The slider works in tenths: a radius of 1.5 shows as progress 15, and progress 15 sets
        // shadowDx, shadowDy and shadowRadius all to 1.5f.
        shadowSizeSeekBar.setProgress((int) (10 * readConfig.currentTheme.shadowRadius));
        shadowSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                readConfig.currentTheme.shadowDx = progress / (float) 10;
                readConfig.currentTheme.shadowDy = progress / (float) 10;
                readConfig.currentTheme.shadowRadius = progress / (float) 10;
                shadowSizeText.setText("" + readConfig.currentTheme.shadowRadius);
                // applyShadow runs before initDrawables so the redraw uses the new shadow; nothing
                // is stored here, and the change is saved by onPause through the theme comparison.
                readerManager.applyShadow();
                readerView.initDrawables();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });


        // Hides the colour panel and refreshes the three colour swatches from the current theme.
        refreshColorPanel();
    }

    /**
     * Points customFilePath at custom.txt in BOOKS_DIR, and writes the bundled asset of the same
     * name there when the file is missing or shorter than 300 bytes; for example, a 120-byte file
     * is replaced and a 4 KB one is kept. Errors are only printed, and the path is set either way.
     */
    private void copyCustomTextFile() {
        customFilePath = AppPaths.BOOKS_DIR + "custom.txt";
        File file = new File(customFilePath);

        if (!file.exists() || (file.length() < 300)) {

            try {
                FileOutputStream fos = new FileOutputStream(customFilePath);

                InputStream inputStream = getAssets().open("custom.txt");
                // The whole asset is read into one buffer sized by available(), then written out
                // in a single call.
                int length = inputStream.available();
                byte[] buffer = new byte[length];
                inputStream.read(buffer);

                inputStream.close();
                fos.write(buffer);
                fos.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Names the theme "custom" before storing it both as the custom theme and as the current
     * theme.
     */
    private void saveTheme() {
        readConfig.currentTheme.name = "custom";
        AppPreferences.saveCustomTheme(this, readConfig.currentTheme);
        AppPreferences.saveCurrentTheme(this, readConfig.currentTheme);
    }

    /**
     * Serves as "close the colour panel" for the back key and for taps on the window, and updates
     * the swatches with any colour chosen while the panel was open.
     */
    private void refreshColorPanel() {
        colorPanel.setVisibility(View.GONE);

        ColorDrawable drawable = new ColorDrawable(readConfig.currentTheme.textColor);
        fontColorImage.setImageDrawable(drawable);

        drawable = new ColorDrawable(readConfig.currentTheme.bgColor);
        bgColorImage.setImageDrawable(drawable);

        drawable = new ColorDrawable(readConfig.currentTheme.shadowColor);
        shadowColorImage.setImageDrawable(drawable);
    }



    /**
     * Called by ColorSelectView as the user drags. The state set in onClick picks the target: 0
     * for text colour, 1 for background colour, 2 for shadow colour; any other value changes
     * nothing.
     */
    @Override
    public void onMove() {
        switch (colorSelectView.state) {
            case 0:
                readConfig.currentTheme.textColor = colorSelectView.getRGBValue();
                readerManager.setTextColor(readConfig.currentTheme.textColor);
                readerView.initDrawables();
                break;
            case 1:
                readConfig.currentTheme.bgColor = colorSelectView.getRGBValue();
                // The background colour goes through setBackground together with the current image
                // settings, so an active background image remains part of the call.
                readerView.setBackground(readConfig.currentTheme.bgUsedImage, readConfig.currentTheme.bgImageName, readConfig.currentTheme.bgImageTiled,
                        readConfig.currentTheme.bgColor);
                readerView.initDrawables();
                break;
            case 2:
                readConfig.currentTheme.shadowColor = colorSelectView.getRGBValue();
                readerManager.applyShadow();
                readerView.initDrawables();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any result other than RESULT_OK is ignored, so a cancelled pick, crop or font choice
        // leaves the theme as it was.
        if (resultCode == RESULT_OK) {
            Uri originalUri;
            Intent intent;
            switch (requestCode) {
                case REQUEST_PICK_IMAGE:
                    originalUri = data.getData(); //获得图片的uri

                    // Aspect ratio and output size both equal the preview's size, so the crop
                    // matches one page; for example, a 1080x1920 view asks for a 1080x1920 image
                    // written to bgImageFile.
                    intent = new Intent("com.android.camera.action.CROP");
                    intent.setDataAndType(originalUri, "image/*");
                    intent.putExtra("crop", "true");
                    intent.putExtra("aspectX", readerView.viewWidth);
                    intent.putExtra("aspectY", readerView.viewHeight);
                    intent.putExtra("outputX", readerView.viewWidth);
                    intent.putExtra("outputY", readerView.viewHeight);
                    intent.putExtra("scale", true);
                    intent.putExtra("scaleUpIfNeeded", true);
                    intent.putExtra("noFaceDetection", true);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(bgImageFile));
                    startActivityForResult(intent, REQUEST_CROP_IMAGE);
                    break;
                case REQUEST_CROP_IMAGE:
                    // Decoding the file checks that the crop produced a readable bitmap before
                    // switching the theme to the image, untiled; otherwise only a toast is shown.
                    if (BitmapFactory.decodeFile(bgImageFile.getAbsolutePath()) != null) {
                        readConfig.currentTheme.bgImageName = bgImageFile.getAbsolutePath();
                        readConfig.currentTheme.bgImageTiled = false;
                        readConfig.currentTheme.bgUsedImage = true;
                        bgImageToggle.setImageLevel(1);
                        readerView.setBackground(readConfig.currentTheme.bgUsedImage, readConfig.currentTheme.bgImageName, readConfig.currentTheme.bgImageTiled,
                                readConfig.currentTheme.bgColor);
                        readerView.initDrawables();
                    } else {
                        Toast.makeText(this, "未找到背景图片！", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case REQUEST_PICK_FONT:
                    // An empty "font-path" resets to the default font, and a path to a missing
                    // file keeps the previous font; in every case the paint is rebuilt and the
                    // preview redrawn.
                    String path = data.getStringExtra("font-path");
                    if (TextUtils.isEmpty(path)) {
                        readConfig.ttfPath = "";
                        fontNameText.setText(R.string.setupactivity_page_setfont_defaut);
                        AppPreferences.setTtfPath(getApplicationContext(), "");
                    } else {
                        File temp = new File(path);
                        if (temp.exists()) {
                            readConfig.ttfPath = path;
                            fontNameText.setText(readConfig.getTTFName());
                            AppPreferences.setTtfPath(getApplicationContext(), readConfig.ttfPath);
                        }
                    }
                    readerManager.initPaint();
                    readerView.initDrawables();
                    break;
            }
        }
    }

    /**
     * The first back press only closes an open colour panel. Otherwise, when opened from the
     * reader, the last history record is reopened before the activity finishes: an existing file
     * goes through BookOpener, and other paths are matched by suffix.
     */
    @Override
    public void onBackPressed() {
        if (colorPanel.getVisibility() == View.VISIBLE) {
            refreshColorPanel();
        } else {
            if (fromReader) {

                ReaderHistoryBean lastRecord = HistoryManager.getLastRecord(getApplicationContext());
                AppLog.logDebug(CustomActivity.TAG, "===================================>最后一个历史记录" + lastRecord);
                if (lastRecord != null && !TextUtils.isEmpty(lastRecord.getFullpath())) {
                    File file = new File(lastRecord.getFullpath());
                    if (file.exists() && file.isFile()) {
                        BookOpener.openFile(this, file);
                    } else if (lastRecord.getFullpath().toLowerCase().endsWith("aikan")) {
                        Intent intent = new Intent(getApplicationContext(), AikanReaderActivity.class);
                        String fullpath = lastRecord.getFullpath();
                        String bookId = fullpath.substring(0, fullpath.length() - 6);
                        intent.putExtra("bookinfo", AkBookService.bookInfoGet(this, bookId));
                        startActivity(intent);
                    } else if (lastRecord.getFullpath().toLowerCase().endsWith("origi")) {
                        Intent intent = new Intent(getApplicationContext(), OriReaderActivity.class);
                        lastRecord.getFullpath();
                        startActivity(intent);
                    }
                }
            }
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {

        // Each of the three colour rows opens the same panel, loads the current colour into the
        // picker, sets the state onMove switches on, and sets the panel title.
        int id = view.getId();
        if (id == R.id.reader_custom_set_font_color) {
            colorPanel.setVisibility(View.VISIBLE);
            colorSelectView.setRGBValue(readConfig.currentTheme.textColor);
            colorSelectView.state = 0;
            colorPanelTitle.setText("设置字体颜色");
        } else if (id == R.id.reader_custom_set_bg_color) {
            colorPanel.setVisibility(View.VISIBLE);
            colorSelectView.setRGBValue(readConfig.currentTheme.bgColor);
            colorSelectView.state = 1;
            colorPanelTitle.setText("设置背景颜色");
        } else if (id == R.id.reader_custom_set_shadow_color) {
            colorPanel.setVisibility(View.VISIBLE);
            colorSelectView.setRGBValue(readConfig.currentTheme.shadowColor);
            colorSelectView.state = 2;
            colorPanelTitle.setText("设置字体阴影颜色");
        } else if (id == R.id.reader_custom_set_bg_image_imageview) {
            // Flips the image flag and re-applies the background with the stored image name and
            // colour.
            readConfig.currentTheme.bgUsedImage = !readConfig.currentTheme.bgUsedImage;
            if (readConfig.currentTheme.bgUsedImage) {
                bgImageToggle.setImageLevel(1);
            } else {
                bgImageToggle.setImageLevel(0);
            }
            readerView.setBackground(readConfig.currentTheme.bgUsedImage, readConfig.currentTheme.bgImageName, readConfig.currentTheme.bgImageTiled,
                    readConfig.currentTheme.bgColor);
            readerView.initDrawables();
        } else if (id == R.id.reader_custom_set_bg_image) {
            // Picks from external images; the result continues into the crop request in
            // onActivityResult.
            Intent innerIntent = new Intent(Intent.ACTION_PICK);
            innerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(innerIntent, REQUEST_PICK_IMAGE);
        } else if (id == R.id.reader_custom_set_font) {
            // The font browser starts in the folder of the stored font, but only when that file
            // and its parent folder both exist.
            Intent fontExplor = new Intent(getApplicationContext(), FontExplorer.class);
            String path = AppPreferences.getTtfPath(this);
            if (!TextUtils.isEmpty(path)) {
                File temp = new File(path);
                if (temp.exists()) {// 判断文件是否存在
                    if (temp.getParentFile().exists()) {
                        fontExplor.putExtra("font-path", temp.getParent());
                    }
                }
            }
            startActivityForResult(fontExplor, REQUEST_PICK_FONT);
        } else if (id == R.id.reader_custom_set_underline) {
            // Underline is stored immediately, unlike the theme colours, which wait for onPause.
            readConfig.showUnderline = !readConfig.showUnderline;
            LinearLayout vg = (LinearLayout) view;
            ((ImageView) vg.getChildAt(2)).getDrawable().setLevel(readConfig.showUnderline ? 1 : 0);
            AppPreferences.setShowUnderline(getApplicationContext(), readConfig.showUnderline);
            readerView.initDrawables();
        } else if (id == R.id.reader_custom_window) {
            // Tapping the window closes an open colour panel; otherwise it calls finish and then
            // onBackPressed, which runs the same reopen-last-record logic when fromReader is set.
            if (colorPanel.getVisibility() == View.VISIBLE) {
                refreshColorPanel();
            } else {
                finish();
                onBackPressed();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the preview's resources and the page's underline resources after the superclass
        // call; both are null-checked.
        AppLog.logInfo("info", "ReaderActivity--- onDestroy() ");
        super.onDestroy();

        if (readerView != null) {
            readerView.release();
            readerView.destroyDrawingCache();
        }

        if (readerManager != null) {
            readerManager.recycleUnderline();
        }

    }

    @Override
    protected void onPause() {
        AppLog.logInfo("info", "ReaderActivity--- onPause() ");

        // 主题有改动时保存为自定义主题
        if (!originalTheme.equals(readConfig.currentTheme)) {
            saveTheme();
        }

        super.onPause();
        // The pause is recorded with StatHelper after the superclass call.
        StatHelper.recordPause(this);
    }

    @Override
    protected void onResume() {
        AppLog.logInfo("info", "ReaderActivity--- onResume() ");

        super.onResume();

    }

    @Override
    protected void onStart() {
        super.onStart();

        AppLog.logInfo("info", "ReaderActivity--- onStart() ");
        // readerView and readerManager come from onCreate, so they exist here; the page is
        // attached before bindViews, and the seek bar listeners then redraw through it.
        readerView.attach(readerManager, null);
        bindViews();
    }


}
