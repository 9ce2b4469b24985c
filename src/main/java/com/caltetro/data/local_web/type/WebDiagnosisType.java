/*
 * Holds one cached web diagnosis; writeToParcel writes its six stored fields, status through
 * serious, in declaration order and leaves out localFile.
 */
package com.caltetro.data.local_web.type;

import android.os.Parcel;

import com.caltetro.localdata.type.AbstructLocalDataType;

/**
 * A web diagnosis cached per web record (web_diagosis_table, keyed by web_record_id).
 */
public class WebDiagnosisType extends AbstructLocalDataType {
    public int status;
    public String webRecordId;
    public String diagnosisReporterId;
    public String diagnosisDate;
    public String diagnosisContent;
    public int serious;
    // not stored
    public String localFile;

    public WebDiagnosisType() {
    }

    @Override
    public int describeContents() {
        // No field is a file descriptor, so no special contents are flagged.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The values go out as an int, four strings, then an int; anything reading this parcel
        // must take them in that sequence.
        dest.writeInt(status);
        dest.writeString(webRecordId);
        dest.writeString(diagnosisReporterId);
        dest.writeString(diagnosisDate);
        dest.writeString(diagnosisContent);
        dest.writeInt(serious);
    }
}
