/*
 * Tests the patient management screen, an expandable list of parent patients with their
 * sub-patients below them. The helpers idle and then read the row views currently laid out, find a
 * row by its shown name, click a view and take the activity it started, and save bare records
 * linked to a user. The tests cover row order and row data, and the intent each button starts.
 * They also check that deleting a parent removes its child and their records and replaces the
 * default patient. Finally, a patient added while the screen is open must become the default in
 * place of a placeholder.
 */
package com.caltetro.myheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ExpandableListView;

import com.app.user.local.store.DefaultUserIdStore;
import com.caltetro.data.local_record.service.EcgRecordService;
import com.caltetro.data.local_record.type.EcgRecordInfoType;
import com.caltetro.data.local_user.type.LocalUserInfoType;
import com.caltetro.db.exception.DataNotFoundException;
import com.caltetro.localdata.facade.LocalDataFacade;
import com.caltetro.navigation.UserNameUtil;
import com.caltetro.prefs.SharedPrefsProvider;
import com.caltetro.prefstore.SharedPrefsStore;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UserManageActivityTest {

    /**
     * Idles first so pending list updates are applied. Only children currently laid out are
     * returned, and every child is cast to UserItemView.
     */
    static ArrayList<UserManageActivity.UserItemView> rows(UserManageActivity screen) {
        ScreenSupport.idle();
        ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.list);
        ArrayList<UserManageActivity.UserItemView> rows = new ArrayList<UserManageActivity.UserItemView>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add((UserManageActivity.UserItemView) list.getChildAt(i));
        }
        return rows;
    }

    /**
     * Returns null when no shown row has that name; the delete test relies on this to check a row
     * is gone.
     */
    static UserManageActivity.UserItemView row(UserManageActivity screen, String name) {
        for (UserManageActivity.UserItemView row : rows(screen)) {
            if (name.equals(row.nameView.getText().toString())) {
                return row;
            }
        }
        return null;
    }

    static Intent clicked(UserManageActivity screen, android.view.View view) {
        view.performClick();
        // Returns null if the click started no activity.
        return shadowOf(screen).getNextStartedActivity();
    }

    /**
     * Saves a record with only its tid and owner set, which is enough for record counts and
     * deletion by user.
     */
    static void record(Context context, String tid, String userId) throws Exception {
        EcgRecordService records = LocalDataFacade.getRecordRepo(context);
        EcgRecordInfoType record = records.createRecord();
        record.tid = tid;
        record.localUserId = userId;
        records.save(record);
    }

    @Test
    public void patientsShowInPinyinOrderAndTheirButtonsOpenTheirScreens() throws Exception {
        Context context = ScreenSupport.freshStart();
        SharedPrefsStore prefs = SharedPrefsProvider.getPrefs(context);
        LocalUserInfoType zhang = ScreenSupport.patient(context, "张三", null);
        LocalUserInfoType aming = ScreenSupport.patient(context, "阿明", null);
        aming.cellTel = "13800000001";
        LocalDataFacade.getUserRepo(context).update(aming);
        LocalUserInfoType li = ScreenSupport.patient(context, "李四", zhang.id);
        record(context, "T1", aming.id);
        // Making the sub-patient the default is what opens 张三's group, so all three rows are laid
        // out.
        DefaultUserIdStore.setDefaultUserId(prefs, li.id);
        UserManageActivity screen = Robolectric.buildActivity(UserManageActivity.class).setup().get();

        // the default patient's group is open: parents in pinyin order, the sub-patient under its parent
        ArrayList<String> names = new ArrayList<String>();
        for (UserManageActivity.UserItemView row : rows(screen)) {
            names.add(row.nameView.getText().toString());
        }
        // 阿 (a) sorts before 张 (zhang) by pinyin, and the sub-patient 李四 follows its parent
        // instead of sorting among the parents.
        assertEquals("[阿明, 张三, 李四]", names.toString());
        // The record count is 1, from record T1 saved for 阿明.
        assertEquals("1", row(screen, "阿明").recordNumView.getText().toString());
        assertEquals("13800000001", row(screen, "阿明").contactView.getText().toString());

        row(screen, "阿明").defaultTagView.performClick();
        // Tapping a row's default tag stores that patient as the default.
        assertEquals(aming.id, DefaultUserIdStore.getDefaultUserId(prefs));

        Intent records = clicked(screen, row(screen, "阿明").recordNumView);
        assertEquals(EcgRecordActivity.class.getName(), records.getComponent().getClassName());
        assertEquals(aming.id, records.getStringExtra("extra_patient_id"));
        Intent addSub = clicked(screen, row(screen, "张三").addSubUserButton);
        // Dialog types observed here: 1 from a parent's add-sub button, 2 from a parent's edit
        // button, 3 from a sub-patient's edit button, and 0 from the popup's add entry. The
        // sub-patient forms also carry the parent's id.
        assertEquals(1, addSub.getIntExtra("extra_patient_dialog_type", -1));
        assertEquals(zhang.id, addSub.getStringExtra("extra_parent_user_id"));
        Intent editParent = clicked(screen, row(screen, "张三").editButton);
        assertEquals(2, editParent.getIntExtra("extra_patient_dialog_type", -1));
        Intent editSub = clicked(screen, row(screen, "李四").editButton);
        assertEquals(3, editSub.getIntExtra("extra_patient_dialog_type", -1));
        assertEquals(zhang.id, editSub.getStringExtra("extra_parent_user_id"));
        Intent login = clicked(screen, row(screen, "阿明").onlineTagView);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login screen is given the patient's stored phone number as its login id.
        assertEquals("13800000001", login.getStringExtra("login_id"));

        screen.findViewById(R.id.more_op).performClick();
        // more_op opens a popup window, and the add entry is found in that popup's content view.
        Intent addParent = clicked(screen, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.regist));
        assertEquals(AddPatientActivity.class.getName(), addParent.getComponent().getClassName());
        assertEquals(0, addParent.getIntExtra("extra_patient_dialog_type", -1));
        // Options menu item 1 must also open the login screen.
        shadowOf(screen).clickMenuItem(1);
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deletingAParentDeletesItsChildrenAndTheirRecordsAndReplacesTheDefault() throws Exception {
        Context context = ScreenSupport.freshStart();
        SharedPrefsStore prefs = SharedPrefsProvider.getPrefs(context);
        LocalUserInfoType zhang = ScreenSupport.patient(context, "张三", null);
        LocalUserInfoType li = ScreenSupport.patient(context, "李四", zhang.id);
        record(context, "T1", zhang.id);
        record(context, "T2", li.id);
        // The default is the sub-patient, which will be removed together with its parent.
        DefaultUserIdStore.setDefaultUserId(prefs, li.id);
        UserManageActivity screen = Robolectric.buildActivity(UserManageActivity.class).setup().get();

        row(screen, "张三").deleteButton.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.dialog_confirm_delete_parent_user), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the confirmation lets the deletion and the list refresh complete.
        ScreenSupport.idle();

        for (LocalUserInfoType gone : new LocalUserInfoType[]{zhang, li}) {
            try {
                // findById must throw DataNotFoundException; fail() runs only if the patient
                // survived.
                LocalDataFacade.getUserRepo(context).findById(gone.id);
                fail(gone.name + " is still stored");
            } catch (DataNotFoundException expected) {
            }
            // Each removed patient must have no records left, which covers T1 and T2.
            assertEquals(0, LocalDataFacade.getRecordRepo(context).countByUser(gone.id));
        }
        assertNull(row(screen, "张三"));
        // the deleted sub-patient was the default: a new placeholder patient takes its place
        LocalUserInfoType placeholder = LocalDataFacade.getUserRepo(context).findDefaultUser(prefs);
        assertTrue(placeholder.name.startsWith(screen.getString(R.string.default_user_info_name)));
    }

    @Test
    public void anAddedPatientReplacesThePlaceholderAsDefault() throws Exception {
        Context context = ScreenSupport.freshStart();
        SharedPrefsStore prefs = SharedPrefsProvider.getPrefs(context);
        // Stores a single user with a name from createDefaultName; the test expects a newly added
        // patient to take over as default from it.
        LocalDataFacade.getUserRepo(context).createUser(prefs, UserNameUtil.createDefaultName(context));
        UserManageActivity screen = Robolectric.buildActivity(UserManageActivity.class).setup().get();

        // Opened to add a parent, so no patient id or parent id is passed.
        AddPatientActivity add = AddPatientActivityTest.open(AddPatientActivity.EditMode.ADD_PARENT, null, null);
        AddPatientActivityTest.type(add, R.id.edit_patient_name, "王芳");
        add.findViewById(R.id.btn_confirm).performClick();
        // Idling lets the open management screen refresh, so the new row is found without
        // rebuilding it.
        ScreenSupport.idle();

        assertEquals("王芳", LocalDataFacade.getUserRepo(context).findDefaultUser(prefs).name);
        assertTrue(row(screen, "王芳") != null);
    }
}
