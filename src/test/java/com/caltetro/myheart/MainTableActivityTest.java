/*
 * Drives the main menu under Robolectric, starting each test from a fresh data layer with the
 * launcher permissions granted. The first test stores a default patient and then clicks every
 * tile. Each click must start the matching screen, and the replay tile must also pass that
 * patient's id. Pressing back must then ask for confirmation, and answering no must leave the menu
 * running. The second test checks that a fresh start shows the update notes and that a second
 * launch does not show them again.
 */
package com.caltetro.myheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.app.user.local.store.DefaultUserIdStore;
import com.caltetro.data.local_user.type.LocalUserInfoType;
import com.caltetro.prefs.SharedPrefsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTableActivityTest {

    @Test
    public void tilesOpenTheirScreensAndBackAsksBeforeExiting() throws Exception {
        Context context = ScreenSupport.freshStart();
        LocalUserInfoType patient = ScreenSupport.patient(context, "Li Lei", null);
        // The default patient is stored before the activity is built, so the replay tile's intent
        // can be checked against this id.
        DefaultUserIdStore.setDefaultUserId(SharedPrefsProvider.getPrefs(context), patient.id);
        MainTableActivity main = Robolectric.buildActivity(MainTableActivity.class).setup().get();

        // These two arrays are read in pairs: the tile at index i must start the screen at index
        // i. A new tile therefore needs its screen at the same position.
        int[] tiles = {R.id.check, R.id.replay, R.id.learn, R.id.user, R.id.setting, R.id.item_title_help};
        Class<?>[] screens = {ECGScopeViewAcrivity.class, EcgRecordActivity.class, EcgLearnActivity.class,
                UserManageActivity.class, SettingActivity.class, ECGHelpActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            main.findViewById(tiles[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // start caused by its own click.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            if (tiles[i] == R.id.replay) {
                assertEquals(patient.id, started.getStringExtra("extra_patient_id"));
            }
        }

        main.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.confirm_exit), shadowOf(exit).getMessage().toString());
        // The negative button dismisses the exit question, so the activity must not be finishing
        // afterwards.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(main.isFinishing());
    }

    @Test
    public void aNewVersionCodeShowsTheUpdateNotesOnce() throws Exception {
        Context context = ScreenSupport.freshStart();
        // On fresh data, building the menu shows the notes dialog with entry 1 of update_infos as
        // its message.
        Robolectric.buildActivity(MainTableActivity.class).setup();
        AlertDialog notes = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notes.isShowing());
        assertEquals(context.getResources().getStringArray(R.array.update_infos)[1], shadowOf(notes).getMessage().toString());

        Robolectric.buildActivity(MainTableActivity.class).setup();
        // The latest dialog is still the same object, so the second launch built no new notes
        // dialog.
        assertSame(notes, ShadowAlertDialog.getLatestAlertDialog());
    }
}
