/*
 * Preference screen loaded from R.xml.setting. It shows current values as summaries and runs
 * maintenance actions. refreshSummaries rewrites the summaries on resume and on every
 * shared-preference change while the screen is in front; the change listener is registered in
 * onResume and removed in onPause. Measuring and clearing the image cache and rearranging local
 * data run in the background, and their callbacks post numbered messages to handler, which updates
 * the matching summary. Other entries show the protocol or update notes in a dialog, reset the
 * export info choice, or turn automatic diagnosis listening on or off when that choice changes.
 */
package com.caltetro.myheart;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.caltetro.strings.StringUtils;
import com.caltetro.db.exception.NotInitializedException;
import com.caltetro.filemanager.exception.FileManagerNotInitializedException;
import com.caltetro.localdata.facade.LocalDataFacade;
import com.caltetro.localdata.sync.DataSyncer;
import com.caltetro.prefs.SharedPrefsProvider;
import com.caltetro.ecg.report.ScopeCacheImage;
import com.caltetro.setup.SetupHelper;
import com.caltetro.version.AppVersionHelper;
import com.caltetro.view.MultiplePreference;
import com.caltetro.web.DiagnosisServiceUtils;

@SuppressWarnings("deprecation")
public class SettingActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    protected ListPreference collectTimePref;

    protected ListPreference displayUnitPref;

    protected ListPreference diagnosisPref;

    protected MultiplePreference filterPref;

    protected EditTextPreference lowHeartratePref;

    protected EditTextPreference highHeartratePref;

    protected EditTextPreference diyExportPref;

    protected Preference exportTypePref;

    protected MultiplePreference exportInfoPref;

    protected Preference clearCachePref;

    protected Preference recommendExportPref;

    protected Preference arrangeDataPref;

    protected Preference protocolPref;

    protected Preference versionPref;


    /**
     * Message codes: 1 carries the cache size as a Long in obj; 2 and 3 mean cache clearing
     * started and finished; 4 and 5 mean data arranging started and finished. Background callbacks
     * post here so summaries change on the thread that created the activity.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    long size = (Long) msg.obj;
                    updateCacheSize(size);
                    break;
                case 2:
                    clearCachePref.setSummary(R.string.deleting_cache);
                    break;
                case 3:
                    clearCachePref.setSummary(R.string.delete_cache_done);
                    break;
                case 4:
                    arrangeDataPref.setSummary(R.string.arranging_data);
                    break;
                case 5:
                    arrangeDataPref.setSummary(R.string.arrange_data_done);
                    break;
            }
        }
    };


    Preference.OnPreferenceClickListener clearCacheListener = new Preference.OnPreferenceClickListener() {

        public boolean onPreferenceClick(Preference preference) {
            // The deleting text is posted before the async clear starts, so it cannot overwrite
            // the done text sent by clearCacheCallback. Returning false reports the click as not
            // consumed.
            handler.sendEmptyMessage(2);

            ScopeCacheImage.clearCacheAsync(clearCacheCallback);
            return false;
        }
    };

    Preference.OnPreferenceClickListener arrangeDataListener = new Preference.OnPreferenceClickListener() {

        public boolean onPreferenceClick(Preference preference) {
            // Sets the arranging text first; message 5 replaces it when the background sync calls
            // onFinished.
            handler.obtainMessage(4).sendToTarget();

            try {
                // If either local data layer is not initialized, the exception is swallowed and no
                // finish message is sent, so the summary keeps the arranging text.
                DataSyncer.syncInBackground(LocalDataFacade.getSyncTasks(),
                        new DataSyncer.OnFinishedListener() {
                            @Override
                            public void onFinished() {
                                handler.obtainMessage(5).sendToTarget();
                            }
                        });
            } catch (NotInitializedException ex) {
            } catch (FileManagerNotInitializedException ex) {

            }
            return false;
        }
    };


    /**
     * Shared close handler for the protocol dialog; it only dismisses.
     */
    DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();

        }
    };

    Preference.OnPreferenceClickListener protocolListener = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            showProtocolDialog();
            return false;
        }
    };


    Preference.OnPreferenceClickListener versionListener = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Uses the same update notes that the main screen shows after a version change.
            String text = AppVersionHelper.getUpdateInfo(SettingActivity.this);
            showVersionDialog(text);
            return false;
        }
    };


    Preference.OnPreferenceClickListener recommendListener = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {

            // Resets the stored export info choice and copies the returned value into
            // exportInfoPref, so the widget matches what is stored.
            String exportInfo = ExportSettings.resetExportInfoSetting(SettingActivity.this);

            exportInfoPref.setValue(exportInfo);
            Toast.makeText(SettingActivity.this, getString(R.string.export_info_restore_tip), Toast.LENGTH_SHORT).show();
            return false;
        }
    };

    /**
     * The size arrives from a background measurement and is boxed into message 1, so
     * updateCacheSize runs on the handler thread.
     */
    ScopeCacheImage.CacheSizeListener cacheSizeListener = new ScopeCacheImage.CacheSizeListener() {

        @Override
        public void onSizeMeasured(long size) {
            Message message = handler.obtainMessage(1);
            message.obj = size;
            message.sendToTarget();
        }

    };

    /**
     * Sizes under 1 MiB (1,048,576 bytes) show a fixed text. Larger sizes are shifted right by 20
     * bits to whole mebibytes, rounding down: for example, 5,500,000 bytes shows as 5.
     */
    protected void updateCacheSize(long size) {

        if (size < 1024 * 1024) {
            clearCachePref.setSummary(R.string.less_than_one_mb);
        } else {

            String cacheSizeTip = String.format(
                    getString(R.string.cache_size_fommat), (size >> 20));
            clearCachePref.setSummary(cacheSizeTip);
        }
    }

    /**
     * Each key must exist in R.xml.setting with the type it is cast to, because the results are
     * used without null checks. onCreate calls this only after addPreferencesFromResource.
     */
    protected void bindPreferences() {
        collectTimePref = (ListPreference) findPreference("ecg_collect_time");
        displayUnitPref = (ListPreference) findPreference("ecg_display_u");

        diagnosisPref = (ListPreference) findPreference("auto_get_diagnosis");
        filterPref = (MultiplePreference) findPreference("ecg_flitter_type");

        clearCachePref = findPreference("clear_cache");
        clearCachePref.setOnPreferenceClickListener(clearCacheListener);

        arrangeDataPref = findPreference("arrange_data");
        arrangeDataPref.setOnPreferenceClickListener(arrangeDataListener);


        protocolPref = findPreference("show_protocol");
        protocolPref.setOnPreferenceClickListener(protocolListener);

        versionPref = findPreference("show_version");
        versionPref.setOnPreferenceClickListener(versionListener);

        lowHeartratePref = (EditTextPreference) findPreference("serious_low_heartrate");
        // The hints appear in each text preference's edit box while it is empty.
        lowHeartratePref.getEditText().setHint(R.string.serious_low_heartrate_hint);

        highHeartratePref = (EditTextPreference) findPreference("serious_high_heartrate");
        highHeartratePref.getEditText().setHint(R.string.serious_high_heartrate_hint);

        diyExportPref = (EditTextPreference) findPreference("export_diy");
        diyExportPref.getEditText().setHint(R.string.export_diy_setting_tip);


        exportTypePref = findPreference("export_type");

        recommendExportPref = findPreference("recommand_export_info");
        recommendExportPref.setOnPreferenceClickListener(recommendListener);

        // exportInfoPref is stored so recommendListener can write the reset value into it.
        exportInfoPref = (MultiplePreference) findPreference("export_info_setting");


    }


    protected void showVersionDialog(String info) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.update_info_title)

                .setMessage(info)
                .setPositiveButton(getResources().getString(R.string.dialog_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                )
                .create().show();
    }

    /**
     * Reads each value straight from shared preferences rather than from the widgets. Unset
     * collect time, unit and diagnosis give a null summary. The heart rate limits fall back to 50
     * and 120 before the unit text is added, so an unset low limit shows 50 followed by hr_unit.
     */
    protected void refreshSummaries() {
        collectTimePref.setSummary(SharedPrefsProvider.getPrefs(this).getString("ecg_collect_time", null));
        displayUnitPref.setSummary(SharedPrefsProvider.getPrefs(this).getString("ecg_display_u", null));

        diagnosisPref.setSummary(SharedPrefsProvider.getPrefs(this).getString("auto_get_diagnosis", null));
        // The diagnosis preference uses diagnosisChangeListener. Setting it again on every refresh
        // just replaces the same listener.
        diagnosisPref.setOnPreferenceChangeListener(diagnosisChangeListener);

        String flitterType = SharedPrefsProvider.getPrefs(this).getString("ecg_flitter_type", null);
        // An empty or missing filter type shows the filter-off text instead of a blank summary.
        if (!StringUtils.isNotEmpty(flitterType)) {
            flitterType = getString(R.string.filter_close_tip);
        }

        filterPref.setSummary(flitterType);

        String lowRate = SharedPrefsProvider.getPrefs(this).getString("serious_low_heartrate", Integer.toString(50));
        lowHeartratePref.setSummary(lowRate + getString(R.string.hr_unit));

        String highRate = SharedPrefsProvider.getPrefs(this).getString("serious_high_heartrate", Integer.toString(120));
        highHeartratePref.setSummary(highRate + getString(R.string.hr_unit));

        // Export summaries come from ExportSettings, which gives each stored value its display
        // form.
        diyExportPref.setSummary(ExportSettings.getExportDiy(this));
        exportTypePref.setSummary(ExportSettings.getExportType(this));

    }

    protected void showProtocolDialog() {
        // The protocol text is read again each time the dialog opens.
        String protocolTxt = SetupHelper.readProtocol(SettingActivity.this);
        new AlertDialog.Builder(this)
                .setTitle(R.string.setup_protocal_title)
                .setMessage(protocolTxt)
                .setPositiveButton(getResources().getString(R.string.dialog_close), dismissListener)
                .create().show();
    }

    ScopeCacheImage.CacheClearListener clearCacheCallback = new ScopeCacheImage.CacheClearListener() {

        @Override
        public void onCleared() {
            handler.sendEmptyMessage(3);
        }
    };

    /**
     * Runs before the new value is stored; returning true lets it be saved, and the save then
     * triggers onSharedPreferenceChanged and a summary refresh.
     */
    Preference.OnPreferenceChangeListener diagnosisChangeListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference,
                                          Object newValue  //选中的内容
        ) {
            String selected = (String) newValue;

            // Diagnosis index 1 turns automatic listening off; any other index asks the service
            // for new diagnoses.
            int index = ExportSettings.getDiagnosisIndex(SettingActivity.this, selected);
            if (index == 1) //取消通知机制
            {
                DiagnosisServiceUtils.stopAutoListen(SettingActivity.this);
            } else {
                DiagnosisServiceUtils.notifyNewDiagnosis(SettingActivity.this);
            }

            return true;
        }
    };


    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting);

        bindPreferences();

        // The clear_cache summary first comes from this asynchronous measurement, posted back as
        // message 1.
        ScopeCacheImage.measureCacheAsync(cacheSizeListener);
    }

    @SuppressWarnings("deprecation")
	@Override
    protected void onPause() {
        super.onPause();

        // Matches the registration in onResume, so summaries are not rewritten while the screen is
        // paused.
        getPreferenceScreen()
                .getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
	@Override
    protected void onResume() {
        super.onResume();

        // Refreshes before listening starts, so values changed elsewhere while the screen was
        // paused appear at once.
        refreshSummaries();

        getPreferenceScreen()
                .getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Every key change rewrites all summaries, not only the changed key.
        refreshSummaries();
    }

}
