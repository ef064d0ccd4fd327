// Stand-in for the iFlytek speech SDK (host speech service): a silent synthesizer that "speaks" each text for a time by its length and calls the listener as the engine would.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class SpeechSynthesizer {
	/** Milliseconds one character takes at speed 50. */
	private static final int CHAR_MS = 60;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final HashMap<String, String> params = new HashMap<String, String>();
	private SynthesizerListener listener;
	private boolean speaking;
	private boolean paused;
	private long remaining;
	private long startedAt;

	private final Runnable finish = new Runnable() {
		@Override
		public void run() {
			SynthesizerListener l = listener;
			speaking = false;
			listener = null;
			if (l != null) {
				l.onSpeakProgress(100, 0, 0);
				l.onCompleted(null);
			}
		}
	};

	private SpeechSynthesizer() {
	}

	public static SpeechSynthesizer createSynthesizer(Context context, final InitListener initListener) {
		SpeechSynthesizer synthesizer = new SpeechSynthesizer();
		if (initListener != null) {
			synthesizer.handler.post(new Runnable() {
				@Override
				public void run() {
					initListener.onInit(0);
				}
			});
		}
		return synthesizer;
	}

	public boolean setParameter(String key, String value) {
		if ("params".equals(key) && value == null) {
			params.clear();
		} else {
			params.put(key, value);
		}
		return true;
	}

	public String getParameter(String key) {
		return params.get(key);
	}

	/** Returns 0 when speaking starts, 20009 (no text) otherwise. */
	public int startSpeaking(String text, SynthesizerListener l) {
		stopSpeaking();
		if (text == null || text.length() == 0) {
			return 20009;
		}
		int speed = 50;
		try {
			speed = Math.max(1, Integer.parseInt(params.containsKey("speed") ? params.get("speed") : "50"));
		} catch (NumberFormatException e) {
			speed = 50;
		}
		listener = l;
		speaking = true;
		paused = false;
		remaining = (long) text.length() * CHAR_MS * 50 / speed;
		startedAt = System.currentTimeMillis();
		final SynthesizerListener begin = l;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener == begin && speaking) {
					begin.onSpeakBegin();
				}
			}
		});
		handler.postDelayed(finish, remaining);
		return 0;
	}

	public void stopSpeaking() {
		handler.removeCallbacks(finish);
		speaking = false;
		paused = false;
		listener = null;
	}

	public void pauseSpeaking() {
		if (speaking && !paused) {
			handler.removeCallbacks(finish);
			remaining = Math.max(0, remaining - (System.currentTimeMillis() - startedAt));
			paused = true;
			if (listener != null) {
				listener.onSpeakPaused();
			}
		}
	}

	public void resumeSpeaking() {
		if (speaking && paused) {
			paused = false;
			startedAt = System.currentTimeMillis();
			handler.postDelayed(finish, remaining);
			if (listener != null) {
				listener.onSpeakResumed();
			}
		}
	}

	public boolean isSpeaking() {
		return speaking;
	}

	public boolean destroy() {
		stopSpeaking();
		return true;
	}
}
