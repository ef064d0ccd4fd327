// Stand-in for the Renren connect SDK (host sign-in/share service): an error answer to a request.
package com.renren.api.connect.android.exception;

public class RenrenError extends RuntimeException {
	public RenrenError(String message) {
		super(message);
	}
}
