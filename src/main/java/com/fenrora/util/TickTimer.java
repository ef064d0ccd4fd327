package com.fenrora.util;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

/**
 * Schedule a countdown until a time in the future, with regular notifications on intervals along the way.
 *
 * Example of showing a 30 second countdown in a text field:
 *
 * <pre class="prettyprint">
 * new TickTimer(30000, 1000, TickTimer.MODE_FIXED_DELAY_IMMEDIATE) {
 *
 *     public void onTick(long millisUntilFinished) {
 *         mTextField.setText("seconds remaining: " + millisUntilFinished / 1000);
 *     }
 *
 *     public void onFinish() {
 *         mTextField.setText("done!");
 *     }
 *  }.start();
 * </pre>
 *
 * The calls to {@link #onTick(long)} are synchronized to this object so that one call to {@link #onTick(long)} won't ever occur before the previous callback is complete.  This is only relevant when the implementation of {@link #onTick(long)} takes an amount of time to execute that is significant compared to the countdown interval.
 */
public abstract class TickTimer {

	public static final int MODE_FIXED_RATE_IMMEDIATE = 0;
	public static final int MODE_FIXED_RATE_DEFERRED = 1;
	public static final int MODE_FIXED_DELAY_DEFERRED = 2;
	public static final int MODE_FIXED_DELAY_IMMEDIATE = 3;

	private static final int MSG_TICK = 1;

	private final long millisInFuture;
	private final long countDownInterval;

	private long stopTime;
	private int tickCount = 0;
	private int mode = MODE_FIXED_DELAY_IMMEDIATE;

	private boolean cancelled = false;
	/**
	 * The no-argument Handler binds to the looper of the thread building the timer, so every
	 * callback runs there. Holding this object's lock makes cancel() wait for a running callback.
	 * An unknown mode schedules nothing.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			synchronized (TickTimer.this) {
				switch (mode) {
				case MODE_FIXED_DELAY_IMMEDIATE:
					scheduleTickLate(handler, true);
					break;
				case MODE_FIXED_DELAY_DEFERRED:
					scheduleTickLate(handler, false);
					break;
				case MODE_FIXED_RATE_IMMEDIATE:
					scheduleTick(handler, true);
					break;
				case MODE_FIXED_RATE_DEFERRED:
					scheduleTick(handler, false);
					break;
				default:
					break;
				}
				return;
			}
		}
	};

	/**
	 * @param millisInFuture The number of millis in the future from the call
	 *   to {@link #start()} until the countdown is done and {@link #onFinish()}
	 *   is called.
	 * @param countDownInterval The interval along the way to receive
	 *   {@link #onTick(long)} callbacks.
	 * @param mode One of the MODE_ constants.
	 */
	public TickTimer(long millisInFuture, long countDownInterval, int mode) {
		this.millisInFuture = millisInFuture;
		this.countDownInterval = countDownInterval;
		this.mode = mode;
	}

	/**
	 * Cancel the countdown.
	 */
	public final synchronized void cancel() {
		cancelled = true;
		handler.removeMessages(MSG_TICK);
	}

	/**
	 * Start the countdown.
	 */
	public synchronized final TickTimer start() {
		cancelled = false;
		tickCount = 0;
		// A non-positive duration finishes at once on the calling thread.
		if (millisInFuture <= 0) {
			onFinish();
		} else {
			stopTime = SystemClock.elapsedRealtime() + millisInFuture;
			handler.sendMessage(handler.obtainMessage(MSG_TICK));
		}
		return this;
	}

	/**
	 * Fixed rate: onTick gets millisInFuture minus elapsed intervals, taken from the tick count,
	 * not the clock. Immediate counts after the tick, so with 30000 and 1000 the first value is
	 * 30000; deferred counts before and starts at 29000.
	 */
	private void scheduleTick(Handler h, boolean immediate) {
		if (!cancelled) {
			if (!immediate) {
				++tickCount;
			}

			final long millisLeft = stopTime - SystemClock.elapsedRealtime();
			if (millisLeft <= 0) {
				onFinish();
			} else if (millisLeft < countDownInterval) {
				// Immediate ticks once more with the interval value and waits out the rest before
				// finishing; deferred finishes at once.
				if (immediate) {
					onTick(countDownInterval);
					h.sendMessageDelayed(h.obtainMessage(MSG_TICK), millisLeft);
				} else {
					onFinish();
				}
			} else {
				long lastTickStart = SystemClock.elapsedRealtime();
				onTick(millisInFuture - (countDownInterval * tickCount));

				// take into account user's onTick taking time to execute
				long delay = lastTickStart + countDownInterval - SystemClock.elapsedRealtime();
				// countDownInterval must be positive or this loop never ends. Example: with
				// interval 1000 and an onTick taking 2500 ms, delay -1500 becomes 500.
				while (delay < 0)
					delay += countDownInterval;

				h.sendMessageDelayed(h.obtainMessage(MSG_TICK), delay);

			}
			if (immediate) {
				++tickCount;
			}
		}
	}

	// handles counting down
	private void scheduleTickLate(Handler h, boolean immediate) {
		if (!cancelled) {
			final long millisLeft = stopTime - SystemClock.elapsedRealtime();

			if (millisLeft <= 0) {
				onFinish();
			} else if (millisLeft < countDownInterval) {
				// last partial interval: delay until done
				if (immediate) {
					onTick(millisLeft);
				}
				h.sendMessageDelayed(h.obtainMessage(MSG_TICK), millisLeft);
			} else {
				long lastTickStart = SystemClock.elapsedRealtime();
				onTick(millisLeft);

				// take into account user's onTick taking time to execute
				long delay = lastTickStart + countDownInterval - SystemClock.elapsedRealtime();

				// special case: user's onTick took more than interval to
				// complete, skip to next interval
				while (delay < 0)
					delay += countDownInterval;

				h.sendMessageDelayed(h.obtainMessage(MSG_TICK), delay);
			}
		}
	}

	/**
	 * Callback fired on regular interval.
	 * @param millisUntilFinished The amount of time until finished.
	 */
	public abstract void onTick(long millisUntilFinished);

	/**
	 * Callback fired when the time is up.
	 */
	public abstract void onFinish();

}
