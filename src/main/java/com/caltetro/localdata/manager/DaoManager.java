/*
 * Owns the access objects for the local database tables, all created over one shared writable
 * database from DatabaseProvider. The DAOs sit in a list at fixed positions and each getter casts
 * the entry at its own index, so the order in initDaos and the getter indexes must stay in step.
 */
package com.caltetro.localdata.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.caltetro.data.local_record.storage.EcgRecordDao;
import com.caltetro.data.local_user.storage.LocalUserDao;
import com.caltetro.data.local_web.dao.WebDiagnosisDao;
import com.caltetro.data.local_web.dao.WebECGDataDao;
import com.caltetro.data.local_web.dao.WebUserDataDao;
import com.caltetro.db.dao.BaseDao;
import com.caltetro.db.exception.NotInitializedException;

import java.util.ArrayList;

public class DaoManager {

	// 数据库访问对象的集合
	private ArrayList<BaseDao> daos;


	public DaoManager(Context context) {
		initialize(context);
	}

	/**
	 * The constructor fills daos, so this throws only if the list was never built.
	 */
	protected void checkInitialized() throws NotInitializedException {
		if (daos == null) {
			throw new NotInitializedException();
		}
	}

	/**
	 * 初始化
	 * @param context
	 */
	public void initialize(Context context) {
		SQLiteDatabase database = DatabaseProvider.getDatabase(context);
		initDaos(database);
	}

	/**
	 * 构造数据库访问对象
	 * @param database
	 */
	protected void initDaos(SQLiteDatabase database) {
		// The null check makes this run once per manager; calling initialize again still fetches
		// the database but keeps the existing DAOs.
		if (daos == null) {
			daos = new ArrayList<BaseDao>();
			daos.add(0,new LocalUserDao(database));
			daos.add(1,new EcgRecordDao(database));
			daos.add(2,new WebUserDataDao(database));
			daos.add(3,new WebDiagnosisDao(database));
			daos.add(4,new WebECGDataDao(database));
		}
	}


	/**
	 * 获取 LocalUserDao 对象
	 * @return
	 * @throws NotInitializedException
	 */
	public LocalUserDao getUserDao() throws NotInitializedException {
		checkInitialized();
		// Index 0 holds the LocalUserDao added first in initDaos; if the order changed, this cast
		// would throw ClassCastException.
		return (LocalUserDao) daos.get(0);
	}

	/**
	 * 获取 EcgRecordDao 对象
	 * @return
	 * @throws NotInitializedException
	 */
	public EcgRecordDao getRecordDao() throws NotInitializedException {
		checkInitialized();
		return (EcgRecordDao) daos.get(1);
	}

	/**
	 * 获取 WebUserDataDao 对象
	 * @return
	 * @throws NotInitializedException
	 */
	public WebUserDataDao getWebUserDataDao() throws NotInitializedException {
		checkInitialized();
		return (WebUserDataDao ) daos.get(2);
	}

	/**
	 * 获取 WebDiagnosisDao 对象
	 * @return
	 * @throws NotInitializedException
	 */
	public WebDiagnosisDao getWebDiagnosisDao() throws NotInitializedException {
		checkInitialized();
		return (WebDiagnosisDao) daos.get(3);
	}

	/**
	 * 获取 WebECGDataDao 对象
	 * @return
	 * @throws NotInitializedException
	 */
	public WebECGDataDao getWebECGDataDao() throws NotInitializedException {
		checkInitialized();
		return (WebECGDataDao) daos.get(4);
	}

}
