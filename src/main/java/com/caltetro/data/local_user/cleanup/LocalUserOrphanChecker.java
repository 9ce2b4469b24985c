/*
 * Decides, for each user record the LocalDataScanner base loads from a file, whether to import it,
 * by looking the record's id up in the store reached through the inherited repository field;
 * onFileLoaded does nothing.
 */
package com.caltetro.data.local_user.cleanup;

import com.caltetro.localdata.scanner.LocalDataScanner;
import com.caltetro.data.local_user.storage.LocalUserStore;
import com.caltetro.data.local_user.type.LocalUserInfoType;
import com.caltetro.db.exception.DataNotFoundException;
import com.caltetro.db.exception.MultipleDataException;

import java.io.File;

/**
 * 用户信息检测数据清除工
 */
public class LocalUserOrphanChecker extends LocalDataScanner<LocalUserInfoType> {

    public LocalUserOrphanChecker(LocalUserStore repository) {
        super(repository);
    }

    @Override
    protected void onFileLoaded(File file, LocalUserInfoType entity) {
    }

    @Override
    protected boolean shouldImport(LocalUserInfoType entity) {
        try {
            // A record is imported only when no stored user has its id, either as a null result or
            // as DataNotFoundException; one match or several matches both skip it.
            LocalUserInfoType localUserInfo = repository.getStore().findByKey(entity.id);
            if (localUserInfo == null) {
                return true;
            }
        } catch (DataNotFoundException e) {
            return true;
        } catch (MultipleDataException e) {
            return false;
        }

        return false;
    }
}
