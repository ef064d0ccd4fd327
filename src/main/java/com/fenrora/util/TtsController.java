/*
 * Reads the text shown in a reader view aloud through a SpeechSynthesizer, one sentence at a time,
 * and highlights each sentence as it is spoken. startReading splits the visible lines into
 * sentences with collectSentences and speaks the first one. From then on the synthesizer callbacks
 * drive the reading: onSpeakBegin highlights the current sentence, scrolls when it passes the
 * visible end line and prefetches the next sentence, collecting more lines when the list runs out,
 * and onCompleted speaks that prefetched sentence. While reading, the view's page mode is forced
 * to 3, and stopReading restores the earlier mode. An optional countdown timer rewrites a radio
 * button's label each second and stops reading when it expires.
 */
package com.fenrora.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.fenrora.R;
import com.fenrora.core.ReaderActivity;
import com.fenrora.reader.BaseReader;
import com.fenrora.reader.TextPageView;
import com.fenrora.reader.bean.SentenceBean;
import com.fenrora.reader.bean.SpeakerBean;
import com.fenrora.reader.bean.TextLineBean;
import com.fenrora.view.ReaderView;
import com.dravirio.log.AppLog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;

import java.util.ArrayList;

public class TtsController implements SynthesizerListener{
	/**
	 * Name of the private SharedPreferences file that holds the voice name, speed and stream type.
	 */
	public static final String SPEECH_PREFS = "com.iflytek.setting";
	/**
	 * Countdown lengths in milliseconds; resetTimerButton compares selectedDuration against
	 * exactly these four values to restore the button label.
	 */
	public static final long FIFTEEN_MINUTES_MS = 15*60*1000;
	public static final long THIRTY_MINUTES_MS = 30*60*1000;
	public static final long SIXTY_MINUTES_MS = 60*60*1000;
	public static final long NINETY_MINUTES_MS = 90*60*1000;
	private static String TAG = TtsController.class.getSimpleName();

	private ReaderActivity activity;
	private TextPageView pageLayout;
	private ReaderView readerView;
	/**
	 * Sentences from the latest collectSentences call; each call clears and refills this list.
	 */
	private ArrayList<SentenceBean> sentences = new ArrayList<SentenceBean>();
	private SentenceBean currentSentence;
	/**
	 * Sentence prefetched by onSpeakBegin for onCompleted to speak next; null means the text has
	 * run out, and onCompleted then stops reading.
	 */
	private SentenceBean nextSentence;
	/**
	 * Page mode in effect before reading began; startReading saves it, and stopReading or a failed
	 * start puts it back.
	 */
	private int savedPageMode = 0;
	/**
	 * Once a spoken sentence ends on or past this line, onSpeakBegin scrolls and moves this value
	 * one page further.
	 */
	private int visibleEndLine;//当前页可见的末行
	/**
	 * Set by stopReading when the activity is not resumed; cleared by scrollToCurrent.
	 */
	public boolean needsRefresh = false;
	/**
	 * Points at the next sentence to speak, not the current one, because it is advanced only after
	 * startSpeaking returns 0.
	 */
	private int sentenceIndex = 0;//朗读句子索引
	private boolean speaking = false;//是否正在朗读
	private SharedPreferences prefs;
	private SpeechSynthesizer synthesizer;
	private String engineType = "local";//引擎类型
	private long selectedDuration;
	/**
	 * Non-null only while a countdown runs; resetTimerButton and destroy set it back to null.
	 */
	private TickTimer countdownTimer; 
	private RadioButton timerButton;
	/**
	 * Stays null until loadSpeakers finds a "result" object in the utility's "tts" parameter.
	 */
	public ArrayList<SpeakerBean> speakers;
	public String voiceName;
	
	public TtsController(ReaderActivity activity, BaseReader pageLayout, ReaderView readerView){
		this.activity = activity;
		this.pageLayout = (TextPageView) pageLayout;
		this.readerView = readerView;
		// initListener is an instance field, so its initializer has already run before this body
		// and the listener passed here is non-null.
		synthesizer = SpeechSynthesizer.createSynthesizer(activity, initListener);
		// Preferences must be loaded before configureEngine runs, because it reads the voice,
		// speed and stream type from them.
		prefs = activity.getSharedPreferences(SPEECH_PREFS, Activity.MODE_PRIVATE);
		voiceName = prefs.getString("voice_name","xiaoyan");
		configureEngine();
	}
	
	/**
	 * Turns a count of seconds into "mm:ss" with both parts zero-padded to two digits; minutes are
	 * not capped. For example, 754 gives "12:34", 65 gives "01:05" and 5400 gives "90:00".
	 */
	private String formatTime(long time){
		long mins = time / 60;
		long secs = Math.round(time % 60);
		String strMin = (mins < 10 ? "" + "0" : "") + mins + ":";
		return secs < 10 ? strMin + "0" + secs : strMin + secs;
	}
	
	/**
	 * Shows a fixed message for five specific synthesizer codes, and a generic message that
	 * includes the code for any other value.
	 */
	private void showSynthError(int code) {
		switch (code) {
		case 21001:
			showToast("未检测到讯飞语记，请下载后使用");
			break;
		case 21002:
			showToast("语音合成引擎不支持");
			break;
		case 21003:
			showToast("语音合成失败，请退出阅读界面开启讯飞语记后重试");
			break;
		case 21004:
			showToast("语音合成引擎调用失败");
			break;
		case 21005:
			showToast("语音合成引擎繁忙");
			break;
		default:
			showToast("语音合成失败,错误码: " + code);
			break;
		}
	}
	
	private void showToast(String text){
		Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
	}
	
	/** 检查语音服务是否安装 */
	public static boolean isServiceInstalled() {
		return SpeechUtility.getUtility().checkServiceInstalled();
	}
	
	/**
	 * Requires countdownTimer and timerButton to be non-null, so callers check countdownTimer
	 * first. It restores the button's duration label, which onTick had overwritten with the
	 * countdown.
	 */
	private void resetTimerButton(){
		countdownTimer.cancel();
		countdownTimer = null;
		if (selectedDuration == FIFTEEN_MINUTES_MS) {
			timerButton.setText("15分钟");
		} else if (selectedDuration == THIRTY_MINUTES_MS) {
			timerButton.setText("30分钟");
		} else if (selectedDuration == SIXTY_MINUTES_MS) {
			timerButton.setText("60分钟");
		} else if (selectedDuration == NINETY_MINUTES_MS) {
			timerButton.setText("90分钟");
		}
		// The radio selection is cleared only when nothing is being spoken, so a reset while
		// speech continues leaves the button checked.
		if(!synthesizer.isSpeaking()){
			((RadioGroup)timerButton.getParent()).clearCheck();
		}
		timerButton = null;
	}
	
	private void configureEngine() {
		// 清空参数
		synthesizer.setParameter("params", null);
		synthesizer.setParameter("engine_type", "local");
		// 设置本地合成发音人
		synthesizer.setParameter("voice_name", voiceName);
			
		// 设置合成语速
		synthesizer.setParameter("speed", prefs.getString("speech_speed", "50"));
		// 设置播放器音频流类型
		synthesizer.setParameter("stream_type", prefs.getString("stream_preference", "3"));
		// 设置播放合成音频打断音乐播放
		synthesizer.setParameter("request_audio_focus", "true");

		// 设置音频保存路径
		synthesizer.setParameter("audio_format", "wav");
		synthesizer.setParameter("tts_audio_path", Environment.getExternalStorageDirectory()+"/Anyview/msc/tts.wav");
	}
	
	/**
	 * sentenceIndex is 0 at this point, both on first use and after stopReading, so the first
	 * collected sentence is spoken. The page mode is forced to 3 before speaking and is restored
	 * at once if startSpeaking returns a nonzero code.
	 */
	public void startReading(){
		speaking = true;
		savedPageMode = readerView.pageMode;
		readerView.pageMode = 3;
		// The first line past the current page; onSpeakBegin compares each sentence's end line
		// against it to decide when to scroll.
		visibleEndLine = pageLayout.getCurrentLine() + pageLayout.linesPerPage;
		// collectSentences reads one line beyond linesPerPage, so a sentence that runs past the
		// bottom of the page can still be finished.
		collectSentences(pageLayout.getCurrentLine(), 0, pageLayout.linesPerPage);
		if(sentences.size() > 0){
			currentSentence = sentences.get(sentenceIndex);
			int code = synthesizer.startSpeaking(currentSentence.content.toString() , this);
			if (code != 0) {
				readerView.pageMode = savedPageMode;
				showSynthError(code);
			}else{
				// Moves past the sentence now being spoken, so the index points at the one
				// onSpeakBegin will prefetch.
				sentenceIndex++;
			}
		}
	}
	
	/**
	 * Resumes paused speech and replaces any running countdown, restoring the old button's label
	 * first. It then starts a timer that ticks every 1000 ms.
	 */
	public void startTimer(long duration, RadioButton button){
		synthesizer.resumeSpeaking();
		if(countdownTimer!=null){
			resetTimerButton();
		}
		selectedDuration = duration;
		timerButton = button;
		countdownTimer = new TickTimer(duration, 1000, TickTimer.MODE_FIXED_RATE_IMMEDIATE){

			@Override
			public void onTick(long millisUntilFinished) {
				// Dividing by 1000 gives whole seconds; for example, 899500 ms shows "14:59".
				timerButton.setText(TtsController.this.formatTime(millisUntilFinished / 1000));
			}

			@Override
			public void onFinish() {
				showToast("阅读结束");
				// Expiry stops reading, which also cancels the timer and resets the button through
				// resetTimerButton.
				stopReading();
			}
			
		};
		countdownTimer.start();
	}
	
	/**
	 * 打开语记服务设置界面
	 */
	public void openEngineSettings(String pkg) {
		SpeechUtility.getUtility().openEngineSettings(pkg);
	}
	
	/**
	 * 初始化监听器。
	 */
	private InitListener initListener = new InitListener() {

		@Override
		public void onInit(int code) {
			AppLog.logDebug(TAG, "InitListener init() code = " + code);
			// Only a zero init code loads speakers; with selected false, that call fills the list
			// without touching the UI.
			if (code == 0) {
				loadSpeakers(false);
			} 
		}
	};
	
	/**
	 * Parses the "tts" array inside the "result" object of the utility's "tts" parameter into
	 * speakers; if result is absent, the old list is kept. With selected true, it also takes the
	 * first speaker marked "1" as voiceName and checks the matching radio button.
	 */
	public void loadSpeakers(final boolean selected){
		String json = SpeechUtility.getUtility().getParameter("tts");
		AppLog.logDebug(TAG, json);
		Gson gson = new Gson();
		JsonObject jsonObject = new JsonParser().parse(json).getAsJsonObject();
		JsonObject obj = jsonObject.getAsJsonObject("result");
		if(obj!=null){
			JsonArray array = obj.getAsJsonArray("tts");
			speakers = gson.fromJson(array.toString(), new TypeToken<ArrayList<SpeakerBean>>(){}.getType());
		}
		if(selected){
			if(speakers!=null&&speakers.size()>0){
				for(SpeakerBean speaker : speakers){
					if("1".equals(speaker.getSelected())){
						voiceName = speaker.getName();
						break;
					}
				}
			}
			RadioGroup group = (RadioGroup)activity.findViewById(R.id.speaker_name_group);
			// Three voice names have their own buttons. Any other name checks the "more" button,
			// switches the synthesizer to that voice and saves it to preferences.
			if(voiceName.equals("xiaoyan")){
				group.check(R.id.radio_btn_teacher);
			}else if(voiceName.equals("xiaochun")){
				group.check(R.id.radio_btn_boy);
			}else if(voiceName.equals("xiaoyin")){
				group.check(R.id.radio_btn_girl);
			}else{
				group.check(R.id.radio_btn_more);
				switchVoice(voiceName);
				prefs.edit().putString("voice_name", voiceName).apply();
			}
		}
	}
	
	/**
	 * 收集翻头句子，处理非法句子，调整拼接超长句子
	 * @param startLine 起始行
	 * @param startPos 起始行中的起始位置
	 * @param visibleLines 可见行数
	 * @return 是否收集到句子
	 */
	public boolean collectSentences(int startLine, int startPos, int visibleLines){
		// Clearing first discards sentences not yet spoken; onSpeakBegin calls this only after the
		// current list is used up.
		sentences.clear();
		final Point lastCharPos = new Point();
		int index = 0;
		SentenceBean sentence = null;
		// Each line's text is split on "\n", and each piece is treated as one character whose
		// index becomes a sentence's x position; "\r" ends the line's text.
		TextLineBean[] arrTextLines = pageLayout.getLines(startLine, visibleLines+1);
		for(TextLineBean tlb : arrTextLines){
			if(tlb != null){
				String[] chars = tlb.str.split("\n");
				// Only the first line starts at startPos; the bottom of the loop resets it to 0
				// for later lines.
				for(int i=startPos;i<chars.length;i++){
					if(sentence == null){
						//判断行首第一个字符是否为回车符
						if("\r".equals(chars[i])){
							// With no sentence open, "\r" skips the rest of this line.
							break;
						}else if(!isPunctuation(chars[i], false)){
							sentence = new SentenceBean();
							//句子起始位置
							sentence.startX = i;
							sentence.startY = startLine;
							// lastCharPos tracks the last character appended, which becomes the
							// sentence end.
							lastCharPos.x = i;
							lastCharPos.y = startLine;
							sentence.content.append(chars[i]);
						}
					}else{
						//句子结束标志
						if("\r".equals(chars[i])){
							if(sentence.content.length()>0){
								sentence.endX = lastCharPos.x;
								sentence.endY = lastCharPos.y;
								sentence.id = index++;
								sentences.add(sentence);
							}
							sentence = null;
							break;
						}else{
							// Once a sentence reaches 60 characters, commas also end it.
							boolean content_max = sentence.content.length()>=60;
							if(!isPunctuation(chars[i], content_max)){
								sentence.content.append(chars[i]);
								lastCharPos.x = i;
								lastCharPos.y = startLine;
							}else{
								// A sentence shorter than 3 characters absorbs the punctuation and
								// continues. For example, "今天很好。" closes as "今天很好" with endX on
								// "好", while in "好。天" the short "好" keeps going as "好。天".
								if(sentence.content.length()>=3){
									sentence.endX = lastCharPos.x;
									sentence.endY = lastCharPos.y;
									sentence.id = index++;
									sentences.add(sentence);
									sentence = null;
								}else{
									// Punctuation appended here does not move lastCharPos, so the
									// sentence end stays on its last non-punctuation character.
									sentence.content.append(chars[i]);
								}
							}
						}
					}
				}
			}
			// startLine advances even for null lines, which keeps y positions aligned with the
			// requested range.
			startLine++;
			startPos = 0;
		}
		// A sentence still open at the end is kept only when nothing else was collected. Otherwise
		// its text is read again by the next call, which starts after the last kept sentence.
		if(sentences.size()==0&&sentence!=null){
			sentence.endX = lastCharPos.x;
			sentence.endY = lastCharPos.y;
			sentence.id = index++;
			sentences.add(sentence);
		}
		return sentences.size()!=0;
	}
	
	/**
	 * 判断是否是标点符号
	 * @param str 单个字符
	 * @param contentMax 句子已达最大长度时逗号也算作断句符号
	 * @return 是否是标点符号
	 */
	public boolean isPunctuation(String str, boolean contentMax){
		// Strings longer than one character never count; a zero-length string does.
		if(str.length() == 1){
			char c = str.charAt(0);
			if('!'==c
					||'"'==c
					||'\''==c
					||'?'==c
					||';'==c
					||':'==c
					||' '==c
					||'。'==c
					||'！'==c
					||'“'==c
					||'”'==c
					||'‘'==c
					||'\u22ef'==c
					||'’'==c
					||'？'==c
					||'；'==c
					||'：'==c
					||'\u3000'==c
					){
				return true;
			}else{
				// Commas, ASCII or full-width, count only when contentMax is true.
				return contentMax?',' == c || '，' == c:false;
			}
		}else{
			return str.length()==0;
		}
	}
	
	/**
	 * 滚动视图到当前朗读位置
	 */
	public void scrollToCurrent(){
		// Jumps with page mode 3, by an offset relative to the current top line, then restores the
		// previous mode 100 ms later on a Handler bound to the calling thread's looper.
		if(currentSentence!=null){
			final int modeBeforeJump = readerView.pageMode;
			readerView.pageMode = 3;
			int line = currentSentence.startY - pageLayout.getCurrentLine();
			readerView.jumpToLine(line);
			new Handler().postDelayed(new Runnable(){

				@Override
				public void run() {
					readerView.pageMode = modeBeforeJump;
				}
				
			}, 100);
			needsRefresh = false;
		}
	}
	
	/**
	 * Requires currentSentence to be set. It restarts the current sentence from its beginning at
	 * the new speed; sentenceIndex is unchanged, so the sequence then continues after that
	 * sentence.
	 */
	public void setSpeed(String speed){
        synthesizer.stopSpeaking();
        synthesizer.setParameter("speed", speed);
        synthesizer.startSpeaking(currentSentence.content.toString(), this);
	}
	
	public void stopReading(){
		// Resetting the index lets the next startReading begin at the first collected sentence.
		sentenceIndex = 0;
		if(synthesizer.isSpeaking())
			synthesizer.stopSpeaking();
		if(countdownTimer!=null){
			resetTimerButton();
		}
		View menu = activity.findViewById(R.id.speaker_menu_layout);
		if (menu.getVisibility() == View.VISIBLE){
			menu.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.bottom_out));
			menu.setVisibility(View.GONE);
		}
		readerView.pageMode = savedPageMode;
		// With the selection cleared, onSpeakBegin returns early, so no highlighting or
		// prefetching happens after a stop.
		pageLayout.selection = null;
		readerView.refresh();
		needsRefresh = !activity.isResumed;
		speaking = false;
	}
	
	/**
	 * "xiaoyin" uses the cloud engine unless that name is in the installed speaker list; every
	 * other name uses the local engine. Requires currentSentence, which is restarted from its
	 * beginning.
	 */
	public void switchVoice(final String name){
		synthesizer.stopSpeaking();
        if("xiaoyin".equals(name)){
        	synthesizer.setParameter("engine_type", "cloud");
        	if(speakers!=null&&speakers.size()>0){
        		boolean exist = false;
        		for(SpeakerBean speaker : speakers){
        			if("xiaoyin".equals(speaker.getName())){
        				exist = true;
        				break;
        			}
        		}
        		// 本地已有该发音人时使用本地引擎
        		if(exist){
        			synthesizer.setParameter("engine_type", "local");
        		}
        	}
        }else{
        	synthesizer.setParameter("engine_type", "local");
        }
        synthesizer.setParameter("voice_name", name);
        synthesizer.startSpeaking(currentSentence.content.toString(), this);
	}
	
	public void pauseReading(){
		synthesizer.pauseSpeaking();
	}
	
	public void resumeReading(){
		synthesizer.resumeSpeaking();
	}
	
	public boolean isReading(){
		// True only while reading has been started and not stopped, and the synthesizer reports
		// that it is speaking.
		return speaking&&synthesizer.isSpeaking();
	}
	
	public void stopSpeaking(){
		synthesizer.stopSpeaking();
	}
	
	/**
	 * Cancels the timer without restoring its button and destroys the synthesizer; no method here
	 * creates a new synthesizer afterwards.
	 */
	public void destroy(){
		if(countdownTimer!=null){
			countdownTimer.cancel();
			countdownTimer = null;
		}
		synthesizer.stopSpeaking();
		synthesizer.destroy();
	}

	@Override
	public void onSpeakBegin() {
		// Does nothing when no sentence is current or when stopReading has cleared the selection.
		if(currentSentence!=null&&pageLayout.selection!=null){
			pageLayout.selection.setSelectionRange(currentSentence.startX, currentSentence.startY, currentSentence.endX, currentSentence.endY);
			readerView.refresh();
			if(visibleEndLine <= currentSentence.endY){
				visibleEndLine = currentSentence.startY + pageLayout.linesPerPage;
				int line = currentSentence.startY - pageLayout.getCurrentLine();
				readerView.scrollToLine(line);
			}
			if(sentenceIndex < sentences.size()){
				nextSentence = sentences.get(sentenceIndex);
			}else{
				// When the list is used up, more text is collected starting just after the current
				// sentence's last character, over linesPerPage-3 lines plus the extra line
				// collectSentences reads. Index 0 becomes the next sentence, and onCompleted then
				// advances the index to 1.
				if(collectSentences(currentSentence.endY, currentSentence.endX+1, pageLayout.linesPerPage-3)){
					nextSentence = sentences.get(0);
					sentenceIndex = 0;
				}else{
					nextSentence = null;
				}
			}
		}
	}

	@Override
	public void onCompleted(SpeechError error) {
		if(error==null){
			// Speaks the sentence prefetched in onSpeakBegin; if none is left, the text is
			// finished.
			if(nextSentence!=null){
				currentSentence = nextSentence;
				int code = synthesizer.startSpeaking(currentSentence.content.toString() , this);
				if (code == 0) {
					sentenceIndex++;
				} else{
					readerView.pageMode = savedPageMode;
					showSynthError(code);
				}
			}else{
				stopReading();
				showToast("本文已阅读完毕");
			}
		}else{
			// Any synthesis error shows its description and stops reading.
			showToast(error.getPlainDescription(true));
			stopReading();
		}
	}

	@Override
	public void onSpeakProgress(int percent, int beginPos, int endPos) {
		
	}

	@Override
	public void onSpeakPaused() {
		
	}
	
	@Override
	public void onSpeakResumed() {
	
	}

	@Override
	public void onBufferProgress(int percent, int beginPos, int endPos, String info) {
		
	}

	@Override
	public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
		
	}
}
