/*
 * Builds the storage path of an ECG record's data file by asking a new EcgRecordStorage for its
 * DATA_FILE location.
 */
package com.caltetro.data.local_record.path;

import com.caltetro.data.local_record.storage.EcgRecordStorage;
import com.caltetro.data.local_record.type.EcgRecordInfoType;
import com.caltetro.filemanager.util.FileLocation;

public class EcgRecordFiles{

    public static String dataFilePath(EcgRecordInfoType r){
	return new EcgRecordStorage().buildFilePath(r, FileLocation.FileType.DATA_FILE);
    }
}
