/*
 * Builds the SQLite schema from a subclass's list of BaseTable objects: onCreate runs each table's
 * creation SQL, and onUpgrade runs each table's upgrade statements in list order.
 */
package com.caltetro.db.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.caltetro.db.table.BaseTable;

import java.util.ArrayList;

abstract public class BaseDatabaseHelper extends SQLiteOpenHelper{
	public BaseDatabaseHelper(Context context,String dbName,int version){
		super(context,dbName,null, version);
	}
	abstract public ArrayList<BaseTable> getTables();
	ArrayList<BaseTable> tables = getTables();
	@Override
	public void onCreate(SQLiteDatabase db) {

		for(BaseTable table:tables){
			db.execSQL(table.getCreateSql());
		}

	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if(tables == null)
			return;
		for(BaseTable table:tables){
			ArrayList<String> sqls = table.getUpgradeSql(oldVersion, newVersion);
			if(sqls!=null){
				for(String sql:sqls){
					db.execSQL(sql);
				}
			}
		}
		// After the upgrade statements, a higher new version is recorded; otherwise onCreate runs
		// the creation SQL for every table again.
		if(oldVersion < newVersion)
			db.setVersion(newVersion);
		else{
			onCreate(db);
		}

	}

}
