/*
 * Runs the app's login, registration, upload and download code against a local server started in
 * setUp on a temporary folder. Its users, patients and records are seeded as properties files
 * through StandIn.put. Listener results go into one blocking queue, either as the result object or
 * as an "error: " string, and next() takes them in order. Work posted to the main thread, such as
 * broadcasts and download completion, only runs when a test idles the main looper, so those tests
 * loop on idle and sleep until a counter is reached.
 */
package com.caltetro.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.app.user.local.store.LocalUserInfoFactory;
import com.caltetro.data.local_record.type.EcgRecordInfoType;
import com.caltetro.data.local_user.type.LocalUserInfoType;
import com.caltetro.data.local_web.type.WebUserDataType;
import com.caltetro.localdata.facade.DataTestSupport;
import com.caltetro.localdata.facade.LocalDataFacade;
import com.caltetro.myheart.R;
import com.caltetro.upload.progress.ProgressHttpEntity;
import com.caltetro.web.api.StandIn;
import com.caltetro.web.response.DownloadRecordListParser;
import com.caltetro.web.types.DownloadRecordListResultType;
import com.caltetro.web.types.LoginResultType;
import com.caltetro.web.types.RegistResultType;
import com.caltetro.web.types.UploadECGRecordResultType;
import com.caltetro.webdata.WebDataSync;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.EcgStandInServer;

/** Login, registration, upload and record download against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {
    /**
     * Holds the server folder and the files made for uploads; the rule deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private File folder;
    private EcgStandInServer server;
    /** what the listeners report: a result object or "error: message" */
    private final BlockingQueue<Object> reports = new LinkedBlockingQueue<Object>();

    /**
     * Each listener turns one callback into one queue entry, so one report is expected per call.
     */
    private final WebUserServiceUtils.LoginListener loginListener = new WebUserServiceUtils.LoginListener() {
        public void onLoginSuccess(LoginResultType result) { reports.add(result); }
        public void onLoginError(String msg) { reports.add("error: " + msg); }
    };
    private final WebUserServiceUtils.RegisterListener registerListener = new WebUserServiceUtils.RegisterListener() {
        public void onRegisterSuccess(RegistResultType result) { reports.add(result); }
        public void onRegisterError(String msg) { reports.add("error: " + msg); }
    };

    @Before
    public void setUp() throws Exception {
        // App data is reset before the server starts, so no login or web mapping carries over
        // between tests.
        context = DataTestSupport.freshStart();
        folder = tmp.newFolder("server");
        // Starting also points the app's server address at this instance.
        server = StandIn.start(folder);
        // Account U1 and patient P1 share one phone number; login uses that match to pick the
        // owner.
        StandIn.put(folder, "users", "U1", "user_name", "zhang", "pwd", "secret", "mob", "13800000000");
        StandIn.put(folder, "patients", "P1", "user_id", "U1", "name", "Zhang", "gender", "1",
                "birthday", "1980-01-02", "height", "170", "weight", "65.5", "mob", "13800000000");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Object next() throws InterruptedException {
        // Waits up to 20 seconds; a missing report fails the test instead of blocking it.
        Object report = reports.poll(20, TimeUnit.SECONDS);
        assertTrue("no report", report != null);
        return report;
    }

    private void putRecord(String id, String pid, String tid, String date) throws Exception {
        // Gives every record the same times and heart rates; the report text ends with the record
        // id so tests can tell records apart.
        StandIn.put(folder, "records", id, "user_id", "U1", "pid", pid, "datestart", date, "time", "30.5",
                "status", "3", "TID", tid, "report", "Sinus rhythm " + id, "datereport", date, "HRAvg", "72",
                "HRMin", "60", "HRMax", "90", "file", "files/" + id + ".ecg");
    }

    @Test
    public void loginMatchesPatientsAndFetchesEveryRecord() throws Exception {
        // P2's phone number differs from the account's, so it is expected as a child rather than
        // the owner.
        StandIn.put(folder, "patients", "P2", "user_id", "U1", "name", "Li", "gender", "0",
                "birthday", "2010-05-06", "height", "120", "weight", "30", "mob", "13900000000");
        putRecord("R1", "P1", "T1", "2024-01-02 03:04:05");
        putRecord("R2", "P2", "T2", "2024-02-03 04:05:06");
        final AtomicInteger finished = new AtomicInteger();
        // Counts one finish broadcast per downloaded record: two records, two broadcasts.
        context.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent intent) { finished.incrementAndGet(); }
        }, new IntentFilter("com.caltetro.action.web_data_download_finish"));

        WebUserServiceUtils.startLogin(context, "zhang", "secret", loginListener);
        LoginResultType login = (LoginResultType) next();
        // Returns the local id of the owner, the user made for the patient whose phone matches the
        // account's.
        String ownerId = WebUserServiceUtils.loginAndSync(context, login);
        WebDownloader.startRecordListDownload(context, login.userId);
        // Up to 200 rounds of 50 ms, about 10 seconds; idling runs main-thread work such as the
        // broadcasts.
        for (int i = 0; i < 200 && finished.get() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        assertEquals(2, finished.get());
        LocalUserInfoType child = LocalDataFacade.getUserRepo(context).listChildren(ownerId).get(0);
        assertEquals("Li", child.name);
        EcgRecordInfoType first = LocalDataFacade.getRecordRepo(context).findRecord("T1");
        assertEquals(ownerId, first.localUserId);
        // datestart is read in the default time zone, which is also how SimpleDateFormat parses it
        // here.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-01-02 03:04:05").getTime(),
                first.createTime.longValue());
        // Records follow their patient: T2 belongs to P2, stored as the child.
        assertEquals(child.id, LocalDataFacade.getRecordRepo(context).findRecord("T2").localUserId);
        // The diagnosis text comes from the record's report field.
        assertEquals("Sinus rhythm R2", WebDataSync.fetchDiagnosis(context, "T2").diagnosisContent);
        // the same account cannot log in twice
        WebUserServiceUtils.startLogin(context, "zhang", "secret", loginListener);
        assertEquals("error: " + context.getString(R.string.user_already_login), next());
    }

    @Test
    public void loginErrors() throws Exception {
        WebUserServiceUtils.startLogin(context, "zhang", "wrong", loginListener);
        // The error text comes from the server's reply.
        assertEquals("error: wrong user name or password", next());

        // no patient carries the account's phone: no owner, and nothing is stored
        LoginResultType login = new LoginResultType();
        login.userId = "U1";
        login.cellPhone = "13800000000";
        LoginResultType.LoginUserItem other = new LoginResultType.LoginUserItem();
        other.id = "P2";
        other.cellPhone = "13900000000";
        login.users = new LoginResultType.LoginUserItem[] { other };
        // loginAndSync returns null when no patient item carries the account's phone number.
        assertNull(WebUserServiceUtils.loginAndSync(context, login));
        assertTrue(LocalDataFacade.getWebUserDataRepo(context).listAll().isEmpty());

        server.stop();
        // With the server stopped, the text of the connection error is not fixed, so only the
        // prefix is checked.
        WebUserServiceUtils.startLogin(context, "zhang", "secret", loginListener);
        assertTrue(next().toString().startsWith("error: "));
    }

    /**
     * Builds a local user from LocalUserInfoFactory with a name, a phone and a fixed birthday in
     * epoch milliseconds.
     */
    private LocalUserInfoType localUser(String name, String phone) {
        LocalUserInfoType user = LocalUserInfoFactory.createLocalUser();
        user.name = name;
        user.cellTel = phone;
        user.birthday = 315619200000L;
        return user;
    }

    @Test
    public void registerParentThenPatientUnderIt() throws Exception {
        LocalUserInfoType parent = localUser("Wang", "13700000000");
        WebUserServiceUtils.startExtendedRegister(context, parent, "secret", "", registerListener);
        RegistResultType registered = (RegistResultType) next();
        // what AddPatientActivity keeps of it
        WebUserDataType web = new WebUserDataType();
        web.webUserId = registered.userId;
        web.webPatientId = registered.userKey;
        web.localPatientId = parent.id;
        // startRegister finds the parent's web account through this mapping from parent.id;
        // without one it reports an error, as registerErrors shows.
        LocalDataFacade.getWebUserDataRepo(context).upsert(web);

        WebUserServiceUtils.startRegister(context, parent.id, localUser("Wang Jr", "13600000000"), registerListener);
        RegistResultType patient = (RegistResultType) next();

        // U1 is seeded, so the new account is expected as U2, and the patient registered under the
        // parent joins that same account.
        assertEquals("U2", registered.userId);
        assertEquals("U2", patient.userId);
        // The patient gets its own key, stored in its own file whose user_id links it to U2.
        assertFalse(patient.userKey.equals(registered.userKey));
        assertTrue(new String(Files.readAllBytes(new File(folder, "patients/" + patient.userKey + ".properties")
                .toPath()), "UTF-8").contains("user_id=U2"));
    }

    @Test
    public void registerErrors() throws Exception {
        LocalUserInfoType parent = localUser("Wang", "13700000000");
        parent.productCode = "PC123";
        WebUserServiceUtils.startExtendedRegister(context, parent, "secret", "1234", registerListener);
        // Setting a product code makes this server refuse the registration with its own message.
        assertEquals("error: The product code cannot be checked by this stand-in server", next());

        // a patient whose parent has no web account: one error, and no server call
        WebUserServiceUtils.startRegister(context, "no-such-parent", localUser("Kid", "1"), registerListener);
        assertTrue(next().toString().startsWith("error: "));
        // A second with no further report shows the error was given only once.
        assertNull(reports.poll(1, TimeUnit.SECONDS));
        // Only the seeded P1 is in the patients folder, so nothing was registered.
        assertEquals(1, new File(folder, "patients").list().length);
    }

    /**
     * Builds a record with a fixed tid and creation time; its data file, named after the tid,
     * holds the given bytes.
     */
    private EcgRecordInfoType uploadable(String localUserId, byte[] data) throws Exception {
        EcgRecordInfoType record = new EcgRecordInfoType();
        record.tid = "T20240102030405";
        record.localUserId = localUserId;
        record.createTime = 1704164645000L;
        record.totalTime = 30f;
        File file = tmp.newFile("T20240102030405.ecg");
        Files.write(file.toPath(), data);
        record.contentFilePath = file.getPath();
        return record;
    }

    @Test
    public void uploadReportsProgressToTheEndAndGivesTheWebRecordId() throws Exception {
        WebUserDataType web = new WebUserDataType();
        web.webUserId = "U1";
        web.webPatientId = "P1";
        // Maps local-1 to account U1 and patient P1, which lets the upload find its web account.
        web.localPatientId = "local-1";
        LocalDataFacade.getWebUserDataRepo(context).upsert(web);
        byte[] data = new byte[100000];
        // The bytes cycle through all 256 values, so the stored copy is compared against varied
        // content rather than zeros.
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) i;
        final AtomicLong progress = new AtomicLong();
        final AtomicLong total = new AtomicLong();

        UploadServiceUtils.uploadRecord(context, uploadable("local-1", data), new UploadServiceUtils.UploadListener() {
            public void onUploaded(EcgRecordInfoType record, UploadECGRecordResultType result) { reports.add(result); }
            public void onError(String msg) { reports.add("error: " + msg); }
        }, new ProgressHttpEntity.ProgressListener() {
            // Keeps only the latest progress and total reported.
            public void onProgress(long done, long length) { progress.set(done); total.set(length); }
        });

        // No records are seeded, so the server names this one R1.
        assertEquals("R1", ((UploadECGRecordResultType) next()).webRecordId);
        // The body sent is larger than the file alone, and the last progress report reaches its
        // full length.
        assertTrue(total.get() > data.length);
        assertEquals(total.get(), progress.get());
        // The server stores the upload under files/R1.ecg byte for byte.
        assertArrayEquals(data, Files.readAllBytes(new File(folder, "files/R1.ecg").toPath()));
    }

    @Test
    public void uploadWithoutWebAccountIsRefused() throws Exception {
        // No web mapping exists for local-1, and no progress listener is given.
        UploadServiceUtils.uploadRecord(context, uploadable("local-1", new byte[10]), new UploadServiceUtils.UploadListener() {
            public void onUploaded(EcgRecordInfoType record, UploadECGRecordResultType result) { reports.add(result); }
            public void onError(String msg) { reports.add("error: " + msg); }
        }, null);
        assertEquals("error: " + context.getString(R.string.upload_no_user), next());
    }

    @Test
    public void aListedRecordWithAnotherChildIsReadWhole() throws Exception {
        // memo is a child the assertions do not read; status after it must still be read.
        String reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><test><code>0</code><info>ok</info><record><id>R1</id>"
                + "<memo>after a walk</memo><status>3</status></record></test>";
        DownloadRecordListResultType list = new DownloadRecordListParser().parse(new ByteArrayInputStream(reply.getBytes("UTF-8")));
        assertEquals(1, list.records.length);
        assertEquals(3, list.records[0].status);
    }

    @Test
    public void downloadWritesTheRecordFileWithProgress() throws Exception {
        byte[] data = new byte[50000];
        // Only the last byte is nonzero, so a file cut short fails the comparison.
        data[49999] = 7;
        new File(folder, "files").mkdirs();
        Files.write(new File(folder, "files/R1.ecg").toPath(), data);
        File local = new File(tmp.getRoot(), "ecg_data/T1.ecg");
        final AtomicInteger finished = new AtomicInteger();
        // the progress of the download itself; RecordSyncTask's whole path runs in LoginActivityTest
        DownloadTask task = new DownloadTask(context) {
            protected void onDownloadFinished() { finished.incrementAndGet(); }
        };
        task.setRemotePath("files/R1.ecg");
        task.setLocalPath(local.getPath());
        task.start();
        // Polls for about 10 seconds at most, idling the main looper so the completion callback
        // can run.
        for (int i = 0; i < 200 && finished.get() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        assertEquals(1, finished.get());
        // The dialog's last message is the format filled with 100, the full percentage.
        assertEquals(String.format(context.getString(R.string.downloading_file_fommat), 100),
                shadowOf(task.progressDialog).getMessage().toString());
        assertArrayEquals(data, Files.readAllBytes(local.toPath()));
    }
}
