/*
 * Supplies the fixed database version number, 3, as a static value.
 */
package com.caltetro.db.helper;

public class DatabaseVersion {

	/**
	 * 获取数据库版本
	 */
	public static final int getVersion(){
		return 3;
	}
}
