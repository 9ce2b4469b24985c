package com.caltetro.data.local_web.type;

import android.os.Parcel;

import com.caltetro.localdata.type.AbstructLocalDataType;

/**
 * Links a local patient to a web user and web patient (web_user_data_table, keyed by
 * web_patient_id).
 */
public class WebUserDataType extends AbstructLocalDataType {
    public String localPatientId;
    public String webUserId;
    public String webPatientId;

    public WebUserDataType() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(localPatientId);
        dest.writeString(webUserId);
        dest.writeString(webPatientId);
    }
}
