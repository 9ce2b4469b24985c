/*
 * Drives the add-patient screen under Robolectric through its four edit modes, its input checks, a
 * failing save and a web registration, checking both the local user store and the broadcast the
 * screen sends. The static helpers open the screen with the same extras for every mode, fill and
 * read its fields, and fetch the latest broadcast while asserting its action. Each test reads
 * saved patients back by the id carried in that broadcast, so a test that confirms a form relies
 * on that broadcast being the last one sent. The registration test also starts a server in a
 * temporary folder and stops it in a finally block.
 */
package com.caltetro.myheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import com.caltetro.data.local_user.service.LocalUserService;
import com.caltetro.data.local_user.type.LocalUserInfoType;
import com.caltetro.data.local_web.type.WebUserDataType;
import com.caltetro.filemanager.util.FileLocation;
import com.caltetro.localdata.facade.LocalDataFacade;
import com.caltetro.web.api.StandIn;

import java.io.File;
import java.util.ArrayList;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.server.EcgStandInServer;

@RunWith(RobolectricTestRunner.class)
public class AddPatientActivityTest {
    /**
     * JUnit makes a new empty folder before each test and deletes it afterwards; only the web
     * registration test uses it, for the server's files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Opens the screen with the extras ActivityLauncher gives each mode. */
    static AddPatientActivity open(AddPatientActivity.EditMode mode, String parentId, Parcelable patient) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddPatientActivity.class);
        // The mode travels as its ordinal, so reordering EditMode changes the number each mode
        // sends.
        intent.putExtra("extra_patient_dialog_type", mode.ordinal());
        intent.putExtra("extra_parent_user_id", parentId);
        intent.putExtra("extra_patient_info", patient);
        // setup() runs create, start and resume, so the returned screen is already showing its
        // title and fields.
        return Robolectric.buildActivity(AddPatientActivity.class, intent).setup().get();
    }

    /**
     * The cast is unchecked, so the id must name an EditText; setText replaces any text the mode
     * filled in.
     */
    static void type(AddPatientActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static String text(AddPatientActivity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    static Intent lastBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // With no broadcast sent, sent.size() - 1 is -1 and get throws, so a test that expects a
        // save fails here instead of with a null id.
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.caltetro.ecg.action.add_patient_info", last.getAction());
        return last;
    }

    @Test
    public void eachModeSavesThePatientAndBroadcastsIt() throws Exception {
        // Starting from empty storage makes the final count of two patients and the 001 name
        // suffix predictable.
        Context context = ScreenSupport.freshStart();
        LocalUserService users = LocalDataFacade.getUserRepo(context);

        AddPatientActivity add = open(AddPatientActivity.EditMode.ADD_PARENT, null, null);
        assertEquals(add.getString(R.string.add_parent_user_info), ((android.widget.TextView) add.findViewById(R.id.title_des)).getText().toString());
        type(add, R.id.edit_patient_name, "王芳");
        // Clicking the female button is expected to store gender 2.
        add.findViewById(R.id.radio_btn_female).performClick();
        type(add, R.id.patient_height_edittext, "160");
        // A decimal weight checks that the value is kept as a float: 55.5 is compared within
        // 0.001.
        type(add, R.id.patient_weight_edit, "55.5");
        type(add, R.id.edit_patient_cell_tel, "13900000000");
        add.findViewById(R.id.btn_confirm).performClick();
        // A valid confirm finishes the screen; the saved parent is then looked up by the id in the
        // broadcast.
        assertTrue(add.isFinishing());
        LocalUserInfoType parent = users.findById(lastBroadcast().getStringExtra("extra_patient_id"));
        assertEquals("王芳", parent.name);
        assertEquals(2, parent.gender);
        assertEquals(160, parent.height);
        assertEquals(55.5f, parent.weight, 0.001f);
        assertEquals("13900000000", parent.cellTel);

        // A sub-patient add needs the parent id; with no patient passed, the name field is
        // prefilled with default_user_info_name plus a three-digit number, 001 for the parent's
        // first sub-patient.
        AddPatientActivity addSub = open(AddPatientActivity.EditMode.ADD_SUB, parent.id, null);
        assertEquals(addSub.getString(R.string.default_user_info_name) + "001", text(addSub, R.id.edit_patient_name));
        addSub.findViewById(R.id.btn_confirm).performClick();
        Intent sent = lastBroadcast();
        // The broadcast repeats the dialog type; 1 is what it carries for this sub-patient add.
        assertEquals(1, sent.getIntExtra("extra_patient_dialog_type", -1));
        LocalUserInfoType child = users.findById(sent.getStringExtra("extra_patient_id"));
        assertEquals(parent.id, child.parentId);

        // Edit modes take the saved patient as the parcelable extra and fill the form from it, so
        // height 160 comes back as the text "160".
        AddPatientActivity editParent = open(AddPatientActivity.EditMode.EDIT_PARENT, null, parent);
        assertEquals("160", text(editParent, R.id.patient_height_edittext));
        type(editParent, R.id.edit_patient_comment, "allergic to penicillin");
        editParent.findViewById(R.id.btn_confirm).performClick();
        assertEquals("allergic to penicillin", users.findById(parent.id).comment);

        AddPatientActivity editSub = open(AddPatientActivity.EditMode.EDIT_SUB, parent.id, child);
        type(editSub, R.id.edit_patient_name, "小明");
        editSub.findViewById(R.id.btn_confirm).performClick();
        assertEquals("小明", users.findById(child.id).name);
        // Both edits updated existing patients, so the store still holds only the parent and the
        // child.
        assertEquals(2, users.listAll().size());
    }

    @Test
    public void eachCheckShowsItsMessageAndSavesNothing() throws Exception {
        Context context = ScreenSupport.freshStart();
        AddPatientActivity add = open(AddPatientActivity.EditMode.ADD_PARENT, null, null);
        View confirm = add.findViewById(R.id.btn_confirm);

        // With an empty name the name check comes first: a toast and no save.
        confirm.performClick();
        // Running the main looper lets the toast show before its text is read.
        ScreenSupport.idle();
        assertEquals(add.getString(R.string.patient_name_empty_error), ShadowToast.getTextOfLatestToast());

        type(add, R.id.edit_patient_name, "王芳");
        // Ticking registration shows the phone and password rows, which bring their own checks.
        add.findViewById(R.id.checkbox_regist).performClick();
        assertEquals(View.VISIBLE, add.findViewById(R.id.web_regist_layout).getVisibility());
        // Each row is phone, password, password again and the name of the string resource expected
        // in the toast: an empty phone, a five-character password, then two different
        // six-character passwords.
        String[][] steps = {
                {"", "", "", "mobile_is_empty"},
                {"13900000000", "12345", "12345", "password_unlegal"},
                {"13900000000", "123456", "654321", "password_recheck_error"}};
        for (String[] step : steps) {
            type(add, R.id.edit_patient_cell_tel, step[0]);
            type(add, R.id.input_login_pwd, step[1]);
            type(add, R.id.recheck_login_pwd, step[2]);
            confirm.performClick();
            ScreenSupport.idle();
            // The message is found by name at run time, so the table can hold resource names
            // instead of ids.
            int message = add.getResources().getIdentifier(step[3], "string", add.getPackageName());
            assertEquals(add.getString(message), ShadowToast.getTextOfLatestToast());
            // The button stays enabled after a refused confirm, so the user can try again.
            assertTrue(confirm.isEnabled());
        }
        assertFalse(add.isFinishing());
        // None of the refused attempts wrote a patient.
        assertEquals(0, LocalDataFacade.getUserRepo(context).listAll().size());
    }

    @Test
    public void aHeightTooLargeForTheFieldIsSavedAsNoHeight() throws Exception {
        Context context = ScreenSupport.freshStart();
        AddPatientActivity add = open(AddPatientActivity.EditMode.ADD_PARENT, null, null);
        type(add, R.id.edit_patient_name, "王芳");
        // Eleven digits exceed int's largest value, 2147483647, and the form is expected to save
        // with height -1 instead of refusing.
        type(add, R.id.patient_height_edittext, "99999999999");
        add.findViewById(R.id.btn_confirm).performClick();
        assertTrue(add.isFinishing());
        assertEquals(-1, LocalDataFacade.getUserRepo(context).findById(lastBroadcast().getStringExtra("extra_patient_id")).height);
    }

    @Test
    public void aFailedWriteIsShownAndTheFormStaysOpen() throws Exception {
        Context context = ScreenSupport.freshStart();
        LocalUserInfoType patient = ScreenSupport.patient(context, "Li Lei", null);
        // The path of this patient's user file, built from the directory and suffix for USER_FILE.
        File file = new File(FileLocation.getDirectory(FileLocation.FileType.USER_FILE) + patient.id + FileLocation.getSuffix(FileLocation.FileType.USER_FILE));
        // Replacing the file with a directory of the same name makes writing it fail; the child
        // folder keeps that directory non-empty, so it cannot simply be deleted and replaced.
        assertTrue(file.delete() && new File(file, "in the way").mkdirs());
        AddPatientActivity edit = open(AddPatientActivity.EditMode.EDIT_PARENT, null, patient);
        View confirm = edit.findViewById(R.id.btn_confirm);
        confirm.performClick();
        ScreenSupport.idle();
        assertFalse(edit.isFinishing());
        // Formatting save_patient_error with an empty argument gives the fixed start of the
        // message; whatever follows it is not checked.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(edit.getString(R.string.save_patient_error, "")));
        assertTrue(confirm.isEnabled());
        // A failed save sends no broadcast at all.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
    }

    @Test
    public void webRegistrationFromThePatientsScreenStoresAParentAndItsSubPatient() throws Exception {
        File folder = tmp.newFolder("server");
        // The server keeps its data under this folder; the finally block stops it even when an
        // assertion fails.
        EcgStandInServer server = StandIn.start(folder);
        try {
            MainTableActivity main = RecordScreens.start();
            Context context = main.getApplicationContext();
            // The receiver records each announced patient's name as read from the store at that
            // moment, or "not stored" if the lookup throws, which shows whether the patient was
            // saved before the broadcast went out.
            final ArrayList<String> storedWhenAnnounced = new ArrayList<String>();
            context.registerReceiver(new BroadcastReceiver() {
                public void onReceive(Context c, Intent intent) {
                    try {
                        storedWhenAnnounced.add(LocalDataFacade.getUserRepo(c).findById(intent.getStringExtra("extra_patient_id")).name);
                    } catch (Exception e) {
                        storedWhenAnnounced.add("not stored");
                    }
                }
            }, new IntentFilter("com.caltetro.ecg.action.add_patient_info"));
            // The path a user takes: the user tile, then the register entry in the more-options
            // popup, which opens the add screen.
            main.findViewById(R.id.user).performClick();
            UserManageActivity users = RecordScreens.open(main, UserManageActivity.class);
            users.findViewById(R.id.more_op).performClick();
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.regist).performClick();
            AddPatientActivity add = RecordScreens.open(users, AddPatientActivity.class);
            type(add, R.id.edit_patient_name, "Evan Wu");
            type(add, R.id.edit_patient_cell_tel, "13800000001");
            add.findViewById(R.id.checkbox_regist).performClick();
            type(add, R.id.input_login_pwd, "secret1");
            type(add, R.id.recheck_login_pwd, "secret1");
            // Registration goes through the server, so confirmed waits for the screen to finish
            // before reading the broadcast.
            String parentId = confirmed(add);
            assertEquals("[Evan Wu]", storedWhenAnnounced.toString());
            assertEquals(add.getString(R.string.regist_success), ShadowToast.getTextOfLatestToast());
            assertEquals("13800000001", LocalDataFacade.getUserRepo(context).findById(parentId).cellTel);
            WebUserDataType parentWeb = LocalDataFacade.getWebUserDataRepo(context).findByLocalPatientId(parentId);
            // The server assigned a web user id, stored against the local parent id.
            assertTrue(parentWeb.webUserId.length() > 0);

            // the sub-patient has no password rows; it registers under the parent's web user
            UserManageActivityTest.row(users, "Evan Wu").addSubUserButton.performClick();
            // The sub-patient form is opened from the parent's row in the user list.
            AddPatientActivity sub = RecordScreens.open(users, AddPatientActivity.class);
            type(sub, R.id.edit_patient_name, "Fay Wu");
            type(sub, R.id.edit_patient_cell_tel, "13800000002");
            String childId = confirmed(sub);
            assertEquals("[Evan Wu, Fay Wu]", storedWhenAnnounced.toString());
            assertEquals(parentId, LocalDataFacade.getUserRepo(context).findById(childId).parentId);
            WebUserDataType childWeb = LocalDataFacade.getWebUserDataRepo(context).findByLocalPatientId(childId);
            // Parent and child share one web user but get separate web patient ids.
            assertEquals(parentWeb.webUserId, childWeb.webUserId);
            assertTrue(!childWeb.webPatientId.equals(parentWeb.webPatientId));
            // The server keeps one entry per registered patient in its patients folder, so two
            // entries means both reached it.
            assertEquals(2, new File(folder, "patients").list().length);
        } finally {
            server.stop();
        }
    }

    /** Confirms the form, waits for the registration to finish the screen, and returns the announced id. */
    static String confirmed(AddPatientActivity screen) throws Exception {
        screen.findViewById(R.id.btn_confirm).performClick();
        // Polls at most 400 times with 50 ms sleeps, about 20 s, idling the main looper between
        // sleeps so the screen's callbacks can run; after a timeout lastBroadcast still runs and
        // fails if nothing was sent.
        for (int i = 0; i < 400 && !screen.isFinishing(); i++) {
            Thread.sleep(50);
            ScreenSupport.idle();
        }
        return lastBroadcast().getStringExtra("extra_patient_id");
    }
}
