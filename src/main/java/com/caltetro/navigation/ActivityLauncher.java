/*
 * Static helpers that build explicit Intents for the app's screens and start them, passing
 * records, patient data or ids as named extras. Most methods that take an Activity start nothing
 * when it is null, but startEcgInfoConfig, startEcgInfoConfigForResult and the Context-based
 * helpers do no null check. All four patient helpers open the same AddPatientActivity and tell it
 * which EditMode to use through extra_patient_dialog_type. Two methods start EcgInfoConfigActivity
 * for a result under request code 101, and killApp ends the current process.
 */
package com.caltetro.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.caltetro.data.local_record.type.EcgRecordInfoType;
import com.caltetro.data.local_user.type.LocalUserInfoType;
import com.caltetro.myheart.AddPatientActivity;
import com.caltetro.myheart.ECGHelpActivity;
import com.caltetro.myheart.ECGScopeViewAcrivity;
import com.caltetro.myheart.EcgInfoConfigActivity;
import com.caltetro.myheart.EcgLearnActivity;
import com.caltetro.myheart.EcgRecordActivity;
import com.caltetro.myheart.LoginActivity;
import com.caltetro.myheart.MainTableActivity;
import com.caltetro.myheart.SettingActivity;
import com.caltetro.myheart.ShowStaticScopeActivity;
import com.caltetro.myheart.UploadECGRecordActivity;
import com.caltetro.myheart.UserManageActivity;

public class ActivityLauncher {
	
	public static void startMainTable(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, MainTableActivity.class));
        }
    }
	
	public static void startScopeView(Activity activity, int soundResId) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, ECGScopeViewAcrivity.class));
        }
    }
	
	/**
	 * Starts nothing when either argument is null; the whole record travels as one extra under
	 * extra_upload_record.
	 */
	public static void startUploadRecord(Activity activity, EcgRecordInfoType record) {
        if (activity != null && record != null) {
            Intent intent = new Intent(activity, UploadECGRecordActivity.class);
            intent.putExtra("extra_upload_record", record);
            activity.startActivity(intent);
        }
    }
	
	/**
	 * Neither argument is checked, so a null activity or record throws
	 * NullPointerException. The record is sent as separate field extras, not as one object. The
	 * caller's onActivityResult must match request code 101, which startEcgInfoConfigForResult
	 * also uses.
	 */
	public static void startEcgInfoConfig(Activity activity,LocalUserInfoType patientInfo,EcgRecordInfoType record) {
        Intent showIntent = new Intent(activity, EcgInfoConfigActivity.class);
        showIntent.putExtra("extra_patient_info", patientInfo);
        showIntent.putExtra("extra_ecg_info_memo", record.memo);
        showIntent.putExtra("extra_ecg_info_lead_type", record.leadType);
        showIntent.putExtra("extra_ecg_info_has_modify_patient", record.hasMdfPctid);
        showIntent.putExtra("extra_ecg_info_systolic_pressure", record.systolicPressure);
        showIntent.putExtra("extra_ecg_info_diastolic_pressure", record.diastolicPressure);
        showIntent.putExtra("extra_ecg_info_blood_sugar", record.bloodSugar);
        activity.startActivityForResult(showIntent, 101);
    }
	
	/**
	 * patientId is not checked, so a null id is stored as is under extra_patient_id.
	 */
	public static void startEcgRecord(Activity activity, String patientId) {
        if (activity != null) {
            Intent intent = new Intent(activity, EcgRecordActivity.class);
            intent.putExtra("extra_patient_id", patientId);
           
            activity.startActivity(intent);
        }
    }
	
	/**
	 * Killing the process by its own pid ends the app at once, so no activity gets its normal
	 * finish or onDestroy calls.
	 */
	public static void killApp(Context context) {
		int pid=android.os.Process.myPid();//获取当前进程的pid 
		android.os.Process.killProcess(pid);//根据pid,杀死当前进程 
	}

	/**
	 * Starts nothing when context or recordInfo is null, while patientInfo and autoAnalyze are put
	 * in even when null.
	 */
	public static void startStaticScope(Context context,EcgRecordInfoType recordInfo, LocalUserInfoType patientInfo,Boolean autoAnalyze) {
        if (context != null && recordInfo != null) {
            Intent intent = new Intent(context, ShowStaticScopeActivity.class);
            intent.putExtra("extra_scope_record", recordInfo);
            intent.putExtra("extra_patient_info", patientInfo);
            intent.putExtra("extra_auto_analyse", autoAnalyze);
            context.startActivity(intent);
        }
    }
		
	/**
	 * Edit-parent mode sends the existing patient but no parent id.
	 */
	public static void startEditParentPatient(Context context, LocalUserInfoType patientInfo) {
        AddPatientActivity.EditMode editMode = AddPatientActivity.EditMode.EDIT_PARENT;
        Intent showIntent = new Intent(context, AddPatientActivity.class);
        // The mode is sent as its ordinal int, so reordering the EditMode constants changes what
        // each stored number means to the receiver.
        showIntent.putExtra("extra_patient_dialog_type", editMode.ordinal());
        showIntent.putExtra("extra_patient_info", patientInfo);
        context.startActivity(showIntent);
    }
	
	/**
	 * Add-sub mode carries only the parent's id, because no patient object exists yet.
	 */
	public static void startAddSubPatient(Context context, String parentUserId) {
        AddPatientActivity.EditMode editMode = AddPatientActivity.EditMode.ADD_SUB;
        Intent showIntent = new Intent(context, AddPatientActivity.class);
        showIntent.putExtra("extra_patient_dialog_type", editMode.ordinal());
        showIntent.putExtra("extra_parent_user_id", parentUserId);
        context.startActivity(showIntent);
    }
	
	/**
	 * Edit-sub mode needs both the parent id and the patient being edited.
	 */
	public static void startEditSubPatient(Context context, String parentUserId, LocalUserInfoType patientInfo) {
        AddPatientActivity.EditMode editMode = AddPatientActivity.EditMode.EDIT_SUB;
        Intent showIntent = new Intent(context, AddPatientActivity.class);
        showIntent.putExtra("extra_patient_dialog_type", editMode.ordinal());
        showIntent.putExtra("extra_parent_user_id", parentUserId);
        showIntent.putExtra("extra_patient_info", patientInfo);
        context.startActivity(showIntent);
    }
	
	public static void startUserManage(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, UserManageActivity.class));
        }
    }
	
	/**
	 * Add-parent mode sends only the mode, with no patient and no parent id.
	 */
	public static void startAddParentPatient(Context context) {
        AddPatientActivity.EditMode editMode = AddPatientActivity.EditMode.ADD_PARENT;
        Intent showIntent = new Intent(context, AddPatientActivity.class);
        showIntent.putExtra("extra_patient_dialog_type", editMode.ordinal());
        context.startActivity(showIntent);
    }
	
	/**
	 * Passes loginId under login_id; context is not null-checked, as in startLogin.
	 */
	public static void startLoginWithId(Context context, String loginId){
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("login_id", loginId);
        context.startActivity(intent);
    }
	
	/**
	 * Uses the same request code 101 as startEcgInfoConfig but adds no extras, so the caller's
	 * onActivityResult cannot tell the two launches apart by code.
	 */
	public static void startEcgInfoConfigForResult(Activity activity) {
        activity.startActivityForResult(new Intent(activity, EcgInfoConfigActivity.class), 101);
    }
	
	public static void startLogin(Context context) {
        context.startActivity(new Intent(context, LoginActivity.class));
    }
	
	public static void startSetting(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, SettingActivity.class));
        }
    }
	
	public static void startEcgHelp(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, ECGHelpActivity.class));
        }
    }
	
	public static void startEcgLearn(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, EcgLearnActivity.class));
        }
    }
}
