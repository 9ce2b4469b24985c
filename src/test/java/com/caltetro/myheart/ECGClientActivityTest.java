/*
 * Launches the entry screen from the app's launcher intent and checks what follows: the permission
 * request, the agreement dialog and both of its buttons, the first-start setup and a later start.
 * The main screen is found through ScreenSupport.awaitStarted with a time limit in milliseconds;
 * the refusal test expects it to give null when nothing starts.
 */
package com.caltetro.myheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.app.user.local.store.DefaultUserIdStore;
import com.app.user.local.store.UuidChecker;
import com.caltetro.localdata.facade.DataTestSupport;
import com.caltetro.localdata.facade.LocalDataFacade;
import com.caltetro.prefs.SharedPrefsProvider;
import com.caltetro.setup.SetupHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ECGClientActivityTest {

    /**
     * The manifest's launcher intent gives the entry screen the same intent a real start would.
     */
    static Intent launcherIntent(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    @Test
    public void firstStartAsksPermissionsInstallsTheSampleAndOpensTheMainMenuOnAgree() throws Exception {
        Context context = DataTestSupport.freshStart();
        ECGClientActivity entry = Robolectric.buildActivity(ECGClientActivity.class, launcherIntent(context)).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(entry).getLastRequestedPermission();
        // Request code 1 and five permissions; onRequestPermissionsResult below replays that code.
        assertEquals(1, request.requestCode);
        assertEquals(5, request.requestedPermissions.length);
        // No agreement dialog yet: it waits for the permission result.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Taking the recorded permission screen off the queue keeps it from being read as the next
        // started activity.
        shadowOf(entry).getNextStartedActivity(); // the system's permission screen

        shadowOf((Application) context).grantPermissions(request.requestedPermissions);
        // A new int[5] is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // permission reports granted.
        entry.onRequestPermissionsResult(1, request.requestedPermissions, new int[5]);
        AlertDialog agreement = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(SetupHelper.readProtocol(context), shadowOf(agreement).getMessage().toString());
        // The dialog shows the full agreement text, more than 100 characters.
        assertTrue(shadowOf(agreement).getMessage().length() > 100);
        agreement.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent main = ScreenSupport.awaitStarted(10000);
        assertEquals(MainTableActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(entry.isFinishing());
        // Agreeing ends first use and also starts the web background service.
        assertFalse(SetupHelper.isFirstUse(context));
        assertEquals(ECGWebBackgroundService.class.getName(),
                shadowOf((Application) context).getNextStartedService().getComponent().getClassName());
        // the sample patient and its record were installed and imported; a default patient exists
        assertEquals("Sample Patient", LocalDataFacade.getUserRepo(context).findById(UuidChecker.RESERVED_UUID).name);
        // The sample patient is stored under the reserved id with one record; the default patient
        // chosen afterwards has an ordinary id.
        assertEquals(1, LocalDataFacade.getRecordRepo(context).countByUser(UuidChecker.RESERVED_UUID));
        String defaultId = DefaultUserIdStore.getDefaultUserId(SharedPrefsProvider.getPrefs(context));
        assertNotNull(LocalDataFacade.getUserRepo(context).findById(defaultId));
        assertFalse(UuidChecker.isReservedId(defaultId));
    }

    @Test
    public void refusingTheAgreementClosesTheApp() throws Exception {
        Context context = ScreenSupport.freshStart();
        ECGClientActivity entry = Robolectric.buildActivity(ECGClientActivity.class, launcherIntent(context)).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ScreenSupport.idle();
        assertTrue(entry.isFinishing());
        // Refusing leaves the first-use state, so the agreement shows again on the next start.
        assertTrue(SetupHelper.isFirstUse(context));
        // the start task still ends its 3 s wait, and then opens nothing
        assertNull(ScreenSupport.awaitStarted(3600));
    }

    @Test
    public void laterStartsStillMakeTheNotificationChannel() throws Exception {
        Context context = ScreenSupport.freshStart();
        // After markFirstUse, the main table is expected to start without any dialog being
        // clicked, and the channel is still created on this path.
        SetupHelper.markFirstUse(context);
        Robolectric.buildActivity(ECGClientActivity.class, launcherIntent(context)).setup();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getNotificationChannel gives null when no channel has the id from R.string.channel_id.
        assertNotNull(notifications.getNotificationChannel(context.getString(R.string.channel_id)));
        assertEquals(MainTableActivity.class.getName(), ScreenSupport.awaitStarted(10000).getComponent().getClassName());
    }
}
