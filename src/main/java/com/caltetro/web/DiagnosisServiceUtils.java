package com.caltetro.web;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.caltetro.data.local_record.type.EcgRecordInfoType;
import com.caltetro.data.local_web.type.WebDiagnosisType;
import com.caltetro.data.local_web.type.WebECGDataType;
import com.caltetro.data.local_web.type.WebUserDataType;
import com.caltetro.db.exception.DataNotFoundException;
import com.caltetro.db.exception.MultipleDataException;
import com.caltetro.localdata.facade.LocalDataFacade;
import com.caltetro.myheart.AppConfig;
import com.caltetro.navigation.BaseTask;
import com.caltetro.web.api.ServerApi;
import com.caltetro.web.exception.NetworkException;
import com.caltetro.web.exception.ServerException;
import com.caltetro.web.request.DownloadListRequest;
import com.caltetro.web.request.DownloadRequest;
import com.caltetro.web.types.DownloadRecordListResultType;
import com.caltetro.web.types.DownloadRecordResultType;
import com.caltetro.webdata.WebDataSync;
import com.caltetro.xml.error.SerializeException;

import java.io.FileNotFoundException;
import java.text.ParseException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Static helpers that run diagnosis syncs on a shared pool of 10 threads. Every listener callback
 * runs on a pool thread.
 */
public class DiagnosisServiceUtils {
	public static String logTag = "DiagnosisServiceUtils";
	public static Boolean debugEnabled = AppConfig.DEBUG;
	// thread pool
	static ExecutorService executor = Executors.newFixedThreadPool(10);

	public static interface DiagnosisListener {
		/**
		 * listen success
		 * 
		 * @param newRecords
		 *            record count of diagnosis updated
		 * @param account
		 *            web account
		 */
		void onSuccess(int newRecords, String account);

		/**
		 * get error info
		 * 
		 * @param msg
		 */
		void onError(String msg);
	}

	/**
	 * Runs one sync round. Only ServerException and NetworkException reach onError; any other
	 * exception leaves execute() unreported.
	 */
	protected static class DiagnosisOnceTask extends BaseTask {
		protected String userId;
		protected DiagnosisListener listener;

		public DiagnosisOnceTask(Context context, String userId, DiagnosisListener listener) {
			this.userId = userId;
			this.listener = listener;

			this.context = context;
		}

		@Override
		protected void execute() {
			try {
				int newRecords = syncDownloadedRecords(context, userId);
				if (listener != null) {
					listener.onSuccess(newRecords, userId);
				}
			} catch (ServerException e) {
				if (listener != null) {
					listener.onError(e.getMessage());
				}
			} catch (NetworkException e) {
				if (listener != null) {
					listener.onError(e.getMessage());
				}
			}
		}
	}

	public static BaseTask startListeningOnce(Context context, String userId, DiagnosisListener listener) {
		BaseTask task = new DiagnosisOnceTask(context, userId, listener);
		executor.execute(task);
		return task;
	}

	/**
	 * Returns the task as BaseTask. Callers must cast it to DiagnosisListenTask to call
	 * setPaused() or stop().
	 */
	public static BaseTask startAutoListen(Context context, String userId, DiagnosisListener listener) {
		DiagnosisListenTask task = new DiagnosisListenTask(context, userId, listener);
		executor.execute(task);
		return task;
	}

	/**
	 * broadcasts a request to stop the auto listening (stop does not mean
	 * pause, the listening will end)
	 * 
	 * @param context
	 */
	public static void stopAutoListen(Context context) {
		// Sending this broadcast does not change any DiagnosisListenTask by itself. The loop only
		// ends when something calls stop() on the task.
		Intent intent = new Intent("com.caltetro.action.stop_auto_listen");
		context.sendBroadcast(intent);
	}

	/**
	 * broadcasts a listen request for every web user stored in the local db.
	 * 
	 * @param context
	 */
	public static void notifyNewDiagnosis(Context context) {
		// Sends one broadcast per cached web user. With no users, nothing is sent.
		for (WebUserDataType user : LocalDataFacade.getWebUserDataRepo(context).listAll()) {
			Intent intent = new Intent("com.caltetro.action.new_diagnosis_listen");
			intent.putExtra("user_id", user.webUserId);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * 
	 * polls the server for diagnosis updates of a web account and stores them
	 * in the local db.
	 * <p>
	 * after each round, listener.onSuccess gets the count of newly completed
	 * diagnoses; while paused, no request is made.
	 * </p>
	 * 
	 */

	public static class DiagnosisListenTask extends BaseTask {

		/**
		 * 10 * 60 * 1000 = 600000 ms, or 10 minutes. The finally block sleeps this long after
		 * every round, whether the round succeeded or failed.
		 */
		protected int roundIntervalMs = 10 * 60 * 1000;
		/**
		 * While paused, a round sleeps 10 s here and then 10 min in finally, so a paused loop
		 * wakes about every 10 min 10 s.
		 */
		protected int pausedSleepMs = 10 * 1000;
		protected String userId;
		protected DiagnosisListener listener;
		protected volatile Boolean running = true;
		protected volatile Boolean paused = false;

		public DiagnosisListenTask(Context context, String userId, DiagnosisListener listener) {
			this.userId = userId;
			this.listener = listener;
			this.context = context;
		}

		@Override
		protected void execute() {

			// running is checked only at the top of a round. After stop(), up to one full round
			// plus its 10 minute sleep can still pass.
			while (running) {
				try {
					if (paused) {
						Thread.sleep(pausedSleepMs);
					} else {
						int newRecords = syncDownloadedRecords(context, userId);
						if (listener != null) {
							listener.onSuccess(newRecords, userId);
						}
					}
				} catch (ServerException e) {
					if (listener != null) {
						listener.onError(e.getMessage());
					}
				} catch (NetworkException e) {
					if (listener != null) {
						listener.onError(e.getMessage());
					}
				} catch (InterruptedException e) {

				} finally {

					try {
						// An interrupt during this sleep is passed to onError and the loop keeps
						// going. It does not end the task.
						Thread.sleep(roundIntervalMs);
					} catch (InterruptedException e) {
						if (listener != null) {
							listener.onError(e.getMessage());
						}
					}

				}
			}
		}

		/**
		 * Takes effect at the next round, after the current sleep ends.
		 */
		public void setPaused(Boolean paused) {
			this.paused = paused;
		}

		public void stop() {
			running = false;
		}
	}

	/**
	 * sync a web account.
	 * <p>
	 * fetch the diagnosis records of the account from server, then create or
	 * update the local records
	 * </p>
	 * 
	 * @param userId
	 * @return count of records whose diagnosis newly reached state 3
	 */

	protected static int syncDownloadedRecords(Context context, String userId) {
		// Makes one list request plus one request per record. A Server or NetworkException from
		// either request aborts the remaining records, but records already saved stay saved.
		int newRecords = 0;

		DownloadListRequest request = new DownloadListRequest();
		request.setUserId(userId);
		DownloadRecordListResultType result = ServerApi.getInstance().getDownloadRecordList(context, request);
		// A null list means no records, so the method returns 0.
		if (result.records != null) {
			for (DownloadRecordListResultType.RecordInfo recordItem : result.records) {
				if (recordItem != null) {
					// fetch the full record
					DownloadRequest getRequest = new DownloadRequest();
					getRequest.setUserId(userId);
					getRequest.setRecordId(recordItem.recordId);
					DownloadRecordResultType download = ServerApi.getInstance().getDownloadRecord(context, getRequest);

					// run before update
					int oldDiag = -1;
					try {
						// This must run before the diagnosis upsert below. Otherwise the new state would
						// be compared with itself and nothing would ever be counted.
						oldDiag = WebDataSync.fetchDiagnosis(context, download.tid).status;
					} catch (DataNotFoundException e1) {
					} catch (MultipleDataException e1) {
					}

					// add or update remote data
					WebECGDataType ecgData = WebDataSync.toEcgData(download);
					WebDiagnosisType diagnosis = WebDataSync.toDiagnosis(download);
					try {
						// A MultipleDataException is only printed. If the ECG data upsert throws,
						// the diagnosis upsert is skipped, but the counting and record update below still
						// run.
						LocalDataFacade.getWebECGDataRepo(context).upsert(ecgData);
						LocalDataFacade.getWebDiagnosisRepo(context).upsert(diagnosis);
					} catch (MultipleDataException e) {
						e.printStackTrace();
					}

					// compare with old one; only a change to state 3 is counted
					if (oldDiag != download.status) {
						if (download.status == 3) {
							newRecords++;
							if (debugEnabled) {
								Log.d(logTag, "update tid = " + download.tid);
							}
						}
					}

					// update local db record file
					try {
						try {
							// An existing local record gets the new state whatever it is. A
							// missing one is inserted only once the state is 3 and its date parses.
							EcgRecordInfoType old = LocalDataFacade.getRecordRepo(context).findRecord(download.tid);
							old.status = download.status;
							LocalDataFacade.getRecordRepo(context).update(old);
						} catch (DataNotFoundException e) {

							if (download.status == 3) {
								EcgRecordInfoType record = buildRecordInfo(context, download);
								if (record != null)
									LocalDataFacade.getRecordRepo(context).save(record);

							}

						} catch (MultipleDataException e) {
							e.printStackTrace();
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (SerializeException e) {
						e.printStackTrace();
					}

				}
			}
		}

		return newRecords;
	}

	/**
	 * convert a {@link DownloadRecordResultType} to {@link EcgRecordInfoType},
	 * and connect that to a local user
	 * 
	 * @param context
	 * @param result
	 * @return
	 */
	protected static EcgRecordInfoType buildRecordInfo(Context context, DownloadRecordResultType result) {
		// Returns null if convertRecord throws ParseException. If the local user lookup fails, it
		// returns the converted record with localUserId still the web pid.
		EcgRecordInfoType record = null;
		try {
			record = WebDownloader.convertRecord(context, result);
			record.localUserId = LocalDataFacade.getWebUserDataRepo(context).localPatientIdOf(result.pid);
		} catch (ParseException e1) {
			// shit date
			e1.printStackTrace();
		} catch (DataNotFoundException e) {
			e.printStackTrace();
		} catch (MultipleDataException e) {
			e.printStackTrace();
		}
		return record;
	}
}
