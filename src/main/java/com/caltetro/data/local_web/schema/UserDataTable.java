/*
 * Defines the SQLite table linking a web user id, a web patient id and a local patient id for the
 * base DAO layer, and makes empty WebUserDataType entities for rows read back.
 */
package com.caltetro.data.local_web.schema;

import com.caltetro.data.local_web.type.WebUserDataType;
import com.caltetro.db.table.BaseTable;

import java.util.ArrayList;

public class UserDataTable extends BaseTable<WebUserDataType> {

    public static final String[] columns = new String[]{_ID , "web_user_id" , "web_patient_id" , "local_patient_id" };

    @Override
    public String getTableName() {
        return "web_user_data_table";
    }

    @Override
    public String getKeyColumn() {
        // findByKey, update and delete match on web_patient_id, so two rows with the same
        // web_patient_id make findByKey throw MultipleDataException.
        return "web_patient_id";
    }

    @Override
    public String getRowKey(WebUserDataType entity){
        return entity.webPatientId;
    }
    @Override
    public ArrayList<String> getUpgradeSql(int oldVersion,int newVersion) {
        ArrayList<String> sqls = new ArrayList<String>();
        // Only an upgrade from version 1 creates the table; every other old version returns an
        // empty list.
        switch (oldVersion){
            case 1:
                sqls.add(getCreateSql());

        }
        return sqls;
    }

    @Override
    public int getVersion() {
        return 4;
    }

    @Override
    public String[] getColumns() {
        return this.columns;
    }

    @Override
    public String getCreateSql() {

        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE " + getTableName() + " (" );
        sb.append(_ID + " INTEGER PRIMARY KEY");
        sb.append( "," +   "web_user_id" + " TEXT");
        sb.append( "," +   "web_patient_id" + " TEXT");
        sb.append( "," +   "local_patient_id" + " TEXT");
        sb.append(" );");

        return sb.toString();
    }

    @Override
    public WebUserDataType newEntity() {
        return newRecord();
    }
    public WebUserDataType newRecord(){
        return new WebUserDataType();
    }

}
