/*
 * Tests record playback. The first test opens a record from the list and checks paging and scale
 * controls, arrhythmia analysis with a toast and speech, and export of report pages through a
 * share chooser. The others cover a deleted data file, removed storage, an editor closed without a
 * result, and a scope view drawing its grid. Tests that use RecordScreens.start and runFor depend
 * on real time: they sleep while advancing the main looper's clock. The other tests build the
 * playback intent directly from a record and its patient.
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
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.caltetro.arrhythmia.ArrhythmiaText;
import com.caltetro.data.local_record.type.EcgRecordInfoType;
import com.caltetro.db.exception.DataNotFoundException;
import com.caltetro.ecg.report.Grid;
import com.caltetro.ecg.report.Pair;
import com.caltetro.localdata.facade.LocalDataFacade;
import com.caltetro.view.EcgStaticScopeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ShowStaticScopeActivityTest {

    /** Opens the first row of the default patient's list in the playback screen. */
    static ShowStaticScopeActivity play(MainTableActivity main) {
        EcgRecordActivity list = EcgRecordActivityTest.openList(main);
        ListView rows = (ListView) list.findViewById(R.id.list);
        // Row 0 is used because the only caller creates a single record before opening the list.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        return RecordScreens.open(list, ShowStaticScopeActivity.class);
    }

    @Test
    public void aRecordPlaysBackIsAnalysedAndExportsItsReportPages() throws Exception {
        MainTableActivity main = RecordScreens.start();
        // The record has a heart rate of 110 and lasts 70 seconds, which is why 70 horizontal
        // pages are expected below.
        EcgRecordInfoType record = RecordScreens.record(main, RecordScreens.defaultPatient(main), 110, 70);
        ShowStaticScopeActivity playback = play(main);
        // Half a second of real time lets the screen finish loading before its views are read.
        RecordScreens.runFor(500);
        assertEquals(record.tid, ((TextView) playback.findViewById(R.id.title)).getText().toString());
        assertEquals(70, playback.horizontalAdapter.getCount());
        assertEquals(7, playback.verticalAdapter.getCount());
        assertEquals(playback.getString(R.string.scope_cur_time, 0, 4),
                ((TextView) playback.findViewById(R.id.text_cur_time)).getText().toString());
        playback.findViewById(R.id.vx_text).performClick();
        // Clicking the speed label must change the number of visible items to 2.
        assertEquals(2, playback.visibleCount);
        TextView gain = (TextView) playback.findViewById(R.id.ky_text);
        String before = gain.getText().toString();
        gain.performClick();
        // The gain label only has to change its text; no particular value is expected.
        assertTrue(!before.equals(gain.getText().toString()));

        playback.findViewById(R.id.ar_analysis_tip).performClick();
        RecordScreens.runFor(200);
        // 110 beats a minute: a little rapid (0x80)
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(
                ArrhythmiaText.describeStatus(playback, 0x80)));
        // The spoken text must match the speech text for the same status that the toast describes.
        assertEquals(ArrhythmiaText.getSpeechText(playback, 0x80), shadowOf(playback.tts).getLastSpokenText());

        playback.findViewById(R.id.more_op).performClick();
        playback.exportButton.performClick();
        Intent chooser = null;
        // Polls for up to 300 × 100 ms, about 30 seconds, because the export finishes in real time
        // and getNextStartedActivity stays null until the chooser starts.
        for (int i = 0; i < 300 && chooser == null; i++) {
            RecordScreens.runFor(100);
            chooser = shadowOf(playback).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> pages = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Two report pages are expected, and each shared file must be non-empty.
        assertEquals(2, pages.size());
        for (Uri page : pages) {
            assertTrue(new File(page.getPath()).length() > 0);
        }
        ScreenSupport.idle(); // the success message was posted before the chooser started
        // Formatting export_succ with an empty argument and trimming it gives the message's fixed
        // text, which the toast must begin with.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(playback.getString(R.string.export_succ, "").trim()));
    }

    @Test
    public void aMissingDataFileOffersToDeleteTheRecordAndUnusableStorageCloses() throws Exception {
        Context context = ScreenSupport.freshStart();
        String patient = ScreenSupport.patient(context, "Li Lei", null).id;
        EcgRecordInfoType record = RecordScreens.record(context, patient, 70, 2);
        // Deleting the data file leaves a stored record whose content cannot be opened.
        assertTrue(new File(record.contentFilePath).delete());
        Intent open = new Intent(context, ShowStaticScopeActivity.class).putExtra("extra_scope_record", record)
                .putExtra("extra_patient_info", LocalDataFacade.getUserRepo(context).findById(patient));
        ShowStaticScopeActivity playback = Robolectric.buildActivity(ShowStaticScopeActivity.class, open).setup().get();
        ScreenSupport.idle();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.scope_record_error_file_not_exsits), shadowOf(offer).getMessage().toString());
        // Accepting the offer must delete the record and close the screen.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenSupport.idle();
        assertTrue(playback.isFinishing());
        try {
            LocalDataFacade.getRecordRepo(context).findRecord(record.tid);
            // findRecord must throw DataNotFoundException; reaching this line means the record was
            // kept.
            throw new AssertionError("record kept");
        } catch (DataNotFoundException expected) {
        }

        // The same intent is reused with storage marked as removed, so the error comes from
        // storage, not from the record.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        playback = Robolectric.buildActivity(ShowStaticScopeActivity.class, open).setup().get();
        ScreenSupport.idle();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.hardware_error), shadowOf(error).getTitle().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenSupport.idle();
        assertTrue(playback.isFinishing());
    }

    @Test
    public void anEditorClosedWithoutAResultLeavesThePlaybackAndItsRecord() throws Exception {
        Context context = ScreenSupport.freshStart();
        String patient = ScreenSupport.patient(context, "Li Lei", null).id;
        EcgRecordInfoType record = RecordScreens.record(context, patient, 70, 2);
        Intent open = new Intent(context, ShowStaticScopeActivity.class).putExtra("extra_scope_record", record)
                .putExtra("extra_patient_info", LocalDataFacade.getUserRepo(context).findById(patient));
        ShowStaticScopeActivity playback = Robolectric.buildActivity(ShowStaticScopeActivity.class, open).setup().get();
        ScreenSupport.idle();
        playback.findViewById(R.id.more_op).performClick();
        playback.editButton.performClick();
        ShadowActivity.IntentForResult edit = shadowOf(playback).getNextStartedActivityForResult();
        EcgInfoConfigActivity info = Robolectric.buildActivity(EcgInfoConfigActivity.class, edit.intent).setup().get();
        // finish() is called without setResult, so the editor hands back its default result code
        // and no data.
        info.finish(); // what a touch outside the dialog does
        // The editor's empty result is passed back to the playback screen, which must stay open
        // and leave the record's patient unchanged.
        shadowOf(playback).receiveResult(edit.intent, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        assertFalse(playback.isFinishing());
        assertEquals(patient, LocalDataFacade.getRecordRepo(context).findRecord(record.tid).localUserId);
    }

    @Test
    public void aScopeViewInflatedFromALayoutDrawsItsGrid() throws Exception {
        Context context = ScreenSupport.freshStart();
        // Built with an empty attribute set, which takes the same constructor path that layout
        // inflation uses.
        EcgStaticScopeView view = new EcgStaticScopeView(context, Robolectric.buildAttributeSet().build());
        view.setCoodinate(new Grid(new Pair<Float>(200f, 100f), new Pair<Float>(200f, 100f), Grid.Speed.ENUM_VX_25, Grid.Gain.ENUM_KY_10, 1f));
        // The bitmap matches the grid's 200 × 100 size, so pixel coordinates line up with grid
        // positions.
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // one second over 200 px: a big box every 40 px
        assertTrue(bitmap.getPixel(40, 50) != Color.WHITE);
    }
}
