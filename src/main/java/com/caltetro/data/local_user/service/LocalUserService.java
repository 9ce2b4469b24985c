/*
 * Wraps a LocalUserStore to read, write and list local users, and keeps the default user's id in a
 * SharedPrefsStore through DefaultUserIdStore. Each list is loaded from the store and then
 * re-sorted with PinyinComparator. A user for which StringUtils.isNotEmpty(parentId) is false
 * counts as visible; the others are children, left out of listVisible and the searches built on
 * it. listTree joins the two by querying, for each visible user, the users whose parent_id equals
 * its id.
 */
package com.caltetro.data.local_user.service;

import net.sourceforge.pinyin4j.PinyinHelper;

import com.app.user.local.store.DefaultUserIdStore;
import com.app.user.local.store.LocalUserInfoFactory;
import com.app.user.local.store.UuidChecker;
import com.caltetro.data.local_user.exception.LocalUserException;
import com.caltetro.data.local_user.storage.LocalUserStore;
import com.caltetro.data.local_user.type.LocalUserInfoType;
import com.caltetro.data.local_user.type.LocalUserNode;
import com.caltetro.db.exception.DataNotFoundException;
import com.caltetro.db.exception.MultipleDataException;
import com.caltetro.xml.attribute.NamedAttribute;
import com.caltetro.xml.order.NameDesc;
import com.caltetro.prefstore.SharedPrefsStore;
import com.caltetro.xml.error.SerializeException;
import com.caltetro.strings.StringUtils;

import java.io.FileNotFoundException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 本地用户信息服务类
 */

public class LocalUserService {

    LocalUserStore store;

    public LocalUserService(LocalUserStore store) {
        this.store = store;
    }

    /**
     * The id comes from shared preferences, so this throws DataNotFoundException when the stored
     * id matches no user, and it passes on whatever findById throws.
     */
    public LocalUserInfoType findDefaultUser(SharedPrefsStore sharedPrefs) throws DataNotFoundException, MultipleDataException {
        String userId = DefaultUserIdStore.getDefaultUserId(sharedPrefs);
        return findById(userId);
    }

    public LocalUserInfoType findById(String userId) throws MultipleDataException, DataNotFoundException {
        return store.getStore().findByKey(userId);
    }


    public ArrayList<LocalUserInfoType> listAll() {
        // The NameDesc order requested here is replaced by the pinyin sort below; Collections.sort
        // is stable, so names with equal pinyin keep the store's relative order.
        ArrayList<LocalUserInfoType> result = store.getStore().findAll(new NameDesc());
        Collections.sort(result, new PinyinComparator());
        return result;
    }

    /**
     * The default user id is switched only after save succeeds; any exception from save ends the
     * method silently and leaves the old default in place.
     */
    public void createUser(SharedPrefsStore sharedPrefs, String name) {
        LocalUserInfoType newInfo = LocalUserInfoFactory.createLocalUser();
        newInfo.name = name;
        try {
            save(newInfo);
        } catch (Exception e) {
            return;
        }

        DefaultUserIdStore.setDefaultUserId(sharedPrefs, newInfo.id);
        return;
    }

    public void save(LocalUserInfoType item) throws SerializeException, FileNotFoundException {
        store.add(item);
    }

    /**
     * Keeps the pinyin order of listAll, dropping every user that isActive rejects.
     */
    public ArrayList<LocalUserInfoType> listVisible() {
        ArrayList<LocalUserInfoType> infoList = listAll();

        ArrayList<LocalUserInfoType> result = new ArrayList<>();
        for (LocalUserInfoType item : infoList) {
            if (isActive(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Returns every stored user whose parent_id equals localUserId, whatever that user's own
     * parentId is, sorted by pinyin.
     */
    public ArrayList<LocalUserInfoType> listChildren(String localUserId) {
        ArrayList<LocalUserInfoType> result = store.getStore().queryList(new NamedAttribute(
                "parent_id", localUserId), null);

        Collections.sort(result, new PinyinComparator());

        return result;
    }

    public void update(LocalUserInfoType item) throws SerializeException, FileNotFoundException {
        store.update(item);
    }

    /**
     * Picks the first user in pinyin order whose id UuidChecker does not report as reserved.
     * listAll includes child users, so the chosen default can be a child. It throws
     * LocalUserException when the list is null or every id is reserved.
     */
    public void bindFirstUnused(SharedPrefsStore sharedPrefs) throws LocalUserException {
        ArrayList<LocalUserInfoType> localUsers = listAll();
        if (localUsers == null) {
            throw new LocalUserException();
        }

        LocalUserInfoType found = null;
        for (LocalUserInfoType item : localUsers) {
            if (!UuidChecker.isReservedId(item.id)) {
                found = item;
                break;
            }
        }
        if (found == null) {
            throw new LocalUserException();
        }

        DefaultUserIdStore.setDefaultUserId(sharedPrefs, found.id);
    }

    /**
     * Searches only visible users and returns the first match in pinyin order; a null productCode
     * matches nothing.
     */
    public LocalUserInfoType findByCode(String productCode) {
        ArrayList<LocalUserInfoType> infoList = listVisible();

        for (LocalUserInfoType item : infoList) {
            if (productCode != null && productCode.equals(item.productCode)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Same search as findByCode, on the cell phone. A null cellPhone always gives null.
     */
    public LocalUserInfoType findUserByCellPhone(String cellPhone) {
        for (LocalUserInfoType item : listVisible()) {
            if (cellPhone != null && cellPhone.equals(item.cellTel)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Builds one node per visible user, each paying for its own store query. Users whose parent is
     * itself a child appear in no node, because children are gathered only for top-level users.
     */
    public ArrayList<LocalUserNode> listTree() {
        ArrayList<LocalUserInfoType> infoList = listVisible();

        ArrayList<LocalUserNode> result = new ArrayList<>();
        for (LocalUserInfoType item : infoList) {
            LocalUserNode node = new LocalUserNode();
            ArrayList<LocalUserInfoType> children = listChildren(item.id);
            node.info = item;
            node.children = children;
            result.add(node);
        }

        return result;
    }

    /**
     * findById serves only as an existence check: a single match updates the record,
     * DataNotFoundException inserts it.
     */
    public void saveOrUpdate(LocalUserInfoType theUserInfo) throws SerializeException, FileNotFoundException {
        try {
            findById(theUserInfo.id);
            update(theUserInfo);
        } catch (DataNotFoundException e) {
            save(theUserInfo);
        } catch (MultipleDataException e) {
            // several matches: leave the stored users unchanged
        }
    }

    public void delete(LocalUserInfoType userInfo) {
        store.delete(userInfo);
    }

    /**
     * Returns a boxed Boolean, which listVisible unboxes in its if.
     */
    public Boolean isActive(LocalUserInfoType item) {
        return !StringUtils.isNotEmpty(item.parentId);
    }

    /**
     * Orders users by the concatenated strings that PinyinHelper returns for each character of the name.
     * The strings are compared with String.compareTo, which is ordinal; the collator field takes
     * no part in it.
     */
    static class PinyinComparator implements Comparator<Object> {

        Collator collator = Collator.getInstance();

        /**
         * A character for which PinyinHelper returns null or an empty array adds nothing. Two names that
         * differ only in such characters therefore compare equal.
         */
        private String toPinyin(String name) {
            StringBuilder sb = new StringBuilder();
            // A character with several readings contributes every reading in turn, so a character
            // with two readings adds both strings, in the order PinyinHelper returns them. A null
            // name throws NullPointerException at name.length().
            for (int i = 0; i < name.length(); i++) {
                String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(name.charAt(i));
                if (null != pinyins && pinyins.length > 0) {
                    for (String pinyin : pinyins) {
                        sb.append(pinyin);
                    }
                }
            }
            return sb.toString();
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            // Any element that is not a LocalUserInfoType throws ClassCastException here, which
            // aborts the sort.
            String lhsName = ((LocalUserInfoType) lhs).name;
            String rhsName = ((LocalUserInfoType) rhs).name;

            // Both pinyin strings are rebuilt on every comparison; nothing is cached between
            // calls.
            return toPinyin(lhsName).compareTo(toPinyin(rhsName));
        }
    }
}
