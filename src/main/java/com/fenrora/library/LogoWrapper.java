package com.fenrora.library;

import java.io.Serializable;

/**
 * A channel logo shown on the splash screen between start and end (ms).
 */
public class LogoWrapper implements Serializable {

	private static final long serialVersionUID = 1L;

	private String url;
	private long start;
	private long end;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public long getStart() {
		return start;
	}

	public void setStart(long start) {
		this.start = start;
	}

	public long getEnd() {
		return end;
	}

	public void setEnd(long end) {
		this.end = end;
	}
}
