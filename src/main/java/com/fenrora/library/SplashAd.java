package com.fenrora.library;

import android.content.SharedPreferences;

/**
 * 启动页广告: one entry of the splash-ad list (Gson) or the one saved in the "ad_preferences"
 * preferences. Times are in seconds; action is "visit:url" or "download:url".
 */
public class SplashAd {

	public static class Countdown {
		private int duration;
		private boolean skippable;

		public int getDuration() {
			return duration;
		}

		public boolean isSkippable() {
			return skippable;
		}
	}

	private int id;
	private long time_start;
	private long time_end;
	private String image;
	private String action;
	private Countdown countdown;

	public SplashAd() {
	}

	public SplashAd(SharedPreferences sp) {
		id = sp.getInt("id", 0);
		time_start = sp.getLong("time_start", 0);
		time_end = sp.getLong("time_end", 0);
		image = sp.getString("image", "");
		action = sp.getString("action", "");
		countdown = new Countdown();
		countdown.duration = sp.getInt("duration", 0);
		countdown.skippable = sp.getBoolean("skippable", false);
	}

	public int getId() {
		return id;
	}

	public long getTimeStart() {
		return time_start;
	}

	public long getTimeEnd() {
		return time_end;
	}

	public String getImage() {
		return image;
	}

	public String getAction() {
		return action;
	}

	public Countdown getCountdown() {
		if (countdown == null) {
			countdown = new Countdown();
		}
		return countdown;
	}
}
