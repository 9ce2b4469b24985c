/*
 * Decides which ECG records found in local files go into the record repository. A record loaded
 * from a file gets status 0 and a content path ending in .hkd. It is imported only when no stored
 * record has its tid.
 */
package com.caltetro.data.local_record.cache;

import com.caltetro.data.local_record.storage.EcgRecordRepository;
import com.caltetro.data.local_record.type.EcgRecordInfoType;
import com.caltetro.localdata.scanner.LocalDataScanner;
import com.caltetro.db.exception.DataNotFoundException;
import com.caltetro.db.exception.MultipleDataException;
import com.caltetro.filemanager.util.FileUtils;

import java.io.File;

public class EcgRecordScanner extends LocalDataScanner<EcgRecordInfoType>{

	public EcgRecordScanner(EcgRecordRepository repository){
		super(repository);
	}

	@Override
	protected void onFileLoaded(File file, EcgRecordInfoType recordInfo){
		recordInfo.status = 0;
		recordInfo.contentFilePath = FileUtils.replaceExtension(file, ".hkd");
	}

	@Override
	protected boolean shouldImport(EcgRecordInfoType recordInfo){
		try{
			// A null result and DataNotFoundException both mean no stored record has this tid, so
			// the record is imported.
			EcgRecordInfoType existing = repository.getStore().findByKey(recordInfo.tid);
			return existing == null;
		}catch(DataNotFoundException e){
			return true;
		}catch(MultipleDataException e){
			// several stored records share this tid: not imported
		}
		// Reached only after MultipleDataException: a tid shared by several stored records is
		// never imported.
		return false;
	}
}
