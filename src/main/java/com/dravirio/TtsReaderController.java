/*
 * Reads the current page aloud one sentence at a time through a SpeechSynthesizer and highlights
 * the sentence being spoken in the ReadView. startReading builds the sentence list from the page's
 * content lines, then marks and speaks the first sentence. Each onCompleted callback advances
 * sentenceIndex and speaks the next sentence; when the page runs out, the next page's status
 * decides whether to stop, wait or turn the page and go on. sentences and sentenceIndex are shared
 * by startReading, onCompleted, setSpeed and speakWithVoice, which restart the current sentence
 * after changing a parameter. An optional sleep timer counts down on a radio button and calls
 * stopReading when it ends.
 */
package com.dravirio;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.fenrora.R;
import com.fenrora.util.TickTimer;
import com.fenrora.reader.bean.SpeakerBean;
import com.dravirio.bean.ContentBoxBean;
import com.dravirio.bean.ContentItemBean;
import com.dravirio.bean.ContentLineBean;
import com.dravirio.bean.CoverItemBean;
import com.dravirio.bean.PaperContentBean;
import com.dravirio.bean.SentenceBean;
import com.dravirio.layout.PageController;
import com.dravirio.log.AppLog;
import com.dravirio.view.ReadView;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;

import java.util.ArrayList;

public class TtsReaderController implements SynthesizerListener
{
	
	private Activity activity;
	private ReadView readView;
	private SpeechSynthesizer synthesizer;
	/**
	 * A single mark object is reused for every highlighted sentence; its part id and file
	 * positions are overwritten before each setMark call.
	 */
	private CoverItemBean markItem = null;
	private PageController book;

	/**
	 * Index into sentences of the sentence being spoken. A value at or past sentences.size() means
	 * no sentence is in progress, which setSpeed and speakWithVoice check before restarting
	 * speech.
	 */
	private int sentenceIndex;
	private ArrayList<SentenceBean> sentences = new ArrayList<SentenceBean>();
	private SharedPreferences prefs;
	
	/**
	 * This is null when no sleep timer is running; startSleepTimer and stopReading check for null
	 * before calling releaseTimer.
	 */
	private TickTimer timer;  
	
	/**
	 * Sleep timer length in milliseconds, which releaseTimer uses to restore the button's fixed
	 * label.
	 */
	private long timerDuration;
	
	/**
	 * Radio button whose text shows the countdown while the timer runs.
	 */
	private RadioButton timerLabel;
	
	public String voiceName;
	
	/**
	 * Filled by loadSpeakers from the speech utility's "tts" JSON; it keeps its old value when
	 * that JSON has no result object.
	 */
	public ArrayList<SpeakerBean> speakers;
	
	public TtsReaderController(Activity activity, ReadView readView, PageController book)
	{
		this.activity = activity;
		this.readView = readView;
		this.book = book;
		markItem = new CoverItemBean();
		// The synthesizer reports initialization to initListener, which loads the speaker list
		// only when the code is 0.
		synthesizer = SpeechSynthesizer.createSynthesizer(activity, initListener);
		
		prefs = activity.getSharedPreferences(
				"com.iflytek.setting", Activity.MODE_PRIVATE);
		
		// The voice and the other synthesis settings are read from the same private preferences
		// file, with "xiaoyan" as the default voice.
		voiceName = prefs.getString("voice_name", "xiaoyan");
		
		applySynthesisParams();
	}
	
	/**
	 * Formats seconds as mm:ss, padding each part to two digits. For example, 125 gives minute 2
	 * and second 5, so the result is "02:05". Minutes above 99 print with more digits.
	 */
	private String formatTime(long second) 
	{
		String timeString = "";
		long minute = 0;
		minute = second / 60;
		second = second % 60;
		second = Math.round(second);

		if (minute < 10) {
			timeString += "0";
		}
		timeString += minute + ":";
		if (second < 10) {
			timeString += "0";
		}
		timeString += second;
		return timeString;
	}
	
	
	/**
	 * Known synthesizer error codes get a fixed message; any other code gets a generic failure
	 * message with the code appended.
	 */
	private void showErrorToast(int errorCode)
	{
		switch (errorCode) {
		case 21002:
			Toast.makeText(activity,
					"语音合成引擎不支持", Toast.LENGTH_SHORT).show();
			break;
		case 21003:
			Toast.makeText(
					activity,
					"语音合成失败，请退出阅读界面开启讯飞语记后重试",
					Toast.LENGTH_SHORT).show();
			break;
		case 21004:
			Toast.makeText(activity, "语音合成引擎调用失败",
					Toast.LENGTH_SHORT).show();
			break;
		case 21005:
			Toast.makeText(activity, "语音合成引擎繁忙",
					Toast.LENGTH_SHORT).show();
			break;
		case 21001:
			Toast.makeText(activity,"未检测到讯飞语记，请下载后使用", Toast.LENGTH_SHORT).show();
			break;
		default:
			Toast.makeText(activity, "语音合成失败,错误码: "+errorCode, Toast.LENGTH_SHORT).show();
			break;
		}
	}
	
	/**
	 * Clears all synthesizer parameters, then sets the local engine, the voice, and speed and
	 * stream type from prefs (defaults "50" and "3"). It also requests audio focus and sets WAV
	 * output to a file under external storage. Called once from the constructor.
	 */
	private void applySynthesisParams()
	{
        // 清空参数
		synthesizer.setParameter("params", null);
		// 根据合成引擎设置相应参数
			synthesizer.setParameter("engine_type",
					"local");
		
		// 设置合成发音人
		synthesizer.setParameter("voice_name",voiceName);
		
		//设置合成语速
		String speed = prefs.getString("speech_speed", "50");
		synthesizer.setParameter("speed", speed);
		
		//设置播放器音频流类型
		String stream = prefs.getString("stream_preference", "3");
		synthesizer.setParameter("stream_type", stream);
		// 设置播放合成音频打断音乐播放
		synthesizer.setParameter("request_audio_focus", "true");
		
		// 设置音频格式与保存路径
        synthesizer.setParameter("audio_format","wav");
        synthesizer.setParameter("tts_audio_path", Environment.getExternalStorageDirectory()+"/Anyview/msc/tts.wav");
	}
	
	/**
	 * Cancels the countdown and restores the button's fixed label from timerDuration. Durations
	 * other than 15, 30, 60 or 90 minutes leave the last countdown text on the button. The radio
	 * group is cleared only when nothing is speaking. Requires timer and timerLabel to be set.
	 */
	private void releaseTimer()
	{
		timer.cancel();
		timer = null;
		
		if (timerDuration == 15 * 60 * 1000) 
		{
			timerLabel.setText("15分钟");
		} else if (timerDuration == 30 * 60 * 1000) 
		{
			timerLabel.setText("30分钟");
		} else if (timerDuration == 60 * 60 * 1000) 
		{
			timerLabel.setText("60分钟");
		} else if (timerDuration == 90 * 60 * 1000) 
		{
			timerLabel.setText("90分钟");
		}
		
		if (!synthesizer.isSpeaking()) 
		{
			RadioGroup group = (RadioGroup) timerLabel.getParent();
			group.clearCheck();
		}
 		
		timerLabel = null;
	}
	
	public SpeechSynthesizer getSynthesizer() 
	{
		return synthesizer;
	}

	/**
	 * Replaces any running timer, then ticks every second starting at once and writes the
	 * remaining time to the label. For example, 90000 ms left shows "01:30". When the timer
	 * finishes, reading stops.
	 */
	public void startSleepTimer(long duration, RadioButton label)
	{
		
		if (timer != null) 
		{
			releaseTimer();
		}
		
		timerDuration = duration;
		timerLabel = label;
		timer = new TickTimer(duration, 1000,TickTimer.MODE_FIXED_RATE_IMMEDIATE){

			@Override
			public void onTick(long millisUntilFinished)
			{
				timerLabel.setText(formatTime(millisUntilFinished / 1000));
			}

			@Override
			public void onFinish()
			{
				Toast.makeText(activity, "阅读结束", Toast.LENGTH_SHORT).show();
				stopReading();
			}
		};
		timer.start();
	}

	private InitListener initListener = new InitListener() {

		@Override
		public void onInit(int code)
		{
			AppLog.logDebug("ReadListenerUtil", "InitListener init() code = " + code);
			if (code == 0)
			{
				loadSpeakers(false);
			}
		}
	};
	
	
	/**
	 * "xiaoyin" uses the cloud engine unless the loaded speaker list contains it. The current
	 * sentence, if there is one, restarts from its beginning.
	 */
	public void speakWithVoice(String voiceName)
	{
		if (sentenceIndex < sentences.size())
		{
			synthesizer.stopSpeaking();
		}
		//先判断语音合成引擎是否支持设定的发音人
		if ("xiaoyin".equals(voiceName)) 
		{
			// The cloud engine is set first and switched back to local only when a non-empty
			// speaker list contains "xiaoyin".
			synthesizer.setParameter("engine_type",
					"cloud");
			if (speakers != null && speakers.size() > 0) 
			{
				boolean hasXiaoYin = false;
				for (SpeakerBean speaker : speakers) 
				{
					if ("xiaoyin".equals(speaker.getName())) 
					{
						hasXiaoYin = true;
						break;
					}
				}
				
				if (hasXiaoYin) 
				{
					synthesizer.setParameter("engine_type",
							"local");
				}
			}
		} else {
			synthesizer.setParameter("engine_type",
					"local");
		}	
		
		synthesizer.setParameter("voice_name",voiceName);
		if (sentenceIndex < sentences.size())
		{
			synthesizer.startSpeaking(sentences.get(sentenceIndex).content.toString(), this);
		}
	}
	
	/**
	 * Parses the speech utility's "tts" parameter as JSON and reads its result.tts array into
	 * speakers. With toAdjustMenu, the first speaker whose selected field is "1" becomes
	 * voiceName, and the matching radio button is checked for the three named voices. Any other
	 * voice checks the "more" button, restarts speech with that voice and saves it to prefs.
	 * initListener calls this without adjusting the menu.
	 */
	public void loadSpeakers(final boolean toAdjustMenu)
	{
		String json = SpeechUtility.getUtility().getParameter("tts");
		
		Gson gson = new Gson();
		JsonParser parser = new JsonParser();
		JsonObject jsonObject = parser.parse(json).getAsJsonObject();
		JsonObject result = jsonObject.getAsJsonObject("result");
		JsonElement elemnet = null;
		
		if (result != null) 
		{
			elemnet = result.getAsJsonArray("tts");
			speakers = gson.fromJson(elemnet.toString(), new TypeToken<ArrayList<SpeakerBean>>(){}.getType());
		}
		
		if (toAdjustMenu) 
		{
			//从请求回来的speakers中取选中的发音人
			if (speakers != null && speakers.size() > 0) 
			{
				for (SpeakerBean speaker : speakers) 
				{
					if ("1".equals(speaker.getSelected())) 
					{
						voiceName = speaker.getName();
						break;
					}
				}
			}
			RadioGroup group = (RadioGroup) activity.findViewById(R.id.speaker_name_group);
			if (voiceName.equals("xiaoyan")) 
			{
				group.check(R.id.radio_btn_teacher);
			} else if (voiceName.equals("xiaochun")) 
			{
				group.check(R.id.radio_btn_boy);
			} else if (voiceName.equals("xiaoyin")) 
			{
				group.check(R.id.radio_btn_girl);
			} else {
				group.check(R.id.radio_btn_more);
				speakWithVoice(voiceName);
				prefs.edit().putString("voice_name", voiceName).apply();
			}
		}
	}
	
	/**
	 * Always starts from the first sentence of the current page and marks that sentence's file
	 * range in the page's part. A nonzero return from startSpeaking removes the mark and shows an
	 * error toast. A page with no sentences only shows a toast.
	 */
	public void startReading()
	{
		sentenceIndex = 0;
		if (buildSentences()) 
		{
			SentenceBean sentence = sentences.get(sentenceIndex);
			markItem.partId = book.pageCurrent.webPageId;
			markItem.startFilePosition = sentence.startPosition;
			markItem.endFilePosition = sentence.endPosition;
					
			readView.setMark(markItem);
			readView.invalidate();

			int code = synthesizer.startSpeaking(sentence.content.toString(), this);
			if (code != 0) 
			{
				readView.clearMark();
				readView.invalidate();
				showErrorToast(code);
			}
		} else {
			Toast.makeText(activity,activity.getString(R.string.tts_read_no_content_to_read), Toast.LENGTH_LONG
					).show();
		}
	}
	
	public void setSpeed(String speed)
	{
		// The current sentence, if there is one, is restarted so the new speed takes effect at once.
		if (sentenceIndex < sentences.size())
		{
			synthesizer.stopSpeaking();
		}
		synthesizer.setParameter("speed", speed);
		if (sentenceIndex < sentences.size())
		{
			synthesizer.startSpeaking(sentences.get(sentenceIndex).content.toString(), this);
		}
	}
	
	/**
	 * Stops speech, cancels any sleep timer, hides a visible speaker menu with a slide-out
	 * animation and clears the highlight. sentences and sentenceIndex are left unchanged.
	 */
	public void stopReading() 
	{
		if (synthesizer.isSpeaking()) 
		{
			synthesizer.stopSpeaking();
		}
		if (timer != null) {
			releaseTimer();
		}
		
		View speakerMenu = activity.findViewById(R.id.speaker_menu_layout);
		if (speakerMenu.getVisibility() == View.VISIBLE) 
		{
			speakerMenu.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.bottom_out));
			speakerMenu.setVisibility(View.GONE);
		}
		
		readView.clearMark();
		readView.invalidate();
	}
	
	/**
	 * True only for an empty string or a single character from the listed ASCII and full-width
	 * separators, spaces included. For example, "，" is true and "ab" is false.
	 */
	public boolean isPunctuation(String str)
	{
		boolean result = false;
		if (str.length() == 1) 
		{
			char c = str.charAt(0);
			if ('!' == c || '?' == c || ';' == c || ':' == c || ' ' == c ||
				'。' == c || '！' == c || '？' == c || '；' == c || '：' == c || '　' == c || ',' == c || '，' == c || '、' == c) 
			{
				result = true;
			}
		} else if (str.length() == 0) {
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Splits the current page into sentences. A punctuation item ends the open sentence, and a
	 * line with a positive left margin ends it before that line's boxes. Each image becomes a
	 * sentence of its own, with placeholder text at the image's file position. startPosition comes
	 * from a sentence's first item and endPosition from its last appended item. Returns false when
	 * the page yields no sentence.
	 */
	public boolean buildSentences() 
	{
		sentences.clear();
		SentenceBean currentSentence = null;
		for (ContentLineBean lineBean : book.pageCurrent.getAllContentLines()) 
		{
			if (lineBean.marginLeft > 0 && currentSentence != null)
			{
				//开头有空,保存上一个sentence
				if (currentSentence.content.length() > 0) 
				{
					sentences.add(currentSentence);
					currentSentence = null;
				}
			}
			
			for (ContentBoxBean boxBean : lineBean.getContentBoxList()) 
			{
				ContentItemBean contentItemBean = boxBean.getContentItem();
				
				if (boxBean.isImage())
				{
					if (currentSentence != null && currentSentence.content.length() > 0) 
					{
						sentences.add(currentSentence);
					}
					
					currentSentence = new SentenceBean();
					currentSentence.startPosition = contentItemBean.filePosition;
					currentSentence.endPosition = contentItemBean.filePosition;
					currentSentence.content.append(activity.getString(R.string.tts_read_image));
					
					sentences.add(currentSentence);
					currentSentence = null;
					continue;
				}
					
				if (!TextUtils.isEmpty(contentItemBean.contentString)) 
				{
					//遇到标点符号，并当前有句子
					if (isPunctuation(contentItemBean.contentString)) 
					{
						if (currentSentence != null && currentSentence.content.length() > 0) 
						{
							sentences.add(currentSentence);
							currentSentence = null;
						}
					} else {
						// Non-punctuation text extends the open sentence, or starts a new one at
						// this item's position when none is open. Empty strings are skipped.
						if (currentSentence == null) 
						{
							currentSentence = new SentenceBean();
							currentSentence.startPosition = contentItemBean.filePosition;
						}
						currentSentence.endPosition = contentItemBean.filePosition;
						currentSentence.content.append(contentItemBean.contentString);
					}
				}
			}
		}
		
		// The page's last sentence may have no closing punctuation, so it is saved here.
		if (currentSentence != null && currentSentence.content.length() > 0) 
		{
			sentences.add(currentSentence);
			currentSentence = null;
		}
		return sentences.size() != 0;
	}
	

	@Override
	public void onSpeakBegin()
	{
		
	}

	@Override
	public void onBufferProgress(int percent, int beginPos, int endPos,
			String info)
	{
		
	}

	@Override
	public void onSpeakPaused()
	{
		
	}

	@Override
	public void onSpeakResumed()
	{
		
	}

	@Override
	public void onSpeakProgress(int percent, int beginPos, int endPos)
	{
		
	}

	/**
	 * On error only a toast is shown, and reading halts because no further speech is started.
	 * Otherwise the next sentence is spoken. After the last sentence, the next page's status
	 * decides: END stops reading, INIT speaks a wait message, and OK turns the page and reads its
	 * first sentence or speaks a notice if it has none. Any other status leaves code at 0 and
	 * nothing more is spoken.
	 */
	@Override
	public void onCompleted(SpeechError error)
	{
		if (error != null) 
		{
			Toast.makeText(activity, error.getPlainDescription(true), Toast.LENGTH_SHORT).show();
		} else {
			int code = 0;
			sentenceIndex ++;
			if (sentenceIndex < sentences.size()) 
			{
				SentenceBean sentence = sentences.get(sentenceIndex);
				markItem.partId = book.pageCurrent.webPageId;
				markItem.startFilePosition = sentence.startPosition;
				markItem.endFilePosition = sentence.endPosition;
				
				readView.setMark(markItem);
				readView.invalidate();
				
				code = synthesizer.startSpeaking(sentence.content.toString(), this);
			} else if(book.pageNext.status == PaperContentBean.STATUS_END){
				sentences.clear();
				Toast.makeText(activity, "本文已阅读完毕", Toast.LENGTH_SHORT).show();
				stopReading();
			} else if (book.pageNext.status == PaperContentBean.STATUS_INIT) {
				// With sentences empty, the end of this message comes back to these status checks,
				// so reading re-checks the next page each time the message finishes.
				sentences.clear();
				code = synthesizer.startSpeaking(activity.getString(R.string.tts_read_prepareing_content_to_read), this);
			} else if (book.pageNext.status == PaperContentBean.STATUS_OK){
				readView.turnToNext(false);
				sentenceIndex = 0;
				if (buildSentences()) 
				{
					SentenceBean sentence = sentences.get(sentenceIndex);
					markItem.partId = book.pageCurrent.webPageId;
					markItem.startFilePosition = sentence.startPosition;
					markItem.endFilePosition = sentence.endPosition;
					
					readView.setMark(markItem);
					readView.invalidate();
					
					code = synthesizer.startSpeaking(sentence.content.toString(), this);
				} else {
					code = synthesizer.startSpeaking(activity.getString(R.string.tts_read_no_content_turn_next), this);
				}
			}
			
			// A nonzero start code from any branch removes the highlight and shows the error
			// toast.
			if (code != 0) 
			{
				readView.clearMark();
				readView.invalidate();
				showErrorToast(code);
			}
		}

		
		
	}

	@Override
	public void onEvent(int eventType, int arg1, int arg2, Bundle obj)
	{
		
	}
}
