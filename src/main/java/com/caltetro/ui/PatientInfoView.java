/*
 * Inflates the patient info popup layout into this LinearLayout and fills its text fields from a
 * LocalUserInfoType. The constructor looks up the basic info, cell phone, fixed telephone, email
 * and comment views once. setPatientInfo then writes each value into them and puts a placeholder
 * string in place of empty contact values. The views can only be found after inflate runs, so the
 * inflate call must stay before the lookups.
 */
package com.caltetro.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltetro.data.RecordFormatter;
import com.caltetro.data.local_user.type.LocalUserInfoType;
import com.caltetro.myheart.R;
import com.caltetro.strings.StringUtils;

/**
 * A custom view for display patient information popup window.
 */
public class PatientInfoView extends LinearLayout {
    public LinearLayout basicInfoLayout;
    public TextView basicInfoText;
    protected LinearLayout cellPhoneLayout;
    public TextView cellPhoneText;
    protected LinearLayout fixedTelLayout;
    public TextView fixedTelText;
    protected LinearLayout emailLayout;
    public TextView emailText;
    protected LinearLayout commentLayout;
    public TextView commentText;

    /**
     * Constructor for PatientInfoView 
     *
     * @param context 上下文context
     */
    public PatientInfoView(Context context) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.patient_info_popup_window, this);

        // findViewById searches the children just inflated into this view; an id absent from the
        // layout leaves the field null.
        this.basicInfoLayout = (LinearLayout)findViewById(R.id.patient_basic_info_layout);
        this.basicInfoText = (TextView)findViewById(R.id.patient_basic_info_text);
        this.cellPhoneText = (TextView)findViewById(R.id.patient_cell_phone_text);
        this.cellPhoneLayout = (LinearLayout)findViewById(R.id.patient_cell_phone_layout);

        this.fixedTelText = (TextView)findViewById(R.id.patient_fixed_tel_value_text);
        this.fixedTelLayout = (LinearLayout)findViewById(R.id.patient_fixed_tel_display_layout);
        this.emailText = (TextView)findViewById(R.id.patient_email_value_text);
        this.emailLayout = (LinearLayout)findViewById(R.id.patient_email_display_layout);
        this.commentText = (TextView)findViewById(R.id.patient_conmment_value_text);
        this.commentLayout = (LinearLayout)findViewById(R.id.patient_comment_display_layout);
    }

    /**
     * update patient info
     * @param patientInfo to display
     */
    public void setPatientInfo(LocalUserInfoType patientInfo) {
        // A null argument leaves whatever the fields showed before.
        if (patientInfo == null) {
            return;
        }

        // When the formatted basic info is empty, the whole row is hidden instead of showing the
        // placeholder. Nothing here makes the row visible again, so once hidden it stays hidden
        // for later calls on the same view.
        String basicInfoString = RecordFormatter.formatPatientInfo(this.getContext(), patientInfo);
        if(StringUtils.isNotEmpty(basicInfoString)) {
            this.basicInfoText.setText(basicInfoString);
        }
        else {
            this.basicInfoLayout.setVisibility(View.GONE);
        }
        
        // When StringUtils.isNotEmpty is false, the contact fields show the unknown-value
        // placeholder, so their rows stay visible.
        if(StringUtils.isNotEmpty(patientInfo.cellTel)) {
        	this.cellPhoneText.setText(patientInfo.cellTel);
        }
        else {
        	this.cellPhoneText.setText(R.string.patient_info_unknown_value);
        }
        
        if(StringUtils.isNotEmpty(patientInfo.fixedTel)) {
            this.fixedTelText.setText(patientInfo.fixedTel);
        }
        else {
            this.fixedTelText.setText(R.string.patient_info_unknown_value);
        }

        if(StringUtils.isNotEmpty(patientInfo.email)) {
            this.emailText.setText(patientInfo.email);
        }
        else {
            this.emailText.setText(R.string.patient_info_unknown_value);
        }

        if(StringUtils.isNotEmpty(patientInfo.comment)) {
            this.commentText.setText(patientInfo.comment);
        }
        else {
            this.commentText.setText(R.string.patient_info_unknown_value);
        }
    }
}
