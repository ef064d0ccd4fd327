/*
 * Tracks whether the device is connected by Wi-Fi, by mobile or not at all, and tells registered
 * callbacks when that changes. The constructor seeds two atomic flags from the active network, and
 * each connectivity broadcast reaching onReceive reclassifies the network through classifyNetwork
 * and updateState. onReceive then dispatches one specific event plus AllNetworkEvents, and
 * requestEvent answers at once from the current flags. A registered flag guards registerReceiver
 * and unregisterReceiver against double calls. All string constants come from decodeString over a
 * static table that the static initializer fills before any instance exists.
 */
package co.valvilio.core.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import lib.text.codec.table.StringTableDecoder;

import co.valvilio.core.Exceptions.CaughtExceptionManager;
import co.valvilio.core.async.ICallback;
import co.valvilio.core.log.Logger;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Provides an API for broadcasting network-state related events.
 */
public class NetworkEventsReceiver extends CallbackEventReceiver {

    /**
     * Filled once by initStringTable, and every decodeString call indexes into it, so it must be
     * set before any decoding happens.
     */
    public static char[] stringTable;
    public static long stringKey;

    static {
        // Must run first, because the constructor and every static method decode strings from the
        // table.
        initStringTable();
        new Logger();
    }

    /**
     * Decodes an entry of the string table.
     */
    public static String decodeString(int offset, char key, int length) {
        // Each output char is table char XOR (index * stringKey) XOR key, narrowed to 16 bits by
        // the cast. At index 0 the stringKey term is zero, and a key of '\0' leaves only the index
        // term. The caller must keep offset + length within the table, or the array read throws.
        char[] chars = new char[length];
        int index = 0;
        while (index < length) {
            chars[index] = (char) (int) (stringTable[offset + index] ^ index * stringKey ^ key);
            index++;
        }
        return new String(chars);
    }

    public static void initStringTable() {
        stringKey = 3679584246215714713L;
        // Sized to the table: the highest range used, offset 789 with length 26, ends exactly at
        // 815.
        char[] chars = new char[815];
        StringTableDecoder.fill("",
                "ISO-8859-1", chars, 0, 815);
        stringTable = chars;
    }

    /**
     * updateState sets both flags together, so at most one is true; both false means not connected
     * or not yet known.
     */
    public AtomicBoolean connectedByWiFi = new AtomicBoolean(false);
    public AtomicBoolean connectedByMobile = new AtomicBoolean(false);
    public AtomicBoolean registered = new AtomicBoolean(false);

	/**
	 * Fetches a connectivity manager through a reflective one-String-argument method invoked on
	 * the context, then seeds the flags from the active network. If there is none, both flags stay
	 * false.
	 */
	public NetworkEventsReceiver(Context context){
        try {
            decodeString(0, '\u50b7', 22).intern(); decodeString(22, '\0', 1).intern();
            String lookupArg = decodeString(23, '\uccde', 12).intern();
            Object connectivityManager;
            // Reflective call on the context; the invocation's cause is rethrown as is
            try {
                Object[] args = {lookupArg};
                connectivityManager = Class.forName(decodeString(35, '\u9e9d', 23).intern())
                        .getMethod(decodeString(58, '\0', 16).intern(), String.class)
                        .invoke(context, args);
            } catch (Throwable t) {
                // A failure before the invocation, such as a lookup failure, has no cause, so the
                // throwable itself is rethrown.
                Throwable cause = t.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw t;
            }
            NetworkInfo activeNetwork = ((ConnectivityManager) connectivityManager).getActiveNetworkInfo();
            if (activeNetwork != null) {
                this.updateState(activeNetwork.toString());
            }
        } catch (Throwable t) {
            // sneakyThrow never returns, so the outer throw only satisfies the compiler while
            // checked throwables escape undeclared.
            throw sneakyThrow(t);
        }
	}

    /**
     * Lowercasing with Locale.US keeps matching independent of the device locale. The first
     * substring decides connected; the second then picks Wi-Fi over mobile; a third marks not
     * connected; no match returns null. A null argument throws.
     */
    public static GenericEventType classifyNetwork(String networkType) {
        decodeString(0, '\u50b7', 22).intern(); decodeString(370, '\0', 33).intern();
        String tampered = networkType.toLowerCase(Locale.US);
        if(tampered.contains(decodeString(403, '\0', 19).intern())){
            decodeString(422, '\u49ae', 56).intern();
            if(tampered.contains(decodeString(478, '\0', 4).intern())) {
                decodeString(482, '\u8524', 64).intern();
                return GenericEventType.ConnectedByWiFi;
            } else {
                decodeString(546, '\0', 66).intern();
                return GenericEventType.ConnectedByMobile;
            }
        } else if(tampered.contains(decodeString(612, '\u233e', 25).intern())) {
            decodeString(637, '\ub6d1', 60).intern();
            return GenericEventType.NotConnected;
		}

		return null;
	}
	/**
	 * A null classification leaves both flags unchanged, so the previous state stands.
	 */
	private void updateState(String networkType){
	    GenericEventType type = classifyNetwork(networkType);
        if(type == null) {
            decodeString(0, '\u50b7', 22).intern(); decodeString(310, '\uee96', 60).intern();
            return;
        }
		// No default branch: classifyNetwork never returns AllNetworkEvents.
		switch (type) {
			case ConnectedByWiFi: {
                connectedByWiFi.set(true); connectedByMobile.set(false); break;
            }
			case ConnectedByMobile: {
                connectedByMobile.set(true); connectedByWiFi.set(false); break;
            }
			case NotConnected: {
			    connectedByMobile.set(false);
			    connectedByWiFi.set(false);
			    break;
            }
		}
	}
	@Override
	public boolean hasCallbacks(GenericEventType eventType) {
		return super.hasCallbacks(eventType);
	}

	/**
	 * Check if a given {@link ICallback} is already registered for the given
	 * {@link GenericEventType}(if any).
	 *
	 * @param eventType
	 *            The event object.
	 * @param uuid
	 *            The callback's identifier.
	 * @return <code>true</code> if the callback is already registered,
	 *         otherwise, <code>false</code>.
	 */
	@Override
	public boolean isRegistered(GenericEventType eventType, String uuid){
		return super.isRegistered(eventType, uuid);

	}

	/**
	 * Checks if a given {@link GenericEventType} (associated with the
	 * provider), is supported.
	 *
	 * @param eventType
	 *            The event object.
	 * @return <code>true</code> if the event is supported, otherwise, <code>false</code>.
	 */
	@Override
	public final boolean isSupported(GenericEventType eventType) {
		// A null eventType throws here rather than returning false.
		switch (eventType) {
		case ConnectedByMobile:
		case ConnectedByWiFi:
		case NotConnected:
		case AllNetworkEvents:
			return true;
		default:
			return false;
		}
	}
	/**
	 * Register all network events receivers
	 *
	 * @param context
	 *            The current context.
	 */
	@Override
	public void registerReceiver(Context context){
		// The flag is set before registering so a repeat call is ignored, and reset on failure so
		// a later call can retry.
		if(!registered.get()) {
			decodeString(0, '\u50b7', 22).intern(); decodeString(74, '\0', 30).intern();
			try {
				registered.set(true);
				// Same action string as the check in onReceive (offset 104, length 36), so the
				// filter and the handler agree.
				IntentFilter intentFilter = new IntentFilter(decodeString(104, '\0', 36).intern());
				context.registerReceiver(this, intentFilter);
			} catch (Throwable t) {
				decodeString(0, '\u50b7', 22).intern(); decodeString(140, '\u1598', 19).intern();
				CaughtExceptionManager.handleException(t);
				registered.set(false);
			}
			return;
		}
		decodeString(0, '\u50b7', 22).intern(); decodeString(159, '\u36a8', 41).intern();
	}

	/**
	 * Sets if callback should be fired to the same thread or to the default thread of Android
	 * @param bReturn if true then callback will be fired in the same thread, or in the default thread (Android)
	 */
	@Override
	public void setReturnCallbackOnDefaultThread(boolean bReturn){
		super.setReturnCallbackOnDefaultThread(bReturn);
	}
	/**
	 * Unregister all network events receivers
	 *
	 * @param context
	 *            The current context.
	 */
	@Override
	public void unregisterReceiver(Context context){
		// The finally block clears the flag even if unregistering throws, so a later
		// registerReceiver registers again.
		if(registered.get()) {
			decodeString(0, '\u50b7', 22).intern(); decodeString(200, '\u3608', 21).intern();
			try {
				context.unregisterReceiver(this);
			} catch (Throwable t) {
				decodeString(0, '\u50b7', 22).intern(); decodeString(200, '\u3608', 21).intern();
				CaughtExceptionManager.handleException(t);
			} finally {
				registered.set(false);
			}
		}

	}

	/**
	 * Executes the match call (inherited from receiver).
	 *
	 * @param context
	 *            The current context.
	 * @param intent
	 *            Intent that while triggered.
	 */
	@Override
	public final void onReceive(Context context, Intent intent) {
        // After updateState, exactly one specific event fires plus AllNetworkEvents. If
        // classification returns null, the flags keep their old values, so the previous state's
        // event is dispatched again. Failures such as a missing action or extras go to the
        // exception manager instead of propagating.
        decodeString(0, '\u50b7', 22).intern(); decodeString(221, '\0', 17).intern();
        try {
            if (intent.getAction().equals(decodeString(104, '\0', 36).intern())) {
                String extra = intent.getExtras().get(decodeString(238, '\0', 11).intern()).toString();
                if(extra != null){
                    updateState(extra);
                    // Mobile is checked first, though updateState never leaves both flags true.
                    if (connectedByMobile.get()) {
                        decodeString(0, '\u50b7', 22).intern(); decodeString(758, '\0', 31).intern();
                        connectedByWiFi.set(false);
                        connectedByMobile.set(true);
                        dispatchEvent(GenericEventType.ConnectedByMobile, intent);
                        dispatchEvent(GenericEventType.AllNetworkEvents, intent);
                    } else if (connectedByWiFi.get()) {
                        decodeString(0, '\u50b7', 22).intern(); decodeString(729, '\u8189', 29).intern();
                        connectedByWiFi.set(true);
                        connectedByMobile.set(false);
                        dispatchEvent(GenericEventType.ConnectedByWiFi, intent);
                        dispatchEvent(GenericEventType.AllNetworkEvents, intent);
                    } else {
                        decodeString(0, '\u50b7', 22).intern(); decodeString(789, '\0', 26).intern();
                        connectedByWiFi.set(false);
                        connectedByMobile.set(false);
                        dispatchEvent(GenericEventType.NotConnected, intent);
                        dispatchEvent(GenericEventType.AllNetworkEvents, intent);
                    }
                } else {
                    decodeString(0, '\u50b7', 22).intern(); decodeString(249, '\0', 61).intern();
                }
            }
        } catch (Throwable t) {
            decodeString(0, '\u50b7', 22).intern(); decodeString(221, '\0', 17).intern();
            CaughtExceptionManager.handleException(t);
        }
	}

	/**
	 * Request an event and register a callback for it.
	 *
	 * @param eventType
	 *            The event object/type.
	 * @param callback
	 *            Callback object.
	 */
	@Override
	public final void requestEvent(GenericEventType eventType, ICallback<Intent> callback){
        // Fires the callback once, synchronously, with the last intent, only when the current
        // flags match the requested state; otherwise it is not called here. AllNetworkEvents
        // always fires, and any other type returns without calling it.
        decodeString(0, '\u50b7', 22).intern(); decodeString(697, '\u215d', 32).intern();
        Object[] objArr = new Object[1];
        objArr[0] = eventType.toString();
	    switch (eventType) {
	    case ConnectedByMobile:
	      if (connectedByMobile.get()) {
            callback.onFinished(getLastIntent());
          }
          return;
	    case ConnectedByWiFi:
          if (connectedByWiFi.get()) {
            callback.onFinished(getLastIntent());
          }
          break;
        case NotConnected:
          if(connectedByMobile.get() == false && connectedByWiFi.get() == false) {
			  callback.onFinished(getLastIntent());
          }
          break;
	    default:
	      return;
        case AllNetworkEvents:
            callback.onFinished(getLastIntent());
            break;
		}
    }

    /**
     * The cast to T is erased, so the original throwable is rethrown unwrapped; the compiler
     * infers T as unchecked at the call site.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
