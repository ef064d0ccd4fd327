// Stand-in for the external TTS app's service (a separate app on a device): it takes texts and reports them spoken, without sound.
package com.quararex.tts.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import java.util.ArrayList;
import java.util.List;

public class TtsService extends Service {

	/** The texts spoken so far, in order. */
	public static final List<String> spoken = new ArrayList<String>();
	public static boolean activated = true;

	private final ITtsService.Stub binder = new ITtsService.Stub() {
		@Override
		public int speak(TtsTask task) {
			if (!activated) {
				return -1;
			}
			spoken.add(task.content);
			report(task, SndaTts.STATUS_SPEAK_BEGIN);
			report(task, SndaTts.STATUS_SPEAK_FINISH);
			return 0;
		}

		@Override
		public void stopCallerAll(String caller) {
			Intent intent = new Intent(caller);
			intent.putExtra("type", SndaTts.STATUS_STOPPED_MANUALLY);
			sendBroadcast(intent);
		}

		@Override
		public int activate() {
			activated = true;
			return 0;
		}
	};

	private void report(TtsTask task, String type) {
		Intent intent = new Intent(task.caller);
		intent.putExtra("type", type);
		intent.putExtra("id", task.id);
		sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
