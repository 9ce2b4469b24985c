/*
 * Downloads the content file of one ECG record and, when the download ends, saves the record with
 * its local path and opens a view of it for the given user. start() derives both paths from the
 * record, and onDownloadFinished needs the user, so both setters belong before start().
 */
package com.caltetro.web;

import android.content.Context;

import com.caltetro.data.local_record.type.EcgRecordInfoType;
import com.caltetro.data.local_user.type.LocalUserInfoType;
import com.caltetro.navigation.ActivityLauncher;

public class RecordSyncTask extends DownloadTask {
	protected LocalUserInfoType user;
	protected EcgRecordInfoType record;

	@Override
	protected void onDownloadFinished() {
		WebDownloader.saveRecordWithName(context, record, localPath);

		ActivityLauncher.startStaticScope(context, record, user, false);
	}

	public RecordSyncTask(Context context) {
		super(context);
	}

	@Override
	public void start() {
		// setRecord must be called before start().
		setRemotePath(WebDownloader.loadRecordContent(context, record));
		setLocalPath(WebDownloader.getRecordFilePath(record));
		super.start();
	}

	public void setRecord(EcgRecordInfoType record) {
		this.record = record;
	}

	public void setUser(LocalUserInfoType user) {
		this.user = user;
	}

}
