/*
 * Main menu screen that connects each tile of activity_main to an ActivityLauncher call. The tiles
 * open the scope view, the ECG record list for the stored default user, learning material, user
 * management, help and settings. After the views are set up it compares the app version with the
 * saved one. After a version change it shows the update notes and saves the current version code.
 * Back asks for confirmation through showExitDialog instead of closing the screen directly.
 */
package com.caltetro.myheart;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.user.local.store.DefaultUserIdStore;
import com.caltetro.navigation.ActivityLauncher;
import com.caltetro.prefs.SharedPrefsProvider;
import com.caltetro.version.AppVersionHelper;

public class MainTableActivity extends BaseActivity {

    private TextView titleView;

    private View checkView;

    private View replayView;
    private View userView;
    private View settingView;

    private ImageView helpView;

    View.OnClickListener checkListener = new View.OnClickListener() {

        public void onClick(View v) {
            // Passes the raw sound resource ecg_beep to the scope screen when it is launched.
            ActivityLauncher.startScopeView(MainTableActivity.this, R.raw.ecg_beep);
        }
    };

    View.OnClickListener replayListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Reads the default user id from shared preferences on each click, so a changed
            // default user applies without recreating this screen.
            String userId = DefaultUserIdStore.getDefaultUserId(SharedPrefsProvider.getPrefs(MainTableActivity.this));
            ActivityLauncher.startEcgRecord(MainTableActivity.this, userId);
        }
    };

    View.OnClickListener userListener = new View.OnClickListener() {

        public void onClick(View v) {
            ActivityLauncher.startUserManage(MainTableActivity.this);
        }
    };

    View.OnClickListener settingListener = new View.OnClickListener() {

        public void onClick(View v) {
            ActivityLauncher.startSetting(MainTableActivity.this);
        }
    };


    View.OnClickListener helpListener = new View.OnClickListener() {
        public void onClick(View v) {
            ActivityLauncher.startEcgHelp(MainTableActivity.this);
        }
    };

    private View learnView;

    View.OnClickListener learnListener = new View.OnClickListener() {
        public void onClick(View v) {
            ActivityLauncher.startEcgLearn(MainTableActivity.this);
        }
    };


    protected void initViews() {

        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(R.string.title_main);

        // Reuses the shared title bar: the right slot loses its padding, and the left button and
        // type label are hidden.
        findViewById(R.id.right_op).setPadding(0, 0, 0, 0);
        findViewById(R.id.left_op).setVisibility(View.GONE);
        findViewById(R.id.type).setVisibility(View.GONE);


        checkView = findViewById(R.id.check);
        checkView.setOnClickListener(checkListener);

        replayView = findViewById(R.id.replay);
        replayView.setOnClickListener(replayListener);

        learnView = findViewById(R.id.learn);
        learnView.setOnClickListener(learnListener);


        userView = findViewById(R.id.user);
        userView.setOnClickListener(userListener);

        helpView = (ImageView) findViewById(R.id.item_title_help);
        // Help and settings are made visible here because the shared title and menu layout can
        // hide them.
        helpView.setVisibility(View.VISIBLE);
        helpView.setOnClickListener(helpListener);

        settingView = findViewById(R.id.setting);
        settingView.setVisibility(View.VISIBLE);
        settingView.setOnClickListener(settingListener);

    }

    /**
     * Saves the version code right after showing the notes, so they appear once, on the first
     * launch after the version changes.
     */
    protected void migrateIfNeeded() {
        boolean versionChanged = AppVersionHelper.hasVersionChanged(this);
        if (versionChanged) {
            showMessage(getString(R.string.update_info_title), AppVersionHelper.getUpdateInfo(this));

            AppVersionHelper.saveVersionCode(this,
                    AppVersionHelper.getCurrentVersionCode(this));
        }
    }

    @Override
    public void onBackPressed() {
        // Back opens the exit dialog instead of finishing, so this screen never closes on a single
        // back press.
        showExitDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Views are set up before the version check, so the update dialog opens over a finished
        // layout.
        initViews();
        migrateIfNeeded();
    }
}
