/*
 * Holds the strings the text-to-speech receiver matches: the first four are values of a
 * broadcast's type extra, the last two are broadcast actions themselves.
 */
package com.quararex.tts.service;

public class SndaTts {
	public static String STATUS_SPEAK_BEGIN = "Status_Speak_Begin";
	public static String STATUS_SPEAK_FINISH = "Status_Speak_Finish";
	public static String STATUS_STOPPED_BY_PHONE = "Status_Stopped_By_Phone";
	public static String STATUS_STOPPED_MANUALLY = "Status_Stopped_Manually";
	public static String STATUS_INIT_SUCCEEDED = "com.quararex.message.installok";
	public static String STATUS_INIT_FAILED = "com.quararex.message.installfail";
}
