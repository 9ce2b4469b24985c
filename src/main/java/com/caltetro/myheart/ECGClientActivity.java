/*
 * Runs the start-up screen: once permissions are granted it initialises local data, shows the
 * loading layout, makes sure the notification channel exists and, on first use, shows the protocol
 * dialog, then starts a load task. Two flags shared by the listeners decide when to move on to the
 * main table. loadCallback sets delayElapsed after a three-second wait and opens the main table at
 * once unless it is still first use. agreeListener sets protocolAgreed and opens it only if the
 * wait has already elapsed. Dismissing the dialog without agreeing closes the activity.
 */
package com.caltetro.myheart;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

import com.caltetro.db.exception.NotInitializedException;
import com.caltetro.filemanager.exception.FileManagerNotInitializedException;
import com.caltetro.localdata.facade.LocalDataFacade;
import com.caltetro.navigation.ActivityLauncher;
import com.caltetro.navigation.PermissionUtil;
import com.caltetro.navigation.TaskExecutor;
import com.caltetro.setup.SetupHelper;

public class ECGClientActivity extends BaseActivity {

	protected final int mode = 1;

	protected boolean delayElapsed = false;
	protected boolean protocolAgreed = false;

	protected TaskExecutor.Callback loadCallback = new TaskExecutor.Callback() {

		@Override
		public void onDone() {
			try {
				// Blocks the thread that calls onDone for 3000 ms before the flag is set; an
				// interrupt only cuts the wait short, and the flag is still set.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			delayElapsed = true;
			// During first use, navigation is left to agreeListener, which runs it once the user
			// agrees.
			if (!SetupHelper.isFirstUse(ECGClientActivity.this)) {
				ActivityLauncher.startMainTable(ECGClientActivity.this);
				ECGClientActivity.this.finish();
			}
		}
	};
	/**
	 * Also runs after the disagree button and after any other dismissal such as a cancel, so every
	 * way out of the dialog without agreeing closes this screen.
	 */
	DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			if (!protocolAgreed) {
				ECGClientActivity.this.finish();
			}
		}
	};
	DialogInterface.OnClickListener agreeListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Set before dismiss(), because dismissing triggers dismissListener, which would
			// otherwise still see false and finish the activity.
			protocolAgreed = true;
			dialog.dismiss();
			SetupHelper.markFirstUse(ECGClientActivity.this);
			// If the wait is still running, loadCallback makes the move instead once it ends, as
			// long as isFirstUse then reports false.
			if (delayElapsed) {
				ActivityLauncher.startMainTable(ECGClientActivity.this);
				ECGClientActivity.this.finish();
			}
		}
	};
	DialogInterface.OnClickListener disagreeListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};

	protected void startLoading() {
		// Failures of either initialisation are only printed; the layout, dialog and task start
		// anyway.
		try {
			LocalDataFacade.initialize(this);
		} catch (NotInitializedException e) {
			e.printStackTrace();
		} catch (FileManagerNotInitializedException e) {
			e.printStackTrace();
		}
		setContentView(R.layout.welcome_loading_layout);

		checkAgreement();

		TaskExecutor.startTask(this, loadCallback);
	}

	protected void checkAgreement() {
		// The channel is made on every start (creating it again changes nothing), so it exists
		// also when first use was marked before the system had channels.
		createNotificationChannel();
		if (SetupHelper.isFirstUse(this)) {
			showProtocolDialog();
		}
	}

	@SuppressLint("WrongConstant")
	protected void createNotificationChannel() {
		// NotificationChannel exists only from API 26; older systems post notifications without a
		// channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			String channelId = getResources().getString(R.string.channel_id);
			String channelName = getResources().getString(R.string.app_name);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
			channel.setDescription(channelName);
			// A null sound makes notifications posted to this channel silent.
			channel.setSound(null, null);
			notificationManager.createNotificationChannel(channel);
		}
	}

	@SuppressLint("NewApi")
	protected void showProtocolDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.setup_protocal_title);
		builder.setMessage(SetupHelper.readProtocol(this));
		builder.setPositiveButton(getResources().getString(R.string.agree_protocal), agreeListener);
		builder.setNegativeButton(getString(R.string.disagree_protocal), disagreeListener);
		builder.setOnDismissListener(dismissListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	/**
	 * Left empty so the back key cannot leave the start-up screen; before agreeing, the only way
	 * out is dismissing the dialog.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String[] permissions = { Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION };
		// Loading starts here only when requestPermissions returns true; otherwise it waits for
		// onRequestPermissionsResult under request code 1.
		if (PermissionUtil.requestPermissions(this, permissions, 1)) {
			startLoading();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// If any permission is denied, startLoading never runs, so no layout is set and no loading
		// begins; only the denial messages are shown.
		if (PermissionUtil.allGranted(grantResults)) {
			startLoading();
		} else {
			PermissionUtil.showDeniedMessages(this, permissions);
		}
	}

}
