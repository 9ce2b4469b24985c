/*
 * Exercises the settings screen by finding each preference's row in the list adapter, clicking it,
 * answering its dialog, and checking the result. Results are checked both in the row summary and
 * through ExportSettings, which reads the same stored values. The helpers are used in order:
 * click, then choose, then summary or awaitSummary. awaitSummary sleeps in real time and idles the
 * main looper, because some summaries change only after work the test must wait for. Further tests
 * cover the stored default collect time, the string a MultiplePreference hands its change
 * listener, and a MultiplePreference added in code.
 */
package com.caltetro.myheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.caltetro.data.local_web.type.WebUserDataType;
import com.caltetro.filemanager.util.FileLocation;
import com.caltetro.localdata.facade.LocalDataFacade;
import com.caltetro.setup.SetupHelper;
import com.caltetro.view.MultiplePreference;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /** Scrolls the settings list to the preference and clicks its row. */
    static Preference click(SettingActivity screen, String key) {
        Preference pref = screen.findPreference(key);
        ListView list = screen.getListView();
        ListAdapter adapter = list.getAdapter();
        // Rows are matched by identity with the Preference object, so the key must name a
        // preference already on the screen; otherwise an AssertionError carrying the key is
        // thrown.
        for (int p = 0; p < adapter.getCount(); p++) {
            if (adapter.getItem(p) == pref) {
                // setSelection scrolls the row into view. The child index is the adapter position
                // minus the first visible position; for example, p = 12 with row 8 first on screen
                // gives child 4.
                list.setSelection(p);
                // Idling lets the list lay out after scrolling, so getChildAt finds the row's
                // view.
                ScreenSupport.idle();
                list.performItemClick(list.getChildAt(p - list.getFirstVisiblePosition()), p, adapter.getItemId(p));
                ScreenSupport.idle();
                return pref;
            }
        }
        throw new AssertionError(key);
    }

    /**
     * Clicks each listed index in the latest dialog in order, then presses the positive button
     * only if the dialog is still open. Called with no indices, as for the text preference, it
     * only confirms.
     */
    static void choose(int... items) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int item : items) {
            // No view is passed; the index serves as both position and id.
            dialog.getListView().performItemClick(null, item, item);
        }
        if (dialog.isShowing()) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        ScreenSupport.idle();
    }

    static String summary(SettingActivity screen, String key) {
        CharSequence summary = screen.findPreference(key).getSummary();
        // A missing summary comes back as null, so the equals call in awaitSummary can still
        // compare it.
        return summary == null ? null : summary.toString();
    }

    static String awaitSummary(SettingActivity screen, String key, String expected) throws InterruptedException {
        // Polls at most 100 times at 50 ms, about five seconds. It returns the summary as it
        // stands then, so on timeout the caller's assertion shows the last value seen.
        for (int i = 0; i < 100 && !expected.equals(summary(screen, key)); i++) {
            Thread.sleep(50);
            ScreenSupport.idle();
        }
        return summary(screen, key);
    }

    static boolean broadcast(String action) {
        // Scans every broadcast sent since the test began, so an action counts even if it was sent
        // by an earlier step.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void settingsStoreWhatExportSettingsReadsAndRunTheirActions() throws Exception {
        Context context = ScreenSupport.freshStart();
        File cache = new File(FileLocation.getDirectory(FileLocation.FileType.CACHE_FILE), "T1");
        cache.getParentFile().mkdirs();
        // 3 << 20 bytes is 3 MiB, which is why the cache summary is expected to be
        // cache_size_fommat formatted with 3.
        new RandomAccessFile(cache, "rw").setLength(3 << 20);
        File userDir = new File(FileLocation.getDirectory(FileLocation.FileType.USER_FILE));
        // Copies the sample_user assets into the user directory; after arrange_data, exactly one
        // user is expected in the repository.
        for (String name : context.getAssets().list("sample_user")) {
            Files.copy(context.getAssets().open("sample_user/" + name), new File(userDir, name).toPath());
        }
        WebUserDataType web = new WebUserDataType();
        web.webUserId = "U1";
        web.webPatientId = "P1";
        web.localPatientId = "L1";
        LocalDataFacade.getWebUserDataRepo(context).upsert(web);
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The expected text is both the wait target and the assertion, so a timeout fails with the
        // actual summary.
        assertEquals(String.format(context.getString(R.string.cache_size_fommat), 3),
                awaitSummary(screen, "clear_cache", String.format(context.getString(R.string.cache_size_fommat), 3)));

        click(screen, "ecg_collect_time");
        choose(3);
        assertEquals("5 min", summary(screen, "ecg_collect_time"));
        // Item 3 shows "5 min" and reads back as 300, which is five minutes in seconds.
        assertEquals(300, ExportSettings.getEcgCollectTime(context));
        click(screen, "ecg_display_u");
        choose(0);
        assertEquals(0, ExportSettings.getEcgDisplayUnit(context));
        click(screen, "ecg_flitter_type");
        choose(1);
        // Choosing item 1 is expected to store bits 1 and 3: (1 << 1) | (1 << 3) = 2 + 8 = 10.
        assertEquals((1 << 1) | (1 << 3), ExportSettings.getEcgFlitterType(context));
        click(screen, "ecg_flitter_type");
        // The same preference is opened again; this second selection is checked only through its
        // summary.
        choose(0, 2);
        assertEquals(context.getString(R.string.filter_close_tip), summary(screen, "ecg_flitter_type"));

        EditTextPreference low = (EditTextPreference) click(screen, "serious_low_heartrate");
        // The value is typed into the preference's own field; choose() with no items then just
        // presses the positive button.
        low.getEditText().setText("45");
        choose();
        assertEquals("45" + context.getString(R.string.hr_unit), summary(screen, "serious_low_heartrate"));
        assertEquals(45, ExportSettings.getSeriousLowHeartrate(context));

        click(screen, "export_info_setting");
        choose(0);
        click(screen, "recommand_export_info");
        // After item 0 is picked and the recommended row is clicked, the stored mask is 8 + 16 +
        // 32 + 64 + 128 + 512 = 760.
        assertEquals(8 + 16 + 32 + 64 + 128 + 512, ExportSettings.getExportInfoSetting(context));

        click(screen, "auto_get_diagnosis");
        choose(1);
        assertTrue(broadcast("com.caltetro.action.stop_auto_listen"));
        // broadcast() sees all sends so far, so this confirms the listen action had not been sent
        // before item 0 is chosen below.
        assertFalse(broadcast("com.caltetro.action.new_diagnosis_listen"));
        click(screen, "auto_get_diagnosis");
        choose(0);
        assertTrue(broadcast("com.caltetro.action.new_diagnosis_listen"));

        click(screen, "clear_cache");
        assertEquals(context.getString(R.string.delete_cache_done),
                awaitSummary(screen, "clear_cache", context.getString(R.string.delete_cache_done)));
        // Clearing the cache must delete the 3 MiB file created at the start.
        assertFalse(cache.exists());
        click(screen, "arrange_data");
        assertEquals(context.getString(R.string.arrange_data_done),
                awaitSummary(screen, "arrange_data", context.getString(R.string.arrange_data_done)));
        assertEquals(1, LocalDataFacade.getUserRepo(context).listAll().size());

        click(screen, "show_protocol");
        assertEquals(SetupHelper.readProtocol(context), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(screen, "show_version");
        // The version row shows the same update_infos entry that the main menu shows on a fresh
        // start.
        assertEquals(context.getResources().getStringArray(R.array.update_infos)[1],
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theFirstReadOfTheCollectTimeGivesTheDefaultItStores() throws Exception {
        Context context = ScreenSupport.freshStart();
        // Both reads give 30: the first read stores the default, so the second returns the stored
        // value.
        assertEquals(30, ExportSettings.getEcgCollectTime(context));
        assertEquals(30, ExportSettings.getEcgCollectTime(context));
    }

    @Test
    public void aMultipleChoiceChangeReachesItsListenerAsTheStoredString() throws Exception {
        Context context = ScreenSupport.freshStart();
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
        final ArrayList<String> heard = new ArrayList<String>();
        screen.findPreference("ecg_flitter_type").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // ArrayList.add always returns true, so this listener accepts every change while
                // recording its value.
                return heard.add((String) newValue);
            }
        });
        click(screen, "ecg_flitter_type");
        choose(1);
        String[] filters = context.getResources().getStringArray(R.array.ecg_display_flitter);
        // One click yields one change, whose value is the chosen entries joined by a comma; the
        // preference then holds the same string.
        assertEquals("[" + filters[0] + "," + filters[2] + "]", heard.toString());
        assertEquals(filters[0] + "," + filters[2], ((MultiplePreference) screen.findPreference("ecg_flitter_type")).getValue());
    }

    @Test
    public void aMultiplePreferenceMadeInCodeTakesItsEntriesLater() throws Exception {
        ScreenSupport.freshStart();
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
        MultiplePreference pref = new MultiplePreference(screen);
        pref.setKey("made_in_code");
        pref.setEntries(new CharSequence[] {"one", "two"});
        pref.setEntryValues(new CharSequence[] {"1", "2"});
        // Entries and values are set after construction and before the preference joins the
        // screen.
        screen.getPreferenceScreen().addPreference(pref);
        // Idling lets the list rebuild, so click() can find the new row in the adapter.
        ScreenSupport.idle();
        click(screen, "made_in_code");
        choose(0, 1);
        // The chosen values are joined in item order with a comma: "1" and "2" become "1,2".
        assertEquals("1,2", pref.getValue());
    }
}
