/*
 * Tests of ECGWebBackgroundService's diagnosis polling. setUp starts a server rooted in a
 * temporary folder holding one account, creates the service without binding it, and registers a
 * receiver. The receiver turns each updated or failed broadcast into a string in reports, and
 * next() waits for the first of these. Each test adds server rows with StandIn.put, starts polling
 * for that account with listen(), or asks for a refresh through the binder. It then checks the
 * reported count, the local store, or that listenersByUser has been emptied.
 */
package com.caltetro.myheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.caltetro.localdata.facade.DataTestSupport;
import com.caltetro.localdata.facade.LocalDataFacade;
import com.caltetro.web.DiagnosisServiceUtils;
import com.caltetro.web.api.StandIn;
import com.caltetro.webdata.WebDataSync;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.EcgStandInServer;

/** Diagnosis polling against the stand-in server, driven through the service's broadcasts and binder. */
@RunWith(RobolectricTestRunner.class)
public class ECGWebBackgroundServiceTest {
    /**
     * Gives each test its own server folder, deleted after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private File folder;
    private EcgStandInServer server;
    private ECGWebBackgroundService service;
    /** "updated n" or "fail message", as the service broadcasts them */
    private final BlockingQueue<String> reports = new LinkedBlockingQueue<String>();

    @Before
    public void setUp() throws Exception {
        // freshStart gives the context that the receiver, the broadcasts and the repositories all
        // share.
        context = DataTestSupport.freshStart();
        folder = tmp.newFolder("server");
        server = StandIn.start(folder);
        StandIn.put(folder, "users", "U1", "user_name", "zhang", "pwd", "secret");
        // The service is only created; its binder is fetched later with onBind(null) when a test
        // needs it.
        service = Robolectric.buildService(ECGWebBackgroundService.class).create().get();
        IntentFilter filter = new IntentFilter("com.caltetro.action.diagnosis_updated");
        filter.addAction("com.caltetro.action.get_diagnosis_fail");
        context.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent intent) {
                // The receiver tells the two actions apart by whether extra_update_num is present,
                // so the -1 default is never read.
                reports.add(intent.hasExtra("extra_update_num") ? "updated " + intent.getIntExtra("extra_update_num", -1)
                        : "fail " + intent.getStringExtra("extra_update_error"));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Listening is stopped and the main looper idled so that broadcast is delivered before the
        // server goes down.
        DiagnosisServiceUtils.stopAutoListen(context);
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    /**
     * Waits up to 200 rounds of 50 ms, about ten seconds, idling the main looper each round so
     * queued broadcasts reach the receiver. If nothing arrives it fails with "no broadcast";
     * otherwise take() returns at once.
     */
    private String next() throws InterruptedException {
        for (int i = 0; i < 200 && reports.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("no broadcast", !reports.isEmpty());
        return reports.take();
    }

    private void listen() {
        // The user id must match the account row written in setUp.
        Intent listen = new Intent("com.caltetro.action.new_diagnosis_listen");
        listen.putExtra("user_id", "U1");
        context.sendBroadcast(listen);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pollingStoresNewDiagnosisCountsItOnceAndStops() throws Exception {
        // A complete record row with TID T1 and status 3; these are the fields the local record
        // and diagnosis are checked against.
        StandIn.put(folder, "records", "R1", "user_id", "U1", "pid", "P1", "datestart", "2024-01-02 03:04:05",
                "time", "30", "status", "3", "TID", "T1", "report", "Sinus rhythm", "datereport",
                "2024-01-03 10:00:00", "HRAvg", "72", "HRMin", "60", "HRMax", "90", "file", "files/R1.ecg");

        listen();
        // One new diagnosis is found on the first poll.
        assertEquals("updated 1", next());
        assertEquals("Sinus rhythm", WebDataSync.fetchDiagnosis(context, "T1").diagnosisContent);
        // The server's status value is copied into the local record.
        assertEquals(3, LocalDataFacade.getRecordRepo(context).findRecord("T1").status);

        // measuring pauses the loop; a refresh still runs once and finds nothing new
        ECGWebBackgroundService.ServiceBinder binder = (ECGWebBackgroundService.ServiceBinder) service.onBind(null);
        binder.setEcgRunning(true);
        // Even with measuring flagged as running, an explicit refresh still runs. It reports 0
        // because T1 is already stored, which is how the test shows a diagnosis is counted only
        // once.
        binder.updateDiagnosis("U1");
        assertEquals("updated 0", next());

        DiagnosisServiceUtils.stopAutoListen(context);
        shadowOf(Looper.getMainLooper()).idle();
        // Stopping the auto listen must remove every per-user task.
        assertTrue(service.listenersByUser.isEmpty());
    }

    @Test
    public void malformedReplyOrServerDownIsReportedAsFailure() throws Exception {
        // This row has no TID or pid and a non-numeric HRAvg, and the poll must report it as a
        // failure rather than a count.
        StandIn.put(folder, "records", "R1", "user_id", "U1", "datestart", "2024-01-02 03:04:05",
                "HRAvg", "seventy");
        listen();
        assertTrue(next().startsWith("fail "));

        // With the server stopped, a refresh through the binder must also end in a failure
        // broadcast.
        server.stop();
        ((ECGWebBackgroundService.ServiceBinder) service.onBind(null)).updateDiagnosis("U1");
        assertTrue(next().startsWith("fail "));
    }

    @Test
    public void aDiagnosisOfARecordWhoseDateDoesNotParseIsStillStoredAndCounted() throws Exception {
        // datestart carries a date with no time, yet the diagnosis is still counted and readable.
        StandIn.put(folder, "records", "R1", "user_id", "U1", "pid", "P1", "datestart", "2024-01-02",
                "status", "3", "TID", "T1", "report", "Sinus rhythm");
        listen();
        assertEquals("updated 1", next());
        assertEquals("Sinus rhythm", WebDataSync.fetchDiagnosis(context, "T1").diagnosisContent);
    }

    @Test
    public void destroyingTheServiceStopsItsListenTasks() throws Exception {
        // With no records on the server, the first poll reports 0 updates, which also shows a
        // listen task is running before onDestroy.
        listen();
        assertEquals("updated 0", next());
        // onDestroy is called directly rather than through the service controller.
        service.onDestroy();
        assertTrue(service.listenersByUser.isEmpty());
    }
}
