/*
 * Finds, deletes and upserts web diagnosis records through WebDiagnosisDao, matching records by
 * their web_record_id column.
 */
package com.caltetro.data.local_web.service;

import com.caltetro.data.local_web.dao.WebDiagnosisDao;
import com.caltetro.data.local_web.type.WebDiagnosisType;
import com.caltetro.db.exception.DataNotFoundException;
import com.caltetro.db.exception.MultipleDataException;
import com.caltetro.xml.attribute.NamedAttribute;

/**
 * 用于网络诊断记录的存取
 */
public class WebDiagnosisService {

    WebDiagnosisDao dao;

    public WebDiagnosisService(WebDiagnosisDao dao) {
        this.dao = dao;
    }

    /**
     * Throws DataNotFoundException when no row has this web record id, and MultipleDataException
     * when several do.
     */
    public WebDiagnosisType findByRecordId(String webRecordId) throws DataNotFoundException, MultipleDataException {
        NamedAttribute attribute = new NamedAttribute("web_record_id", webRecordId);

        return dao.findOne(attribute);
    }

    public void delete(WebDiagnosisType info) {
        dao.delete(info);
    }

    /**
     * The lookup only tests whether a row exists: no match inserts, one match updates.
     * MultipleDataException from the lookup reaches the caller, and nothing is written.
     */
    public void upsert(WebDiagnosisType info) throws MultipleDataException {
        try {
            dao.findOne(new NamedAttribute("web_record_id", info.webRecordId));
        } catch (DataNotFoundException e) {
            dao.insert(info);
            return;
        }
        dao.update(info);
    }
}
