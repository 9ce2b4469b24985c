/*
 * Describes one SQLite table to BaseDao and BaseDatabaseHelper: its name, key column, projection,
 * creation and upgrade SQL, version, and a factory for empty entities; it inherits _ID from
 * BaseColumns.
 */
package com.caltetro.db.table;

import android.provider.BaseColumns;

import com.caltetro.localdata.type.AbstructLocalDataType;

import java.util.ArrayList;

public abstract class BaseTable<Type extends AbstructLocalDataType> implements BaseColumns {

    /**
     * 返回表的名称
     */
    public abstract String getTableName();

    public abstract String getKeyColumn();

    /**
     * Must return the value stored in the getKeyColumn column, since BaseDao matches rows on that
     * pair.
     */
    public abstract String getRowKey(Type entity);

    /**
     * 获取数据库 升级是调用的SQL语句
     */
    public abstract ArrayList<String> getUpgradeSql(int oldVersion,
                                                    int newVersion);

    /**
     * 获取数据库的版本
     */
    public abstract int getVersion();

    public abstract String[] getColumns();

    public abstract String getCreateSql();

    public abstract Type newEntity();
}
