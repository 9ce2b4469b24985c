/*
 * Describes the ECG record metadata table to the BaseTable framework: its name, key column, column
 * names, create statement, schema version and upgrade statements. The untyped hooks newEntity and
 * getRowKey delegate to the typed createRecord and keyOf. Those typed methods fix the entity type
 * to EcgRecordInfoType.
 */
package com.caltetro.data.local_record.table;

import com.caltetro.data.local_record.type.EcgRecordInfoType;
import com.caltetro.db.table.BaseTable;
import com.caltetro.localdata.type.AbstructLocalDataType;

import java.util.ArrayList;

public class EcgRecordInfoTable extends BaseTable{

    /**
     * Each name here must match a column declared in getCreateSql, which lists the same columns in
     * a different order.
     */
    public static final String[] columns = new String[]{
	    "_id",
	    "tid",
	    "local_user_id",
	    "create_time",
	    "content_file_path",
	    "avg_hr",
	    "max_hr",
	    "min_hr",
	    "max_hr_index",
	    "min_hr_index",
	    "status",
	    "total_time",
	    "sample_rate",
	    "is_flitter",
	    "memo",
	    "has_mdf_memo",
	    "has_mdf_pctid",
	    "cache_path",
	    "base_line",
	    "lead_type",
	    "blood_sugar",
	    "systolic_pressure",
	    "diastolic_pressure"
    };

    @Override
    public String getTableName(){
	return "ecg_record_info_table";
    }

    @Override
    public String getKeyColumn(){
	// Rows are identified by the tid text column rather than the _id integer primary key, and
	// keyOf returns the matching tid field.
	return "tid";
    }

    @Override
    public AbstructLocalDataType newEntity(){
	return createRecord();
    }

    public EcgRecordInfoType createRecord(){
	return new EcgRecordInfoType();
    }

    @Override
    public String getRowKey(AbstructLocalDataType data){
		// Passing any entity that is not an EcgRecordInfoType throws ClassCastException here.
		return keyOf((EcgRecordInfoType)data);
    }
    
    public String keyOf(EcgRecordInfoType data){
    	return data.tid;
    }

    @Override
    public ArrayList<String> getUpgradeSql(int oldVersion, int newVersion){
	ArrayList<String> result = new ArrayList<String>();
	// newVersion is never read, and only an oldVersion of 1 produces statements. For 1, three
	// ALTER statements add blood_sugar, diastolic_pressure and systolic_pressure. Any other
	// oldVersion gives an empty list, so no schema change is issued.
	switch(oldVersion){
	case 1: {
	    result.add("ALTER TABLE ecg_record_info_table ADD COLUMN blood_sugar INTEGER");
	    result.add("ALTER TABLE ecg_record_info_table ADD COLUMN diastolic_pressure INTEGER");
	    result.add("ALTER TABLE ecg_record_info_table ADD COLUMN systolic_pressure INTEGER");
	    break;
	}
	}
	return result;
    }

    @Override
    public int getVersion(){
	return 23;
    }

    @Override
    public String[] getColumns(){
	return columns;
    }

    @Override
    public String getCreateSql(){
	return "CREATE TABLE ecg_record_info_table (_id INTEGER PRIMARY KEY,tid TEXT,local_user_id TEXT,create_time INTEGER,content_file_path INTEGER,avg_hr INTEGER,max_hr INTEGER,min_hr INTEGER,max_hr_index INTEGER,min_hr_index INTEGER,status INTEGER,total_time REAL,sample_rate INTEGER,is_flitter  INTEGER,memo TEXT,has_mdf_memo INTEGER,has_mdf_pctid INTEGER ,cache_path TEXT,base_line INTEGER,systolic_pressure INTEGER,diastolic_pressure INTEGER,blood_sugar REAL,lead_type INTEGER );";
    }
}
