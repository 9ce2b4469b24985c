/*
 * Shows a form for creating or editing a local patient record and can also register that patient
 * with a web service; the edit mode comes from the launching intent. onCreate binds the views,
 * readIntentArgs picks the mode and the record and runs that mode's setup, and fillForm copies the
 * record into the views. On confirm, fillUserInfo copies the views back into the same record and
 * validate checks it. Then either saveLocalUser stores the record, or a web registration starts
 * whose callback stores it and links the web ids. UI feedback from every path goes through the
 * handler by message code, and a save is announced with a broadcast carrying the mode and the
 * record id.
 */
package com.caltetro.myheart;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.app.user.local.store.LocalUserInfoFactory;
import com.caltetro.strings.StringUtils;
import com.caltetro.data.RecordFormatter.Ethnicity;
import com.caltetro.data.RecordFormatter.Gender;
import com.caltetro.data.local_user.type.LocalUserInfoType;
import com.caltetro.data.local_web.type.WebUserDataType;
import com.caltetro.db.exception.DataNotFoundException;
import com.caltetro.db.exception.MultipleDataException;
import com.caltetro.localdata.facade.LocalDataFacade;
import com.caltetro.navigation.UserNameUtil;
import com.caltetro.prefs.SharedPrefsProvider;
import com.caltetro.web.WebUserServiceUtils;
import com.caltetro.web.types.RegistResultType;
import com.caltetro.xml.error.SerializeException;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AddPatientActivity extends BaseActivity
{
    /**
     * The ordinal, not the name, travels in the "extra_patient_dialog_type" extra, both in the
     * launching intent and in the result broadcast, so reordering these constants changes what
     * senders and receivers see.
     */
    public enum EditMode
    {
        ADD_PARENT, ADD_SUB, EDIT_PARENT, EDIT_SUB;
    };

    /**
     * Every value except LEGAL is turned into one handler message code by showValidationError,
     * from 1 for NAME_IS_EMPTY to 6 for PASSWORD_RECHECK_ERROR in declaration order.
     */
    protected enum InputCheckResult
    {
        LEGAL, NAME_IS_EMPTY, GENDER_IS_EMPTY, MOBILE_IS_EMPTY, IDENTIFY_IS_EMPTY, PASSWORD_IS_TOO_SMALL, PASSWORD_RECHECK_ERROR;
    }

    protected TextView titleView;
    protected EditText nameEdit;
    protected RadioGroup genderGroup;
    protected DatePicker birthdayPicker;
    protected Spinner nationalitySpinner;
    protected EditText heightEdit;
    protected EditText weightEdit;
    protected EditText fixedTelEdit;
    protected EditText cellTelEdit;
    protected EditText identifyEdit;
    protected EditText emailEdit;
    protected EditText commentEdit;
    protected EditText productCodeEdit;
    protected EditText checkCodeEdit;
    protected CheckBox registCheckBox;
    protected EditText passwordEdit;
    protected EditText recheckPasswordEdit;
    protected ProgressDialog progressDialog;
    protected LinearLayout webRegistLayout;
    protected LinearLayout checkRegistLayout;
    /**
     * Set in readIntentArgs; it picks update or insert in saveLocalUser, which registration call
     * confirm makes, whether passwords are checked, and the title.
     */
    EditMode mode;

    protected Button confirmButton;

    protected Button cancelButton;

    /**
     * On confirm this chooses between a plain local save and web registration, and which checks
     * validate applies. The checkbox listener sets it in the parent modes, and initAddSub or
     * initEditSub set it directly in the sub modes.
     */
    protected Boolean webRegistChecked = false;
    /**
     * The one record the form edits. It is created or taken from the intent in readIntentArgs,
     * written by the gender listener as soon as a radio button changes, and overwritten field by
     * field by fillUserInfo on each confirm.
     */
    protected LocalUserInfoType userInfo;
    /**
     * Set only in the two sub modes, from "extra_parent_user_id".
     */
    protected String parentUserId;

    /**
     * Spinner positions index this list, so getNationality and setNationality rely on the order
     * fixed in initNationalitySpinner.
     */
    ArrayList<String> nationalityItems = new ArrayList<String>();;

    /**
     * Runs on the thread that created the activity, so registration callbacks post their UI work
     * here. Codes 1 to 6 come from showValidationError, 7 shows progress, 8 is success (broadcast
     * and finish), 9 is failure with the text in msg.obj, and 10 is a failed local save with the
     * text in msg.obj.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
                case 1:
                case 2:
                    Toast.makeText(AddPatientActivity.this, getString(R.string.patient_name_empty_error), Toast.LENGTH_LONG).show();
                    break;
                case 3:
                    Toast.makeText(AddPatientActivity.this, getString(R.string.mobile_is_empty), Toast.LENGTH_LONG).show();
                    break;
                case 4:
                    Toast.makeText(AddPatientActivity.this, getString(R.string.identify_is_empty), Toast.LENGTH_LONG).show();
                    break;
                case 5:
                    Toast.makeText(AddPatientActivity.this, getString(R.string.password_unlegal), Toast.LENGTH_LONG).show();
                    break;
                case 6:
                    Toast.makeText(AddPatientActivity.this, getString(R.string.password_recheck_error), Toast.LENGTH_LONG).show();
                    break;
                case 7:
                    progressDialog.setMessage(getString(R.string.regist_start_message));
                    progressDialog.show();
                    break;
                case 8:
                    Toast.makeText(AddPatientActivity.this, getString(R.string.regist_success), Toast.LENGTH_LONG).show();
                    sendAddPatientBroadcast();
                    AddPatientActivity.this.finish();
                    break;
                case 9:
                    showMessageWithListener(getString(R.string.regist_error), (String)msg.obj, errorDialogListener);
                    confirmButton.setEnabled(true);
                    break;
                case 10:
                    Toast.makeText(AddPatientActivity.this, getString(R.string.save_patient_error, msg.obj), Toast.LENGTH_LONG).show();
                    confirmButton.setEnabled(true);
                    break;
            }
        };
    };

    /**
     * The gender view has no getter here, so this listener stores the code in userInfo the moment
     * a button is checked, and getGenderCode later reads it back. An id other than the two buttons
     * leaves the stored code untouched.
     */
    android.widget.RadioGroup.OnCheckedChangeListener genderListener = new android.widget.RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId)
        {
            switch (group.getCheckedRadioButtonId()) {
                case R.id.radio_btn_male:
                    userInfo.gender = Gender.MALE.getValue();
                    break;
                case R.id.radio_btn_female:
                    userInfo.gender = Gender.FEMALE.getValue();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Unchecking clears the flag too, including the programmatic uncheck in hideRegistOptions, so
     * the form falls back to a local-only save.
     */
    protected CompoundButton.OnCheckedChangeListener registCheckListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            AddPatientActivity.this.webRegistChecked = isChecked;

            if (AddPatientActivity.this.webRegistChecked) {
                webRegistLayout.setVisibility(View.VISIBLE);
            }
            else {
                webRegistLayout.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Routing back through the cancel button makes both exits behave the same way: the activity
     * finishes without saving or broadcasting.
     */
    @Override
    public void onBackPressed()
    {
        cancelButton.performClick();
    }

    protected View.OnClickListener confirmListener = new View.OnClickListener() {

        @Override
        public void onClick(View v)
        {
            // Disabled before any work so a double tap cannot start two saves or registrations. A
            // validation error enables it again below, and handler codes 9 and 10 enable it again
            // after a failed registration or save.
            v.setEnabled(false);

            // The form is copied into userInfo before validation because validate reads the
            // record, not the views.
            fillUserInfo(userInfo);
            InputCheckResult result = validate(userInfo);

            if (result != InputCheckResult.LEGAL) {
                showValidationError(result);
                v.setEnabled(true);
            }
            else {
                if (!AddPatientActivity.this.webRegistChecked) {
                    // A failed save has already reported itself through message 10 and enabled the
                    // button again, so nothing more happens here.
                    if (saveLocalUser()) {
                        sendAddPatientBroadcast();

                        AddPatientActivity.this.finish();
                    }
                }
                else if (mode == EditMode.ADD_PARENT || mode == EditMode.EDIT_PARENT) {
                    WebUserServiceUtils.startExtendedRegister(AddPatientActivity.this, AddPatientActivity.this.userInfo, AddPatientActivity.this
                            .getPassword(), getCheckCode(), registCallback);
                }
                else if (mode == EditMode.ADD_SUB || mode == EditMode.EDIT_SUB) {
                    WebUserServiceUtils.startRegister(AddPatientActivity.this, AddPatientActivity.this.parentUserId, AddPatientActivity.this.userInfo,
                            registCallback);
                }
            }
        }

    };

    protected boolean saveLocalUser()
    {
        // A storage failure is shown (message 10, which enables confirm again) and returns false,
        // so callers neither broadcast nor finish.
        try {
            // The mode, not anything in the record, decides between updating an existing record
            // and inserting a new one.
            if (mode == EditMode.EDIT_PARENT || mode == EditMode.EDIT_SUB) {
                LocalDataFacade.getUserRepo(AddPatientActivity.this).update(AddPatientActivity.this.userInfo);
            }
            else {
                LocalDataFacade.getUserRepo(AddPatientActivity.this).save(AddPatientActivity.this.userInfo);
            }
        }
        catch (FileNotFoundException | SerializeException e) {
            handler.obtainMessage(10, e.getMessage()).sendToTarget();
            return false;
        }
        return true;
    }

    protected void sendAddPatientBroadcast()
    {
        // 将结果广播出去
        Intent intent = new Intent("com.caltetro.ecg.action.add_patient_info");
        // Receivers get the mode as its ordinal under the same key the activity was launched with,
        // plus the record's id.
        intent.putExtra("extra_patient_dialog_type", mode.ordinal());
        intent.putExtra("extra_patient_id", userInfo.id);
        sendBroadcast(intent);
    }

    protected View.OnClickListener cancelListener = new View.OnClickListener() {

        @Override
        public void onClick(View v)
        {
            AddPatientActivity.this.finish();
        }
    };

    protected WebUserServiceUtils.RegisterListener registCallback = new WebUserServiceUtils.RegisterListener() {

        @Override
        public void onRegisterSuccess(RegistResultType result)
        {
            // The local record is stored before the web link is written, so a storage failure
            // writes no link row and reports through message 10 instead of success.
            if (!saveLocalUser()) {
                return;
            }

            // The link row maps the service's user id and user key to the local record's id.
            WebUserDataType webUserInfo = new WebUserDataType();
            webUserInfo.webUserId = result.userId;
            webUserInfo.webPatientId = result.userKey;
            webUserInfo.localPatientId = AddPatientActivity.this.userInfo.id;

            LocalDataFacade.getWebUserDataRepo(AddPatientActivity.this).upsert(webUserInfo);
            // This only queues the success message; the toast, broadcast and finish run when the
            // handler processes it, after the user is stored.
            handler.sendEmptyMessage(8);
        }

        @Override
        public void onRegisterError(String msg)
        {
            // The failure text goes to the handler as message 9, which shows it in a dialog and
            // enables confirm again; the activity stays open for another try.
            AddPatientActivity.this.handler.obtainMessage(9, msg).sendToTarget();
        }

    };

    /**
     * The dialog's OK button only broadcasts and does not finish the activity.
     */
    protected DialogInterface.OnClickListener errorDialogListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // 注册失败后仍然广播结果
            sendAddPatientBroadcast();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.patient_info_edit);

        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        this.getWindow().setAttributes(lp);

        // initViews must run before readIntentArgs, whose mode setup disables and hides views.
        // readIntentArgs must run before fillForm and setTitleByMode, because it sets userInfo and
        // mode.
        initViews();

        readIntentArgs();

        fillForm(userInfo);

        setTitleByMode();
    }

    protected void initViews()
    {
        titleView = (TextView)findViewById(R.id.title_des);

        nameEdit = (EditText)findViewById(R.id.edit_patient_name);
        nameEdit.requestFocus();
        genderGroup = (RadioGroup)findViewById(R.id.select_gender);
        genderGroup.setOnCheckedChangeListener(genderListener);
        birthdayPicker = (DatePicker)findViewById(R.id.select_birthday);
        nationalitySpinner = (Spinner)findViewById(R.id.select_nationaraty);

        // The spinner is filled here so that its positions exist before fillForm calls
        // setNationality.
        initNationalitySpinner();

        heightEdit = (EditText)findViewById(R.id.patient_height_edittext);
        weightEdit = (EditText)findViewById(R.id.patient_weight_edit);
        fixedTelEdit = (EditText)findViewById(R.id.edit_patient_fixed_tel);
        cellTelEdit = (EditText)findViewById(R.id.edit_patient_cell_tel);
        identifyEdit = (EditText)findViewById(R.id.edit_patient_identify_card_number);
        emailEdit = (EditText)findViewById(R.id.edit_patient_email);
        commentEdit = (EditText)findViewById(R.id.edit_patient_comment);
        passwordEdit = (EditText)findViewById(R.id.input_login_pwd);
        recheckPasswordEdit = (EditText)findViewById(R.id.recheck_login_pwd);
        checkRegistLayout = (LinearLayout)findViewById(R.id.check_regist_layout);
        webRegistLayout = (LinearLayout)findViewById(R.id.web_regist_layout);
        registCheckBox = (CheckBox)findViewById(R.id.checkbox_regist);
        registCheckBox.setOnCheckedChangeListener(registCheckListener);
        confirmButton = (Button)findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(confirmListener);
        cancelButton = (Button)findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(cancelListener);
        progressDialog = new ProgressDialog(this);
        productCodeEdit = (EditText)findViewById(R.id.edit_product_code);
        checkCodeEdit = (EditText)findViewById(R.id.edit_check_code);
    }

    /**
     * Returns null rather than an empty string, so validate reports NAME_IS_EMPTY.
     */
    protected String getName()
    {
        String name = nameEdit.getText().toString();
        if (!StringUtils.isNotEmpty(name)) {
            return null;
        }
        else {
            return name;
        }
    }

    /**
     * The selected position indexes nationalityItems, so the record stores the displayed string
     * itself, not a code.
     */
    protected String getNationality()
    {
        int position = nationalitySpinner.getSelectedItemPosition();
        return nationalityItems.get(position);
    }

    protected String getFixedTel()
    {
        return fixedTelEdit.getText().toString();
    }

    protected String getCellTel()
    {
        return cellTelEdit.getText().toString();
    }

    protected String getIdentify()
    {
        return identifyEdit.getText().toString();
    }

    protected String getEmail()
    {
        return emailEdit.getText().toString();
    }

    protected String getComment()
    {
        return commentEdit.getText().toString();
    }

    protected String getPassword()
    {
        return passwordEdit.getText().toString();
    }

    protected String getRecheckPassword()
    {
        return recheckPasswordEdit.getText().toString();
    }

    protected String getCheckCode()
    {
        return checkCodeEdit.getText().toString();
    }

    /**
     * DatePicker months start at 0, as Time's do, so they pass straight through. Time.set with
     * day, month and year gives midnight of that day, and toMillis(true) converts it while
     * ignoring daylight saving.
     */
    protected long getBirthdayMillis()
    {
        Time time = new Time();
        time.set(birthdayPicker.getDayOfMonth(), birthdayPicker.getMonth(), birthdayPicker.getYear());

        return time.toMillis(true);
    }

    /**
     * Returns what genderListener stored, or the record's own value if no button was ever checked.
     */
    protected int getGenderCode()
    {
        return userInfo.gender;
    }

    /**
     * Reads "product_id" from the app's shared preferences and returns an empty string when it is
     * missing or empty.
     */
    protected String getProductId()
    {
        String productCode = SharedPrefsProvider.getPrefs(AddPatientActivity.this).getString("product_id", "");
        if (StringUtils.isNotEmpty(productCode)) {
            return productCode;
        }
        else {
            return "";
        }
    }

    protected String getProductCode()
    {
        return productCodeEdit.getText().toString();
    }

    /**
     * Counts calendar years only: the result is the current year minus the birth year, whether or
     * not the birthday has passed yet this year. For example, a birth year 30 before the current
     * one gives 30 all year. It reads userInfo.birthday, so fillUserInfo has to set the birthday
     * first.
     */
    protected int getAge()
    {
        Date date = new Date();
        date.setTime(userInfo.birthday);
        // Date.getYear() 返回的是减去 1900 后的年份
        int birthYear = date.getYear() + 1900;
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);

        return currentYear - birthYear;
    }

    protected int getHeight()
    {
        String heightStr = heightEdit.getText().toString();
        if (StringUtils.isNotEmpty(heightStr)) {
            try {
                return Integer.parseInt(heightStr);
            }
            catch (NumberFormatException e) {
                // A height too large for an int, or not a whole number, becomes -1 like no height.
                return -1;
            }
        }
        else {
            return -1;
        }
    }

    /**
     * Same contract as getHeight: blank or unparsable input gives -1, which setWeight treats as no
     * weight.
     */
    protected float getWeight()
    {
        String weightStr = weightEdit.getText().toString();
        if (StringUtils.isNotEmpty(weightStr)) {
            try {
                return Float.parseFloat(weightStr);
            }
            catch (NumberFormatException e) {
                return -1;
            }
        }
        else {
            return -1;
        }
    }

    /**
     * setChecked(false) fires registCheckListener, which clears webRegistChecked; the checkbox row
     * itself stays visible.
     */
    protected void hideRegistOptions()
    {
        registCheckBox.setChecked(false);
        webRegistLayout.setVisibility(View.GONE);
    }

    /**
     * For example, a parent that already has two children gets a new child numbered 3. The child
     * copies the parent's product code, can edit neither code field, and its web flag follows
     * whether the parent has a web account. If either lookup throws, the exception is only printed
     * and the rest of this setup is skipped, leaving the fields enabled and the layouts shown.
     */
    protected void initAddSub()
    {
        try {
            LocalUserInfoType parentUserInfo = LocalDataFacade.getUserRepo(AddPatientActivity.this).findById(parentUserId);
            int subUserCount = LocalDataFacade.getUserRepo(AddPatientActivity.this).listChildren(parentUserId).size();

            userInfo.name = UserNameUtil.createNumberedName(AddPatientActivity.this, subUserCount + 1);
            userInfo.productCode = parentUserInfo.productCode;

            productCodeEdit.setEnabled(false);
            checkCodeEdit.setEnabled(false);

            hideLayouts();
            webRegistChecked = WebUserServiceUtils.hasWebAccount(AddPatientActivity.this, parentUserId);

        }
        catch (DataNotFoundException e) {
            e.printStackTrace();
        }
        catch (MultipleDataException e) {
            e.printStackTrace();
        }
    }

    protected void initEditParent()
    {
        // If hasWebAccount returns true, the checkbox and code fields are locked. Otherwise
        // registration is hidden and the product code comes from preferences.
        boolean webLinked = WebUserServiceUtils.hasWebAccount(AddPatientActivity.this, userInfo.id);
        if (webLinked) {
            registCheckBox.setEnabled(false);
            productCodeEdit.setEnabled(false);
            checkCodeEdit.setEnabled(false);
        }
        else {
            hideRegistOptions();
            userInfo.productCode = getProductId();
        }
    }

    protected void initEditSub()
    {
        hideLayouts();
        boolean parentWebLinked = WebUserServiceUtils.hasWebAccount(AddPatientActivity.this, parentUserId);
        // Web registration runs for a sub user only when hasWebAccount reports true for the
        // parent and false for this user. The checkbox row is hidden, so this flag alone picks the
        // path in confirmListener.
        webRegistChecked = parentWebLinked && !WebUserServiceUtils.hasWebAccount(AddPatientActivity.this, userInfo.id);

    }

    /**
     * Hides both the checkbox row and the registration fields. The sub modes use this so that
     * webRegistChecked, not the user, decides registration.
     */
    protected void hideLayouts()
    {
        checkRegistLayout.setVisibility(View.GONE);
        webRegistLayout.setVisibility(View.GONE);
    }

    protected void initNationalitySpinner()
    {
        nationalityItems.add(getString(R.string.asian));
        nationalityItems.add(getString(R.string.europe_america));
        nationalityItems.add(getString(R.string.africa));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(AddPatientActivity.this, R.layout.spinner_simple_spinner_item, nationalityItems);
        nationalitySpinner.setAdapter(adapter);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    protected void setName(String name)
    {
        nameEdit.setText(name);
    }

    /**
     * performClick checks the button and so fires genderListener, keeping userInfo.gender in step
     * with the view; an unknown code leaves both untouched.
     */
    protected void setGender(int genderCode)
    {
        View view = null;

        if (genderCode == Gender.MALE.getValue()) {
            view = findViewById(R.id.radio_btn_male);
        }
        else if (genderCode == Gender.FEMALE.getValue()) {
            view = findViewById(R.id.radio_btn_female);
        }
        else {
            return;
        }
        view.performClick();
    }

    /**
     * -1 means no stored birthday, in which case the picker keeps its current date.
     */
    protected void setBirthday(long birthdayLong)
    {
        if (birthdayLong != -1) {
            Time time = new Time();
            time.set(birthdayLong);

            int year = time.year;
            int month = time.month;
            int day = time.monthDay;

            birthdayPicker.updateDate(year, month, day);
        }
    }

    /**
     * The record stores the displayed string, so it is matched against the same resources. The
     * matching Ethnicity value is then used as the spinner position, so those values must equal
     * the positions set in initNationalitySpinner. An empty or unknown string leaves the selection
     * as it is.
     */
    protected void setNationality(String nationality)
    {
        if (!StringUtils.isNotEmpty(nationality)) {
            return;
        }

        int nationalityCode = -1;
        if (nationality.equals(getString(R.string.asian))) {
            nationalityCode = Ethnicity.ASIAN.getValue();
        }
        else if (nationality.equals(getString(R.string.europe_america))) {
            nationalityCode = Ethnicity.EUP_AMERICA.getValue();
        }
        else if (nationality.equals(getString(R.string.africa))) {
            nationalityCode = Ethnicity.AFRICA.getValue();
        }
        else {
            return;
        }
        nationalitySpinner.setSelection(nationalityCode);
    }

    /**
     * -1 is the no-height value from getHeight, so in that case the field stays empty instead of
     * showing it.
     */
    protected void setHeight(int cm)
    {
        if (cm != -1) {
            heightEdit.setText(String.valueOf(cm));
        }
    }

    /**
     * Concatenating a float prints its fraction, so a weight of 70 shows as "70.0".
     */
    protected void setWeight(float kg)
    {
        if (kg != -1) {
            weightEdit.setText(kg + "");
        }
    }

    protected void setFixedTel(String tel)
    {
        fixedTelEdit.setText(tel);
    }

    protected void setCellTel(String tel)
    {
        cellTelEdit.setText(tel);
    }

    protected void setIdentify(String identify)
    {
        identifyEdit.setText(identify);
    }

    protected void setProductCode(String productCode)
    {
        productCodeEdit.setText(productCode);
    }

    protected void setEmail(String email)
    {
        emailEdit.setText(email);
    }

    protected void setComment(String comment)
    {
        commentEdit.setText(comment);
    }

    /**
     * Runs once from onCreate, after readIntentArgs. setGender goes through a button click and so
     * rewrites userInfo.gender as well; the -1 values for birthday, height and weight leave those
     * views at their defaults.
     */
    protected void fillForm(LocalUserInfoType userInfo)
    {
        setName(userInfo.name);
        setGender(userInfo.gender);
        setBirthday(userInfo.birthday.longValue());
        setHeight(userInfo.height);
        setWeight(userInfo.weight);
        setNationality(userInfo.race);
        setFixedTel(userInfo.fixedTel);
        setCellTel(userInfo.cellTel);
        setIdentify(userInfo.idCard);
        setEmail(userInfo.email);
        setComment(userInfo.comment);
        setProductCode(userInfo.productCode);
    }

    /**
     * Each branch queues its code for the handler instead of showing a toast directly, and only
     * one branch can match a given result.
     */
    protected void showValidationError(InputCheckResult result)
    {
        if (result == InputCheckResult.LEGAL) {
            return;
        }

        if (result == InputCheckResult.NAME_IS_EMPTY) {
            handler.sendEmptyMessage(1);
        }

        if (result == InputCheckResult.GENDER_IS_EMPTY) {
            handler.sendEmptyMessage(2);
        }
        if (result == InputCheckResult.MOBILE_IS_EMPTY) {
            handler.sendEmptyMessage(3);
        }
        if (result == InputCheckResult.IDENTIFY_IS_EMPTY) {
            handler.sendEmptyMessage(4);
        }

        if (result == InputCheckResult.PASSWORD_IS_TOO_SMALL) {
            handler.sendEmptyMessage(5);
        }

        if (result == InputCheckResult.PASSWORD_RECHECK_ERROR) {
            handler.sendEmptyMessage(6);
        }
    }

    protected InputCheckResult validate(LocalUserInfoType userInfo)
    {
        InputCheckResult resultCode = InputCheckResult.LEGAL;
        // Checks run in order and the first match decides the result; the mobile check also runs
        // after an unset gender and the password checks after an empty identity card, neither of
        // which is an error, but the password checks only in the parent modes: a sub user registers
        // under its parent with no password rows. Without web registration, only the name is
        // required.
        boolean passwordAsked = webRegistChecked && (mode == EditMode.ADD_PARENT || mode == EditMode.EDIT_PARENT);
        if (!StringUtils.isNotEmpty(userInfo.name)) {
            resultCode = InputCheckResult.NAME_IS_EMPTY;
        }
        else if (userInfo.gender == -1 && webRegistChecked) {
            // 未选择性别不视为错误
        }
        if (resultCode == InputCheckResult.LEGAL && !StringUtils.isNotEmpty(userInfo.cellTel) && webRegistChecked) {
            resultCode = InputCheckResult.MOBILE_IS_EMPTY;
        }
        else if (!StringUtils.isNotEmpty(userInfo.idCard) && webRegistChecked) {
            // 身份证号为空不视为错误
        }
        if (resultCode == InputCheckResult.LEGAL && !WebUserServiceUtils.isValidPassword(getPassword()) && passwordAsked) {
            resultCode = InputCheckResult.PASSWORD_IS_TOO_SMALL;
        }
        else if (resultCode == InputCheckResult.LEGAL && !getPassword().equals(getRecheckPassword()) && passwordAsked) {
            resultCode = InputCheckResult.PASSWORD_RECHECK_ERROR;
        }

        return resultCode;
    }

    /**
     * Order matters here: the birthday is set before getAge, which reads it from the record. The
     * product code is read back from its field, so a code that fillForm put there, including one
     * from preferences, is saved unless the user edits it.
     */
    protected void fillUserInfo(LocalUserInfoType userInfo)
    {
        userInfo.name = getName();
        userInfo.gender = getGenderCode();
        userInfo.birthday = getBirthdayMillis();
        userInfo.age = getAge();
        userInfo.height = getHeight();
        userInfo.weight = getWeight();
        userInfo.race = getNationality();
        userInfo.fixedTel = getFixedTel();
        userInfo.cellTel = getCellTel();
        userInfo.idCard = getIdentify();
        userInfo.email = getEmail();
        userInfo.comment = getComment();
        userInfo.productCode = getProductCode();
    }

    /**
     * Needs mode to be set already. Both edit modes share one title, and the default branch keeps
     * the layout's own title.
     */
    protected void setTitleByMode()
    {
        int titleResourceId = -1;
        switch (mode) {
            case ADD_PARENT:
                titleResourceId = R.string.add_parent_user_info;
                break;
            case ADD_SUB:
                titleResourceId = R.string.add_sub_user_info;
                break;
            case EDIT_PARENT:
            case EDIT_SUB:
                titleResourceId = R.string.edit_user_info;
                break;

            default:
                return;
        }
        titleView.setText(titleResourceId);
    }

    /**
     * Each mode builds or receives userInfo and then runs its own setup, which disables or hides
     * views and may set webRegistChecked, so initViews must already have run. Add modes start from
     * LocalUserInfoFactory, and edit modes take the parcelable record from "extra_patient_info".
     * An ordinal that matches no mode leaves mode and userInfo unset.
     */
    protected void readIntentArgs()
    {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        int modeOrdinal = intent.getExtras().getInt("extra_patient_dialog_type");
        if (modeOrdinal == EditMode.ADD_PARENT.ordinal()) {
            mode = EditMode.ADD_PARENT;
            userInfo = LocalUserInfoFactory.createLocalUser();
            userInfo.productCode = getProductId();
            // Adding a parent starts with registration unchecked, though the user can still tick
            // the box.
            hideRegistOptions();
        }
        else if (modeOrdinal == EditMode.ADD_SUB.ordinal()) {
            mode = EditMode.ADD_SUB;
            parentUserId = intent.getExtras().getString("extra_parent_user_id");
            userInfo = LocalUserInfoFactory.createLocalUser();
            userInfo.parentId = parentUserId;

            initAddSub();
        }
        else if (modeOrdinal == EditMode.EDIT_PARENT.ordinal()) {
            mode = EditMode.EDIT_PARENT;
            userInfo = intent.getExtras().getParcelable("extra_patient_info");
            initEditParent();
        }
        else if (modeOrdinal == EditMode.EDIT_SUB.ordinal()) {
            mode = EditMode.EDIT_SUB;
            parentUserId = intent.getExtras().getString("extra_parent_user_id");
            userInfo = intent.getExtras().getParcelable("extra_patient_info");
            initEditSub();
        }
    }
}
