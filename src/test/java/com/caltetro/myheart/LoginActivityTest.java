/*
 * Login tests against a local server seeded through StandIn. serverWithAccount writes one account
 * and one patient that share a phone number. logIn, which other test classes reuse, copies that
 * phone to the default patient and goes from the main menu through the user screen's menu to
 * LoginActivity. It then submits the credentials and waits for one login broadcast plus one
 * download-finished broadcast per record. The test seeds one full record and its data file, logs
 * in, and checks that the record appears in the list. It then opens the record and expects its
 * data to be downloaded byte for byte, playback to start, and the stored fields to match the
 * server row.
 */
package com.caltetro.myheart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import android.widget.ListView;

import com.caltetro.data.local_record.type.EcgRecordInfoType;
import com.caltetro.data.local_user.type.LocalUserInfoType;
import com.caltetro.localdata.facade.LocalDataFacade;
import com.caltetro.web.api.StandIn;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import stubs.server.EcgStandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    EcgStandInServer server;
    File folder;

    @After
    public void tearDown() {
        // server stays null if a test fails before starting it.
        if (server != null) server.stop();
    }

    /** The stand-in server with the account zhang/secret (phone 13800000000) and its patient P1. */
    static EcgStandInServer serverWithAccount(File folder) throws Exception {
        EcgStandInServer server = StandIn.start(folder);
        StandIn.put(folder, "users", "U1", "user_name", "zhang", "pwd", "secret", "mob", "13800000000");
        StandIn.put(folder, "patients", "P1", "user_id", "U1", "name", "Zhang", "gender", "1",
                "birthday", "1980-01-02", "height", "170", "weight", "65.5", "mob", "13800000000");
        return server;
    }

    /**
     * Patients, then the menu's log in, with the account; the default patient carries the account's
     * phone, so it becomes the account's patient. Returns once the account's records are fetched.
     */
    static void logIn(MainTableActivity main, int records) throws Exception {
        LocalUserInfoType patient = LocalDataFacade.getUserRepo(main).findById(RecordScreens.defaultPatient(main));
        // Matching the account's phone is what ties this local patient to the server patient.
        patient.cellTel = "13800000000";
        LocalDataFacade.getUserRepo(main).update(patient);
        final ArrayList<String> events = new ArrayList<String>();
        main.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent intent) { events.add(intent.getAction()); }
        }, new IntentFilter("com.caltetro.action.login_succ") {{ addAction("com.caltetro.action.web_data_download_finish"); }});

        main.findViewById(R.id.user).performClick();
        UserManageActivity users = RecordScreens.open(main, UserManageActivity.class);
        // Menu item 1 of the user screen opens the login screen.
        shadowOf(users).clickMenuItem(1);
        LoginActivity login = RecordScreens.open(users, LoginActivity.class);
        ((EditText) login.findViewById(R.id.edit_login_id)).setText("zhang");
        ((EditText) login.findViewById(R.id.edit_login_pwd)).setText("secret");
        login.findViewById(R.id.btn_login).performClick();
        // Runs in 50 ms steps for at most 200 rounds, stopping once one login event and one
        // download event per record have arrived.
        for (int i = 0; i < 200 && events.size() < 1 + records; i++) RecordScreens.runFor(50);
        assertTrue(login.isFinishing());
        // The exact count fails the test if a record's download is reported twice.
        assertEquals(1 + records, events.size());
        assertEquals("com.caltetro.action.login_succ", events.get(0));
    }

    @Test
    public void aLoginFetchesTheAccountsRecordsIntoTheListAndOpeningOneDownloadsItsData() throws Exception {
        folder = tmp.newFolder("server");
        server = serverWithAccount(folder);
        // Thirty thousand seven hundred twenty bytes, written to the file the record row points
        // at; the later array comparison needs them back unchanged.
        byte[] data = new byte[30 * 512 * 2];
        // Only odd-indexed bytes are set; even ones stay zero.
        for (int i = 0; i < data.length; i += 2) data[i + 1] = (byte) (0x80 + (i / 2 % 512 < 10 ? 1 : 0));
        new File(folder, "files").mkdirs();
        Files.write(new File(folder, "files/R1.ecg").toPath(), data);
        StandIn.put(folder, "records", "R1", "user_id", "U1", "pid", "P1", "datestart", "2024-01-02 03:04:05",
                "time", "30", "status", "3", "TID", "T20240102030405", "report", "Sinus rhythm",
                "datereport", "2024-01-03 10:00:00", "HRAvg", "72", "HRMin", "60", "HRMax", "90", "file", "files/R1.ecg", "memo", "after a walk",
                "lead_type", "2", "blood_pressure_systolic", "135", "blood_pressure_diastolic", "88", "blood_gloucose", "6.1");

        MainTableActivity main = RecordScreens.start();
        logIn(main, 1);

        EcgRecordActivity list = EcgRecordActivityTest.openList(main);
        ListView rows = (ListView) list.findViewById(R.id.list);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("T20240102030405", rows.getAdapter().getItem(0));
        EcgRecordActivity.TableListItemView row = (EcgRecordActivity.TableListItemView) rows.getChildAt(0);
        // The row's duration text must equal RecordFormatter's text for the row's time value of
        // 30.
        assertEquals(com.caltetro.data.RecordFormatter.formatDuration(list, 30f), row.totalTimeText.getText().toString());
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        Intent playback = null;
        // Opening the row starts playback only after some work, so the loop checks for a started
        // activity after each 50 ms step, up to 200 times.
        for (int i = 0; i < 200 && playback == null; i++) {
            RecordScreens.runFor(50);
            playback = shadowOf(list).getNextStartedActivity();
        }
        assertEquals(ShowStaticScopeActivity.class.getName(), playback.getComponent().getClassName());
        EcgRecordInfoType record = LocalDataFacade.getRecordRepo(main).findRecord("T20240102030405");
        assertArrayEquals(data, Files.readAllBytes(new File(record.contentFilePath).toPath()));
        // One string checks nine stored fields at once. totalTime prints as 30.0, and the server's
        // lead_type, blood_pressure and blood_gloucose fields land in leadType, the two pressures
        // and bloodSugar.
        assertEquals("30.0 72 60 90 after a walk 2 135 88 6.1", record.totalTime + " " + record.avgHr + " " + record.minHr + " "
                + record.maxHr + " " + record.memo + " " + record.leadType + " " + record.systolicPressure + " "
                + record.diastolicPressure + " " + record.bloodSugar);
    }
}
