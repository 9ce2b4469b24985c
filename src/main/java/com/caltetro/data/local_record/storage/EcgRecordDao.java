/*
 * Converts ECG record objects to and from SQLite rows, as a BaseDao built from an
 * EcgRecordInfoTable and the open database. fillFromCursor fills an existing record from the
 * cursor's current row, and fillValues copies a record into ContentValues; both override BaseDao
 * hooks.
 */
package com.caltetro.data.local_record.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.caltetro.data.local_record.table.EcgRecordInfoTable;
import com.caltetro.data.local_record.type.EcgRecordInfoType;
import com.caltetro.db.dao.BaseDao;

/**
 * Maps EcgRecordInfoType to rows of the EcgRecordInfoTable table. fillFromCursor and fillValues name
 * the same columns, so renaming a column means changing both methods.
 */
public class EcgRecordDao extends BaseDao<EcgRecordInfoType> {

	public EcgRecordDao(SQLiteDatabase db) {
		super(new EcgRecordInfoTable(), db);
	}

	@Override
	protected void fillFromCursor(Cursor c, EcgRecordInfoType data) {
		data.contentFilePath = c.getString(c
				.getColumnIndexOrThrow("content_file_path"));
		// create_time is read as a long because it holds the millisecond count from
		// System.currentTimeMillis, about 1.7 trillion, far past the int limit of 2,147,483,647.
		data.createTime = c.getLong(c
				.getColumnIndexOrThrow("create_time"));
		data.tid = c.getString(c
				.getColumnIndexOrThrow("tid"));
		data.totalTime = c.getFloat(c
				.getColumnIndexOrThrow("total_time"));
		data.avgHr = c.getInt(c
				.getColumnIndexOrThrow("avg_hr"));
		data.maxHr = c.getInt(c
				.getColumnIndexOrThrow("max_hr"));
		data.minHr = c.getInt(c
				.getColumnIndexOrThrow("min_hr"));
		data.maxHrIndex = c.getInt(c
				.getColumnIndexOrThrow("max_hr_index"));
		data.minHrIndex = c.getInt(c
				.getColumnIndexOrThrow("min_hr_index"));
		data.status = c.getInt(c
				.getColumnIndexOrThrow("status"));
		// A NULL text column comes back as null from getString, which is why setMemo has to handle
		// a null old memo.
		data.memo = c.getString(c
				.getColumnIndexOrThrow("memo"));
		data.hasMdfMemo = c.getInt(c
				.getColumnIndexOrThrow("has_mdf_memo"));
		data.hasMdfPctid = c
				.getInt(c
						.getColumnIndexOrThrow("has_mdf_pctid"));
		data.cachePath = c.getString(c
				.getColumnIndexOrThrow("cache_path"));

		data.localUserId = c.getString(c
				.getColumnIndexOrThrow("local_user_id"));
		data.sampleRate = c.getInt(c
				.getColumnIndexOrThrow("sample_rate"));
		data.isFlitter = c.getInt(c
				.getColumnIndexOrThrow("is_flitter"));
		data.baseLine = c.getInt(c
				.getColumnIndexOrThrow("base_line"));
		data.leadType = c.getInt(c
				.getColumnIndexOrThrow("lead_type"));
		data.systolicPressure = c.getInt(c
				.getColumnIndexOrThrow("systolic_pressure"));
		data.diastolicPressure = c.getInt(c
				.getColumnIndexOrThrow("diastolic_pressure"));
		data.bloodSugar = c.getFloat(c
				.getColumnIndexOrThrow("blood_sugar"));
	}

	@Override
	protected void fillValues(EcgRecordInfoType data, ContentValues values) {
		// Every column that fillFromCursor reads is written here, tid included, so a record read
		// and written back keeps all of its stored fields.
		values.put("tid", data.tid);
		values.put("content_file_path", data.contentFilePath);
		values.put("create_time", data.createTime);
		values.put("is_flitter", data.isFlitter);
		values.put("max_hr", data.maxHr);
		values.put("min_hr", data.minHr);
		values.put("max_hr_index", data.maxHrIndex);
		values.put("min_hr_index", data.minHrIndex);
		values.put("avg_hr", data.avgHr);
		values.put("local_user_id",
				data.localUserId);
		values.put("sample_rate", data.sampleRate);
		values.put("status", data.status);
		values.put("total_time", data.totalTime);
		values.put("memo", data.memo);
		values.put("has_mdf_memo", data.hasMdfMemo);
		values.put("has_mdf_pctid", data.hasMdfPctid);
		values.put("cache_path", data.cachePath);

		values.put("base_line", data.baseLine);
		values.put("lead_type", data.leadType);
		values.put("systolic_pressure", data.systolicPressure);
		values.put("diastolic_pressure", data.diastolicPressure);
		values.put("blood_sugar", data.bloodSugar);
	}


}
