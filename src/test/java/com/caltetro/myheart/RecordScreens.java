package com.caltetro.myheart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.app.user.local.store.DefaultUserIdStore;
import com.caltetro.data.local_record.type.EcgRecordInfoType;
import com.caltetro.localdata.facade.LocalDataFacade;
import com.caltetro.prefs.SharedPrefsProvider;
import com.caltetro.realtime.RecordingSupport;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * Test helper for the record screens: the app run from its launcher to the main menu, the screen
 * an activity started, and records of a patient made from the recorder stand-in's trace.
 */
public class RecordScreens {
    static long lastSecond;

    /** Launcher intent, permissions granted, storage mounted, agreement accepted: the main menu. */
    static MainTableActivity start() throws Exception {
        Context context = ScreenSupport.freshStart();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Robolectric.buildActivity(ECGClientActivity.class, launch).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return Robolectric.buildActivity(MainTableActivity.class, ScreenSupport.awaitStarted(10000)).setup().get();
    }

    static String defaultPatient(Context context) {
        return DefaultUserIdStore.getDefaultUserId(SharedPrefsProvider.getPrefs(context));
    }

    /** Builds the screen that the given one started last, after checking its class. */
    static <T extends Activity> T open(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Runs the main looper and its clock along with real time (the stand-ins work in real time). */
    static void runFor(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** A record of the patient, stored as the live screen stores it; one per second, as tids are. */
    static EcgRecordInfoType record(Context context, String patientId, int heartRate, int seconds) throws Exception {
        while (System.currentTimeMillis() / 1000 == lastSecond) {
            Thread.sleep(20);
        }
        EcgRecordInfoType record = RecordingSupport.record(context, heartRate, seconds);
        lastSecond = record.createTime / 1000;
        DefaultUserIdStore.setDefaultUserId(SharedPrefsProvider.getPrefs(context), patientId);
        record.localUserId = patientId;
        LocalDataFacade.getRecordRepo(context).update(record);
        return record;
    }
}
