// Stand-in for an unserved zip library: the error of a damaged zip archive.
package org.amse.ys.zip;

import java.io.IOException;

public class ZipException extends IOException {

	private static final long serialVersionUID = 1L;

	public ZipException(String message) {
		super(message);
	}

	public ZipException(Throwable cause) {
		super(cause);
	}
}
