package com.fenrora.adisk.util;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * The app's JSON request to its own server: a Volley JSON object request.
 */
public class AnyvJsonObjectRequest extends JsonObjectRequest {

	public AnyvJsonObjectRequest(int method, String url, JSONObject params,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(method, url, params, listener, errorListener);
	}
}
