/*
 * Exercises the local data layer through LocalDataFacade's repositories on a freshly initialised
 * database. It covers patients and their tree, default-user binding, records and their files, the
 * one-way modified flags, memo text, stream copy failure, the web caches, and rebuilding rows from
 * files with DataSyncer. setUp calls DataTestSupport.freshStart before fetching the repositories,
 * because the facade keeps static state that would otherwise carry over between tests.
 */
package com.caltetro.localdata.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.app.user.local.store.DefaultUserIdStore;
import com.app.user.local.store.LocalUserInfoFactory;
import com.caltetro.data.MemoCodec;
import com.caltetro.data.local_record.path.EcgRecordFiles;
import com.caltetro.data.local_record.service.EcgRecordService;
import com.caltetro.data.local_record.type.EcgRecordInfoType;
import com.caltetro.data.local_user.service.LocalUserService;
import com.caltetro.data.local_user.type.LocalUserInfoType;
import com.caltetro.data.local_user.type.LocalUserNode;
import com.caltetro.data.local_web.type.WebDiagnosisType;
import com.caltetro.data.local_web.type.WebECGDataType;
import com.caltetro.data.local_web.type.WebUserDataType;
import com.caltetro.db.exception.DataNotFoundException;
import com.caltetro.filemanager.util.FileLocation;
import com.caltetro.filemanager.util.FileUtils;
import com.caltetro.localdata.manager.DatabaseProvider;
import com.caltetro.localdata.sync.DataSyncer;
import com.caltetro.prefs.SharedPrefsProvider;
import com.caltetro.prefstore.SharedPrefsStore;
import com.caltetro.xml.order.CreateTimeAsc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalDataFacadeTest {

    private Context context;
    private LocalUserService users;
    private EcgRecordService records;

    @Before
    public void setUp() throws Exception {
        context = DataTestSupport.freshStart();
        users = LocalDataFacade.getUserRepo(context);
        records = LocalDataFacade.getRecordRepo(context);
    }

    /**
     * Creates a user through LocalUserInfoFactory and saves it; a null parentId makes it
     * top-level, a user id makes it that user's child.
     */
    private LocalUserInfoType newUser(String name, String parentId) throws Exception {
        LocalUserInfoType u = LocalUserInfoFactory.createLocalUser();
        u.name = name;
        u.parentId = parentId;
        users.save(u);
        return u;
    }

    /**
     * The .hku file that save writes for each user, used to check that files follow their rows.
     */
    private static File userFile(String id) {
        return new File(FileLocation.getDirectory(FileLocation.FileType.USER_FILE), id + ".hku");
    }

    /**
     * The .hkh header file written for each saved record.
     */
    private static File headFile(String tid) {
        return new File(FileLocation.getDirectory(FileLocation.FileType.HEAD_FILE), tid + ".hkh");
    }

    private static ArrayList<String> names(ArrayList<LocalUserInfoType> list) {
        ArrayList<String> result = new ArrayList<String>();
        for (LocalUserInfoType u : list) result.add(u.name);
        return result;
    }

    @Test
    public void patientsAreStoredListedFoundAndDeleted() throws Exception {
        LocalUserInfoType zhang = newUser("张三", null);
        newUser("王五", null);
        newUser("阿明", null);
        LocalUserInfoType child = newUser("李四", zhang.id);
        zhang.cellTel = "13800000000";
        users.saveOrUpdate(zhang);

        assertTrue(userFile(zhang.id).isFile());
        // pinyin order (a, li, wang, zhang), not the code-point order the query gives
        assertEquals("[阿明, 李四, 王五, 张三]", names(users.listAll()).toString());
        // listVisible leaves out the child; listChildren returns only it.
        assertEquals("[阿明, 王五, 张三]", names(users.listVisible()).toString());
        assertEquals("[李四]", names(users.listChildren(zhang.id)).toString());
        ArrayList<LocalUserNode> tree = users.listTree();
        // In pinyin order the parent is the third top-level user, and the tree hangs its one child
        // under it.
        assertEquals("张三", tree.get(2).info.name);
        assertEquals(1, tree.get(2).children.size());
        assertEquals(zhang.id, users.findUserByCellPhone("13800000000").id);
        // A number that only partly matches finds no user and returns null.
        assertNull(users.findUserByCellPhone("139"));
        // A birthday never set reads back as -1.
        assertEquals(-1L, users.findById(child.id).birthday.longValue());

        // Deleting removes the user file, and a later lookup throws DataNotFoundException instead
        // of returning null.
        users.delete(child);
        assertFalse(userFile(child.id).exists());
        try {
            users.findById(child.id);
            fail();
        } catch (DataNotFoundException expected) {
        }
    }

    @Test
    public void defaultUserBindingSkipsTheReservedSampleUser() throws Exception {
        SharedPrefsStore prefs = SharedPrefsProvider.getPrefs(context);
        LocalUserInfoType sample = LocalUserInfoFactory.createLocalUser();
        // A fixed id that, per the test name, marks the reserved sample user, which
        // bindFirstUnused must skip.
        sample.id = "97c1dd34-6ea0-11e3-9bdb-b3a6f838524d";
        sample.name = "阿";
        users.save(sample);
        try {
            // With only that user stored, binding throws LocalUserException and stores no default
            // id.
            users.bindFirstUnused(prefs);
            fail();
        } catch (com.caltetro.data.local_user.exception.LocalUserException expected) {
        }
        assertFalse(DefaultUserIdStore.hasDefaultUserId(prefs));

        LocalUserInfoType mine = newUser("王五", null);
        users.bindFirstUnused(prefs);
        assertEquals(mine.id, users.findDefaultUser(prefs).id);

        // createUser makes the new user the default.
        users.createUser(prefs, "新用户");
        assertEquals("新用户", users.findDefaultUser(prefs).name);
    }

    @Test
    public void recordsAreSavedListedUpdatedAndDeletedWithTheirFiles() throws Exception {
        EcgRecordInfoType r = records.createRecord();
        // tids are a T followed by 14 digits.
        assertTrue(r.tid.matches("T\\d{14}"));
        r.localUserId = "u1";
        r.contentFilePath = EcgRecordFiles.dataFilePath(r);
        records.save(r);
        assertTrue(headFile(r.tid).isFile());
        File data = new File(r.contentFilePath);
        // The data and cache files are created here, so deleteById must remove files it did not
        // write itself.
        assertTrue(data.createNewFile());
        File cache = new File(FileLocation.getDirectory(FileLocation.FileType.CACHE_FILE), r.tid);
        cache.getParentFile().mkdirs();
        assertTrue(cache.createNewFile());
        // Set before update so that update stores the cache path too.
        r.cachePath = cache.getPath();

        r.totalTime = 12.25f;
        r.isFlitter = 1;
        records.update(r);
        EcgRecordInfoType back = records.findRecord(r.tid);
        assertEquals(12.25f, back.totalTime, 0f);
        assertEquals(1, back.isFlitter);
        // The user's one record is listed, counted and not shown for any other user.
        assertEquals("[" + r.tid + "]", records.listTidsByUser("u1", new CreateTimeAsc()).toString());
        assertEquals(1, records.countByUser("u1"));
        assertEquals(0, records.listByUser("u2").size());

        records.deleteById(r.tid);
        assertEquals(0, records.countByUser("u1"));
        assertFalse(data.exists());
        assertFalse(headFile(r.tid).exists());
        // deleteById removes the row, the data file, the header file and the cache file.
        assertFalse(cache.exists());
    }

    @Test
    public void modifiedFlagsOnlyMoveOneWay() {
        EcgRecordInfoType r = records.createRecord();
        // Empty values leave both flags at 0.
        records.setMemo(r, "");
        records.setLocalUserId(r, "");
        assertEquals(0, r.hasMdfMemo);
        assertEquals(0, r.hasMdfPctid);

        // Non-empty values set both flags to 1.
        records.setMemo(r, "胸闷");
        records.setLocalUserId(r, "u2");
        assertEquals(1, r.hasMdfMemo);
        assertEquals(1, r.hasMdfPctid);

        // Clearing the values again leaves the flags at 1; once set, they never go back to 0.
        records.setMemo(r, "");
        records.setLocalUserId(r, "");
        assertEquals(1, r.hasMdfMemo);
        assertEquals(1, r.hasMdfPctid);
    }

    @Test
    public void memoWithANoteOnTwoLinesReadsBack() {
        MemoCodec.MemoData memo = new MemoCodec.MemoData();
        memo.symptomIndexes.add(1);
        // A note with a line break must survive buildMemoText and parseMemo unchanged, next to the
        // symptom index.
        memo.otherMemo = "after lunch\nstill dizzy";
        MemoCodec.MemoData back = MemoCodec.parseMemo(context, MemoCodec.buildMemoText(context, memo));
        assertEquals("[1]", back.symptomIndexes.toString());
        assertEquals("after lunch\nstill dizzy", back.otherMemo);
    }

    @Test
    public void aFailedStreamCopyIsReported() {
        // Fails on the first read, so copyStream must pass the IOException on to the caller.
        final InputStream failing = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("read error");
            }
        };
        assertThrows(IOException.class, () -> FileUtils.copyStream(failing, new ByteArrayOutputStream()));
    }

    @Test
    public void webCachesFindUpsertAndDelete() throws Exception {
        WebUserDataType wu = new WebUserDataType();
        wu.localPatientId = "local";
        wu.webUserId = "account";
        wu.webPatientId = "p1";
        LocalDataFacade.getWebUserDataRepo(context).upsert(wu);
        wu.localPatientId = "local2";
        // A second upsert of the same object updates the stored row; lookup gives the new local id
        // and there is still only one row for the account.
        LocalDataFacade.getWebUserDataRepo(context).upsert(wu);
        assertEquals("local2", LocalDataFacade.getWebUserDataRepo(context).localPatientIdOf("p1"));
        assertEquals(1, LocalDataFacade.getWebUserDataRepo(context).findByWebUserId("account").size());

        WebECGDataType we = new WebECGDataType();
        we.localRecordId = "T1";
        we.webRecordId = "w1";
        we.downloadPath = "/d";
        LocalDataFacade.getWebECGDataRepo(context).upsert(we);
        assertEquals("w1", LocalDataFacade.getWebECGDataRepo(context).findByLocalRecordId("T1").webRecordId);
        we.webRecordId = "w2";
        // Upserting the same local record again replaces its web record id.
        LocalDataFacade.getWebECGDataRepo(context).upsert(we);
        assertEquals("w2", LocalDataFacade.getWebECGDataRepo(context).findByLocalRecordId("T1").webRecordId);

        WebDiagnosisType wd = new WebDiagnosisType();
        wd.webRecordId = "w1";
        wd.status = 3;
        wd.diagnosisContent = "窦性心律";
        LocalDataFacade.getWebDiagnosisRepo(context).upsert(wd);
        assertEquals("窦性心律", LocalDataFacade.getWebDiagnosisRepo(context).findByRecordId("w1").diagnosisContent);
        // After delete, the lookup throws DataNotFoundException.
        LocalDataFacade.getWebDiagnosisRepo(context).delete(wd);
        try {
            LocalDataFacade.getWebDiagnosisRepo(context).findByRecordId("w1");
            fail();
        } catch (DataNotFoundException expected) {
        }
    }

    @Test
    public void rescanImportsFilesMissingFromTheDatabase() throws Exception {
        LocalUserInfoType u = newUser("赵六", null);
        EcgRecordInfoType r = records.createRecord();
        r.localUserId = u.id;
        r.maxHrIndex = 7;
        r.isFlitter = 1;
        // Saving writes both the rows and the user and header files.
        records.save(r);
        // drop the rows only; the .hku and .hkh files stay
        SQLiteDatabase db = DatabaseProvider.getDatabase(context);
        db.delete("local_user_info_table", null, null);
        db.delete("ecg_record_info_table", null, null);

        // Runs every sync task in order; together they must rebuild the deleted rows from the
        // files left on disk.
        DataSyncer.runAllSequentially(LocalDataFacade.getSyncTasks());

        assertEquals("赵六", users.findById(u.id).name);
        EcgRecordInfoType back = records.findRecord(r.tid);
        assertEquals(u.id, back.localUserId);
        assertEquals(7, back.maxHrIndex);
        assertEquals(1, back.isFlitter);
        // The rebuilt record keeps its user, maxHrIndex and isFlitter, and its content path is
        // derived again from the record.
        assertEquals(EcgRecordFiles.dataFilePath(r), back.contentFilePath);
    }
}
