/*
 * Drives a file download and mirrors its progress in a non-cancelable progress dialog. start
 * queues the download and posts the show message. The callback turns success, progress and error
 * into messages 3, 2 and 4, which the handler applies on the thread that created the task. The
 * shared progress field filters repeated progress values.
 */
package com.caltetro.web;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.caltetro.myheart.R;
import com.caltetro.web.http.ApiRequest;

/**
 * Downloads a file through WebDownloader and shows progress in a dialog. Subclasses react in
 * onDownloadFinished.
 */
public abstract class DownloadTask {

	Context context;
	protected String remotePath;
	protected String localPath;
	private int progress = 0;
	protected ProgressDialog progressDialog;

	/**
	 * Codes: 1 shows the dialog at 0%, and 2 sets the percentage from arg1. 3 resets progress,
	 * dismisses the dialog and calls onDownloadFinished. 4 dismisses it and shows a failure toast.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String format = context.getString(R.string.downloading_file_fommat);
				progressDialog.setMessage(String.format(format, 0));
				progressDialog.setProgress(0);
				progressDialog.setCancelable(false);
				progressDialog.show();
				break;
			case 2:
				int progress = msg.arg1;
				String progressFormat = context.getString(R.string.downloading_file_fommat);
				progressDialog.setMessage(String.format(progressFormat, progress));
				progressDialog.setProgress(progress);
				break;
			case 3:
				DownloadTask.this.progress = 0;
				progressDialog.dismiss();
				DownloadTask.this.onDownloadFinished();
				break;
			case 4:
				progressDialog.dismiss();
				Toast.makeText(context, context.getString(R.string.download_fail), Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	protected abstract void onDownloadFinished();

	protected ApiRequest.Callback callback = new ApiRequest.Callback() {

		@Override
		public void onSuccess(String result) {
			// Reset here and again in message 3, so a later download's first values are not
			// filtered against old ones.
			progress = 0;
			handler.obtainMessage(3, result).sendToTarget();
		}

		@Override
		public void onProgress(int progress) {
			// Only changes are posted: reports of 5, 5, 6 send two updates.
			if (DownloadTask.this.progress != progress) {
				DownloadTask.this.progress = progress;
				handler.obtainMessage(2, progress, 0).sendToTarget();
			}
		}

		@Override
		public void onError(String errorCode) {
			handler.obtainMessage(4, errorCode).sendToTarget();
		}

		@Override
		public void onNotice(String notice) {
		}
	};

	public DownloadTask(Context context) {
		this.context = context;

		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(false);
	}

	public void start() {
		// remotePath and localPath must be set before start.
		WebDownloader.startFileDownload(remotePath, localPath, callback);

		handler.obtainMessage(1).sendToTarget();
	}

	public void setRemotePath(String remotePath) {
		this.remotePath = remotePath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}
}
