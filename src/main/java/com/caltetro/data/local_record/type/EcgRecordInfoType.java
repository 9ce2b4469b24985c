/*
 * Holds one ECG record's metadata and carries it across Android Parcels. The Parcel constructor
 * and writeToParcel must handle the same fields in the same order. Only the fields from tid to
 * bloodSugar are parceled, so ecgFlag and every later field come back at their defaults after a
 * round trip. CREATOR rebuilds instances through the Parcel constructor.
 */
package com.caltetro.data.local_record.type;

import android.os.Parcel;
import android.os.Parcelable;

import com.caltetro.localdata.type.AbstructLocalDataType;

/**
 * Metadata of one ECG record: a row of ecg_record_info_table and the header file
 * ecg_data/&lt;tid&gt;.hkh. The fields after bloodSugar have no column; only downloads set them.
 */
public class EcgRecordInfoType extends AbstructLocalDataType {
    public String tid;
    public String localUserId;
    /**
     * Boxed so it can be null; it is parceled with writeValue/readValue, which keep a null, rather
     * than writeLong.
     */
    public Long createTime;
    public String contentFilePath;
    public int avgHr;
    public int maxHr;
    public int minHr;
    public int maxHrIndex;
    public int minHrIndex;
    /**
     * EcgRecordScanner.onFileLoaded sets this to 0 for records loaded from files.
     */
    public int status;
    public float totalTime;
    public int sampleRate;
    public int isFlitter;
    public String memo;
    public int hasMdfMemo;
    public int hasMdfPctid;
    public String cachePath;
    public int baseLine;
    public int leadType;
    public int systolicPressure;
    public int diastolicPressure;
    public float bloodSugar;

    public int ecgFlag;
    public String app;
    public String version;
    public String model;
    public String guid;
    public String doctor;
    public float score;
    public int rating;
    public int level;
    public int localState;

    public EcgRecordInfoType() {
    }

    public EcgRecordInfoType(Parcel in) {
        tid = in.readString();
        localUserId = in.readString();
        // The cast is needed because readValue returns Object; a null written by writeValue reads
        // back as null.
        createTime = (Long) in.readValue(Long.class.getClassLoader());
        contentFilePath = in.readString();
        avgHr = in.readInt();
        maxHr = in.readInt();
        minHr = in.readInt();
        maxHrIndex = in.readInt();
        minHrIndex = in.readInt();
        status = in.readInt();
        totalTime = in.readFloat();
        sampleRate = in.readInt();
        isFlitter = in.readInt();
        memo = in.readString();
        hasMdfMemo = in.readInt();
        hasMdfPctid = in.readInt();
        cachePath = in.readString();
        baseLine = in.readInt();
        leadType = in.readInt();
        systolicPressure = in.readInt();
        diastolicPressure = in.readInt();
        bloodSugar = in.readFloat();
    }

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the read order of the Parcel constructor; a new field must go at the
        // same position in both.
        dest.writeString(tid);
        dest.writeString(localUserId);
        dest.writeValue(createTime);
        dest.writeString(contentFilePath);
        dest.writeInt(avgHr);
        dest.writeInt(maxHr);
        dest.writeInt(minHr);
        dest.writeInt(maxHrIndex);
        dest.writeInt(minHrIndex);
        dest.writeInt(status);
        dest.writeFloat(totalTime);
        dest.writeInt(sampleRate);
        dest.writeInt(isFlitter);
        dest.writeString(memo);
        dest.writeInt(hasMdfMemo);
        dest.writeInt(hasMdfPctid);
        dest.writeString(cachePath);
        dest.writeInt(baseLine);
        dest.writeInt(leadType);
        dest.writeInt(systolicPressure);
        dest.writeInt(diastolicPressure);
        dest.writeFloat(bloodSugar);
    }

    /**
     * Android recreates instances from a Parcel through this field; newArray only allocates an
     * array of nulls.
     */
    public static final Parcelable.Creator<EcgRecordInfoType> CREATOR = new Parcelable.Creator<EcgRecordInfoType>() {
        @Override
        public EcgRecordInfoType createFromParcel(Parcel source) {
            return new EcgRecordInfoType(source);
        }

        @Override
        public EcgRecordInfoType[] newArray(int size) {
            return new EcgRecordInfoType[size];
        }
    };
}
