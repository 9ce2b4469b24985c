/*
 * Stores and looks up the links between local ECG records and web ECG records through
 * WebECGDataDao, matching by the local_record_id column.
 */
package com.caltetro.data.local_web.service;

import com.caltetro.data.local_web.dao.WebECGDataDao;
import com.caltetro.data.local_web.type.WebECGDataType;
import com.caltetro.db.exception.DataNotFoundException;
import com.caltetro.db.exception.MultipleDataException;
import com.caltetro.xml.attribute.NamedAttribute;

/**
 * 存储本地 ECGData 和 网络 ECGData 的对应关系
 */
public class WebECGDataService {

    WebECGDataDao dao;

    public WebECGDataService(WebECGDataDao dao) {
        this.dao = dao;
    }

    public WebECGDataType findByLocalRecordId(String localRecordId) throws DataNotFoundException, MultipleDataException {
        NamedAttribute attribute = new NamedAttribute("local_record_id", localRecordId);

        return dao.findOne(attribute);
    }

    /**
     * Inserts without checking for an existing row with the same local record id; upsert does that
     * check.
     */
    public void save(WebECGDataType info) {
        dao.insert(info);
    }

    public void delete(WebECGDataType info) {
        dao.delete(info);
    }

    /**
     * No match inserts and one match updates; with several matches MultipleDataException reaches
     * the caller and nothing is written.
     */
    public void upsert(WebECGDataType info) throws MultipleDataException {
        try {
            dao.findOne(new NamedAttribute("local_record_id", info.localRecordId));
        } catch (DataNotFoundException e) {
            dao.insert(info);
            return;
        }
        dao.update(info);
    }
}
