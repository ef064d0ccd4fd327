/*
 * Holds the four strings of one recommendation card and carries them between screens as a
 * Parcelable. The Parcel constructor reads the fields in exactly the order writeToParcel writes
 * them: text, image, detail, action. Changing one order without the other would silently swap
 * field values.
 */
package com.fenrora.core.rec;

import android.os.Parcel;
import android.os.Parcelable;

public class RecommendCard implements Parcelable{


	public String text;
	public String image;
	public String detail;
	public String action;


	public RecommendCard() {
	};

	public RecommendCard(Parcel parcel) {
		text = parcel.readString();
		image = parcel.readString();
		detail = parcel.readString();
		action = parcel.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(text);
		dest.writeString(image);
		dest.writeString(detail);
		dest.writeString(action);
	}

    /**
     * Android uses this CREATOR to rebuild cards from a Parcel, for example for getParcelableExtra
     * in the detail screen.
     */
    public static final Parcelable.Creator<RecommendCard> CREATOR = new Parcelable.Creator<RecommendCard>() {

		@Override
		public RecommendCard createFromParcel(Parcel source) {
			return new RecommendCard(source);
		}

		@Override
		public RecommendCard[] newArray(int size) {
			return new RecommendCard[size];
		}
    };
}
