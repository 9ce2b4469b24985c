package com.caltetro.realtime;

import android.content.Context;

import com.app.user.local.store.DefaultUserIdStore;
import com.caltetro.data.local_record.path.EcgRecordFiles;
import com.caltetro.data.local_record.type.EcgRecordInfoType;
import com.caltetro.filemanager.util.FileLocation;
import com.caltetro.filemanager.util.FileUtils;
import com.caltetro.jni.HKECGProtocalUtils;
import com.caltetro.localdata.facade.LocalDataFacade;
import com.caltetro.prefs.SharedPrefsProvider;
import com.caltetro.xml.error.SerializeException;

import java.io.FileNotFoundException;

/**
 * Record session that creates a new record and its data file storer on creation
 */
public class ScopeRecordSession{

	protected Context context;
  protected HKECGProtocalUtils.EcgStorerHandle storerHandle;
  protected EcgRecordInfoType recordInfo = null;
  protected boolean storerClosed = false;

  /**
   * The constructor creates a new record and opens its storer. Every session therefore creates a
   * record even if it is never saved.
   */
  public ScopeRecordSession(final Context context) {
    this.context = context;
    setupRecord();
  }

  protected void setupRecord() {
    recordInfo = LocalDataFacade.getRecordRepo(context).createRecord();
    recordInfo.totalTime = 0.0f;
    recordInfo.localUserId = DefaultUserIdStore.getDefaultUserId(SharedPrefsProvider.getPrefs(context));//login userID
    // The data directory must exist before the storer opens a file inside it.
    FileUtils.ensureDirectory(FileLocation.getDirectory(FileLocation.FileType.DATA_FILE));
    // The path is derived from the record, so it must come after createRecord.
    recordInfo.contentFilePath = EcgRecordFiles.dataFilePath(recordInfo);
    storerHandle = HKECGProtocalUtils.initFileStorer(recordInfo.contentFilePath);
  }

  /**
   * Writes the packet to this session's storer.
   */
  public void writePacket(final HKECGProtocalUtils.EcgParsedPacketHandle packetHandle) {
    HKECGProtocalUtils.writeDataToStorer(storerHandle, packetHandle);
  }

  /**
   * Save errors are printed, and false tells the caller that the record was not stored.
   */
  public boolean saveRecord(){
    try {
      LocalDataFacade.getRecordRepo(context).save(recordInfo);
      return true;
    } catch(FileNotFoundException ex) {
      ex.printStackTrace();
    } catch (SerializeException e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * The storerClosed flag limits closeStorerFile to one call per session. Later calls do nothing.
   */
  public void closeStorer(){
    if(!storerClosed) {
      HKECGProtocalUtils.closeStorerFile(storerHandle);
      storerClosed = true;
    }
  }

  public EcgRecordInfoType getRecordInfo(){
    return recordInfo;
  }
}
