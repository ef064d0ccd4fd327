// Stand-in for the iFlytek speech SDK (host speech service): the speech service is the silent SpeechSynthesizer of this folder.
package com.iflytek.cloud;

import android.content.Context;
import android.content.Intent;

public class SpeechUtility {
	private static SpeechUtility utility;
	private final Context context;
	private final String params;

	private SpeechUtility(Context context, String params) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.params = params;
	}

	public static synchronized SpeechUtility createUtility(Context context, String params) {
		utility = new SpeechUtility(context, params);
		return utility;
	}

	public static SpeechUtility getUtility() {
		return utility;
	}

	/** The silent stand-in synthesizer of this folder stands for the installed speech service. */
	public boolean checkServiceInstalled() {
		return true;
	}

	public String getComponentUrl() {
		return "market://details?id=com.iflytek.speechcloud";
	}

	/** Engine parameters as JSON; with no engine service installed there are none. */
	public String getParameter(String name) {
		return "{}";
	}

	public boolean openEngineSettings(String page) {
		return false;
	}
}
