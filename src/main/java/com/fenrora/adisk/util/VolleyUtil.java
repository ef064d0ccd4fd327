/*
 * Builds Volley requests for POST, DELETE and PUT calls and opens the login screen. Each request
 * is only returned, so the caller must add it to a RequestQueue before anything is sent.
 */
package com.fenrora.adisk.util;

import android.app.Activity;
import android.content.Intent;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.StringRequest;
import com.fenrora.adisk.LoginActivity;

import org.json.JSONObject;

public class VolleyUtil {

	public static JsonRequest<JSONObject> post(String url, JSONObject params,
											   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		JsonRequest<JSONObject> request = new AnyvJsonObjectRequest(Method.POST, url, params, listener, errorListener);
		return request;
	}
	
	public static StringRequest delete(String url, Response.Listener<String> listener, Response.ErrorListener errorListener){
		StringRequest request = new AnyvStringRequest(Method.DELETE, url, listener, errorListener){
			
		};
		return request;
	}
	
	public static StringRequest put(String url, byte[] params,  Response.Listener<String> listener,
			Response.ErrorListener errorListener){
		StringRequest request = new AnyvStringRequest(Method.PUT, url, listener, errorListener){
			@Override
			public byte[] getBody() throws AuthFailureError {
				// A null params array falls back to whatever body the parent request class builds,
				// so no empty byte array is sent.
				return params != null ?  params : super.getBody();
			}
		};
		return request;
	}
	
	public static void requsetLogin(Activity context){
		Intent intent = new Intent(context, LoginActivity.class);
		// The result comes back to this activity's onActivityResult under request code 10, so the
		// caller must match that code there.
		context.startActivityForResult(intent, 10);
	}
	
	public static enum ContentType{
		NONE, JSON, URLENCODE
	}
	
}
