/*
 * Wraps a VolleyError as an INetworkError, exposing the exception, its network time, and the body,
 * headers and status code of its networkResponse when one exists. createParseError builds an
 * instance around a fresh ParseError. A static helper rebuilds text from a slice of the shared
 * KEY_BYTES array, which the static initializer sets before any static method here can run.
 */
package co.valvilio.core.network;

import chars.arrays.shift.support.CharArrayShifter;

import co.valvilio.core.log.Logger;
import co.valvilio.core.volley.ParseError;
import co.valvilio.core.volley.VolleyError;

import java.util.Map;

public class BaseNetworkError implements INetworkError<VolleyError> {

	//==========================================
	// Constants
	//==========================================

	//==========================================
	// Fields
	//==========================================

	public final VolleyError volleyError;

	//==========================================
	// Constructors
	//==========================================

	public BaseNetworkError(final VolleyError e) {
		volleyError = e;
	}

	//==========================================
	// Getters & Setters
	//==========================================

	public Exception getException() {
		return volleyError;
	}

	@Override
	public long getNetworkTimeMs() {
		return volleyError.getNetworkTimeMs();
	}

	@Override
	public byte[] getResponseBody() {
		// Body, headers and status code share one guard: with no error or no networkResponse they
		// return null, null and -1 instead of throwing.
		return volleyError != null && volleyError.networkResponse != null ? volleyError.networkResponse.data : null;
	}

	@Override
	public Map<String, String> getResponseHeaders() {
		return volleyError != null && volleyError.networkResponse != null ? volleyError.networkResponse.headers : null;
	}

	@Override
	public int getStatusCode() {
		return volleyError != null && volleyError.networkResponse != null
				? volleyError.networkResponse.statusCode
				: -1;
	}

	//==========================================
	// Public/Override Methods
	//==========================================

	//==========================================
	// Non-Public Methods
	//==========================================

	public static INetworkError createParseError() {
		return new BaseNetworkError(new ParseError());
	}

	//==========================================
	// Utility Methods
	//==========================================

	private static final int SI_START = 0;

	private static final int SI_LENGTH = 1;

	private static final int SI_SHIFT = 2;

	private static final int SI_DELETION = 3;

	/**
	 * Public and mutable; decodeString copies its slice from whatever array is stored here at the
	 * moment it runs.
	 */
	public static char[] KEY_BYTES;

	static {
		// Runs once at class load, so KEY_BYTES is assigned before decodeString or
		// createParseError can be reached.
		initKeyChars();
		new Logger();
	}

	public static void initKeyChars() {
		KEY_BYTES = new char[]{};
	}

	/**
	 * Reads start, length, shift and deletion count from the first four slots of array and copies
	 * length chars of KEY_BYTES from start. When param1 is given, it rebuilds each char from the
	 * previous result and one byte of param1. It then applies CharArrayShifter when the deletion
	 * count is positive, reverses the chars if asked, and subtracts the shift from each char. Any
	 * failure, such as an index beyond KEY_BYTES, is rethrown unchanged through sneakyThrow.
	 */
	public static String decodeString(int array[], String param1, boolean reverse) {
		try {
			byte bytes[] = param1 != null ? param1.getBytes("") : null;
			int skip = array[SI_START];
			int length = array[SI_LENGTH];
			int shift = array[SI_SHIFT];
			int del = array[SI_DELETION];

			char chars[] = new char[length];
			System.arraycopy(KEY_BYTES, skip, chars, 0, length);

			if (bytes != null) {
				char temp[] = new char[length];
				int last = 0;
				for (int max = 0; max < length; max++) {
					temp[max] = (bytes[max] == (byte) 0x01) ? (char) ((chars[max] << 0x01) + (0x01 - last)) : (char) ((chars[max] << 0x01) - last);
					last = temp[max];
				}
				chars = temp;
			}

			if (del > 0) {
				char t[] = new char[length];
				CharArrayShifter.shift(chars, 0, t, 0, length, length, del, t, 0, chars, del, t, del, chars, 0);
			}

			char result[];
			if (reverse) {
				result = new char[length];
				for (int max = 0; max < length; max++) {
					result[max] = chars[length - max - 1];
				}
			} else {
				result = chars;
			}

			if (shift > 0) {
				for (int max = 0; max < length; max++) {
					result[max] -= array[SI_SHIFT];
				}
			}

			return new String(result);
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	// Rethrows any throwable without wrapping it or declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
