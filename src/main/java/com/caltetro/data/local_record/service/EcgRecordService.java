/*
 * Creates, edits, looks up and removes ECG record entries through an EcgRecordRepository. The
 * repository's store answers the queries, and its add, update and delete calls persist changes.
 * createRecord builds a blank record whose tid is taken from the current time. setMemo and
 * setLocalUserId change a field and track whether it was altered, using the two int flag enums at
 * the bottom. The list and count methods filter store rows on the local_user_id column.
 */
package com.caltetro.data.local_record.service;

import android.database.Cursor;

import com.caltetro.strings.StringUtils;
import com.caltetro.data.local_record.storage.EcgRecordRepository;
import com.caltetro.data.local_record.type.EcgRecordInfoType;
import com.caltetro.db.dao.BaseDao;
import com.caltetro.db.exception.DataNotFoundException;
import com.caltetro.db.exception.MultipleDataException;
import com.caltetro.xml.attribute.NamedAttribute;
import com.caltetro.xml.order.SortOrder;
import com.caltetro.xml.error.SerializeException;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class EcgRecordService {
    EcgRecordRepository repository;

    public EcgRecordService(EcgRecordRepository repository) {
        this.repository = repository;
    }

    /**
     * Heart-rate values and their indices start at -1, and the numeric counters and flags start at
     * 0. memo, contentFilePath and localUserId start as empty strings rather than null, which
     * setLocalUserId relies on because it calls equals on the old value. The record is only built
     * here, and nothing is stored until save is called.
     */
    public EcgRecordInfoType createRecord() {
        long ts = System.currentTimeMillis();
        EcgRecordInfoType data = new EcgRecordInfoType();
        data.tid = createRecordId(ts);
        data.avgHr = -1;
        data.memo = "";
        data.contentFilePath = "";
        data.createTime = ts;
        data.isFlitter = 0;
        data.maxHr = -1;
        data.minHr = -1;
        data.maxHrIndex = -1;
        data.minHrIndex = -1;
        data.localUserId = "";
        data.sampleRate = 0;
        data.status = 0;
        data.hasMdfMemo = MemoModifyFlag.NO_MODIFY
                .getValue();
        data.hasMdfPctid = PctidModifyFlag.NO_MODIFY
                .getValue();
        data.totalTime = 0;

        data.baseLine = 0;
        return data;
    }

    /**
     * Formats the time in the default time zone as T followed by 14 digits, year down to second,
     * so two records created within the same second get the same tid.
     */
    protected String createRecordId(long ts) {
        Date recordDate = new Date(ts);
        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyyMMddHHmmss");
        return "T" + sdf.format(recordDate);
    }

    /**
     * Maps each matching row through getColumnIndexOrThrow("tid"), so only the tid column has to
     * be present in the cursor. Rows come back in the given sort order.
     */
    public ArrayList<String> listTidsByUser(String userId, SortOrder order) {
        return repository.getStore().query(
                new NamedAttribute(
                        "local_user_id",
                        userId), order,
                new BaseDao.RowMapper<String>() {
                    @Override
                    public String mapRow(Cursor c) {
                        return c.getString(c
                                .getColumnIndexOrThrow("tid"));
                    }
                }).fetchList();

    }

    public void save(EcgRecordInfoType record) throws SerializeException,
            FileNotFoundException {
        repository.add(record);
    }

    public void setMemo(EcgRecordInfoType record, String memo) {
        // The flag only moves from NO_MODIFY to MODIFYED, and once it is set this block is
        // skipped, so restoring the old memo does not clear it. For example, old "a" and new "a"
        // keep NO_MODIFY, while old "a" and new "b" set MODIFYED.
        if (record.hasMdfMemo == MemoModifyFlag.NO_MODIFY.getValue()) {
            boolean modifyed = false;
            // With a null old memo, the flag is set only when StringUtils.isNotEmpty(memo) holds,
            // because there is no old value to call equals on.
            if (record.memo == null) {
                modifyed = StringUtils.isNotEmpty(memo);
            } else {
                modifyed = !record.memo.equals(memo);
            }
            record.hasMdfMemo = modifyed ? MemoModifyFlag.MODIFYED
                    .getValue() : MemoModifyFlag.NO_MODIFY
                    .getValue();
        }
        record.memo = memo;
    }

    /**
     * Looks the record up by tid first. If the store reports no match or more than one, the
     * exception is caught, nothing is deleted and the caller is not told.
     */
    public void deleteById(String recordId) {
        try {
            EcgRecordInfoType data = findRecord(recordId);
            repository.delete(data);
        } catch (DataNotFoundException | MultipleDataException e) {
        }
    }

    public EcgRecordInfoType findRecord(String tid)
            throws DataNotFoundException, MultipleDataException {
        return repository.getStore().findByKey(tid);
    }

    public void delete(EcgRecordInfoType record) {
        repository.delete(record);
    }

    public void setLocalUserId(EcgRecordInfoType record, String userId) {
        // Uses the same one-way flag as setMemo, but it calls equals on the old localUserId, so
        // the record must hold a non-null id here; createRecord gives it an empty string.
        if (record.hasMdfPctid == PctidModifyFlag.NO_MODIFY.getValue()) {
            boolean unchanged = record.localUserId
                    .equals(userId);
            record.hasMdfPctid = unchanged ? PctidModifyFlag.NO_MODIFY
                    .getValue() : PctidModifyFlag.MODIFYED
                    .getValue();
        }
        record.localUserId = userId;
    }

    public int countByUser(String userId) {
        // No sort order is passed, since only the number of matching rows is read.
        return repository.getStore().query(new NamedAttribute("local_user_id", userId), null).count();
    }

    public void deleteChecked(EcgRecordInfoType record)
            throws SerializeException, FileNotFoundException {
        repository.delete(record);
    }

    public void update(EcgRecordInfoType record)
            throws SerializeException, FileNotFoundException {
        repository.update(record);
    }

    public ArrayList<EcgRecordInfoType> listByUser(String userId) {
        return repository.getStore().query(new NamedAttribute("local_user_id", userId), null).fetchList();
    }


    /**
     * Records hold the int values rather than the constants, in hasMdfMemo, and the DAO and XML
     * writer persist those ints; 0 and 1 are therefore the stored codes.
     */
    public static enum MemoModifyFlag {

        /**
         * 未修改
         */
        NO_MODIFY(0),

        /**
         * 已修改
         */
        MODIFYED(1);

        protected int value;

        private MemoModifyFlag(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Works with setLocalUserId and the hasMdfPctid field the same way MemoModifyFlag works with
     * setMemo and hasMdfMemo.
     */
    public static enum PctidModifyFlag {
        /**
         * 未修改
         */
        NO_MODIFY(0),

        /**
         * 已修改
         */
        MODIFYED(1);

        protected int value;

        private PctidModifyFlag(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }
}
