/*
 * Describes the SQLite table of local users for BaseTable: its name, column list, create
 * statement, schema version, upgrade statements, and the "id" column used as the row key. Rows are
 * turned into LocalUserInfoType instances through newEntity.
 */
package com.caltetro.data.local_user.table;

import com.caltetro.data.local_user.type.LocalUserInfoType;
import com.caltetro.db.table.BaseTable;
import com.caltetro.localdata.type.AbstructLocalDataType;

import java.util.ArrayList;

/**
 * 本地用户信息表
 */
public class LocalUserInfoTable extends BaseTable {

    /**
     * Holds the same eighteen columns as the create statement, in a different order; _id is the
     * integer primary key, while "id" is the text key that getKeyColumn and getRowKey use.
     */
    public static final String[] columns = {
            "_id",
            "id",
            "name",
            "gender",
            "birthday",
            "create_time",
            "race",
            "age",
            "height",
            "weight",
            "comment",
            "email",
            "fixed_tel",
            "cell_tel",
            "idntf_card",
            "parent_id",
            "product_code",
            "source"
    };

    @Override
    public String getTableName() {
        return "local_user_info_table";
    }

    public String idOf(LocalUserInfoType info) {
        return info.id;
    }

    @Override
    public String getRowKey(AbstructLocalDataType entity) {
        // The cast throws ClassCastException for any entity that is not a LocalUserInfoType.
        return idOf((LocalUserInfoType) entity);
    }

    @Override
    public ArrayList<String> getUpgradeSql(int oldVersion, int newVersion) {
        ArrayList<String> result = new ArrayList<>();

        // Case 1 has no break, so it runs into case 2. From version 1 the list holds three ALTER
        // statements (parent_id, source, product_code); from version 2 it holds the last two; any
        // other oldVersion gives an empty list. newVersion is not read.
        switch (oldVersion) {
            case 1:
                result.add("ALTER TABLE local_user_info_table ADD COLUMN parent_id TEXT");
            case 2:
                result.add("ALTER TABLE local_user_info_table ADD COLUMN source INTEGER");
                result.add("ALTER TABLE local_user_info_table ADD COLUMN product_code TEXT");
                break;
        }

        return result;
    }

    @Override
    public int getVersion() {
        return 17;
    }

    @Override
    public String[] getColumns() {
        return columns;
    }

    @Override
    public String getCreateSql() {
        return "CREATE TABLE local_user_info_table (_id INTEGER PRIMARY KEY,id TEXT,name TEXT,gender INTEGER,birthday INTEGER,create_time INTEGER,comment TEXT,race TEXT,age INTEGER,height INTEGER,weight INTEGER,email TEXT,fixed_tel TEXT,cell_tel TEXT,parent_id TEXT,source INTEGER,product_code TEXT,idntf_card TEXT );";
    }

    public LocalUserInfoType newInfo() {
        return new LocalUserInfoType();
    }

    @Override
    public String getKeyColumn() {
        return "id";
    }

    @Override
    public AbstructLocalDataType newEntity() {
        return newInfo();
    }
}
