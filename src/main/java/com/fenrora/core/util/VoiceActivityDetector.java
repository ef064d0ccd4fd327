/*
 * Watches microphone loudness and posts message 204 to the handler when a sound clearly louder
 * than the recent background is heard. It posts 205 when the recorder cannot be prepared or
 * started. start prepares a MediaRecorder and launches this Runnable on a new thread, run polls
 * the amplitude every 50 ms, and stop clears the flag and releases the recorder. The recorder is
 * shared between the caller and the polling thread under the lock on this. recording is volatile
 * so the loop sees stop.
 */
package com.fenrora.core.util;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class VoiceActivityDetector implements Runnable {

	private MediaRecorder recorder = null;
	private volatile boolean recording = false;

	// 上次发出通知的时间
	private long lastNoticeTime = 0L;
	/**
	 * Counts loud readings in a row that exceed three times the average but not twenty times.
	 */
	private int loudCount = 0;
	private int sampleIndex = 0;
	// 最近10次采样的音量，用于计算平均值
	private int[] samples = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	private Handler handler;

	public VoiceActivityDetector(Handler handler) {
		this.handler = handler;
	}

    private void notifyDetected(){
		lastNoticeTime = System.currentTimeMillis();
		loudCount = 0;
		Message message = Message.obtain();
		message.what = 204;
		handler.sendMessage(message);
	}

	public boolean prepareRecorder() {
		boolean prepared = true;
		try {
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			// The audio itself is discarded; only getMaxAmplitude is used.
			recorder.setOutputFile("/dev/null");
			// Only the index is reset; sample values from an earlier run stay in the window, so a
			// restart skips refilling it.
			sampleIndex = 0;
			recorder.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			prepared = false;
		} catch (Exception e) {
			e.printStackTrace();
			prepared = false;
		}
		// A half-built recorder is released on failure, so recorder is non-null only when
		// preparation succeeded.
		if (!prepared && recorder != null) {
			recorder.release();
			recorder = null;
		}
		return prepared;
	}

	public synchronized void stop() {
		recording = false;
		if (recorder != null) {
			try {
				recorder.stop();
				recorder.release();
				recorder = null;
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	public void start() {
		if (recording) {
			return;
		}
		if (prepareRecorder()) {
			if (!recording) {
				recording = true;
				new Thread(this).start();
			}
		} else {
			Message message = Message.obtain();
			message.what = 205;
			handler.sendMessage(message);
		}
	}

	@Override
	public void run() {
		try {
			synchronized (this) {
				// stop may have run between start and this thread starting, so the thread exits
				// without touching a released recorder.
				if (!recording || recorder == null) {
					return;
				}
				recorder.start();
			}
			while (recording) {
				int amplitude;
				synchronized (this) {
					if (recorder == null) {
						break;
					}
					amplitude = recorder.getMaxAmplitude();
				}
				// Zero readings are skipped, so they never enter the window or the average.
				if (amplitude > 0) {
					// Until the last slot is set, readings fill the window in order; after ten
					// nonzero readings it is full.
					if (samples[9] == 0) {
						// 先填满采样窗口
						samples[sampleIndex++] = amplitude;
					} else {
						if (sampleIndex > 9) {
							sampleIndex = 0;
						}
						int sum = 0;
						for (int i = 0; i < 10; i++) {
							sum += samples[i];
						}
						// Example with an average of 100: a reading of 2500 exceeds 20 times the
						// average and notifies at once. A reading of 400 only exceeds 3 times it,
						// so it raises loudCount, and the sixth such reading notifies. Either case
						// also needs more than 1000 ms since the last notice. Loud readings are
						// not stored, so a sound does not lift the background average. A quiet
						// reading resets loudCount and overwrites the next slot in the ring.
						int average = sum / 10;
						Log.i("info", "value1:" + amplitude / average);
						if (average * 3 < amplitude) {
							if (System.currentTimeMillis() - lastNoticeTime > 1000L) {
								if (average * 20 < amplitude) {
									notifyDetected();
								} else {
									Log.i("info", "value:" + amplitude / average);
									loudCount++;
									if (loudCount >= 6) {
										notifyDetected();
									}
								}
							}
						} else {
							loudCount = 0;
							samples[sampleIndex++] = amplitude;
						}
					}
				}
				try {
					Thread.sleep(50L);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// An interrupt ends the polling loop.
					recording = false;
				}
			}
		} catch (IllegalStateException e) {
			// An IllegalStateException from starting or reading the recorder is reported as the
			// same 205 failure that start uses.
			Message message = Message.obtain();
			message.what = 205;
			handler.sendMessage(message);
		}
	}
}
