/*
 * Keeps one default local user id in a SharedPrefsStore under a fixed key. Clearing the id writes
 * null to that key. The read and compare methods treat a null or empty stored value as meaning no
 * default is set.
 */
package com.app.user.local.store;

import com.caltetro.prefstore.SharedPrefsStore;
import com.caltetro.strings.StringUtils;

public class DefaultUserIdStore {

    public static final String DEFAULT_USER_ID_KEY = "default_user_id";

    public static void clearDefaultUserId(final SharedPrefsStore prefsStore) {
        prefsStore.putString(DEFAULT_USER_ID_KEY, null);
    }

    public static void setDefaultUserId(
        final SharedPrefsStore prefsStore,
        final String localUserId) {

        prefsStore.putString(DEFAULT_USER_ID_KEY, localUserId);
    }

    public static String getDefaultUserId(final SharedPrefsStore prefsStore) {
        return prefsStore.getString(DEFAULT_USER_ID_KEY, null);
    }

    public static boolean isSameUser(
        final SharedPrefsStore prefsStore,
        final String targetUserId) {

        final String defaultId = getDefaultUserId(prefsStore);

        // An empty value on either side gives false, so two empty ids never count as the same
        // user.
        if (StringUtils.isNotEmpty(targetUserId)
            && StringUtils.isNotEmpty(defaultId)) {

            return targetUserId.equals(defaultId);
        }

        return false;
    }

    public static boolean hasDefaultUserId(final SharedPrefsStore prefsStore) {
        return StringUtils.isNotEmpty(getDefaultUserId(prefsStore));
    }

}
