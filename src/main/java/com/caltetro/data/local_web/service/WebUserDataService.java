/*
 * Stores and looks up the links between local patients and web patients through WebUserDataDao.
 * Single lookups go through findOne, so they throw when zero or several rows match. upsert matches
 * on web_patient_id, not on local_patient_id.
 */
package com.caltetro.data.local_web.service;

import com.caltetro.data.local_web.dao.WebUserDataDao;
import com.caltetro.data.local_web.type.WebUserDataType;
import com.caltetro.db.exception.DataNotFoundException;
import com.caltetro.db.exception.MultipleDataException;
import com.caltetro.xml.attribute.NamedAttribute;

import java.util.ArrayList;

/**
 * 用于本地用户信息数据与网络用户信息数据的对应关系存取
 */
public class WebUserDataService {

    WebUserDataDao dao;

    public WebUserDataService(WebUserDataDao dao) {
        this.dao = dao;
    }

    public WebUserDataType findByLocalPatientId(String patientId) throws DataNotFoundException, MultipleDataException {
        NamedAttribute attribute = new NamedAttribute("local_patient_id", patientId);

        return dao.findOne(attribute);
    }

    /**
     * Passes null as the query argument to findAll.
     */
    public ArrayList<WebUserDataType> listAll() {
        return dao.findAll(null);
    }

    public void save(WebUserDataType info) {
        dao.insert(info);
    }

    /**
     * Maps a web patient id to its local patient id, throwing DataNotFoundException when no row
     * matches and MultipleDataException when several do.
     */
    public String localPatientIdOf(String webPatientId) throws DataNotFoundException, MultipleDataException {
        NamedAttribute attribute = new NamedAttribute("web_patient_id", webPatientId);

        return dao.findOne(attribute).localPatientId;
    }

    public void update(WebUserDataType info) {
        dao.update(info);
    }

    /**
     * Returns every row for one web user, since a web user can have several patients.
     */
    public ArrayList<WebUserDataType> findByWebUserId(String webUserId) {
        NamedAttribute attribute = new NamedAttribute("web_user_id", webUserId);

        return dao.queryList(attribute, null);
    }

    /**
     * One match updates, no match inserts, and several matches return without writing. That last
     * case is swallowed here, whereas the other services' upserts pass it to the caller.
     */
    public void upsert(WebUserDataType info) {
        try {
            localPatientIdOf(info.webPatientId);
        } catch (DataNotFoundException e) {
            save(info);
            return;
        } catch (MultipleDataException e) {
            return;
        }
        update(info);
    }

    public void delete(WebUserDataType info) {
        dao.delete(info);
    }
}
