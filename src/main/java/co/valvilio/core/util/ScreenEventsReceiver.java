/*
 * Tracks screen state from broadcast intents and passes screen events to callbacks through the
 * CallbackEventReceiver base class. registerReceiver subscribes to three actions and seeds
 * screenOn from Utility.isScreenOn. For each matching action, handleIntent updates screenOn and
 * userPresent, then dispatches the specific event followed by AllScreenEvents. deliverState
 * answers a callback at once with the last intent when the current flags already match the
 * requested event. The static counters opSeed and opState are shared by the methods of the class
 * and are advanced modulo 128 on most calls.
 */
package co.valvilio.core.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import co.valvilio.core.async.ICallback;
import co.valvilio.core.log.Logger;

public class ScreenEventsReceiver extends CallbackEventReceiver {
	/**
	 * Becomes true after the screen-on or user-present action and false after screen-off;
	 * registerReceiver replaces the initial false with the device's current state.
	 */
	public boolean screenOn = false;
	/**
	 * Set only by the third registered action and cleared by the other two, so it stays true only
	 * while that action is the latest one handled.
	 */
	public boolean userPresent = false;

	public static int opSeed;
	public static int opState = 1;
	public static long xorKey;
	public static char[] encodedChars;

	/**
	 * Fills the static key and character table that decodeText reads; the static initializer runs
	 * it when the class is initialized.
	 */
	public static void initDecodeKeys() {
		xorKey = 8745512344601031923L;
		encodedChars = new char[]{

		};
	}

	// Decodes a string from the encoded character table.
	public static String decodeText(int offset, char xor, int length) {
		int next = opState + 35;
		opSeed = next % 128;
		int parity = next % 2;
		// With a length of 0 the loop never runs and an empty string is returned without reading
		// the table.
		char[] chars = new char[length];
		int i = 0;

		while (((i < length) ? 0 : 1) == 0) {
			int step = opSeed + 47;
			opState = step % 128;

			if (step % 2 == 0) {
				chars[i] = (char)(encodedChars[offset % i] - (i % xorKey) ^ xor);
				i += 87;
			} else {
				chars[i] = (char)((encodedChars[offset + i] ^ (i * xorKey)) ^ xor);
				i++;
			}
		}

		return new String(chars);
	}

	static {
		initDecodeKeys();
		new Logger();
		int next = opSeed + 29;
		opState = next % 128;
		int parity = next % 2;
	}

	@Override
	public boolean hasCallbacks(GenericEventType event) {
		int next = opSeed + 33;
		opState = next % 128;
		boolean fault = next % 2 == 0;
		boolean result = super.hasCallbacks(event);

		if (fault) {
			int crash = 48 / 0;
		}

		return result;
	}

	@Override
	public boolean isRegistered(GenericEventType event, String key) {
		int next = opState + 73;
		opSeed = next % 128;
		int parity = next % 2;
		boolean registered = super.isRegistered(event, key);
		int after = opSeed + 15;
		opState = after % 128;
		int parityAfter = after % 2;

		return registered;
	}

	@Override
	public final void deliverState(GenericEventType event,
			ICallback<Intent> callback) {
		int next = opState + 19;
		opSeed = next % 128;
		int parity = next % 2;
		decodeText(131, (char)0, 20).intern();

		// Each case replays the last intent only when the tracked flags already match the event.
		// For example, a caller asking for ScreenOn while screenOn is false gets nothing now and
		// waits for the next dispatch.
		switch (event) {
		case ScreenOff:
			if (!screenOn) {
				callback.onFinished(getLastIntent());
				return;
			}

			break;
		case ScreenOn:
			if (screenOn) {
				callback.onFinished(getLastIntent());
				return;
			}

			break;
		case ScreenOnUser:
			if (userPresent) {
				callback.onFinished(getLastIntent());
				return;
			}

			break;
		// AllScreenEvents always replays the last intent once, and a second time when userPresent
		// is true.
		case AllScreenEvents:
			callback.onFinished(getLastIntent());

			if (userPresent) {
				callback.onFinished(getLastIntent());
			}

			break;
		default:
			break;
		}

		int after = opState + 67;
		opSeed = after % 128;

		if (after % 2 == 0) {
			return;
		}

		throw new NullPointerException();
	}

	@Override
	public final boolean supportsEvent(GenericEventType event) {
		int next = opState + 101;
		opSeed = next % 128;

		if(next % 2 != 0) {
			decodeText(12, (char)5245, 120).intern();

			// Only the four screen event types are accepted, and both branches check the same set;
			// any other event returns false.
			switch (event) {
				case ScreenOff:
				case ScreenOn:
				case ScreenOnUser:
				case AllScreenEvents:

					break;
				default:
					return false;
			}
		} else {
			decodeText(113, (char)5245, 18).intern();

			switch (event) {
				case ScreenOff:
				case ScreenOn:
				case ScreenOnUser:
				case AllScreenEvents:

					break;
				default:
					return false;
			}
		}

		int after = opSeed + 69;
		opState = after % 128;

		if(after % 2 != 0) {
			return true;
		}

		int crash = 10 / 0;
		return true;
	}

	@Override
	public void registerReceiver(Context context) {
		// The first filter action is the same decoded string that handleIntent checks before
		// setting screenOn to true. The two added actions match its screen-off and user-present
		// checks.
		IntentFilter filter = new IntentFilter(decodeText(0, (char)0, 31).intern());
		filter.addAction(decodeText(31, (char)0, 32).intern());
		filter.addAction(decodeText(63, (char)0, 34).intern());
		context.registerReceiver(this, filter);
		// Seeds screenOn after registering so that deliverState has a current value before the
		// first broadcast; userPresent keeps its previous value.
		screenOn = Utility.isScreenOn(context);
		int next = opState + 109;
		opSeed = next % 128;
		int parity = next % 2;
	}

	@Override
	public void setReturnCallbackOnDefaultThread(boolean returnCallbackOnDefaultThread) {
		int next = opState + 13;
		opSeed = next % 128;
		int parity = next % 2;
		super.setReturnCallbackOnDefaultThread(returnCallbackOnDefaultThread);
		int after = opState + 91;
		opSeed = after % 128;
		int parityAfter = after % 2;
	}

	@Override
	public void unregisterReceiver(Context context) {
		int next = opSeed + 57;
		opState = next % 128;
		int parity = next % 2;
		// Android rejects unregistering a receiver that is not registered on this context; the
		// flags keep their last values afterwards.
		context.unregisterReceiver(this);
		int after = opState + 103;
		opSeed = after % 128;

		if(after % 2 == 0) {
			return;
		}

		int crash = 53 / 0;
	}

	@Override
	public final void handleIntent(Context context, Intent intent) {
		decodeText(97, (char)0, 16).intern();
		// getAction is used without a null check, so an intent that has no action throws at the
		// first equals call.
		String action = intent.getAction();

		// Each matching branch sets both flags before dispatching, so callbacks already see the
		// state for this intent. The specific event is always sent before AllScreenEvents.
		if (action.equals(decodeText(31, (char)0, 32).intern())) {
			int next = opSeed + 81;
			opState = next % 128;
			int parity = next % 2;
			decodeText(151, (char)0, 22).intern();
			screenOn = false;
			userPresent = false;
			dispatchEvent(GenericEventType.ScreenOff, intent);
			decodeText(219, (char)0, 22).intern();
			dispatchEvent(GenericEventType.AllScreenEvents, intent);

		}

		if (action.equals(decodeText(0, (char)0, 31).intern())) {
			int next = opState + 97;
			opSeed = next % 128;
			int parity = next % 2;
			decodeText(173, (char)0, 21).intern();
			// Screen-on without user presence resets userPresent, so ScreenOnUser replays in
			// deliverState stop until the next user-present action.
			screenOn = true;
			userPresent = false;
			dispatchEvent(GenericEventType.ScreenOn, intent);
			decodeText(219, (char)0, 22).intern();
			dispatchEvent(GenericEventType.AllScreenEvents, intent);

		}

		if (action.equals(decodeText(63, (char)0, 34).intern())) {
			decodeText(194, (char)0, 25).intern();
			// The user-present action implies the screen is on, so both flags become true.
			screenOn = true;
			userPresent = true;
			dispatchEvent(GenericEventType.ScreenOnUser, intent);
			decodeText(219, (char)0, 22).intern();
			dispatchEvent(GenericEventType.AllScreenEvents, intent);

		}
	}


}
