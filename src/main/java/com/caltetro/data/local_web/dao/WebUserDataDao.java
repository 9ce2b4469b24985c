/*
 * Maps WebUserDataType objects to rows of UserDataTable and back for BaseDao, pairing a local
 * patient id with a web user id and a web patient id. fillFromCursor and fillValues use the same
 * three column names.
 */
package com.caltetro.data.local_web.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.caltetro.data.local_web.schema.UserDataTable;
import com.caltetro.data.local_web.type.WebUserDataType;
import com.caltetro.db.dao.BaseDao;

public class WebUserDataDao extends BaseDao<WebUserDataType> {
    public WebUserDataDao(SQLiteDatabase database) {
        super(new UserDataTable(), database);
    }

    @Override
    protected void fillFromCursor(Cursor cursor, WebUserDataType result) {
        // Each read throws IllegalArgumentException if the cursor lacks the column.
        result.localPatientId = cursor.getString(cursor.getColumnIndexOrThrow(
                "local_patient_id"));
        result.webUserId = cursor.getString(cursor.getColumnIndexOrThrow(
                "web_user_id"));
        result.webPatientId = cursor.getString(cursor.getColumnIndexOrThrow(
                "web_patient_id"));
    }

    /**
     * These keys must keep the same names that fillFromCursor reads.
     */
    @Override
    protected void fillValues(WebUserDataType item, ContentValues values) {
        values.put("local_patient_id", item.localPatientId);
        values.put("web_user_id", item.webUserId);
        values.put("web_patient_id", item.webPatientId);
    }
}
