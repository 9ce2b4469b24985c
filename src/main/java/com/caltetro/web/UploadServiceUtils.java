/*
 * Uploads one local ECG record to the server using a shared pool of ten threads. uploadRecord
 * builds an UploadTask, attaches the result and progress listeners, and queues it. The task looks
 * up the web account linked to the record's local user, fills an upload request from the record's
 * fields and content file, and reports the server's result or any error through the listener.
 */
package com.caltetro.web;

import android.content.Context;

import com.caltetro.strings.StringUtils;
import com.caltetro.data.local_record.type.EcgRecordInfoType;
import com.caltetro.data.local_web.type.WebUserDataType;
import com.caltetro.db.exception.DataNotFoundException;
import com.caltetro.db.exception.MultipleDataException;
import com.caltetro.localdata.facade.LocalDataFacade;
import com.caltetro.myheart.AppConfig;
import com.caltetro.myheart.R;
import com.caltetro.navigation.BaseTask;
import com.caltetro.navigation.DateUtil;
import com.caltetro.upload.progress.ProgressHttpEntity;
import com.caltetro.web.api.ServerApi;
import com.caltetro.web.request.UploadEcgRequest;
import com.caltetro.web.types.UploadECGRecordResultType;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UploadServiceUtils {
	public static String logTag = "UploadServiceUtils";
	public static Boolean debugEnabled = AppConfig.DEBUG;

	/**
	 * Shared by all uploads: up to ten run at once, and further tasks wait in the pool's queue.
	 */
	static ExecutorService executor = Executors.newFixedThreadPool(10);

	public static interface UploadListener {
		void onUploaded(EcgRecordInfoType record,
				UploadECGRecordResultType result);

		void onError(String msg);
	}

	protected static class UploadTask extends BaseTask {
		EcgRecordInfoType record;
		UploadListener listener;
		Context context;
		/**
		 * Handed unchanged to the server call along with the request.
		 */
		ProgressHttpEntity.ProgressListener progressListener;

		public UploadTask(Context context, EcgRecordInfoType record) {
			this.context = context;
			this.record = record;
		}

		@Override
		protected void execute() {
			WebUserDataType user = null;
			UploadEcgRequest request = new UploadEcgRequest();
			try {
				// No matching user reports upload_no_user, multiple matches the lookup error. In
				// both cases nothing is uploaded.
				user = LocalDataFacade.getWebUserDataRepo(context).findByLocalPatientId(record.localUserId);
			} catch (DataNotFoundException e1) {
				if (listener != null) {
					listener.onError(context.getString(R.string.upload_no_user));
				}
			} catch (MultipleDataException e1) {
				if (listener != null) {
					listener.onError(e1.getMessage());
				}
			}
			// user stays null after either catch above, and that is what stops the task here.
			if (user == null) {
				return;
			}

			request.setUserId(user.webUserId);
			request.setPId(user.webPatientId);

			request.setTid(record.tid);
			request.setEcgDate(DateUtil.formatDateTime(context, record.createTime.longValue()));

			// totalTime is sent as Float.toString text, so 30.5 becomes "30.5".
			request.setTotalTime(Float.toString(record.totalTime));

			request.setDataFile(new File(record.contentFilePath));

			// The high and low heart rate dates reuse the record's creation time, formatted the
			// same way as the ECG date.
			request.setHighHrDate(DateUtil.formatDateTime(context, record.createTime.longValue()));
			request.setLowHrDate(DateUtil.formatDateTime(context, record.createTime.longValue()));

			request.setHighHr(record.maxHr);
			request.setAvgHr(record.avgHr);
			request.setLowHr(record.minHr);

			request.setBloodPressureSystolic(record.systolicPressure);
			request.setBloodPressureDiastolic(record.diastolicPressure);

			request.setBloodGlucose(Float.valueOf(record.bloodSugar));

			request.setLeadType(record.leadType);

			// The memo is set only when it is non-empty; otherwise the request keeps its default.
			if (StringUtils.isNotEmpty(record.memo)) {
				request.setMemo(record.memo);
			}

			UploadECGRecordResultType result = null;
			try {
				result = ServerApi.getInstance().uploadEcgRecord(context,
						request, progressListener);
				// A null result reaches neither callback. Any exception, including one thrown by
				// onUploaded itself, is caught below and reported through onError.
				if (result != null && listener != null) {
					listener.onUploaded(record, result);
				}
			} catch (Exception e) {
				if (listener != null) {
					listener.onError(e.getMessage());
				}
			}
		}

		public void setProgressListener(ProgressHttpEntity.ProgressListener progressListener) {
			this.progressListener = progressListener;
		}

		public void setListener(UploadListener listener) {
			this.listener = listener;
		}
	}

	/**
	 * Both listeners are set before the task is queued, so execute sees them when it runs.
	 */
	public static BaseTask uploadRecord(Context context,
			EcgRecordInfoType record, UploadListener listener,
			ProgressHttpEntity.ProgressListener progressListener) {
		UploadTask task = new UploadTask(context, record);
		task.setProgressListener(progressListener);
		task.setListener(listener);
		executor.execute(task);
		return task;
	}

}
