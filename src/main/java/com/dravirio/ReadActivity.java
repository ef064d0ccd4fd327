/*
 * Runs the reading screen. onCreate loads the saved reading configuration and the current book,
 * connects a PageController to the ReadView, starts a background load, and builds the cover panel,
 * translator, speech controller and, in curl mode only, the voice detector. The lifecycle methods
 * work in pairs: onResume registers the battery receiver, checks storage and starts the idle and
 * sync message chains on uiHandler, and onPause undoes these and saves progress. uiHandler also
 * handles the codes for translation results, page turns and detector failure. Back, key and touch
 * handlers send input to speech, auto-reading, the menus or page turning, in a fixed order of
 * priority.
 */
package com.dravirio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;

import com.fenrora.AnyviewApp;
import com.fenrora.BaseActivity;
import com.fenrora.R;
import com.fenrora.api.FormatType;
import com.fenrora.api.SdcardListener;
import com.fenrora.api.core.BaseDialog;
import com.fenrora.api.core.Book;
import com.fenrora.core.util.ReadArgs;
import com.fenrora.core.util.SdcardStatusMonitor;
import com.fenrora.core.util.VoiceActivityDetector;
import com.fenrora.core.util.YoudaoTranslator;
import com.fenrora.data.AppPreferences;
import com.fenrora.reader.bean.ReadConfigureBean;
import com.fenrora.synchro.SynchroApi;
import com.dravirio.bean.PaperContentBean;
import com.dravirio.layout.PageController;
import com.dravirio.log.AppLog;
import com.dravirio.log.KeyboardLight;
import com.dravirio.view.ReadView;
import com.iflytek.cloud.SpeechSynthesizer;

/**
 * Implements ReadView.ReadCallback so the view can report taps, long presses and auto-read pauses
 * back here, and SdcardListener so storage changes reach onSdcardStatusChanged.
 */
public class ReadActivity extends BaseActivity implements SdcardListener,ReadView.ReadCallback {
  
	/**
	 * Taken from the application in onCreate, which finishes the activity when the book or its
	 * file path is null.
	 */
	protected Book book; 
	/**
	 * Assigned once in onCreate, so every later check of brightness, fullScreen and useVolumeKey
	 * reads that single snapshot.
	 */
	private ReadConfigureBean readConfig=null;
	private PageController readerCore=null;
	public ReadView readView=null;
	public ReaderCoverPanel coverPanel=null;
	public LinearLayout selectActionLayout;
	public KeyboardLight readerMode;
	
	private BaseDialog quitDialog=null;
	/**
	 * Counts consecutive MSG_IDLE_TICK deliveries with no user activity. onResume, onPause and any
	 * touch or active auto-reading reset it to 0.
	 */
	private int idleCounter=0; 
	/**
	 * Mirrors the keep-screen-on flag as setKeepScreenOn last set it, which lets repeated calls
	 * skip the window update.
	 */
	private boolean keepScreenOn=false;
	/**
	 * Set by the touch listener, the back key and message 204. The next idle tick reads it and
	 * clears it.
	 */
	private boolean userTouched=false;
	private VoiceActivityDetector voiceDetector=null;
	private YoudaoTranslator translator=null;
	/**
	 * The what codes handled by uiHandler. Codes 203 to 205 appear there as plain literals.
	 */
	public static final int MSG_IDLE_TICK = 1;
	public static final int MSG_HIDE_MENU = 10;
	public static final int MSG_SYNC_KEEP_ALIVE=11;
	
	protected TtsReaderController speechController=null;	
	protected SpeechSynthesizer speechSynthesizer;	
	
	/**
	 * Run once for each MSG_SYNC_KEEP_ALIVE delivery, posted through uiHandler.
	 */
	Runnable syncRunnable=new Runnable(){
		@Override
		public void run() {
			SynchroApi.incrementReadMinutes();
		}		
	};
	
    /**
     * Reads the top of the window's visible frame first. That value is 0 when nothing covers the
     * top of the window, such as before layout or while the status bar is hidden.
     */
    public static int getStatusBarHeight(Activity act){  
        Rect frame = new Rect();   
        act.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);  
        
        int statusBarHeight = frame.top;  
        // Falls back to reading the platform's internal status_bar_height dimension id by
        // reflection and turning it into pixels. If any of the caught exceptions is thrown, the
        // stack trace is printed and 0 is returned.
        if(statusBarHeight == 0) {
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object obj = c.newInstance();
                Field field = c.getField("status_bar_height");
                int x = Integer.parseInt(field.get(obj).toString());
                statusBarHeight = act.getResources().getDimensionPixelSize(x);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } 
        }
        return statusBarHeight;  
    }  
	
    /**
     * Stays null unless onCreate calls initDecorView, which it does only in full screen on KitKat
     * or later. Until then, every system UI method below does nothing.
     */
    private View decorView;
    private void initDecorView(){
		decorView=getWindow().getDecorView();
    }
	
	@Override
	public void onCenterTap(){
		coverPanel.hideCover();
	}  

	/**
	 * Values from 0 to 14 are raised to 15 first, so 0 still gets applied. For example, 10 becomes
	 * 15, giving 15/255 ≈ 0.059, and 128 gives ≈ 0.502. Values above 255 change nothing.
	 */
	public void setScreenBrightness(int brightness){
		if(brightness>=0 && brightness<15)	brightness=15;
		
		if(brightness>0 && brightness<=255){
			WindowManager.LayoutParams layoutParams=getWindow().getAttributes();
			layoutParams.screenBrightness = brightness/255f;
			getWindow().setAttributes(layoutParams);
		}else if(brightness<0){	//小于0，恢复默认设置
			WindowManager.LayoutParams layoutParams=getWindow().getAttributes();
			layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
			getWindow().setAttributes(layoutParams);
		}
	}
	
	public void translate(String content){
		translator.translate(content); 
	}
	
	/**
	 * Touches the window flags only when the requested state differs from keepScreenOn. That keeps
	 * the call made every 5 s by the idle tick cheap.
	 */
	public void setKeepScreenOn(boolean keepOn){
		if(keepScreenOn!=keepOn){
			keepScreenOn=keepOn;
			if(keepOn){
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}else{
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}	
	
	@Override
	public boolean isAtEnd(){ return true; } 
	
	@Override
	public boolean onAutoReadPaused(int speed){
		coverPanel.showAutoReadPanel(speed);
		return false;
	}
	
	@Override
	public boolean isSelectable(){ return true; } 

	@Override
	public void setViewColor(){
	}
	
	@Override
	public void onLongPressed(){
		coverPanel.showSelectActions();
	}
	 
	/**
	 * Uses only LAYOUT_STABLE with FULLSCREEN, so the navigation bar comes back while the status
	 * bar stays hidden.
	 */
	public void showSystemUi(){
		if(decorView!=null)
			decorView.setSystemUiVisibility(
 		           	View.SYSTEM_UI_FLAG_LAYOUT_STABLE
 					|View.SYSTEM_UI_FLAG_FULLSCREEN
			);
	}
	
	/**
	 * Hides the navigation bar with sticky immersive behavior. Unlike enterImmersiveMode it leaves
	 * out SYSTEM_UI_FLAG_FULLSCREEN, so the status bar is not hidden.
	 */
	public void hideSystemUiSticky(){
		if(decorView!=null)
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
		           |View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			 		|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					|0x00001000 /* SYSTEM_UI_FLAG_IMMERSIVE_STICKY */ );
	}
	
	/**
	 * overridePendingTransition is called right after super.finish() so the fade and zoom
	 * animations apply to this exit.
	 */
	@Override
	public void finish() {
	    super.finish();
	    overridePendingTransition(R.anim.fade_enter, R.anim.zoom_exit);
	}
	
	/**
	 * Hides both the navigation bar and the status bar while the content keeps laying out behind
	 * them.
	 */
	public void enterImmersiveMode(){
		if(decorView!=null)
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
	           |View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
		 		|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				|View.SYSTEM_UI_FLAG_FULLSCREEN
				|0x00001000 /* SYSTEM_UI_FLAG_IMMERSIVE_STICKY */
			);
	}
	
	/**
	 * Keeps the layout flags but drops HIDE_NAVIGATION and FULLSCREEN, so both bars show over
	 * content that still fills the screen.
	 */
	public void showStatusBar(){
		if(decorView!=null)
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
		 		|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
		 		|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
		);
	}
	
	/**
	 * Must run after speechController and speechSynthesizer are set, because the listeners and the
	 * voiceName check below use them.
	 */
	public void initSpeakerMenu(){	
		//设置语音变量	

		final SharedPreferences settings = getSharedPreferences("com.iflytek.setting",Activity.MODE_PRIVATE);   	
		
		//停止 朗读
		findViewById(R.id.stop_speak).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(speechSynthesizer.isSpeaking()){
					 speechController.stopReading();
				}
			}
		});    
		
	    //设置朗读速度
		final TextView speedProgress = (TextView) findViewById(R.id.speaker_speed_progress);
		// The label and the seek bar both start from the stored speed, which defaults to "50" when
		// none is saved.
		speedProgress.setText(settings.getString("speech_speed", "50"));
		
		SeekBar speedSeekBar=(SeekBar) findViewById(R.id.speaker_seekbar);
		speedSeekBar.setProgress(Integer.valueOf(settings.getString("speech_speed", "50")));
		
		speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				speedProgress.setText(String.valueOf(progress));
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			// The label follows every drag step, but the speed is applied and saved only when the
			// touch is released, so setSpeed runs once per drag.
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				speechController.setSpeed(String.valueOf(seekBar.getProgress()));
				settings.edit()
				.putString("speech_speed", String.valueOf(seekBar.getProgress())).apply();
			}
		});

		//设置朗读人 
		RadioGroup speakerNameGroup = (RadioGroup) findViewById(R.id.speaker_name_group);
		// The saved voice is checked before the change listener is attached, so restoring it
		// neither calls speakWithVoice nor writes back to preferences. Any voice name other than
		// these three selects the "more" button.
		if(speechController.voiceName.equals("xiaoyan")){
			speakerNameGroup.check(R.id.radio_btn_teacher);
		}else if(speechController.voiceName.equals("xiaochun")){
			speakerNameGroup.check(R.id.radio_btn_boy);
		}else if(speechController.voiceName.equals("xiaoyin")){
			speakerNameGroup.check(R.id.radio_btn_girl);
		}else{
			speakerNameGroup.check(R.id.radio_btn_more);
		}
		
		// Each listed voice is applied at once and saved under voice_name.
		speakerNameGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
					case R.id.radio_btn_teacher:
						speechController.speakWithVoice("xiaoyan");
						settings.edit().putString("voice_name","xiaoyan").apply();
						break;
					case R.id.radio_btn_boy:
						speechController.speakWithVoice("xiaochun");
						settings.edit().putString("voice_name","xiaochun").apply();
						break;
					case R.id.radio_btn_girl:
						speechController.speakWithVoice("xiaoyin");
						settings.edit().putString("voice_name","xiaoyin").apply();
						break;
					// The "more" button does nothing here; its click listener below handles it.
					default:
						break;
				}
			}
		});
		
		RadioButton moreRadioBtn = (RadioButton) findViewById(R.id.radio_btn_more);
		// Stops speech and opens the external speaker settings screen with request code 200.
		// onActivityResult then reloads the speakers.
		moreRadioBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				 speechSynthesizer.stopSpeaking();
				 Intent intent = new Intent("com.iflytek.vflynote.activity.speaker.SpeakerSetting");
				 startActivityForResult(intent, 200);
			}
		});
		
		// 15 * 60 * 1000 = 900000 ms. The other buttons pass 30, 60 and 90 minutes the same way,
		// each along with the clicked button.
		findViewById(R.id.radio_btn_15m).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				speechController.startSleepTimer(15 * 60 * 1000,(RadioButton)v);
			}
		});
		
		findViewById(R.id.radio_btn_30m).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				speechController.startSleepTimer(30 * 60 * 1000,(RadioButton)v);
			}
		});
		
		findViewById(R.id.radio_btn_60m).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				speechController.startSleepTimer(60 * 60 * 1000,(RadioButton)v);
			}
		});
		
		findViewById(R.id.radio_btn_90m).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				speechController.startSleepTimer(90 * 60 * 1000,(RadioButton)v);
			}
		});
		
	}
	
	/**
	 * Any visibility other than GONE counts as shown. Opening the menu pauses speech, and closing
	 * it resumes speech.
	 */
	protected void toggleSpeakerMenu(){
		View speakerMenuLayout = findViewById(R.id.speaker_menu_layout);
		if (speakerMenuLayout.getVisibility() == View.GONE) {
			speakerMenuLayout.startAnimation(AnimationUtils.loadAnimation(ReadActivity.this, R.anim.bottom_in));
			speakerMenuLayout.setVisibility(View.VISIBLE);
			speechSynthesizer.pauseSpeaking();
		}else {
			speakerMenuLayout.startAnimation(AnimationUtils.loadAnimation(ReadActivity.this, R.anim.bottom_out));
			speakerMenuLayout.setVisibility(View.GONE);
			speechSynthesizer.resumeSpeaking();
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 200){
			speechController.loadSpeakers(true);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Counts as user activity, so the next idle tick resets the idle count.
		userTouched=true;
		// Stops auto-reading by hiding the auto-read panel's parent and redrawing, then returns to
		// immersive mode and returns early, skipping the other checks.
		if(readView.isAutoReading){ 					//自动翻页 
	        ((View)coverPanel.autoReadLayout.getParent()).setVisibility(View.GONE);
		    readView.isAutoReading=false;
			readView.invalidate();
			enterImmersiveMode();
			return;
		}else if(coverPanel.coverLayout.getVisibility()==View.VISIBLE){//显示菜单
			coverPanel.hideCover();
		}else if(coverPanel.catalogueLayout.getVisibility()==View.VISIBLE){ //显示目录
			coverPanel.toggleCatalogue();
		}else if(coverPanel.searchLayout.getVisibility()==View.VISIBLE){ //搜索
			coverPanel.toggleSearch();
		}else if(readView.touchMode==ReadView.MODE_SELECT_LINE || readView.touchMode==ReadView.MODE_DRAG_HANDLE){ //显示选择菜单
			coverPanel.hideSelectActions();	
        }else if(readView.touchMode==ReadView.MODE_SELECT_BOX){			  //显示翻译结果菜单
        	coverPanel.hideTranslation();	
		}else{
        	if(speechSynthesizer.isSpeaking()){//正在朗读		 		     
		    	speechController.stopReading();
		    }else{
				finish();
		    }
		} 
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    AppLog.logDebug("info", "ReadActivity--- onConfigurationChanged() ");
	    if (this.getResources().getConfiguration().orientation 
	    			== Configuration.ORIENTATION_LANDSCAPE || 
	    			newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
	    	
	    } else if (this.getResources().getConfiguration().orientation 
	    			== Configuration.ORIENTATION_PORTRAIT ||
	    			newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
	    	
	    }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before setContentView, which is called further
		// down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		AppLog.logDebug("info", "ReadActivity--- onCreate()");

		readConfig=AppPreferences.readConfigure(this, false);
		// The orientation is applied from the configuration before any layout is inflated.
		setRequestedOrientation(readConfig.screenOrientation);
		
		book=((AnyviewApp) getApplication()).getCurrentBook();
		// When finish() is called inside onCreate, the activity goes straight to onDestroy, whose
		// null checks cover speechSynthesizer and readerCore never having been set.
		if(book==null || book.getFilePath()==null){
			Toast.makeText(getApplicationContext(), R.string.reader_open_file_error, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		setContentView(R.layout.activity_main_read);
		selectActionLayout=(LinearLayout)findViewById(R.id.reader_select_action_layout);		
		readView=(ReadView) findViewById(R.id.activity_main_reader_readerview);
		// The second argument tells the controller whether the book is EPUB.
		readerCore=new PageController(this, 
				FormatType.EPUB==book.getType());
		// The configuration is applied to the controller before the view opens it with the chosen
		// animation mode.
		readerCore.applyConfig(readConfig, this);
		readView.open(readerCore, this, readConfig.animateMode);
		
		// The history and content load off the UI thread. onPostExecute redraws the view when the
		// load finishes.
		new BookLoadTask().execute(book.getFilePath());
		
		coverPanel=new ReaderCoverPanel(ReadActivity.this, 
				readView, readerCore, readConfig);
		
		if(readConfig.fullScreen){
		    // In full screen, the root frame is pushed down by the status bar height so content
		    // does not sit under the bar.
		    int statusBarHeight=getStatusBarHeight(this);
		    View rootFrame=(View)findViewById(R.id.reader_father_framelayout);
		    rootFrame.setPadding(0, statusBarHeight,0,0);
		    readerMode=KeyboardLight.create(this, readView, KeyboardLight.FLAG_SYSTEM_UI);
		    // initDecorView runs only here, so the system UI methods work only in full screen on
		    // KitKat or later.
		    if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.KITKAT){
			   initDecorView();
			   coverPanel.applyStatusBarPadding(R.id.reader_status_bar);
			   coverPanel.applyStatusBarPadding(R.id.search_status_bar);
			}
		}else{
			readerMode=KeyboardLight.create(this, readView, KeyboardLight.FLAG_WINDOW);
		}
		// The flag chosen for KeyboardLight depends on fullScreen. apply runs before the callback
		// is cleared.
		readerMode.apply();
		readerMode.setCallback(null);
		
		// Built here so that the first onResume can register batteryReceiver with it.
		batteryFilter =new IntentFilter();  
		batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);  
		
		if(readView.isCurlMode()){
			// voiceDetector exists only in curl mode. If the constructor throws, the feature stays
			// disabled.
			try{
				voiceDetector=new VoiceActivityDetector(uiHandler);
			}catch(IllegalArgumentException e){
				voiceDetector=null;
			}
		}
		
		//朗读时点击屏幕切换朗读菜单，事件不再传给阅读视图
		findViewById(R.id.reader_on_touch_get).setOnTouchListener(new View.OnTouchListener() {	
			@Override
			public boolean onTouch(View view, MotionEvent event){
				 boolean res=true;
				 userTouched=true;
				 // The null check is needed because this listener is attached before
				 // speechSynthesizer is assigned a few lines below.
				 if(speechSynthesizer!=null && speechSynthesizer.isSpeaking()){
					 if(event.getAction()==MotionEvent.ACTION_UP){
						 toggleSpeakerMenu();
					 }
				 }else{
					 res=false;
				 }
				 return res;
			}
		});
		// Both helpers get this activity and its collaborators. initSpeakerMenu must follow them
		// because it reads speechController.voiceName.
		translator=new YoudaoTranslator(this, uiHandler);
		speechController=new TtsReaderController(this, readView, readerCore);
		speechSynthesizer=speechController.getSynthesizer();
		initSpeakerMenu();
		
	}

	@Override
	protected void onDestroy() {
		// Releases the synthesizer and then the page controller. Both may be null after an early
		// finish in onCreate.
		super.onDestroy();
		AppLog.logDebug("info", "ReadActivity--- onDestroy() ");
		if(speechSynthesizer!=null){
			speechSynthesizer.destroy();
		}
		if(readerCore!=null){
			readerCore.release();
		}
	} 
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		boolean isHandled=true;
		AppLog.logDebug("info", "ReaderActivity--- onKeyDown() ");
		
		if(speechSynthesizer.isSpeaking()){
			if(keyCode==KeyEvent.KEYCODE_VOLUME_UP || keyCode==KeyEvent.KEYCODE_VOLUME_DOWN){
				isHandled=false;
			}else{
				speechController.stopReading();
			}
			return isHandled;
		}
		
		switch (keyCode) {	
			case KeyEvent.KEYCODE_VOLUME_UP:
				// When the auto-read panel is visible, volume keys get the default handling
				// instead of changing the speed.
				if(readView.isAutoReading){ 
					if(((View)coverPanel.autoReadLayout.getParent()).getVisibility()==View.VISIBLE){
						return super.onKeyDown(keyCode, event);
					}
					// Reschedules speedHandler message 1 to 1000 ms from the latest press, so
					// rapid presses keep pushing that message back.
					readView.autoScroller.speedHandler.removeMessages(1);
					readView.autoScroller.speedHandler.sendEmptyMessageDelayed(1, 1000);
					readView.autoScroller.showSpeed=true;
					
					// Raises the speed by 0.1 up to a cap of 6.0. For example, 5.95 becomes 6.05,
					// is clamped to 6.0, and a toast shows.
					readView.autoScroller.speed+=0.1;
					if(readView.autoScroller.speed>6.0f){
						readView.autoScroller.speed=6.0f;
						Toast.makeText(this, R.string.read_view_auto_speed_max, Toast.LENGTH_SHORT).show();
					}
					AppPreferences.setAutoReadSpeed(this, readView.autoScroller.speed);
					// Converts the speed from dp to pixels. At a density of 2.0, a speed of 1.5
					// gives 3.0 px.
					readView.autoScroller.speedPixels=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
							readView.autoScroller.speed, getResources().getDisplayMetrics());
					
					readView.invalidate();
					break;
				}else if(readConfig.useVolumeKey){
					if(coverPanel.coverLayout.getVisibility()!=View.VISIBLE)
						readView.turnToPrevious(true);
				}else{
					return super.onKeyDown(keyCode, event);
				}
			break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if(readView.isAutoReading){ 
					if(((View)coverPanel.autoReadLayout.getParent()).getVisibility()==View.VISIBLE){
						return super.onKeyDown(keyCode, event);
					}
					readView.autoScroller.speedHandler.removeMessages(1);
					readView.autoScroller.speedHandler.sendEmptyMessageDelayed(1, 1000);
					readView.autoScroller.showSpeed=true;
					
					readView.autoScroller.speed-=0.1;
					// The floor is 0.1. For example, 0.15 drops to 0.05, is raised back to 0.1,
					// and a toast shows.
					if(readView.autoScroller.speed<0.1){
						readView.autoScroller.speed=0.1f;
						Toast.makeText(this, R.string.read_view_auto_speed_min, Toast.LENGTH_SHORT).show();
					}
					AppPreferences.setAutoReadSpeed(this, readView.autoScroller.speed);
					readView.autoScroller.speedPixels=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
							readView.autoScroller.speed, getResources().getDisplayMetrics());
					
					readView.invalidate();
					break;
				}else if(readConfig.useVolumeKey){
					if(coverPanel.coverLayout.getVisibility()!=View.VISIBLE)
						readView.turnToNext(true);
				}else{
					return super.onKeyDown(keyCode, event);
				}
			break;
			
			//方向键翻页
			case KeyEvent.KEYCODE_DPAD_LEFT:
				readView.turnToPrevious(true);
			break;
			case KeyEvent.KEYCODE_DPAD_UP:
				readView.turnToPrevious(true);
			break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if(coverPanel.coverLayout.getVisibility()!=View.VISIBLE)
					readView.turnToNext(true);
			break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if(coverPanel.coverLayout.getVisibility()!=View.VISIBLE)
					readView.turnToNext(true);
			break;
			//空格键翻页
			case KeyEvent.KEYCODE_SPACE:
				if(coverPanel.coverLayout.getVisibility()!=View.VISIBLE)
					readView.turnToNext(true);
			break;
			default: return super.onKeyDown(keyCode, event);
		}
		return isHandled;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event){ 
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP: 
			case KeyEvent.KEYCODE_VOLUME_DOWN: 
			case KeyEvent.KEYCODE_DPAD_LEFT: 
			case KeyEvent.KEYCODE_DPAD_RIGHT: 
			case KeyEvent.KEYCODE_DPAD_UP: 
			case KeyEvent.KEYCODE_DPAD_DOWN: 
			case KeyEvent.KEYCODE_SPACE:
				return true;
			default: return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	protected void onPause() {
		AppLog.logDebug("info", "ReadActivity--- onPause() ");
		super.onPause();
		
		// This pairs with registerReceiver in onResume. Unregistering a receiver that was never
		// registered throws.
		unregisterReceiver(batteryReceiver);
		SdcardStatusMonitor.getInstance().unregister(getApplicationContext());
		// Progress is saved on every pause, before the timers and the keep-screen-on flag are
		// cleared.
		readerCore.saveProgress();
		setKeepScreenOn(false);
		uiHandler.removeMessages(MSG_SYNC_KEEP_ALIVE);
		idleCounter=0;
		uiHandler.removeMessages(MSG_IDLE_TICK);
		
		// 停止自动翻页
		if(readView.isAutoReading){
			readView.uiHandler.removeMessages(4);
		}
		
		if(voiceDetector!=null){
	        voiceDetector.stop(); 
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		AppLog.logDebug("info", "ReadActivity--- onRestart()");
		readerCore.startLoading();
	}
	
	private IntentFilter batteryFilter; 
    /**
     * Copies the battery level and scale into static ReadArgs fields. A missing extra is stored as
     * 0.
     */
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {  
        @Override  
        public void onReceive(Context context, Intent intent) {  
            String action = intent.getAction();  
            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {  
                ReadArgs.level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);  
                ReadArgs.batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0); 
            }  
        }  
    };
	
	@Override
	protected void onResume() {		
		AppLog.logDebug("info", "ReadActivity--- onResume() ");
		super.onResume();
		registerReceiver(batteryReceiver, batteryFilter); 
		
		// Any state other than MEDIA_MOUNTED, including MEDIA_MOUNTED_READ_ONLY, is reported as
		// not OK and brings up the quit dialog.
		String sdcardState=Environment.getExternalStorageState();
		if(!sdcardState.equals(Environment.MEDIA_MOUNTED)){
			onSdcardStatusChanged(false);
		}else{
			onSdcardStatusChanged(true);
		}
		setKeepScreenOn(true);
		idleCounter=0;
		uiHandler.removeMessages(MSG_IDLE_TICK);
		// Removing before sending leaves one idle chain and one sync chain, even though onStart
		// also queued both. The first idle tick comes after 2000 ms.
		uiHandler.sendEmptyMessageDelayed(MSG_IDLE_TICK, 2000);
		uiHandler.removeMessages(MSG_SYNC_KEEP_ALIVE);
		uiHandler.sendEmptyMessageDelayed(MSG_SYNC_KEEP_ALIVE, 3000);
		
		if(readView.isAutoReading){ 
			readView.uiHandler.sendEmptyMessageDelayed(4, 50);
		}
		
		if(voiceDetector!=null){
	        voiceDetector.start();
		}
		
		// Immersive mode is entered only when both the cover and the catalogue are GONE, so
		// reopening the activity does not hide bars that a menu needs.
		if(coverPanel.coverLayout.getVisibility()==View.GONE 
				&&  coverPanel.catalogueLayout.getVisibility()==View.GONE){
			enterImmersiveMode();
		}
	}

	@Override
	protected void onStart(){
		super.onStart();
		AppLog.logDebug("info", "ReadActivity--- onStart() ");
		
		// Brightness is overridden only when the configured value is 0 or more. onStop restores
		// the system default under the same condition.
		if(readConfig.brightness>=0) setScreenBrightness(readConfig.brightness);
		
		uiHandler.sendEmptyMessageDelayed(MSG_IDLE_TICK, 5000); 
		uiHandler.sendEmptyMessageDelayed(MSG_SYNC_KEEP_ALIVE, 3000);
	}

	@Override
	protected void onStop() {
		AppLog.logDebug("info", "ReadActivity--- onStop() ");
		super.onStop();
		
		if(readView.isAutoReading){ 
			readView.isAutoReading=false;
			readView.invalidate();
		}
		
		if(readConfig.brightness>=0) setScreenBrightness(-1); //恢复系统默认亮度
		
		// Loading continues while speech is playing.
		if(!speechSynthesizer.isSpeaking()){
			readerCore.stopLoading();
		}
		uiHandler.removeMessages(MSG_IDLE_TICK);
	}
	

	@Override 
	public void onSdcardStatusChanged(boolean sdcardOK) { 
		if(quitDialog==null){
			BaseDialog.Builder builder=new BaseDialog.Builder(this);
			builder.setTitle(R.string.sdcard_unmounted)
			        .setPositiveButton(R.string.quit_force, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Saves progress and then opens the home screen with CLEAR_TOP. This
							// handler does not finish the activity.
							readerCore.saveProgress();
							Intent home = new Intent(Intent.ACTION_MAIN);
					        home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					        home.addCategory(Intent.CATEGORY_HOME);
					        startActivity(home);
		                }
					})
					;
			quitDialog=builder.getDialog();
		}
		if(sdcardOK==false){
			if(!quitDialog.isShowing()){
				quitDialog.setCancelable(false);
				quitDialog.show();
			}
		}else{
			if(quitDialog.isShowing()){
				quitDialog.setCancelable(true);
				quitDialog.dismiss();
			}
		}
	}

	/**
	 * Created during construction on the main thread, so every message and post runs on the UI
	 * thread.
	 */
	final public Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what){
	            case MSG_IDLE_TICK:  //自动亮屏功能 
	            	// Active auto-reading counts as activity, so the screen stays on for as long
	            	// as it runs.
	            	if(userTouched || readView.isAutoReading) {
	            		idleCounter=0;
	            		userTouched=false;
	            	}else{
	            		++idleCounter;
	            	}
	            	// MSG_IDLE_TICK fires every 5000 ms and counts idle ticks, so the screen stays
	            	// on until 24 ticks, 24 × 5 s = 120 s, pass with no touch, key or
	            	// auto-reading. A touch or active auto-reading resets the count to 0.
	            	setKeepScreenOn(idleCounter<24);
	            	// Each delivery reposts itself, so every
	            	// sendEmptyMessageDelayed(MSG_IDLE_TICK) starts a chain that runs until
	            	// removeMessages(MSG_IDLE_TICK) is called in onPause or onStop.
	            	uiHandler.sendEmptyMessageDelayed(MSG_IDLE_TICK, 5000); 
	            break;
	            // The sync runs on the UI thread through post, first 3000 ms after onStart or onResume and
	            // then every 60000 ms until onPause removes it.
	            case MSG_SYNC_KEEP_ALIVE:
	            	uiHandler.post(syncRunnable);
	            	uiHandler.sendEmptyMessageDelayed(MSG_SYNC_KEEP_ALIVE, 60000); 
	            break; 
				// Passes translator.resultText to the cover panel.
				case 203: //翻译结果
					coverPanel.setTranslationResult(translator.resultText); 
				break;
				case 204: //翻到下一页
					// Acts only when the current page status is OK. On the last page it shows a
					// toast instead of turning. In both cases it counts as activity and restarts
					// the idle tick 5000 ms later.
					if(readerCore.pageCurrent.status==PaperContentBean.STATUS_OK){
						if(readerCore.pageNext.status==PaperContentBean.STATUS_END){
							Toast.makeText(ReadActivity.this, R.string.read_view_is_the_last_page, Toast.LENGTH_SHORT).show();
						}else{
							readView.turnToNext(true); 
						}
						userTouched=true;
						uiHandler.removeMessages(MSG_IDLE_TICK);
						uiHandler.sendEmptyMessageDelayed(MSG_IDLE_TICK, 5000);
					}
				break;
				case 205: //初始化失败
					// Clearing voiceDetector makes onPause and onResume skip voiceDetector.stop
					// and start from now on.
					voiceDetector=null;
					Toast.makeText(ReadActivity.this, R.string.read_view_blow_init_fail, Toast.LENGTH_SHORT).show();
				break;
			 }
		}
	};
	
	/**
	 * Takes the book file path as its only argument. The result is Void because the controller
	 * holds the loaded state.
	 */
	class BookLoadTask extends AsyncTask<String, Void, Void> { 
		@Override
		protected Void doInBackground(String... inputArgs){
			readerCore.loadHistory(inputArgs[0]);
			return null;
		}
		@Override
		protected void onPostExecute(Void nullObj){
			readView.invalidate();
		}
	}


}
