// Stand-in for the FTP-server app's logger (not served): only the tag it is made with.
package org.swiftp;

public class MyLog {

	protected final String tag;

	public MyLog(String tag) {
		this.tag = tag;
	}
}
