package com.quararex.tts.service;

import android.os.Parcel;
import android.os.Parcelable;

/** One text handed to the external TTS service: its number, the text and the caller's broadcast action. */
public class TtsTask implements Parcelable {
	public long id;
	public String content;
	public String caller;

	public TtsTask() {
	}

	private TtsTask(Parcel in) {
		id = in.readLong();
		content = in.readString();
		caller = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(content);
		dest.writeString(caller);
	}

	public static final Parcelable.Creator<TtsTask> CREATOR = new Parcelable.Creator<TtsTask>() {
		@Override
		public TtsTask createFromParcel(Parcel in) {
			return new TtsTask(in);
		}

		@Override
		public TtsTask[] newArray(int size) {
			return new TtsTask[size];
		}
	};
}
