package com.caltetro.knowladge;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One page of the knowledge catalogue: its image, title and content resources and how the page
 * lays them out. An entry without an image keeps drawable at -1.
 */
public class ECGKnowladgeEntry implements Parcelable {

    public enum LayoutType {
        IMAGE_LEFT_TEXT_RIGHT, IMAGE_TOP_TEXT_BOTTOM
    }

    public int drawable = -1;
    public int titleRes;
    public int contentRes;
    public LayoutType layout;

    public ECGKnowladgeEntry() {
    }

    protected ECGKnowladgeEntry(Parcel in) {
        drawable = in.readInt();
        titleRes = in.readInt();
        contentRes = in.readInt();
        layout = LayoutType.values()[in.readInt()];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(drawable);
        dest.writeInt(titleRes);
        dest.writeInt(contentRes);
        dest.writeInt(layout.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ECGKnowladgeEntry> CREATOR = new Creator<ECGKnowladgeEntry>() {
        @Override
        public ECGKnowladgeEntry createFromParcel(Parcel in) {
            return new ECGKnowladgeEntry(in);
        }

        @Override
        public ECGKnowladgeEntry[] newArray(int size) {
            return new ECGKnowladgeEntry[size];
        }
    };
}
