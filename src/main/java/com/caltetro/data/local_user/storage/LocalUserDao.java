/*
 * Converts local users to and from rows of the local user table for BaseDao. fillFromCursor copies
 * one query row into a LocalUserInfoType by column name, and fillValues builds the ContentValues
 * for writing one. Both handle the same seventeen columns. Neither touches the _id column or the
 * five fields from serverId on.
 */
package com.caltetro.data.local_user.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.caltetro.data.local_user.table.LocalUserInfoTable;
import com.caltetro.data.local_user.type.LocalUserInfoType;
import com.caltetro.db.dao.BaseDao;

/**
 * Maps LocalUserInfoType to LocalUserInfoTable rows. The column names here and in fillValues must
 * stay identical, including "idntf_card" for idCard.
 */
public class LocalUserDao extends BaseDao<LocalUserInfoType>{

    public LocalUserDao(SQLiteDatabase database){
	// The LocalUserInfoTable passed here gives the table name, the columns and the text key column
	// id.
	super(new LocalUserInfoTable(), database);
    }

    @Override
    protected void fillFromCursor(Cursor c, LocalUserInfoType u){
	// getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks a column, so
	// queries must select every column read below.
	u.id = c.getString(c.getColumnIndexOrThrow("id"));
	u.name = c.getString(c.getColumnIndexOrThrow("name"));
	u.age=c.getInt(c.getColumnIndexOrThrow("age"));
	u.height=c.getInt(c.getColumnIndexOrThrow("height"));
	u.weight=c.getFloat(c.getColumnIndexOrThrow("weight"));
	u.birthday=c.getLong(c.getColumnIndexOrThrow("birthday"));
	u.idCard=c.getString(c.getColumnIndexOrThrow("idntf_card"));
	u.comment=c.getString(c.getColumnIndexOrThrow("comment"));
	u.createTime  = c.getLong(c.getColumnIndexOrThrow("create_time"));
	u.email  = c.getString(c.getColumnIndexOrThrow("email"));
	u.gender  = c.getInt(c.getColumnIndexOrThrow("gender"));
	u.race  = c.getString(c.getColumnIndexOrThrow("race"));
	u.fixedTel  = c.getString(c.getColumnIndexOrThrow("fixed_tel"));
	u.cellTel  = c.getString(c.getColumnIndexOrThrow("cell_tel"));
	u.parentId  = c.getString(c.getColumnIndexOrThrow("parent_id"));
	u.source  = c.getInt(c.getColumnIndexOrThrow("source"));
	u.productCode  = c.getString(c.getColumnIndexOrThrow("product_code"));
    }

	@Override
	protected void fillValues(LocalUserInfoType u, ContentValues cv){
		cv.put ("id", u.id);
		cv.put("name", u.name );
		cv.put("gender", u.gender);
		// birthday is a boxed Long, so a null birthday is written as SQL NULL.
		cv.put("birthday", u.birthday);
		cv.put("idntf_card", u.idCard);
		cv.put("race", u.race);
		cv.put("age",u.age);
		cv.put("height", u.height);
		cv.put("weight", u.weight);
		cv.put("comment", u.comment);
		cv.put("email", u.email);
		cv.put("fixed_tel", u.fixedTel);
		cv.put("cell_tel", u.cellTel);
		// createTime is a primitive long and is always written, as 0 when it was never set.
		cv.put("create_time", u.createTime);
		cv.put("parent_id", u.parentId);
		cv.put("source", u.source);
		cv.put("product_code", u.productCode);
	}
}
