package com.fenrora.core.message.bean;

import android.os.Parcelable;

import java.io.Serializable;

/**
 * The typed payload ("rich") of a notification. It is cached with the notification lists, so it
 * is Serializable, and the older beans also write themselves to a Parcel.
 */
public abstract class RichObject implements Parcelable, Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public int describeContents() {
		return 0;
	}
}
