/*
 * Gives the base DAO layer the name, columns, creation SQL and upgrade steps of the table holding
 * WebECGDataType rows, and makes empty entities for rows read back.
 */
package com.caltetro.data.local_web.schema;

import com.caltetro.data.local_web.type.WebECGDataType;
import com.caltetro.db.table.BaseTable;

import java.util.ArrayList;

/**
 * Schema that maps a local record id to a web record id and its download path, keyed by
 * local_record_id, the id that WebECGDataService finds and upserts by.
 */
public class EcgDataTable extends BaseTable<WebECGDataType> {

    /**
     * The projection includes _ID, so each queried row also returns its integer primary key.
     */
    public static final String[] columns = new String[]{_ID , "local_record_id" , "web_record_id" , "download_path" };

    @Override
    public String getTableName() {
        return "web_ecg_data_table";
    }

    @Override
    public String getKeyColumn() {
        return "local_record_id";
    }

    @Override
    public String getRowKey(WebECGDataType entity){
        return entity.localRecordId;
    }
    @Override
    public ArrayList<String> getUpgradeSql(int oldVersion,int newVersion) {
        ArrayList<String> sqls = new ArrayList<String>();
        // From version 1 the table is created with download_path already present, and the break
        // keeps that case from also running the ALTER, which would add the column twice; version 2
        // only adds the column and then falls into the empty default, and any other version gets
        // no statements.
        switch (oldVersion){
            case 1:
                // 新建的表已包含下载路径列
                sqls.add(getCreateSql());
                break;
            case 2:
                // 添加下载路径列
                sqls.add("ALTER TABLE "+ getTableName()+" ADD COLUMN "+"download_path" +" TEXT");
            default:

        }
        return sqls;
    }

    @Override
    public int getVersion() {
        return 3;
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
        sb.append( "," +   "local_record_id" + " TEXT");
        sb.append( "," +   "download_path" + " TEXT");
        sb.append( "," +   "web_record_id" + " TEXT");
        sb.append(" );");

        return sb.toString();
    }

    @Override
    public WebECGDataType newEntity() {
        return newRecord();
    }
    public WebECGDataType newRecord(){
        return new WebECGDataType();
    }

}
