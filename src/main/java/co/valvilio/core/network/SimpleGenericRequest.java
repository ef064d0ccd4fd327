/*
 * Base request that carries a fixed body, a lazily built mutable header map and an optional
 * content type taken out of those headers. Errors reach callers by two paths. parseNetworkError
 * first notifies errorCallback with the raw error. The error listener built in the constructor
 * then wraps the error in a BaseNetworkError for the NetworkCallback. Subclasses supply
 * onDeliverResult, which deliverResponse forwards to.
 */
package co.valvilio.core.network;

import cipher.pairs.support.CharPairCipher;

import co.valvilio.core.async.ICallback;
import co.valvilio.core.volley.AuthFailureError;
import co.valvilio.core.volley.Request;
import co.valvilio.core.volley.Response;
import co.valvilio.core.volley.VolleyError;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class SimpleGenericRequest<T> extends Request<T> {
	/**
	 * The four keys feed CharPairCipher in decodeString. They are public and mutable, so changing
	 * any of them changes every later decode.
	 */
	public static char cipherKey2 = '\u837a';
	public static char cipherKey3 = '\u5f6e';
	public static char cipherKey1 = '\u8468';
	public static char cipherKey4 = '\uc6bb';


    //==========================================
	// Constants
	//==========================================

	//==========================================
	// Fields
	//==========================================

	public final byte[] body;

	public Map<String, String> headers;
	public String contentType;
	public ICallback<Exception> errorCallback;

	//==========================================
	// Constructors
	//==========================================

	public SimpleGenericRequest(int method, String url, byte[] body, final NetworkCallback<T> responseCallback) {
		// A null responseCallback is allowed; errors are then seen only through errorCallback, if
		// one is set.
		super(method, url, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (responseCallback != null) {
					responseCallback.onError(new BaseNetworkError(error));
				}
			}
		});

		this.body = body;
	}

	//==========================================
	// Getters & Setters
	//==========================================

	public void addRequestHeader(String name, String value) {
		// getHeaders is called first so the superclass headers are copied into the map before the
		// new entry is added.
		headers = getHeaders();
		headers.put(name, value);
		extractContentTypeHeader();
	}

	public void setErrorCallback(ICallback<Exception> callback) {
		errorCallback = callback;
	}

	public void setRequestHeaders(Map<String, String> headers) {
		this.headers = getHeaders();
		this.headers.putAll(headers);
		extractContentTypeHeader();
	}

	//==========================================
	// Public/Override Methods
	//==========================================

	@Override
	public final void deliverResponse(T response) {
		// Final so that subclasses cannot bypass onDeliverResult.
		onDeliverResult(response);
	}

	public abstract void onDeliverResult(T response);

	@Override
	public byte[] getBody() {
		return body;
	}

	@Override
	public String getBodyContentType() {
		// A content type pulled out of the headers wins; otherwise the superclass default applies.
		return contentType != null ? contentType : super.getBodyContentType();
	}

	@Override
	public Map<String, String> getHeaders() {
		if (headers != null) {
			return headers;
		}
		try {
			Map<String, String> superHeaders = super.getHeaders();
			// The copy gives a modifiable map that the add and set methods can write to. It is
			// cached, so later calls return this same map.
			headers = new HashMap<>();
			headers.putAll(superHeaders);
			return headers;
		} catch (AuthFailureError e) {
			// Not cached on this path, so a later call tries the superclass again.
			return Collections.emptyMap();
		}
	}

	@Override
	public VolleyError parseNetworkError(VolleyError volleyError) {
		if (errorCallback != null) {
			// Called before the superclass parsing, with the raw error as it arrived.
			errorCallback.onFinished(volleyError);
		}
		return super.parseNetworkError(volleyError);
	}

	//==========================================
	// Non-Public Methods
	//==========================================

	// Takes one header out of the map and keeps its value as the body content type.
	private void extractContentTypeHeader() {
		if (headers != null) {
			if (headers.containsKey(decodeString("").intern())) {
				contentType = headers.get(decodeString("").intern());
				headers.remove(decodeString("").intern());
			}
		}
	}


	public static String decodeString(String encodedString){
		// Works on char pairs, so the input must be non-null and of even length. Each pair is
		// decoded in place by CharPairCipher with the four static keys. The decoded length char
		// must not exceed the number of decoded chars that follow it.
		char[] chars = encodedString != null ? encodedString.toCharArray() : null;
		char[] makeByteString = new char[chars.length];
		char[] b = new char[2];
		int i = 0;
		while (i < chars.length) {
			b[0] = chars[i];
			b[1] = chars[i + 1];
			CharPairCipher.decode(b, cipherKey1, cipherKey4, cipherKey3, cipherKey2);
			makeByteString[i] = b[0];
			makeByteString[i + 1] = b[1];
			i += 2;
		}
		// the first decoded char holds the length of the text that follows
		int length = makeByteString[0];
		return new String(makeByteString, 1, length);
	}

}
