/*
 * Uploads a recorded ECG through the record list's send action to an EcgStandInServer kept in a
 * temporary folder, after logging in through LoginActivityTest helpers. The first test waits for
 * the upload screen to finish. It then checks the full progress bar, the remote record, the hidden
 * send button, and the properties and data file the server stored. The second test replaces the
 * record's .hkh companion file with a non-empty directory. It then expects the tip text, no remote
 * record and an unchanged local status.
 */
package com.caltetro.myheart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.caltetro.data.local_record.type.EcgRecordInfoType;
import com.caltetro.localdata.facade.LocalDataFacade;
import com.caltetro.webdata.WebDataSync;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import stubs.server.EcgStandInServer;

@RunWith(RobolectricTestRunner.class)
public class UploadECGRecordActivityTest {
    /**
     * JUnit creates a new folder for each test and deletes it afterwards, so the server's stored
     * files never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    EcgStandInServer server;

    /**
     * Stops the server after each test, even a failed one; the null check covers a test that fails
     * before assigning it.
     */
    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    @Test
    public void aRecordIsUploadedWithItsProgressAndTheListStopsOfferingIt() throws Exception {
        File folder = tmp.newFolder("server");
        server = LoginActivityTest.serverWithAccount(folder);
        MainTableActivity main = RecordScreens.start();
        LoginActivityTest.logIn(main, 0);
        EcgRecordInfoType record = RecordScreens.record(main, RecordScreens.defaultPatient(main), 75, 10);

        EcgRecordActivity list = EcgRecordActivityTest.openList(main);
        EcgRecordActivityTest.check(list, 0);
        list.findViewById(R.id.select_title_send).performClick();
        UploadECGRecordActivity upload = RecordScreens.open(list, UploadECGRecordActivity.class);
        // Waits up to 200 × 50 ms, about ten seconds, for the upload screen to close itself.
        for (int i = 0; i < 200 && !upload.isFinishing(); i++) RecordScreens.runFor(50);

        assertTrue(upload.isFinishing());
        assertEquals(100, ((ProgressBar) upload.findViewById(R.id.upload_progress_bar)).getProgress());
        assertTrue(WebDataSync.recordExists(list, record.tid));
        // After the upload, the list must stop offering the send action.
        assertEquals(View.GONE, list.findViewById(R.id.select_title_send).getVisibility());
        Properties stored = new Properties();
        // The server is expected to store the first record as R1, with its fields in a properties
        // file.
        stored.load(Files.newBufferedReader(new File(folder, "records/R1.properties").toPath()));
        assertEquals(record.tid, stored.getProperty("TID"));
        assertEquals("P1", stored.getProperty("pid"));
        // The uploaded file must match the local content file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(record.contentFilePath).toPath()),
                Files.readAllBytes(new File(folder, "files/R1.ecg").toPath()));
    }

    @Test
    public void aRecordWhoseFileCannotBeUpdatedAfterTheUploadIsOfferedAgain() throws Exception {
        server = LoginActivityTest.serverWithAccount(tmp.newFolder("server"));
        MainTableActivity main = RecordScreens.start();
        LoginActivityTest.logIn(main, 0);
        EcgRecordInfoType record = RecordScreens.record(main, RecordScreens.defaultPatient(main), 75, 10);
        File head = new File(record.contentFilePath.replace(".hkd", ".hkh"));
        // The conditions run in order with &&, so a failure at any step fails the assertion. A
        // file inside the directory keeps it non-empty.
        assertTrue(head.delete() && head.mkdir() && new File(head, "x").createNewFile());

        EcgRecordActivity list = EcgRecordActivityTest.openList(main);
        EcgRecordActivityTest.check(list, 0);
        list.findViewById(R.id.select_title_send).performClick();
        UploadECGRecordActivity upload = RecordScreens.open(list, UploadECGRecordActivity.class);
        // Same ten-second wait, this time ending once the tip text is shown.
        for (int i = 0; i < 200 && upload.tipText.getVisibility() != View.VISIBLE; i++) RecordScreens.runFor(50);

        assertEquals(View.VISIBLE, upload.tipText.getVisibility());
        assertFalse(WebDataSync.recordExists(list, record.tid));
        // The status is compared with the value returned when the record was made, so the failed
        // run must not change it.
        assertEquals(record.status, LocalDataFacade.getRecordRepo(list).findRecord(record.tid).status);
    }
}
