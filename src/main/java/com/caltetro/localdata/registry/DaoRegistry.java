/*
 * Holds the file-based data managers for ECG records and local users in a list at fixed positions;
 * the constructor fills it, and each getter casts the entry at its own index.
 */
package com.caltetro.localdata.registry;

import com.caltetro.data.local_record.storage.EcgRecordStorage;
import com.caltetro.data.local_user.storage.LocalUserFileStore;
import com.caltetro.filemanager.exception.FileManagerNotInitializedException;
import com.caltetro.filemanager.base.LocalDataFileManager;

import java.util.ArrayList;

/**
 * 本地数据文件访问对象集合
 */

public class DaoRegistry {

    /** 数据文件文件访问对象集合 */
    protected ArrayList<LocalDataFileManager> daos;

    public DaoRegistry() {
        initialize();
    }

    /**
     * 初始化
     */
    public void initialize() {
        populateDaos();
    }

    /**
     * 构造 EcgRecordStorage LocalUserFileStore 数据文件访问对象
     */
    protected void populateDaos() {
        // Runs once per registry: record storage goes at index 0 and the user file store at index
        // 1, matching the getters below, which are declared in the other order.
        if (daos == null) {
            daos = new ArrayList<LocalDataFileManager>();
            daos.add(0, new EcgRecordStorage());
            daos.add(1, new LocalUserFileStore());
        }
    }
    protected void checkInitialized() throws FileManagerNotInitializedException {
        // The constructor fills daos, so this throws only if populateDaos never ran.
        if (daos == null) {
            throw new FileManagerNotInitializedException();
        }
    }
    /**
     * 本地用户数据文件管理器对象
     * @return
     */
    public LocalUserFileStore getUserDao() throws FileManagerNotInitializedException {
        checkInitialized();
        return (LocalUserFileStore) daos.get(1);
    }

    /**
     * 本地记录数据文件管理器对象
     * @return
     */
    public EcgRecordStorage getRecordDao() throws FileManagerNotInitializedException {
        checkInitialized();
        return (EcgRecordStorage) daos.get(0);
    }
}
