/*
 * Carries a news item's title and summary and writes them to an Android Parcel. CREATOR rebuilds
 * items through the Parcel constructor, which must read the fields in the same order writeToParcel
 * writes them.
 */
package com.caltetro.web.types;

import android.os.Parcel;
import android.os.Parcelable;

public class NewsResultType extends AbsWebType {
	public String title;
	public String summary;

	public NewsResultType() {
		title = null;
		summary = null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Title is written before summary, matching the read order in the Parcel constructor.
		dest.writeString(title);
		dest.writeString(summary);
	}

	public NewsResultType(Parcel source) {
		title = source.readString();
		summary = source.readString();
	}

	public static final Parcelable.Creator<NewsResultType> CREATOR = new Parcelable.Creator<NewsResultType>() {
		public NewsResultType readFromParcel(Parcel source) {
			return new NewsResultType(source);
		}

		public NewsResultType[] arrayOf(int size) {
			return new NewsResultType[size];
		}

		@Override
		public NewsResultType createFromParcel(Parcel source) {
			// Delegates to readFromParcel, which calls the Parcel constructor.
			return readFromParcel(source);
		}

		@Override
		public NewsResultType[] newArray(int size) {
			return arrayOf(size);
		}
	};

}
