/*
 * Maps WebECGDataType objects to rows of EcgDataTable and back for BaseDao, pairing a local record
 * id with a web record id and a download path. fillFromCursor and fillValues use the same three
 * column names.
 */
package com.caltetro.data.local_web.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.caltetro.data.local_web.schema.EcgDataTable;
import com.caltetro.data.local_web.type.WebECGDataType;
import com.caltetro.db.dao.BaseDao;

public class WebECGDataDao extends BaseDao<WebECGDataType> {
    public WebECGDataDao(SQLiteDatabase database) {
        super(new EcgDataTable(), database);
    }

    @Override
    protected void fillFromCursor(Cursor cursor, WebECGDataType result) {
        // Each read throws IllegalArgumentException if the cursor lacks the column.
        result.localRecordId = cursor.getString(cursor.getColumnIndexOrThrow(
                "local_record_id"));
        result.webRecordId = cursor.getString(cursor.getColumnIndexOrThrow("web_record_id"));
        result.downloadPath = cursor.getString(cursor.getColumnIndexOrThrow("download_path"));
    }

    /**
     * These keys must keep the same names that fillFromCursor reads, or a saved row cannot be read back.
     */
    @Override
    protected void fillValues(WebECGDataType item, ContentValues values) {
        values.put("local_record_id", item.localRecordId);
        values.put("web_record_id", item.webRecordId);
        values.put("download_path", item.downloadPath);
    }
}
