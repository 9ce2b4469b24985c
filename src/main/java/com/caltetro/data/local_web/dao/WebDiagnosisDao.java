/*
 * Maps WebDiagnosisType objects to rows of DiagnosisTable and back for BaseDao. fillFromCursor
 * copies named columns of the cursor's current row into an object it is given, and fillValues
 * writes the same six fields into ContentValues under those column names. status and serious are
 * read and written as ints, and the other four fields as strings.
 */
package com.caltetro.data.local_web.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.caltetro.data.local_web.schema.DiagnosisTable;
import com.caltetro.data.local_web.type.WebDiagnosisType;
import com.caltetro.db.dao.BaseDao;

public class WebDiagnosisDao extends BaseDao<WebDiagnosisType> {
    public WebDiagnosisDao(SQLiteDatabase database) {
        super(new DiagnosisTable(), database);
    }

    @Override
    protected void fillFromCursor(Cursor cursor, WebDiagnosisType result) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the cursor has no column of
        // that name, so a query that does not select these columns fails here.
        result.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        result.webRecordId = cursor.getString(cursor.getColumnIndexOrThrow("web_record_id"));
        result.diagnosisReporterId = cursor.getString(cursor.getColumnIndexOrThrow("diagnosis_reporter_id"));
        result.diagnosisDate = cursor.getString(cursor.getColumnIndexOrThrow("diagnosis_date"));
        result.diagnosisContent = cursor.getString(cursor.getColumnIndexOrThrow("diagnosis_content"));
        // Unlike the lines above, this uses getColumnIndex, which returns -1 for a column the
        // cursor lacks instead of throwing.
        result.serious = cursor.getInt(cursor.getColumnIndex("serious"));
    }

    /**
     * These keys must keep the same names that fillFromCursor reads. status and serious are written as
     * ints.
     */
    @Override
    protected void fillValues(WebDiagnosisType item, ContentValues values) {
        values.put("web_record_id", item.webRecordId);
        values.put("status", item.status);
        values.put("diagnosis_reporter_id", item.diagnosisReporterId);
        values.put("diagnosis_date", item.diagnosisDate);
        values.put("diagnosis_content", item.diagnosisContent);
        values.put("serious", item.serious);
    }

}
