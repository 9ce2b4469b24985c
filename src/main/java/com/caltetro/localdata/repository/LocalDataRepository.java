package com.caltetro.localdata.repository;

import com.caltetro.db.dao.BaseDao;
import com.caltetro.filemanager.base.LocalDataFileManager;
import com.caltetro.localdata.type.AbstructLocalDataType;
import com.caltetro.xml.error.SerializeException;

import java.io.FileNotFoundException;

/**
 * 本地端存储管理器。<br>
 * Local storage manager  
 * @param <DataType> 派生自AbstructLocalDataType的类型，具体由子类提供<br> 
 *                    It should be subclass of AbstructLocalDataType and provid by sub class
 */
public abstract class LocalDataRepository<DataType extends AbstructLocalDataType> {
    protected BaseDao<DataType> store;
    protected LocalDataFileManager<DataType> fileStore;
   
    /**
     * 构造一个本地端存储管理器。<br>
     * Construct local store manager 
     * 
     * @param store 参见BaseDao<DataType>。It is a instance of BaseDao<DataType>
     * @param fileStore 参见LocalDataFileManager<DataType>。It is a instance of LocalDataFileManager<DataType>
     */
    public LocalDataRepository(BaseDao<DataType> store, 
                               LocalDataFileManager<DataType> fileStore) {
        this.store = store;
        this.fileStore = fileStore;
    }

    /**
     * 获取数据库存储管理器。<br>
     * Get BaseDao instance
     *
     * @return 返回数据库存储管理器。<br>
     *         Return the BaseDao instance
     */
    public BaseDao<DataType> getStore() {
        return store;
    }
    
    /**
     * 添加一个本地存储实例。<br>
     * Add a local store instance
     * 
     * @param entity 待存储的实例。It is a instance need to store
     * @throws SerializeException XML序列化错误。Exception while xml serialization
     * @throws FileNotFoundException File not found exception
     */
    public void add(DataType entity) throws SerializeException, FileNotFoundException {
        // The database insert runs before the file write; if the write throws, the inserted row
        // stays.
        store.insert(entity);
        fileStore.write(entity);
    }

    /**
     * 获取本地文件存储器。<br>
     * Get LocalDataFileManager instance
     * 
     * @return 返回本地文件存储器。<br>
     *         Return LocalDataFileManager instance
     */
    public LocalDataFileManager<DataType> getFileStore() {
        return fileStore;
    }
    
    /**
     * 更新本地存储实例。<br>
     * Update a local store instance
     * 
     * @param entity 待更新的实例。It is a instance need to update
     * @throws SerializeException XML序列化错误。Exception while xml serialization
     * @throws FileNotFoundException File not found exception
     */
    public void update(DataType entity) throws SerializeException, FileNotFoundException {
        // Same order as add: the database is updated first, and a failed file write does not undo
        // it.
        store.update(entity);
        fileStore.write(entity);
    }
    
    /**
     * 删除本地存储实例。<br>
     * Delete a local store instance
     * 
     * @param entity 待删除的实例。It is a instance need to delete
     */
    public void delete(DataType entity) {
        // The database row is removed before fileStore.update runs; this method declares no
        // checked exceptions.
        store.delete(entity);
        fileStore.update(entity);
    }
}
