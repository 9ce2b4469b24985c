/*
 * Shows a login form in a full-width window with no title bar, and fills in a login id passed in
 * the launching intent. Pressing login disables the button and passes the typed id and password to
 * WebUserServiceUtils.startLogin with loginCallback. On success the callback gets a patient id
 * from loginAndSync, starts the record list download and broadcasts the patient id. Errors reach
 * messageHandler as message 1, which shows the text as a toast and enables the button again. The
 * add-parent button opens another screen and closes this one.
 */
package com.caltetro.myheart;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.caltetro.strings.StringUtils;
import com.caltetro.navigation.ActivityLauncher;
import com.caltetro.web.WebDownloader;
import com.caltetro.web.WebUserServiceUtils;
import com.caltetro.web.types.LoginResultType;
import com.caltetro.xml.error.SerializeException;

import java.io.FileNotFoundException;
import java.text.ParseException;

public class LoginActivity extends BaseActivity {

    protected Button loginButton;
    protected Button addParentButton;

    protected EditText loginIdEdit;
    protected EditText passwordEdit;

    /**
     * Created with the activity, so it runs on that thread; the login callbacks reach views only
     * through message 1, whose obj must be a String. Other what values are ignored.
     */
    protected Handler messageHandler = new Handler() {

        public void handleMessage(Message msg) {

            if (msg.what == 1) {
                String s = (String) msg.obj;
                Toast.makeText(LoginActivity.this, s, Toast.LENGTH_LONG).show();
                loginButton.setEnabled(true);
            }
        }
    };


    protected OnClickListener addParentListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            ActivityLauncher.startAddParentPatient(LoginActivity.this);

            // The login screen closes once the add-parent screen is started.
            finish();
        }
    };

    protected OnClickListener loginClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            // The button stays disabled until an error message enables it again, so repeated taps
            // cannot start parallel logins.
            loginButton.setEnabled(false);
            String loginId = loginIdEdit.getText().toString();
            String password = passwordEdit.getText().toString();

            WebUserServiceUtils.startLogin(LoginActivity.this, loginId,
                    password, loginCallback);
        }
    };

    protected WebUserServiceUtils.LoginListener loginCallback = new WebUserServiceUtils.LoginListener() {

        @Override
        public void onLoginSuccess(LoginResultType login) {
            Message message;
            try {
                 // If loginAndSync or the download start throws either checked exception, no
                 // broadcast is sent and the exception text goes to the handler as a toast.
                 String patientId = WebUserServiceUtils.loginAndSync(LoginActivity.this, login);
                 WebDownloader.startRecordListDownload(getBaseContext(), login.userId);

                Intent intent = new Intent("com.caltetro.action.login_succ");
                intent.putExtra("extra_patient_id", patientId);
                sendBroadcast(intent);
            } catch (FileNotFoundException e) {
                message = messageHandler.obtainMessage(1, e.getMessage());
                message.sendToTarget();
            } catch (SerializeException e) {
                message = messageHandler.obtainMessage(1, e.getMessage());
                message.sendToTarget();
            } finally {
                // The activity finishes in every case, after a successful sync or after posting
                // the error.
                finish();
            }
        }

        @Override
        public void onLoginError(String errTip) {
            // Server-side login errors take the same path as sync errors: a toast, then the login
            // button is enabled again.
            Message message = messageHandler.obtainMessage(1, errTip);
            message.sendToTarget();
        }
    };


    protected void bindViews() {
        loginIdEdit = (EditText) findViewById(R.id.edit_login_id);
        passwordEdit = (EditText) findViewById(R.id.edit_login_pwd);

        addParentButton = (Button) findViewById(R.id.btn_add_parent_user);
        addParentButton.setOnClickListener(addParentListener);

        loginButton = (Button) findViewById(R.id.btn_login);
        loginButton.setOnClickListener(loginClickListener);
    }


    protected void fillLoginId() {
        Intent intent = getIntent();
        // Without extras the field stays as the layout left it. A missing or empty login_id also
        // leaves it untouched.
        if (intent.getExtras() == null) {
            return;
        }

        String loginId = intent.getExtras().getString("login_id");
        if (StringUtils.isNotEmpty(loginId)) {
            loginIdEdit.setText(loginId);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);

        // Widens the window to the screen width and sizes its height to the content, so the layout
        // shows as a full-width panel.
        LayoutParams wl = getWindow().getAttributes();
        wl.width = LayoutParams.MATCH_PARENT;
        wl.height = LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(wl);

        // Views must be bound before fillLoginId writes into loginIdEdit.
        bindViews();
        fillLoginId();
    }
}
