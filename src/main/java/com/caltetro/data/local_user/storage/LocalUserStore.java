/*
 * Specializes LocalDataRepository for LocalUserInfoType, passing the given DAO and file manager
 * straight to the base constructor and adding no behaviour.
 */
package com.caltetro.data.local_user.storage;

import com.caltetro.data.local_user.type.LocalUserInfoType;
import com.caltetro.localdata.repository.LocalDataRepository;
import com.caltetro.db.dao.BaseDao;
import com.caltetro.filemanager.base.LocalDataFileManager;

public class LocalUserStore extends LocalDataRepository<LocalUserInfoType>{

	public LocalUserStore(BaseDao<LocalUserInfoType> dao, LocalDataFileManager<LocalUserInfoType> fileStore){
		super (dao, fileStore);
	}
}
