/*
 * Lazily opens one writable database and keeps it in static fields, so every caller shares the
 * same connection.
 */
package com.caltetro.localdata.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseProvider {

	private static SQLiteDatabase database;
	private static DatabaseHelper helper;

	/**
	 * 获取数据库访问对象
	 * @param context
	 * @return
	 */
	public static SQLiteDatabase getDatabase(Context context) {
		// Only the first caller's context opens the database; contexts passed later are ignored.
		if (database == null) {
			openDatabase(context);
		}
		return database;
	}

	/**
	 * 以可读写的模式打开数据库
	 * @param context
	 */
	private static void openDatabase(Context context) {
		helper = new DatabaseHelper(context);
		database = helper.getWritableDatabase();
	}
}
