/*
 * Opens the local database file "ecgclient.db" at the version from DatabaseVersion and gives the
 * base helper the list of tables it holds.
 */
package com.caltetro.localdata.manager;

import android.content.Context;

import com.caltetro.data.local_record.table.EcgRecordInfoTable;
import com.caltetro.data.local_user.table.LocalUserInfoTable;
import com.caltetro.data.local_web.schema.DiagnosisTable;
import com.caltetro.data.local_web.schema.EcgDataTable;
import com.caltetro.data.local_web.schema.UserDataTable;
import com.caltetro.db.helper.BaseDatabaseHelper;
import com.caltetro.db.helper.DatabaseVersion;
import com.caltetro.db.table.BaseTable;

import java.util.ArrayList;

/**
 * 本地数据库辅助类。
 */

public class DatabaseHelper extends BaseDatabaseHelper {

    public DatabaseHelper(Context context) {
        super(context, "ecgclient.db", DatabaseVersion.getVersion());
    }

    /**
     * 获取所有数据库表对象
     * @return
     */
    @Override
    public ArrayList<BaseTable> getTables() {
        // A new list of the five table objects is built on every call, always in this order.
        ArrayList<BaseTable> tables = new ArrayList<BaseTable>();
        tables.add(new LocalUserInfoTable());
        tables.add(new EcgRecordInfoTable());
        tables.add(new UserDataTable());
        tables.add(new EcgDataTable());
        tables.add(new DiagnosisTable());
        return tables;
    }

}
