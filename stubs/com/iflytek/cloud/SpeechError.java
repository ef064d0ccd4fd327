// Stand-in for the iFlytek speech SDK (host speech service): an error reported by the synthesizer.
package com.iflytek.cloud;

public class SpeechError extends Exception {
	private final int errorCode;

	public SpeechError(int errorCode, String description) {
		super(description);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getPlainDescription(boolean withCode) {
		return withCode ? getMessage() + " (" + errorCode + ")" : getMessage();
	}
}
