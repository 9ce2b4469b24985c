/*
 * Robolectric tests of EcgRecordActivity, a patient's list of ECG records. The static helpers are
 * shared with other test classes: openList goes from the main menu to the default patient's list,
 * check toggles a row's checkbox, and picture renders a view to a bitmap. The tests cover
 * newest-first order and the deletion of selected records together with their files. They also
 * cover an edit that goes through EcgInfoConfigActivity and back, an editor closed without saving,
 * and a patient id with no patient. The last test covers when sending is offered and that the
 * trend needs three records.
 */
package com.caltetro.myheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.caltetro.data.local_record.type.EcgRecordInfoType;
import com.caltetro.data.local_web.type.WebECGDataType;
import com.caltetro.filemanager.util.FileLocation;
import com.caltetro.localdata.facade.LocalDataFacade;
import com.caltetro.xml.order.CreateTimeDesc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EcgRecordActivityTest {

    /** The main menu's records tile: the default patient's record list. */
    static EcgRecordActivity openList(MainTableActivity main) {
        // The main menu's replay tile starts the list for the default patient.
        main.findViewById(R.id.replay).performClick();
        EcgRecordActivity list = RecordScreens.open(main, EcgRecordActivity.class);
        ScreenSupport.idle();
        return list;
    }

    /**
     * getChildAt counts only the rows currently laid out, so row means a visible position.
     * Clicking the same box again unticks it.
     */
    static void check(EcgRecordActivity list, int row) {
        ListView rows = (ListView) list.findViewById(R.id.list);
        ((EcgRecordActivity.TableListItemView) rows.getChildAt(row)).checkBox.performClick();
    }

    /**
     * The bitmap takes the view's current size, so the view must already be laid out; createBitmap
     * rejects a zero width or height.
     */
    static Bitmap picture(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void theListShowsNewestFirstAndDeletesTheSelectedRecordsWithTheirFiles() throws Exception {
        MainTableActivity main = RecordScreens.start();
        String patient = RecordScreens.defaultPatient(main);
        EcgRecordInfoType kept = RecordScreens.record(main, patient, 60, 2);
        EcgRecordInfoType older = RecordScreens.record(main, patient, 70, 5);
        // Created last, this record is expected at the top of the list.
        EcgRecordInfoType newer = RecordScreens.record(main, patient, 90, 5);
        EcgRecordActivity list = openList(main);
        ListView rows = (ListView) list.findViewById(R.id.list);
        assertEquals(3, rows.getAdapter().getCount());
        assertEquals(newer.tid, rows.getAdapter().getItem(0));
        // Switching to the wave view and back to the table leaves the table rows in place for
        // selecting.
        list.findViewById(R.id.datawave).performClick();
        assertTrue(list.findViewById(R.id.datawave).isSelected());
        list.findViewById(R.id.datatable).performClick();
        ScreenSupport.idle();

        check(list, 0);
        check(list, 1);
        assertEquals(View.VISIBLE, list.findViewById(R.id.title_select).getVisibility());
        // The title counts the two ticked rows through the selected_data format.
        assertEquals(list.getString(R.string.selected_data, 2),
                ((android.widget.TextView) list.findViewById(R.id.stitle)).getText().toString());
        list.findViewById(R.id.del).performClick();
        // Deletion waits for the confirm dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenSupport.idle();

        assertEquals(1, rows.getAdapter().getCount());
        // Only the first record, which was never ticked, is left in the store for this patient.
        assertEquals("[" + kept.tid + "]", LocalDataFacade.getRecordRepo(list).listTidsByUser(patient, new CreateTimeDesc()).toString());
        // the row left in the first place is drawn as an unticked one is
        CheckBox box = ((EcgRecordActivity.TableListItemView) rows.getChildAt(0)).checkBox;
        // A freshly inflated, unticked checkbox is laid out at the same size as the old one.
        // Matching pixels show that the row now in first place carries no leftover ticked state
        // from before.
        CheckBox fresh = (CheckBox) LayoutInflater.from(list).inflate(R.layout.list_item_datatable_single, null)
                .findViewById(R.id.datatable_checkbox);
        fresh.layout(0, 0, box.getWidth(), box.getHeight());
        assertTrue(picture(box).sameAs(picture(fresh)));
        for (EcgRecordInfoType record : new EcgRecordInfoType[] {older, newer}) {
            // Both the content file and the .hkh head file of each deleted record must be gone.
            assertFalse(new File(record.contentFilePath).exists());
            assertFalse(new File(FileLocation.getDirectory(FileLocation.FileType.HEAD_FILE), record.tid + ".hkh").exists());
        }
    }

    @Test
    public void anEditFromTheListReachesTheStoredRecord() throws Exception {
        MainTableActivity main = RecordScreens.start();
        EcgRecordInfoType record = RecordScreens.record(main, RecordScreens.defaultPatient(main), 75, 5);
        EcgRecordActivity list = openList(main);
        check(list, 0);
        list.findViewById(R.id.edit).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(list).getNextStartedActivityForResult();
        // The editor is started for a result with request code 101.
        assertEquals(101, edit.requestCode);
        EcgInfoConfigActivity info = Robolectric.buildActivity(EcgInfoConfigActivity.class, edit.intent).setup().get();
        // Choosing the lead II radio is stored as leadType 2.
        info.findViewById(R.id.lead_ii_radio).performClick();
        ((CheckBox) info.findViewById(R.id.dizzy_checkbox)).setChecked(true);
        ((CheckBox) info.findViewById(R.id.walk_checkbox)).setChecked(true);
        ((EditText) info.findViewById(R.id.systolic_pressure_value_edit)).setText("135");
        ((EditText) info.findViewById(R.id.diastolic_pressure_value_edit)).setText("88");
        ((EditText) info.findViewById(R.id.blood_sugar_edit)).setText("6.1");
        ((EditText) info.findViewById(R.id.edit_ecg_memo)).setText("after lunch");
        info.findViewById(R.id.btn_confirm).performClick();
        // The editor and the list were built separately, so the editor's result code and intent
        // are handed to the list by hand.
        shadowOf(list).receiveResult(edit.intent, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());

        EcgRecordInfoType stored = LocalDataFacade.getRecordRepo(list).findRecord(record.tid);
        assertEquals(2, stored.leadType);
        assertEquals(135, stored.systolicPressure);
        assertEquals(88, stored.diastolicPressure);
        assertEquals(6.1f, stored.bloodSugar, 0.001);
        // The memo only has to contain the typed text; the stored memo is the failure message if
        // it does not.
        assertTrue(stored.memo, stored.memo.contains("after lunch"));
        // the editor opened again shows what was stored
        list.findViewById(R.id.edit).performClick();
        // The second edit is started with the row still ticked, and the new editor must read back
        // the stored values.
        EcgInfoConfigActivity reopened = Robolectric.buildActivity(EcgInfoConfigActivity.class,
                shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        assertTrue(((android.widget.RadioButton) reopened.findViewById(R.id.lead_ii_radio)).isChecked());
        assertTrue(((CheckBox) reopened.findViewById(R.id.dizzy_checkbox)).isChecked());
        assertTrue(((CheckBox) reopened.findViewById(R.id.walk_checkbox)).isChecked());
        assertEquals("after lunch", ((EditText) reopened.findViewById(R.id.edit_ecg_memo)).getText().toString());
    }

    @Test
    public void anEditorClosedWithoutAResultLeavesTheRecordAsItWas() throws Exception {
        Context context = ScreenSupport.freshStart();
        String patient = ScreenSupport.patient(context, "Li Lei", null).id;
        EcgRecordInfoType record = RecordScreens.record(context, patient, 70, 2);
        EcgRecordActivity list = Robolectric.buildActivity(EcgRecordActivity.class,
                new Intent().putExtra("extra_patient_id", patient)).setup().get();
        ScreenSupport.idle();
        check(list, 0);
        list.findViewById(R.id.edit).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(list).getNextStartedActivityForResult();
        EcgInfoConfigActivity info = Robolectric.buildActivity(EcgInfoConfigActivity.class, edit.intent).setup().get();
        info.finish(); // what a touch outside the dialog does
        // Whatever result the finished editor left is passed back, and the record must keep its
        // owner.
        shadowOf(list).receiveResult(edit.intent, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        assertEquals(patient, LocalDataFacade.getRecordRepo(list).findRecord(record.tid).localUserId);
    }

    @Test
    public void recordsOfAPatientNotFoundAreListedWithoutTheTrend() throws Exception {
        Context context = ScreenSupport.freshStart();
        // Three records, at 60, 70 and 80, under a patient id that has no patient row.
        for (int heartRate = 60; heartRate <= 80; heartRate += 10) {
            RecordScreens.record(context, "gone", heartRate, 2);
        }
        EcgRecordActivity list = Robolectric.buildActivity(EcgRecordActivity.class,
                new Intent().putExtra("extra_patient_id", "gone")).setup().get();
        ScreenSupport.idle();
        assertEquals(3, ((ListView) list.findViewById(R.id.list)).getAdapter().getCount());
        // The records are listed, but the trend button is hidden when the patient cannot be found.
        assertEquals(View.GONE, list.findViewById(R.id.trend).getVisibility());
    }

    @Test
    public void sendIsOfferedForTheRowStillSelectedAndTheTrendNeedsThreeRecords() throws Exception {
        Context context = ScreenSupport.freshStart();
        String patient = ScreenSupport.patient(context, "Li Lei", null).id;
        EcgRecordInfoType uploaded = RecordScreens.record(context, patient, 70, 2);
        RecordScreens.record(context, patient, 80, 2);
        WebECGDataType bookmark = new WebECGDataType();
        // Linking the first record's tid to a web record id marks that record as already uploaded.
        bookmark.localRecordId = uploaded.tid;
        bookmark.webRecordId = "R1";
        LocalDataFacade.getWebECGDataRepo(context).save(bookmark);
        EcgRecordActivity list = Robolectric.buildActivity(EcgRecordActivity.class,
                new Intent().putExtra("extra_patient_id", patient)).setup().get();
        ScreenSupport.idle();

        check(list, 0);
        // Row 0 is the second record, created later and not linked, so send is offered while it is
        // the only ticked row.
        assertEquals(View.VISIBLE, list.findViewById(R.id.select_title_send).getVisibility());
        check(list, 1);
        // With two rows ticked, send is hidden.
        assertEquals(View.GONE, list.findViewById(R.id.select_title_send).getVisibility());
        check(list, 0);
        // one row left selected, and it is already on the server
        assertEquals(View.GONE, list.findViewById(R.id.select_title_send).getVisibility());

        list.findViewById(R.id.trend).performClick();
        // Two records are fewer than the three the trend needs, so a toast appears and no activity
        // starts.
        assertEquals(list.getString(R.string.too_little_data_fo_trend), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());
    }
}
