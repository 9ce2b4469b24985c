/*
 * Collects the settings attached to an ECG record and returns them to the caller as intent extras
 * with result code 101. These settings are the patient, the lead, blood pressure, blood sugar, the
 * checked symptoms and activities, and a free memo. loadIntentData picks the mode from whether the
 * launching intent carries extras. initViews then binds the widgets using the loaded values, and
 * in edit mode restoreEcgInfo fills them from the parsed memo. Confirm reads the widgets back
 * through collectEcgInfo and MemoCodec, while cancel and the back key return the values that were
 * loaded. A broadcast receiver, live from onCreate to onDestroy, reloads the patient spinner when
 * a patient is added.
 */
package com.caltetro.myheart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.caltetro.data.MemoCodec;
import com.caltetro.data.RecordFormatter;
import com.caltetro.data.local_user.type.LocalUserInfoType;
import com.caltetro.localdata.facade.LocalDataFacade;
import com.caltetro.prefs.SharedPrefsProvider;
import com.caltetro.strings.StringUtils;

import java.util.ArrayList;

public class EcgInfoConfigActivity extends BaseActivity {
    protected Button confirmButton;
    protected Button cancelButton;
    protected Spinner patientSpinner;
    protected RadioGroup leadRowOneGroup;
    protected RadioGroup leadRowTwoGroup;
    protected ArrayList<CheckBox> checkBoxList = new ArrayList<CheckBox>();
    /**
     * Patient loaded at start: the default user in add mode or the passed patient in edit mode,
     * and it may be null. Cancel returns it unchanged.
     */
    LocalUserInfoType patient;
    ArrayList<CheckBox> symptomCheckBoxes;
    ArrayList<CheckBox> activityCheckBoxes;
    EditText systolicEdit;
    EditText diastolicEdit;
    EditText bloodSugarEdit;
    EditText memoEdit;
    /**
     * Raw memo text passed in edit mode; cancel hands it back as it came.
     */
    String memo;
    protected EditMode mode;

    /**
     * True only when the caller marks the record's patient as modified; the spinner is then
     * disabled.
     */
    Boolean hasModifiedPatient;

    protected int leadType;

    /**
     * -1 marks a value that was not given or could not be parsed; restoreEcgInfo shows only values
     * above zero.
     */
    protected int systolicPressure;
    protected int diastolicPressure;
    protected float bloodSugar;

    /**
     * Patients from the local user repository. Spinner positions 0 to size-1 map to this list, and
     * position size is the add entry.
     */
    protected ArrayList<LocalUserInfoType> patients;

    /**
     * Decoded memo holding symptom indexes, activity indexes and free text.
     */
    MemoCodec.MemoData ecgInfo;
    /**
     * Spinner position to go back to when the add entry is picked.
     */
    int selectedPatientIndex;
    /**
     * Id of a newly added patient to select; null means select the current patient.
     */
    String patientId;
    /**
     * Reloads the patient list when a patient is added. Setting patientId makes
     * refreshPatientSpinner select the added patient instead of the current one.
     */
    BroadcastReceiver patientInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.caltetro.ecg.action.add_patient_info")) {
                patients = LocalDataFacade.getUserRepo(EcgInfoConfigActivity.this).listAll();
                patientId = intent.getExtras().getString(
                                                               "extra_patient_id");
                refreshPatientSpinner();
            }
        }
    };
    View.OnClickListener confirmListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            // Refreshes ecgInfo from the check boxes and the memo field before it is encoded.
            collectEcgInfo();

            String finalMemo = MemoCodec.buildMemoText(EcgInfoConfigActivity.this,
                                                       ecgInfo);
            // An empty encoded memo is sent as null, so no memo is passed rather than an empty
            // one.
            if (!StringUtils.isNotEmpty(finalMemo)) {
                finalMemo = null;
            }

            // Picking the add entry resets the selection to a patient, so this position indexes
            // patients. The returned record is the selected patient, not the one loaded at start.
            LocalUserInfoType info = patients.get(patientSpinner.getSelectedItemPosition());
            leadType = getSelectedLeadType();
            // Blank or non-numeric input throws while parsing and is stored as -1. For example, an
            // empty systolic field gives -1 and " 120 " gives 120 after trim.
            try {
                systolicPressure = Integer.parseInt(systolicEdit.getText().toString().trim());
            } catch (Exception e) {
                systolicPressure = -1;
            }
            try {
                diastolicPressure = Integer.parseInt(diastolicEdit.getText().toString().trim());
            } catch (Exception e) {
                diastolicPressure = -1;
            }
            try {
                bloodSugar = Float.parseFloat(bloodSugarEdit.getText().toString().trim());
            } catch (Exception e) {
                bloodSugar = -1;
            }

            intent.putExtra("extra_ecg_info_patient_id",
                                                               info.id);
            intent.putExtra("extra_ecg_info_memo", finalMemo);
            intent.putExtra("extra_patient_info", info);
            intent.putExtra("extra_ecg_info_lead_type", leadType);
            intent.putExtra("extra_ecg_info_systolic_pressure", systolicPressure);
            intent.putExtra("extra_ecg_info_diastolic_pressure", diastolicPressure);
            intent.putExtra("extra_ecg_info_blood_sugar", bloodSugar);

            // Confirm and cancel use the same result code and extra keys, so the caller reads both
            // the same way.
            EcgInfoConfigActivity.this.setResult(101,
                                                 intent);
            EcgInfoConfigActivity.this.finish();
        }
    };
    View.OnClickListener cancelListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();

            // Cancel returns the values loaded at start, not what is on screen. With no patient,
            // the id and patient extras are null.
            String resultPatientId = patient == null ? null : patient.id;
            // In add mode there was no memo to keep, so null is returned.
            String resultMemo = mode == EditMode.EDIT ? memo : null;

            intent.putExtra("extra_ecg_info_patient_id",
                                                               resultPatientId);
            intent.putExtra("extra_ecg_info_memo", resultMemo);
            intent.putExtra("extra_patient_info", patient);
            intent.putExtra("extra_ecg_info_lead_type", leadType);
            intent.putExtra("extra_ecg_info_systolic_pressure", systolicPressure);
            intent.putExtra("extra_ecg_info_diastolic_pressure", diastolicPressure);
            intent.putExtra("extra_ecg_info_blood_sugar", bloodSugar);
            EcgInfoConfigActivity.this.setResult(101,
                                                 intent);
            EcgInfoConfigActivity.this.finish();
        }
    };
    AdapterView.OnItemSelectedListener patientSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
            // a position past the last patient opens the add patient screen
            if (position == patients.size()) {
                Intent intent = new Intent(EcgInfoConfigActivity.this,
                                           AddPatientActivity.class);
                intent.putExtra("extra_patient_dialog_type", AddPatientActivity.EditMode.ADD_PARENT.ordinal());
                // No result is requested; the list updates only when the add_patient_info
                // broadcast arrives. Until then the patient chosen before stays selected.
                startActivity(intent);
                patientSpinner.setSelection(selectedPatientIndex);
            } else {
                selectedPatientIndex = position;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    // the two lead rows act as one group: checking a lead in one row clears the other row
    private RadioGroup.OnCheckedChangeListener leadRowOneListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // A cleared row reports -1, and that must not clear the other row in turn.
            if (checkedId != -1) {
                // The other row's listener is detached while it is cleared, so the programmatic
                // clear does not call back into this pair of listeners, and it is re-attached
                // afterwards.
                leadRowTwoGroup.setOnCheckedChangeListener(null);
                leadRowTwoGroup.clearCheck();
                leadRowTwoGroup.setOnCheckedChangeListener(leadRowTwoListener);
            }
        }

    };

    private RadioGroup.OnCheckedChangeListener leadRowTwoListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId != -1) {
                leadRowOneGroup.setOnCheckedChangeListener(null);
                leadRowOneGroup.clearCheck();
                leadRowOneGroup.setOnCheckedChangeListener(leadRowOneListener);
            }
        }

    };

    /**
     * ADD when opened without extras, EDIT when a record's values are passed in. The mode decides
     * whether restoreEcgInfo runs and whether cancel returns the memo.
     */
    public enum EditMode {
        ADD,
        EDIT,

        ;
    }

    /**
     * Needs loadIntentData to have run first, because it checks the radio for leadType, reads
     * hasModifiedPatient and builds the spinner from patients. The check box lists and edit fields
     * are bound here, before restoreEcgInfo uses them.
     */
    protected void initViews() {
        confirmButton = (Button) findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(confirmListener);

        cancelButton = (Button) findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(cancelListener);

        patientSpinner = (Spinner) findViewById(R.id.select_patient_name);
        leadRowOneGroup = (RadioGroup) findViewById(R.id.lead_radioGroup_row_1);
        leadRowOneGroup.setOnCheckedChangeListener(leadRowOneListener);
        leadRowTwoGroup = (RadioGroup) findViewById(R.id.lead_radioGroup_row_2);
        leadRowTwoGroup.setOnCheckedChangeListener(leadRowTwoListener);
        // Row two starts empty so that only the lead chosen by checkLeadRadio is checked across
        // both rows.
        leadRowTwoGroup.clearCheck();
        checkLeadRadio(leadType);

        patientSpinner.setOnItemSelectedListener(patientSelectedListener);

        if (hasModifiedPatient) {
            patientSpinner.setEnabled(false);
        }
        refreshPatientSpinner();

        initSymptomCheckBoxes();

        initActivityCheckBoxes();

        systolicEdit = (EditText) findViewById(R.id.systolic_pressure_value_edit);
        diastolicEdit = (EditText) findViewById(R.id.diastolic_pressure_value_edit);
        bloodSugarEdit = (EditText) findViewById(R.id.blood_sugar_edit);
        memoEdit = (EditText) findViewById(R.id.edit_ecg_memo);
    }

    /**
     * Maps a lead index to a button: 0 lead_hand_radio, 1 lead_i_radio, 2 lead_ii_radio, 3
     * lead_cc5_radio, 4 lead_iii_radio. Any other value keeps the hand button. Checking it fires
     * that row's listener, which clears the other row.
     */
    protected void checkLeadRadio(int leadType) {
        RadioButton btn = (RadioButton) findViewById(R.id.lead_hand_radio);
        switch (leadType) {
            case 0:
                btn = (RadioButton) findViewById(R.id.lead_hand_radio);
                break;
            case 1:
                btn = (RadioButton) findViewById(R.id.lead_i_radio);
                break;
            case 2:
                btn = (RadioButton) findViewById(R.id.lead_ii_radio);
                break;
            case 3:
                btn = (RadioButton) findViewById(R.id.lead_cc5_radio);
                break;
            case 4:
                btn = (RadioButton) findViewById(R.id.lead_iii_radio);
                break;
        }
        btn.setChecked(true);
    }

    /**
     * No extras means the screen was opened to add a record. Any extras mean editing, and every
     * value is then read from them.
     */
    protected void loadIntentData() {
        patients = LocalDataFacade.getUserRepo(this).listAll();
        Intent intent = getIntent();
        if (intent.getExtras() == null) {
            mode = EditMode.ADD;
            // A failed default user lookup leaves no patient instead of stopping the screen.
            try {
                patient = LocalDataFacade.getUserRepo(this)
                        .findDefaultUser(SharedPrefsProvider.getPrefs(this));
            } catch (Exception e) {
                patient = null;
            }
            hasModifiedPatient = false;
            // Add mode starts on lead 0 with no pressure or sugar values, each set to -1.
            leadType = 0;
            systolicPressure = -1;
            diastolicPressure = -1;
            bloodSugar = -1;
            ecgInfo = new MemoCodec.MemoData();

        } else {
            mode = EditMode.EDIT;

            patient = (LocalUserInfoType) intent.getExtras().get(
                                                                        "extra_patient_info");
            memo = (String) intent.getExtras().get("extra_ecg_info_memo");
            leadType = intent.getExtras().getInt("extra_ecg_info_lead_type");
            systolicPressure = intent.getExtras().getInt(
                                                                "extra_ecg_info_systolic_pressure");
            diastolicPressure = intent.getExtras().getInt(
                                                                 "extra_ecg_info_diastolic_pressure");
            bloodSugar = intent.getExtras().getFloat(
                                                            "extra_ecg_info_blood_sugar");
            // The passed flag is compared with RecordFormatter's MODIFYED value; any other value
            // leaves the spinner enabled.
            hasModifiedPatient = (Integer)intent.getExtras().get(
                    "extra_ecg_info_has_modify_patient") == RecordFormatter.PctidModifyState.MODIFYED
                    .getValue();
            // Splits the memo into symptom indexes, activity indexes and free text for
            // restoreEcgInfo.
            ecgInfo = MemoCodec.parseMemo(this, memo);
        }
    }

    /**
     * Each box's position in this list is the symptom index written to and read from the memo, so
     * the order of the adds fixes the encoding.
     */
    protected void initSymptomCheckBoxes() {
        symptomCheckBoxes = new ArrayList<CheckBox>();
        symptomCheckBoxes.add((CheckBox) findViewById(R.id.palpitation_check_box));
        symptomCheckBoxes.add((CheckBox) findViewById(R.id.choking_in_chest_checkbox));
        symptomCheckBoxes.add((CheckBox) findViewById(R.id.thoracodynia_checkbox));
        symptomCheckBoxes.add((CheckBox) findViewById(R.id.flustered_and_exasperated_checkbox));
        symptomCheckBoxes.add((CheckBox) findViewById(R.id.dizzy_checkbox));
        symptomCheckBoxes.add((CheckBox) findViewById(R.id.exanimation_checkbox));
        symptomCheckBoxes.add((CheckBox) findViewById(R.id.dorsalgia_checkbox));
        symptomCheckBoxes.add((CheckBox) findViewById(R.id.naupathia_checkbox));
        symptomCheckBoxes.add((CheckBox) findViewById(R.id.upper_limbs_neck_discomfort_checkbox));
    }

    /**
     * As with symptoms, each box's position here is the activity index stored in the memo.
     */
    protected void initActivityCheckBoxes() {
        activityCheckBoxes = new ArrayList<CheckBox>();
        activityCheckBoxes.add((CheckBox) findViewById(R.id.walk_checkbox));
        activityCheckBoxes.add((CheckBox) findViewById(R.id.sport_checkbox));
        activityCheckBoxes.add((CheckBox) findViewById(R.id.dealing_checkbox));
        activityCheckBoxes.add((CheckBox) findViewById(R.id.pharmacy_checkbox));
        activityCheckBoxes.add((CheckBox) findViewById(R.id.sleep_checkbox));
        activityCheckBoxes.add((CheckBox) findViewById(R.id.peaceful_checkbox));
    }

    /**
     * Every stored index must be below the list size (9 symptoms, 6 activities), or get throws.
     * Numeric fields stay empty for -1 or 0.
     */
    protected void restoreEcgInfo() {
        int size = ecgInfo.symptomIndexes.size();
        for (int i = 0; i < size; i++) {
            int val = ecgInfo.symptomIndexes.get(i);
            symptomCheckBoxes.get(val).setChecked(true);
        }
        size = ecgInfo.actionIndexes.size();
        for (int i = 0; i < size; i++) {
            int val = ecgInfo.actionIndexes.get(i);
            activityCheckBoxes.get(val).setChecked(true);
        }
        if (systolicPressure > 0) {
            systolicEdit.setText(String.valueOf(systolicPressure));
        }
        if (diastolicPressure > 0) {
            diastolicEdit.setText(String.valueOf(diastolicPressure));
        }
        if (bloodSugar > 0) {
            bloodSugarEdit.setText(String.valueOf(bloodSugar));
        }
        memoEdit.setText(ecgInfo.otherMemo);
    }

    protected void collectEcgInfo() {
        // Cleared first so indexes from an earlier collection are not kept twice. For example,
        // checking symptoms 0 and 4 gives symptomIndexes [0, 4].
        ecgInfo.clear();
        int size = symptomCheckBoxes.size();
        for (int i = 0; i < size; i++) {
            if (symptomCheckBoxes.get(i).isChecked()) {
                ecgInfo.symptomIndexes.add(i);
            }
        }
        size = activityCheckBoxes.size();
        for (int i = 0; i < size; i++) {
            if (activityCheckBoxes.get(i).isChecked()) {
                ecgInfo.actionIndexes.add(i);
            }
        }
        ecgInfo.otherMemo = memoEdit.getText().toString();
    }

    /**
     * With patientId null, the current patient's position is selected (the first one when there
     * is no current patient), else the position of patientId. The add patient entry comes last.
     */
    protected void refreshPatientSpinner() {
        ArrayList<String> patientNames = new ArrayList<String>();
        ArrayList<String> patientIds = new ArrayList<String>();
        for (LocalUserInfoType curPatient : patients) {
            patientNames.add(curPatient.name);
            patientIds.add(curPatient.id);
        }
        // Added after the patients, so its position equals patients.size(), which
        // patientSelectedListener checks for.
        patientNames.add(getString(R.string.add_parent_user_info));
        if (patientId == null) {
            // indexOf gives -1 when the id is not in the list.
            selectedPatientIndex = patient == null ? 0 : patientIds.indexOf(patient.id);
        } else {
            selectedPatientIndex = patientIds.indexOf(patientId);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                                                                android.R.layout.simple_spinner_item,
                                                                patientNames);
        patientSpinner.setAdapter(adapter);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        patientSpinner.setSelection(selectedPatientIndex);
    }

    /**
     * Row one's checked button is used if it has one, else row two's. The lead index comes from
     * the button's label text through RecordFormatter, not from its id, so the labels and the
     * parser must agree.
     */
    protected int getSelectedLeadType() {
        int rowOneId = leadRowOneGroup.getCheckedRadioButtonId();
        int rowTwoId = leadRowTwoGroup.getCheckedRadioButtonId();
        int leadChecked = rowOneId != -1 ? rowOneId : rowTwoId;
        RadioButton btn = (RadioButton) findViewById(leadChecked);
        return RecordFormatter.parseLeadIndex(this, btn.getText()
                .toString());
    }

    /**
     * Back goes through cancel, so the caller still gets result 101 with the loaded values.
     */
    @Override
    public void onBackPressed() {
        cancelButton.performClick();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ecg_info_config);

        IntentFilter patientInfoFilter = new IntentFilter();
        patientInfoFilter.addAction("com.caltetro.ecg.action.add_patient_info");
        // Registered before the data loads so a patient added meanwhile is not missed; onDestroy
        // unregisters it.
        registerReceiver(patientInfoReceiver, patientInfoFilter);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The window takes the full width and only the height its content needs.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);

        // Order matters: data first, then the views that read it, then in edit mode the restore
        // into those views.
        loadIntentData();
        initViews();
        if (mode == EditMode.EDIT) {
            restoreEcgInfo();
        }

        selectedPatientIndex = 0;
        patientId = null;
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(patientInfoReceiver);
        super.onDestroy();
    }
}
