package com.quararex.tts.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TTSPluginTest {

	private final List<String> events = new ArrayList<String>();

	private final TTSPlugin.ReaderAction reader = new TTSPlugin.ReaderAction() {
		public void speak_finish(long number) {
			events.add("finish " + number);
		}

		public void speak_begin(long number) {
			events.add("begin " + number);
		}

		public void spead_stopped_by_phone(long number) {
			events.add("phone " + number);
		}

		public void spead_stopped_manually(long number) {
			events.add("stopped");
		}
	};

	/** The external TTS app, installed: its service answers the plugin's bind. */
	private void installTtsApp(Application app) {
		Intent bind = new Intent("com.quararex.tts.service.TtsService").setPackage(TTSPlugin.TTSSERVICE_PACKAGENAME);
		TtsService service = Robolectric.buildService(TtsService.class, bind).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(TTSPlugin.TTSSERVICE_PACKAGENAME, TtsService.class.getName()), service.onBind(bind));
	}

	@Test
	public void speaksAndStopsThroughTheExternalService() {
		Application app = RuntimeEnvironment.getApplication();
		installTtsApp(app);
		TTSPlugin plugin = new TTSPlugin(app, reader);
		plugin.registerReceiver();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(plugin.startSpeak("第一句。", 7));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("第一句。", TtsService.spoken.get(TtsService.spoken.size() - 1));
		assertEquals("[begin 7, finish 7]", events.toString());

		plugin.stopSpeak();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(plugin.isReading);
		assertEquals("stopped", events.get(events.size() - 1));
		plugin.unregisterReceiver();
	}

	@Test
	public void doesNotSpeakWithoutTheService() {
		TTSPlugin plugin = new TTSPlugin(RuntimeEnvironment.getApplication(), reader);
		assertFalse(plugin.startSpeak("text", 1));
		assertTrue(events.isEmpty());
	}
}
