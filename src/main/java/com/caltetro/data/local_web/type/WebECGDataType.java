package com.caltetro.data.local_web.type;

import android.os.Parcel;

import com.caltetro.localdata.type.AbstructLocalDataType;

/**
 * Links a local record to its web record and download path (web_ecg_data_table, keyed by
 * local_record_id).
 */
public class WebECGDataType extends AbstructLocalDataType {
    public String localRecordId;
    public String webRecordId;
    public String downloadPath;

    public WebECGDataType() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(localRecordId);
        dest.writeString(webRecordId);
        dest.writeString(downloadPath);
    }
}
