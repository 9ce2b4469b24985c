/*
 * Holds diagnosis listen tasks in listenersByUser, keyed by user id. The receiver starts a task on
 * new_diagnosis_listen and stops them all on stop_auto_listen. The binder pauses or resumes each
 * stored task or asks for a one-off update. Stored and one-off tasks report to the same callback.
 * onDestroy unregisters the receiver and stops and forgets all stored tasks.
 */
package com.caltetro.myheart;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.caltetro.navigation.BaseTask;
import com.caltetro.web.DiagnosisServiceUtils;

import java.util.HashMap;

/**
 * Keeps one diagnosis listen task per user, driven by broadcasts and ServiceBinder. Results are
 * rebroadcast only to this package.
 */
public class ECGWebBackgroundService extends Service {
	public static String serviceName = "ECGWebBackgroundService";

	public static Boolean debugFlag = AppConfig.DEBUG;

	Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			default:
				break;
			}
		}
	};

	BroadcastReceiver actionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The user id comes from the user_id extra; a repeat for a user who already has a task
			// is ignored by startListening.
			if ("com.caltetro.action.new_diagnosis_listen".equals(action)) {
				// register listen
				String userId = intent.getExtras().getString("user_id");
				startListening(userId);
			} else if ("com.caltetro.action.stop_auto_listen".equals(action)) {
				stopAllListening();
			}
		}
	};

	/**
	 * Declared with BaseTask values, but every entry is put by startListening as a
	 * DiagnosisListenTask, which the casts elsewhere rely on.
	 */
	HashMap<String, BaseTask> listenersByUser = new HashMap<String, BaseTask>();

	public class ServiceBinder extends Binder {

		/**
		 * The argument goes straight to setPaused on each stored task; tasks started later are not
		 * affected.
		 */
		public void setEcgRunning(Boolean paused) {
			if (listenersByUser == null) {
				return;
			}
			for (String id : listenersByUser.keySet()) {
				DiagnosisServiceUtils.DiagnosisListenTask task = (DiagnosisServiceUtils.DiagnosisListenTask) listenersByUser
						.get(id);
				task.setPaused(paused);
			}
		}

		/**
		 * The one-off task is not stored, so stopAllListening does not reach it; its result still
		 * arrives through callback.
		 */
		public void updateDiagnosis(String userId) {
			DiagnosisServiceUtils.startListeningOnce(ECGWebBackgroundService.this, userId, callback);
		}
	}

	public void stopAllListening() {
		for (String id : listenersByUser.keySet()) {
			DiagnosisServiceUtils.DiagnosisListenTask task = (DiagnosisServiceUtils.DiagnosisListenTask) listenersByUser
					.get(id);
			task.stop();
		}

		// Clearing after stopping lets a later new_diagnosis_listen for the same user start a
		// fresh task.
		listenersByUser.clear();
	}

	public void startListening(String userId) {
		if (listenersByUser.containsKey(userId)) {
			return;
		}

		DiagnosisServiceUtils.DiagnosisListenTask task = (DiagnosisServiceUtils.DiagnosisListenTask) DiagnosisServiceUtils
				.startAutoListen(this, userId, callback);

		listenersByUser.put(userId, task);
	}

	ServiceBinder binder = new ServiceBinder();

	DiagnosisServiceUtils.DiagnosisListener callback = new DiagnosisServiceUtils.DiagnosisListener() {

		@Override
		public void onSuccess(int updateNum, String userId) {
			Intent intent = new Intent("com.caltetro.action.diagnosis_updated");
			// setPackage limits delivery to receivers in this app; the broadcast carries the user
			// id and the update count.
			intent.setPackage(getPackageName());
			intent.putExtra("user_id", userId);
			intent.putExtra("extra_update_num", updateNum);
			sendBroadcast(intent);
		}

		@Override
		public void onError(String message) {
			// Error broadcasts carry only the message and no user id.
			Intent intent = new Intent("com.caltetro.action.get_diagnosis_fail");
			intent.setPackage(getPackageName());
			intent.putExtra("extra_update_error", message);
			sendBroadcast(intent);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		IntentFilter serviceFilter = new IntentFilter();
		serviceFilter.addAction("com.caltetro.action.new_diagnosis_listen");
		serviceFilter.addAction("com.caltetro.action.stop_auto_listen");
		// From API 33 a runtime receiver must say whether it is exported; RECEIVER_NOT_EXPORTED
		// keeps other apps' broadcasts from reaching it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(actionReceiver, serviceFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(actionReceiver, serviceFilter);
		}

		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Removes any foreground notification before the receiver is unregistered and all stored
		// tasks are stopped.
		stopForeground(true);
		unregisterReceiver(actionReceiver);
		stopAllListening();
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

}
