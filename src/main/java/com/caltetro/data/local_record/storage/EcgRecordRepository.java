/*
 * Joins the record DAO and the record file storage into a LocalDataRepository for
 * EcgRecordInfoType, adding nothing of its own.
 */
package com.caltetro.data.local_record.storage;

import com.caltetro.data.local_record.type.EcgRecordInfoType;
import com.caltetro.localdata.repository.LocalDataRepository;

public class EcgRecordRepository extends LocalDataRepository<EcgRecordInfoType> {

    public EcgRecordRepository(EcgRecordDao dao, EcgRecordStorage fileManager) {
        super(dao, fileManager);
    }
}
