package com.fenrora.adisk.util;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

/**
 * The app's plain-text request to its own server: a Volley string request.
 */
public class AnyvStringRequest extends StringRequest {

	public AnyvStringRequest(int method, String url, Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		super(method, url, listener, errorListener);
	}
}
