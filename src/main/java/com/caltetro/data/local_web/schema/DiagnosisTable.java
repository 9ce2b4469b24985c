/*
 * Describes a SQLite table of diagnosis records to the base DAO layer: its name, key column,
 * column list, creation SQL and upgrade steps, and it builds empty WebDiagnosisType entities for
 * rows read back.
 */
package com.caltetro.data.local_web.schema;

import com.caltetro.data.local_web.type.WebDiagnosisType;
import com.caltetro.db.table.BaseTable;

import java.util.ArrayList;

public class DiagnosisTable extends BaseTable<WebDiagnosisType> {

    /**
     * Queries use this projection, and it leaves out _ID, which getCreateSql adds as the integer
     * primary key, so entities read back carry no row id.
     */
    public static final String[] columns = new String[]{"web_record_id" , "status" , "diagnosis_reporter_id" , "diagnosis_date" , "diagnosis_content" , "serious" };

    @Override
    public String getTableName() {
        return "web_diagosis_table";
    }

    @Override
    public String getKeyColumn() {
        // Lookups, updates and deletes match on web_record_id, which getRowKey takes from the
        // entity.
        return "web_record_id";
    }

    @Override
    public String getRowKey(WebDiagnosisType entity){
        return entity.webRecordId;
    }
    @Override
    public ArrayList<String> getUpgradeSql(int oldVersion,int newVersion) {
        ArrayList<String> sqls = new ArrayList<String>();
        // Only an old version of 1 gets this table, created whole; any other old version gets an
        // empty list, so an existing table is left as it is.
        switch (oldVersion){
            case 1:
                sqls.add(getCreateSql());

        }
        return sqls;
    }

    @Override
    public int getVersion() {
        return 5;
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
        sb.append( "," +   "status" + " INTEGER");
        sb.append( "," +   "diagnosis_reporter_id" + " TEXT");
        sb.append( "," +   "diagnosis_date" + " TEXT");
        sb.append( "," +   "diagnosis_content" + " TEXT");
        sb.append( "," +   "web_record_id" + " TEXT");
        sb.append( "," +   "serious" + " TEXT");
        sb.append(" );");

        return sb.toString();
    }

    @Override
    public WebDiagnosisType newEntity() {
        return newRecord();
    }
    public WebDiagnosisType newRecord(){
        return new WebDiagnosisType();
    }

}
