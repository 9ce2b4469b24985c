/*
 * Runs the live measurement screen against an EcgRecorderStandIn recorder found by Bluetooth
 * discovery and a real data-exchange service, advancing time with RecordScreens.runFor.
 * measureFrom resets shared state and reaches a streaming connection; awaitInfoScreen and
 * confirmInfo then play the record-info step and hand its result back, and savedRecord reads what
 * was stored. The fields hold the recorder, controller and screen of the current test, and
 * tearDown stops the recorder. The last two tests build the info screen on its own, as the live
 * screen opens it.
 */
package com.caltetro.myheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.app.user.local.store.DefaultUserIdStore;
import com.caltetro.bluetooth.BluetoothDataExchangeService;
import com.caltetro.bluetooth.BluetoothHelper;
import com.caltetro.data.local_record.type.EcgRecordInfoType;
import com.caltetro.data.local_user.type.LocalUserInfoType;
import com.caltetro.localdata.facade.LocalDataFacade;
import com.caltetro.navigation.SoundUtil;
import com.caltetro.prefs.SharedPrefsProvider;
import com.caltetro.standin.EcgRecorderStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ECGScopeViewAcrivityTest {
    EcgRecorderStandIn recorder;
    ActivityController<ECGScopeViewAcrivity> controller;
    ECGScopeViewAcrivity scope;

    @After
    public void tearDown() throws Exception {
        // Tests that never call measureFrom leave recorder null.
        if (recorder != null) recorder.stop();
    }

    /** The measure tile, then the recorder found by discovery, connected and streaming. */
    void measureFrom(MainTableActivity main, int heartRate) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // BluetoothHelper keeps the adapter and link of an earlier test in static fields
        for (String name : new String[] {"adapter", "device", "connection"}) {
            // The names must match BluetoothHelper's static fields; clearing them makes discovery
            // and connection start from nothing in each test that calls this.
            Field field = BluetoothHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // the card has room (Robolectric reports no free space by default)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 16, 1 << 15, 1 << 15);
        // and a notification sound to ring at the end
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // The recorder is named the default device name plus "0080", the same ending as its
        // address, and it streams at the given heart rate.
        recorder = new EcgRecorderStandIn("00:11:22:33:44:80", app.getString(R.string.default_device_name) + "0080", heartRate);
        ServiceController<BluetoothDataExchangeService> exchange = Robolectric.buildService(BluetoothDataExchangeService.class).create();
        // Binding this intent now hands the screen this service instance's binder, since
        // Robolectric does not bind services on its own.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BluetoothDataExchangeService.class),
                new ComponentName(app, BluetoothDataExchangeService.class), exchange.get().onBind(new Intent()));
        main.findViewById(R.id.check).performClick();
        // The intent the check tile started builds the measurement screen.
        controller = Robolectric.buildActivity(ECGScopeViewAcrivity.class, shadowOf(main).getNextStartedActivity()).setup();
        scope = controller.get();
        exchange.startCommand(0, 1); // what the system does on the screen's startService
        // Robolectric's fake surface holder never creates a surface, so its callbacks are called
        // by hand for the drawing view.
        for (SurfaceHolder.Callback callback : shadowOf(scope.coordinateView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(scope.coordinateView.getHolder());
        }
        RecordScreens.runFor(100);
        // After 100 ms the screen is searching behind its progress dialog; only then does the
        // recorder announce itself.
        assertTrue(scope.searching && scope.progressDialog.isShowing());
        recorder.announce();
        // Waits at most 100 steps of 50 ms, 5 s in all, for the connection, then the recorder
        // accepts the socket the helper opened.
        for (int i = 0; i < 100 && !scope.deviceConnected; i++) RecordScreens.runFor(50);
        recorder.accept(BluetoothHelper.getConnection().getSocket());
    }

    /** Runs until the screen asks for the record info, then fills it in and returns it. */
    ShadowActivity.IntentForResult awaitInfoScreen(long millis) throws Exception {
        // Each pass runs 200 ms of screen time before polling again, until the real-time deadline
        // passes.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; RecordScreens.runFor(200)) {
            // the queue also holds the plain starts (request code -1) that led here
            for (ShadowActivity.IntentForResult info; (info = shadowOf(scope).getNextStartedActivityForResult()) != null; ) {
                // 101 is the request code for the record info screen; other entries drained here
                // are gone from the queue.
                if (info.requestCode == 101) return info;
            }
        }
        throw new AssertionError("no record info screen");
    }

    void confirmInfo(ShadowActivity.IntentForResult info, boolean confirm) {
        assertEquals(EcgInfoConfigActivity.class.getName(), info.intent.getComponent().getClassName());
        assertEquals(101, info.requestCode);
        EcgInfoConfigActivity screen = Robolectric.buildActivity(EcgInfoConfigActivity.class, info.intent).setup().get();
        ((CheckBox) screen.findViewById(R.id.palpitation_check_box)).setChecked(true);
        ((EditText) screen.findViewById(R.id.systolic_pressure_value_edit)).setText("125");
        ((EditText) screen.findViewById(R.id.diastolic_pressure_value_edit)).setText("82");
        screen.findViewById(confirm ? R.id.btn_confirm : R.id.btn_cancel).performClick();
        assertTrue(screen.isFinishing());
        // Hands the info screen's result code and intent back to the measurement screen as the
        // system would on finish.
        shadowOf(scope).receiveResult(info.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    EcgRecordInfoType savedRecord() throws Exception {
        // Looks up the stored record by the tid of the record the screen's manager was writing.
        return LocalDataFacade.getRecordRepo(scope).findRecord(scope.recordManager.getRecordInfo().tid);
    }

    @Test
    public void aMeasurementIsRecordedToItsLengthThenDescribedAndPlayedBackWithAnalysis() throws Exception {
        MainTableActivity main = RecordScreens.start();
        measureFrom(main, 72);
        // After 3 s the start countdown shows a digit from 2 to 5.
        RecordScreens.runFor(3000);
        TextView countDown = (TextView) scope.findViewById(R.id.count_down_number);
        assertEquals(View.VISIBLE, countDown.getVisibility());
        assertTrue(countDown.getText().toString().matches(".*[2-5].*"));
        // By 12 s the countdown is gone and recording runs: no warning, a rate within 2 of 72, and
        // the beep played.
        RecordScreens.runFor(9000);
        assertEquals(View.GONE, countDown.getVisibility());
        assertEquals(View.GONE, scope.findViewById(R.id.warnning_text).getVisibility());
        assertEquals(72, Integer.parseInt(((TextView) scope.findViewById(R.id.walk_heart_rate)).getText().toString()), 2);
        assertTrue(shadowOf(SoundUtil.getSoundPool(scope)).wasResourcePlayed(R.raw.ecg_beep));
        // The seek bar's maximum matches the 30 s record length, and it is partway through when
        // checked.
        assertEquals(30, scope.timerSeekBar.getMax());
        assertTrue(scope.timerSeekBar.getProgress() > 0 && scope.timerSeekBar.getProgress() < 30);

        ShadowActivity.IntentForResult info = awaitInfoScreen(40000);
        // A 30 s record holds 120 data blocks, four a second.
        assertEquals(120, scope.dataCount);
        confirmInfo(info, true);
        Intent playback = shadowOf(scope).getNextStartedActivity();
        // Confirming opens playback with automatic analysis requested and finishes the live
        // screen.
        assertTrue(playback.getBooleanExtra("extra_auto_analyse", false));
        assertTrue(scope.isFinishing());
        controller.pause().stop().destroy();
        // Destroying the screen must release its wake lock.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        EcgRecordInfoType record = savedRecord();
        assertEquals(30f, record.totalTime, 0);
        assertEquals(72, record.avgHr, 2);
        // The rates stay near 72 and in order, min at most avg at most max.
        assertTrue(record.minHr > 60 && record.maxHr < 85 && record.minHr <= record.avgHr && record.avgHr <= record.maxHr);
        assertEquals(125, record.systolicPressure);
        assertEquals(82, record.diastolicPressure);
        assertTrue(record.memo.length() > 0);
        assertEquals(RecordScreens.defaultPatient(scope), record.localUserId);
        // 120 blocks of 256 bytes make a 30720-byte content file.
        assertEquals(120 * 256, new File(record.contentFilePath).length());

        ShowStaticScopeActivity review = Robolectric.buildActivity(ShowStaticScopeActivity.class, playback).setup().get();
        // Playback with auto analysis opens the result dialog at once, and the title shows the
        // record's tid.
        assertEquals(review.getString(R.string.hk_ar_result_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(record.tid, ((TextView) review.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void leadOffIsWarnedAndLeavingEarlyStillSavesWhatWasRecorded() throws Exception {
        Context context = ScreenSupport.freshStart();
        // This test builds its own main table on fresh storage, so settings and a default patient
        // are set here first.
        ExportSettings.loadSettings(context);
        DefaultUserIdStore.setDefaultUserId(SharedPrefsProvider.getPrefs(context), ScreenSupport.patient(context, "Li Lei", null).id);
        measureFrom(Robolectric.buildActivity(MainTableActivity.class).setup().get(), 80);
        RecordScreens.runFor(8000);
        // After 8 s of recording the recorder reports lead off; 1.5 s later the warning shows
        // lead_off.
        recorder.setLeadOff(true);
        RecordScreens.runFor(1500);
        TextView warning = (TextView) scope.findViewById(R.id.warnning_text);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertEquals(context.getString(R.string.lead_off), warning.getText().toString());

        // Pausing mid-measurement posts notification 1, and resuming removes it.
        controller.pause();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(1));
        controller.resume();
        assertEquals(0, shadowOf(notifications).size());

        // Leaving early still opens the info screen within 3 s; cancelling it keeps the record.
        scope.onBackPressed();
        confirmInfo(awaitInfoScreen(3000), false);
        EcgRecordInfoType record = savedRecord();
        // The record covers only the seconds recorded before leaving, under 5 s; at four 256-byte
        // blocks a second, 4 s would give a 4096-byte file.
        assertTrue(record.totalTime > 0 && record.totalTime < 5);
        assertEquals(record.totalTime * 4 * 256, new File(record.contentFilePath).length(), 0);
        // Cancelling keeps no pressure, so systolic stays -1 although 125 was typed.
        assertEquals(-1, record.systolicPressure);
    }

    /** The info screen as the live screen opens it at the end: no extras. */
    static EcgInfoConfigActivity infoScreen(Context context) {
        EcgInfoConfigActivity info = Robolectric.buildActivity(EcgInfoConfigActivity.class,
                new Intent(context, EcgInfoConfigActivity.class)).setup().get();
        ScreenSupport.idle();
        return info;
    }

    @Test
    public void theInfoScreensLastPatientEntryAddsAPatientWhoIsThenChosen() throws Exception {
        Context context = ScreenSupport.freshStart();
        DefaultUserIdStore.setDefaultUserId(SharedPrefsProvider.getPrefs(context), ScreenSupport.patient(context, "Li Lei", null).id);
        EcgInfoConfigActivity info = infoScreen(context);
        Spinner patients = (Spinner) info.findViewById(R.id.select_patient_name);
        // The last spinner entry adds a patient; choosing it opens the add screen while the
        // selection shows Li Lei again.
        patients.setSelection(patients.getCount() - 1);
        ScreenSupport.idle();
        assertEquals("Li Lei", patients.getSelectedItem());
        AddPatientActivity add = RecordScreens.open(info, AddPatientActivity.class);
        ((EditText) add.findViewById(R.id.edit_patient_name)).setText("Wang Fang");
        add.findViewById(R.id.btn_confirm).performClick();
        ScreenSupport.idle();
        // After idling, the newly added patient is the spinner's selection.
        assertEquals("Wang Fang", patients.getSelectedItem());
        info.findViewById(R.id.btn_confirm).performClick();
        // The confirmed result carries the chosen patient as a parcelable.
        assertEquals("Wang Fang", ((LocalUserInfoType) shadowOf(info).getResultIntent()
                .getParcelableExtra("extra_patient_info")).name);
    }

    @Test
    public void theInfoScreenOpensAndClosesWhenTheCurrentPatientIsNotFound() throws Exception {
        // No default patient is set, so the screen is expected to fall back to the one stored
        // patient, and back still closes it.
        Context context = ScreenSupport.freshStart();
        ScreenSupport.patient(context, "Li Lei", null);
        EcgInfoConfigActivity info = infoScreen(context);
        assertEquals("Li Lei", ((Spinner) info.findViewById(R.id.select_patient_name)).getSelectedItem());
        info.onBackPressed();
        assertTrue(info.isFinishing());
    }
}
