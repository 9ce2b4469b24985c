/*
 * Screen that uploads one ECG record passed in the launching intent and shows upload progress.
 * startUpload passes the record to UploadServiceUtils with uploadCallback and progressCallback,
 * and those callbacks post numbered messages to handler, which updates the status, percentage and
 * error tip. On success the returned web id is linked to the local record, the record status
 * becomes 1, a success broadcast is sent and the activity finishes. On failure a failure broadcast
 * is sent and the uploading flag is cleared. Back does nothing while an upload is running.
 */
package com.caltetro.myheart;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caltetro.data.local_record.type.EcgRecordInfoType;
import com.caltetro.data.local_web.type.WebECGDataType;
import com.caltetro.localdata.facade.LocalDataFacade;
import com.caltetro.upload.progress.ProgressHttpEntity;
import com.caltetro.web.UploadServiceUtils;
import com.caltetro.web.types.UploadECGRecordResultType;
import com.caltetro.xml.error.SerializeException;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;

public class UploadECGRecordActivity extends Activity {

    ProgressBar progressBar;

    TextView statusText;
    TextView progressText;

    TextView infoText;
    TextView tipText;

    Button confirmButton;

    EcgRecordInfoType record;

    /**
     * Last percentage posted. It starts at -1 so that the first progress value, even 0, is always
     * sent.
     */
    int lastProgress = -1;
    /**
     * Blocks a second upload and the back key. startUpload sets it, only error message 2 clears
     * it, and it stays true when success finishes the activity.
     */
    Boolean uploading = false;
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Codes: 1 start, 2 error with the text in obj, 3 success (finishes the activity), 4
            // progress percentage in arg1.
            switch (msg.what) {
                case 1:
                    statusText.setText(R.string.upload_start);
                    break;
                case 2:
                    statusText.setText(R.string.upload_error);

                    tipText.setVisibility(View.VISIBLE);
                    tipText.setText((String) msg.obj);

                    uploading = false;
                    break;
                case 3:

                    statusText.setText(R.string.upload_succ);

                    UploadECGRecordActivity.this.finish();

                    break;
                case 4:
                    progressBar.setProgress(msg.arg1);

                    progressText.setText(Integer.toString(msg.arg1) + "%");
                    break;

            }
        }
    };


    UploadServiceUtils.UploadListener uploadCallback = new UploadServiceUtils.UploadListener() {

        @Override
        public void onUploaded(EcgRecordInfoType record,
                               UploadECGRecordResultType result) {

            WebECGDataType webData = new WebECGDataType();
            webData.webRecordId = result.webRecordId;
            webData.localRecordId = record.tid;
            // The web record entry is inserted before the record update. If the update throws, the
            // entry and the record's row are put back and the error is reported instead of
            // success.
            LocalDataFacade.getWebECGDataRepo(UploadECGRecordActivity.this).save(webData);

            // The previous status is saved so undoUpload can restore it if the update fails.
            int status = record.status;
            try {
                record.status = 1;
                LocalDataFacade.getRecordRepo(UploadECGRecordActivity.this).update(record);
            } catch (FileNotFoundException e) {
                undoUpload(webData, record, status);
                onError(e.getMessage());
                return;
            } catch (SerializeException ex) {
                undoUpload(webData, record, status);
                onError(ex.getMessage());
                return;
            }

            // Message 3 shows the success status and then finishes the activity through the
            // handler.
            handler.sendEmptyMessage(3);

            Intent intent = new Intent("com.caltetro.action.upload_succese");
            sendBroadcast(intent);
        }

        /**
         * The web record entry goes and the record gets its old status back, so it is offered for upload
         * again. The update writes the database row before the record file, so the row is put
         * back even when the file write fails once more.
         */
        private void undoUpload(WebECGDataType webData, EcgRecordInfoType record, int status) {
            LocalDataFacade.getWebECGDataRepo(UploadECGRecordActivity.this).delete(webData);
            record.status = status;
            try {
                // If this second update also fails, the exception is dropped; the caller reports
                // the first error through onError.
                LocalDataFacade.getRecordRepo(UploadECGRecordActivity.this).update(record);
            } catch (FileNotFoundException | SerializeException e) {
            }
        }

        // onUploaded calls this as well after undoUpload, so any failure shows the tip, clears
        // uploading and sends the failure broadcast.
        @Override
        public void onError(String error) {
            Message message = handler.obtainMessage(2);
            message.obj = error;
            message.sendToTarget();

            Intent intent = new Intent("com.caltetro.action.upload_fail");
            sendBroadcast(intent);
        }
    };

    ProgressHttpEntity.ProgressListener progressCallback = new ProgressHttpEntity.ProgressListener() {

        @Override
        public void onProgress(long current, long total) {
            // Whole percentage, truncated: 512 of 2,048 bytes gives 25. A message is posted only
            // when the value changes, which limits traffic to the handler.
            int progress = (int) (((double) current / (double) total) * 100);

            if (lastProgress != progress) {
                lastProgress = progress;

                Message msg = handler.obtainMessage(4);
                msg.arg1 = progress;
                msg.sendToTarget();
            }
        }
    };

    @SuppressLint("SimpleDateFormat")
    protected String formatTime(long time) {
        // Formats epoch milliseconds with the pattern from time_format_24_hour, using the default
        // locale.
        SimpleDateFormat formatter = new SimpleDateFormat(
                getString(R.string.time_format_24_hour));
        return formatter.format(time);
    }

    protected void bindViews() {

        infoText = (TextView) findViewById(R.id.upload_info_text);
        progressBar = (ProgressBar) findViewById(R.id.upload_progress_bar);
        statusText = (TextView) findViewById(R.id.status_text_view);
        progressText = (TextView) findViewById(R.id.progress_text_view);

        tipText = (TextView) findViewById(R.id.tip_info_text);
        // The tip and confirm button start hidden; error message 2 shows the tip.
        tipText.setVisibility(View.GONE);

        confirmButton = (Button) findViewById(R.id.confirm_button);
        confirmButton.setVisibility(View.GONE);
    }

    protected void startUpload() {
        if (!uploading) {
            uploading = true;
            UploadServiceUtils.uploadRecord(this, record, uploadCallback, progressCallback);
        }
    }

    protected String buildInfoText() {
        String infoTxt = "";
        // Without a record the info line is empty.
        if (record == null) {
            return infoTxt;
        }

        // Fills the format with the record id, total time as text, formatted creation time, and
        // average, minimum and maximum heart rate, in that order.
        infoTxt = String.format(getString(R.string.upload_info_format),
                record.tid, Float.toString(record.totalTime),
                formatTime(record.createTime.longValue()), record.avgHr, record.minHr, record.maxHr);

        return infoTxt;
    }

    @Override
    public void onBackPressed() {
        if (uploading) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.upload_progress_dialog);

        LayoutParams wl = getWindow().getAttributes();
        wl.width = LayoutParams.MATCH_PARENT;
        wl.height = LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(wl);

        bindViews();

        // The launching intent must include extras that hold extra_upload_record.
        record = getIntent().getExtras().getParcelable("extra_upload_record");

        infoText.setText(buildInfoText());

        // The upload starts as soon as the screen is created; uploading stops it from starting
        // twice.
        startUpload();
    }
}
