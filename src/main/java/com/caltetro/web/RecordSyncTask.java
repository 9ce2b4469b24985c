package com.caltetro.web;

import android.content.Context;

import com.caltetro.data.local_record.type.EcgRecordInfoType;
import com.caltetro.data.local_user.type.LocalUserInfoType;
import com.caltetro.navigation.ActivityLauncher;

/**
 * Downloads a record's content, then saves it and opens it through ActivityLauncher.
 */
public class RecordSyncTask extends DownloadTask {
	protected LocalUserInfoType user;
	protected EcgRecordInfoType record;

	@Override
	protected void onDownloadFinished() {
		// password here is the record file path that start() passed to setPassword.
		WebDownloader.saveRecordWithName(context, record, password);

		ActivityLauncher.startStaticScope(context, record, user, false);
	}

	public RecordSyncTask(Context context) {
		super(context);
	}

	@Override
	public void start() {
		// setRecord must be called before start(). The content goes in as the account and the file
		// path as the password.
		String account = WebDownloader.loadRecordContent(context, record);
		String password = WebDownloader.getRecordFilePath(record);
		setAccount(account);
		setPassword(password);
		super.start();
	}

	public void setRecord(EcgRecordInfoType record) {
		this.record = record;
	}

	public void setUser(LocalUserInfoType user) {
		this.user = user;
	}

}
