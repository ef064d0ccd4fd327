// Stand-in for the Renren connect SDK (host sign-in/share service): a refused sign-in.
package com.renren.api.connect.android.exception;

public class RenrenAuthError extends RuntimeException {
	public RenrenAuthError(String message) {
		super(message);
	}
}
