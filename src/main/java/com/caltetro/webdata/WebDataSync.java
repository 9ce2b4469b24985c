package com.caltetro.webdata;

import android.content.Context;

import com.caltetro.data.local_web.type.WebDiagnosisType;
import com.caltetro.data.local_web.type.WebECGDataType;
import com.caltetro.data.local_web.type.WebUserDataType;
import com.caltetro.db.exception.DataNotFoundException;
import com.caltetro.db.exception.MultipleDataException;
import com.caltetro.localdata.facade.LocalDataFacade;
import com.caltetro.web.types.DownloadRecordResultType;

/**
 * interface for synchronizing web-data with the rest of the app
 **/
public class WebDataSync {

  /**
   * Looks up the ECG data for recordId, then the diagnosis keyed by that entry's webRecordId. A
   * not-found or multiple-match error from either lookup reaches the caller.
   */
  public static WebDiagnosisType fetchDiagnosis(Context context, String recordId)
          throws DataNotFoundException, MultipleDataException {
    WebECGDataType data = LocalDataFacade.getWebECGDataRepo(context).findByLocalRecordId(recordId);
    return LocalDataFacade.getWebDiagnosisRepo(context).findByRecordId(data.webRecordId);
  }

  public static WebECGDataType toEcgData(final DownloadRecordResultType download) {
    final WebECGDataType result = new WebECGDataType();
    result.localRecordId = download.tid;
    result.webRecordId = download.id;
    result.downloadPath = download.file;
    return result;
  }

  public static WebDiagnosisType toDiagnosis(final DownloadRecordResultType download) {
    final WebDiagnosisType result = new WebDiagnosisType();
    result.webRecordId = download.id;
    result.status = download.status;
    result.diagnosisReporterId = download.diagnosisId;
    // localFile is always null here because the download result carries no file.
    result.localFile = null;
    result.diagnosisDate = download.dateReport;
    result.diagnosisContent = download.report;
    return result;
  }

  /**
   * Removes the ECG data entry first and then its diagnosis. If no entry exists, the diagnosis is
   * left alone.
   */
  public static void deleteRecord(final Context context, final String recordId) {
    WebECGDataType data = null;
    try {
      data = LocalDataFacade.getWebECGDataRepo(context).findByLocalRecordId(recordId);
      LocalDataFacade.getWebECGDataRepo(context).delete(data);
    } catch(DataNotFoundException ex) {
      return;
    } catch (MultipleDataException e) {
      e.printStackTrace();
    }
    // This is reached with data null when find throws MultipleDataException. If only delete
    // throws, data is set and the diagnosis is still removed.
    if(data == null) {
      return;
    }

    try {
      final WebDiagnosisType diagnosis = LocalDataFacade.getWebDiagnosisRepo(context).findByRecordId(data.webRecordId);
      LocalDataFacade.getWebDiagnosisRepo(context).delete(diagnosis);
    } catch(DataNotFoundException ex) {
      // Ignore
    } catch (MultipleDataException e) {
      e.printStackTrace();
    }

  }

  /**
   * Both lookup errors are swallowed, so a missing user is not reported.
   */
  public static void deleteUser(Context context, String userId) {
    try {
      WebUserDataType userdata = LocalDataFacade.getWebUserDataRepo(context).findByLocalPatientId(userId);
      LocalDataFacade.getWebUserDataRepo(context).delete(userdata);
    } catch (DataNotFoundException ex) {
      // Ignore
    } catch (MultipleDataException ex) {}
  }

  public static Boolean recordExists(final Context context, final String recordId) {
    Boolean returnValue = false;
    try {
      LocalDataFacade.getWebECGDataRepo(context).findByLocalRecordId(recordId);
      returnValue = true;
    } catch (DataNotFoundException ex) {
      returnValue = false;
    } catch (MultipleDataException ex) {
      returnValue = true;
    }
    return returnValue;
  }
}
