/*
 * Inflates the record info popup layout and fills it from an EcgRecordInfoType: creation time,
 * duration, status, blood pressure, blood sugar, memo and, for records with status 3, a diagnosis.
 * Most values are formatted by RecordFormatter, while the diagnosis text is fetched through
 * WebDataSync using the record's tid. The diagnosis row is shown only when that fetch returns. It
 * is hidden for any other status, or when the lookup throws DataNotFoundException or
 * MultipleDataException.
 */
package com.caltetro.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltetro.data.RecordFormatter;
import com.caltetro.data.local_record.type.EcgRecordInfoType;
import com.caltetro.data.local_web.type.WebDiagnosisType;
import com.caltetro.db.exception.DataNotFoundException;
import com.caltetro.db.exception.MultipleDataException;
import com.caltetro.myheart.R;
import com.caltetro.webdata.WebDataSync;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A custom view for display record information popup window.
 */
public class RecordInfoView extends LinearLayout {
    public TextView dateText;
    public TextView totalTimeText;
    public TextView statusText;
    public LinearLayout diagnosisLayout;
    public TextView diagnosisText;
    public TextView memoText;
    public TextView bloodPressureText;
    public TextView bloodSugarText;

    /**
     * Constructor for RecordInfoView
     *
     * @param context 上下文
     */
    public RecordInfoView(Context context) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.record_info_popup_window, this);

        this.dateText = (TextView)findViewById(R.id.record_date_value_text);
        this.totalTimeText = (TextView)findViewById(R.id.record_total_time_value_text);
        this.statusText = (TextView)findViewById(R.id.record_status_value_text);
        this.memoText = (TextView)findViewById(R.id.record_memo_value_text);
        this.diagnosisLayout = (LinearLayout)findViewById(R.id.record_diagnosis_layout);
        this.bloodPressureText = (TextView)findViewById(R.id.blood_pressure_text);
        this.bloodSugarText = (TextView)findViewById(R.id.blood_sugar_text);
        this.diagnosisText = (TextView)findViewById(R.id.record_diagnosis_value_text);
    }

    /**
     * Set record information.
     *
     * @param context 上下文
     * @param ecgRecordInfo 记录值
     */
    public void setRecordInfo(Context context, EcgRecordInfoType ecgRecordInfo) {
        // The date pattern comes from a string resource, so each locale's resources can set it.
        String formater = getResources().getString(R.string.time_format_24_hour);
        // Locale.US keeps the digits in ASCII whatever the device locale; createTime is read as
        // epoch milliseconds.
        String dateString = (new SimpleDateFormat(formater, Locale.US)).format(new Date(ecgRecordInfo.createTime));
        this.dateText.setText(dateString);

        // totalTime, status, both pressures and blood sugar are passed raw; their units and
        // wording are decided inside RecordFormatter.
        this.totalTimeText.setText(RecordFormatter.formatDuration(this.getContext(), ecgRecordInfo.totalTime));
        this.statusText.setText(RecordFormatter.formatHeartRateStatus(this.getContext(), ecgRecordInfo.status));
        this.bloodPressureText.setText(RecordFormatter.formatBloodPressure(this.getContext(), ecgRecordInfo.systolicPressure, ecgRecordInfo.diastolicPressure));
        this.bloodSugarText.setText(RecordFormatter.formatBloodSugar(this.getContext(), ecgRecordInfo.bloodSugar));

        // 状态 3 表示该记录已有诊断结果
        if(ecgRecordInfo.status != 3) {
            this.diagnosisLayout.setVisibility(View.GONE);
        }
        else {
            // Both caught exceptions end the same way: the stack trace is printed and the row is
            // hidden, so the other fields still display.
            try {
                // The passed context is used only for this fetch; the formatting calls use the
                // view's own context.
                WebDiagnosisType ecgDiagnosis = WebDataSync.fetchDiagnosis(context, ecgRecordInfo.tid);
                this.diagnosisText.setText(ecgDiagnosis.diagnosisContent);
                // The row is set visible explicitly, because an earlier call on the same view may
                // have hidden it.
                this.diagnosisLayout.setVisibility(View.VISIBLE);
            }
            catch (DataNotFoundException e) {
                e.printStackTrace();
                this.diagnosisLayout.setVisibility(View.GONE);
            }
            catch (MultipleDataException e) {
                e.printStackTrace();
                this.diagnosisLayout.setVisibility(View.GONE);
            }
        }

        this.memoText.setText(RecordFormatter.formatMemo(this.getContext(), ecgRecordInfo.memo));
    }
}
