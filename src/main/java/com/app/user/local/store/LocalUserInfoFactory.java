/*
 * Builds a new local user with a random UUID string as its id and the current time as its creation
 * time. The numeric fields are set to -1 or 0 and the text fields to "".
 */
package com.app.user.local.store;

import com.caltetro.data.local_user.type.LocalUserInfoType;

import java.util.UUID;

public class LocalUserInfoFactory {
    /**
     * Returns a random UUID in the standard 36-character text form.
     */
    protected static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    public static LocalUserInfoType createLocalUser() {
        final LocalUserInfoType localUser = new LocalUserInfoType();

        localUser.id = generateUuid();
        localUser.createTime = System.currentTimeMillis();
        localUser.serverId = -1;
        localUser.updateTime = -1L;
        localUser.nickname = "";
        localUser.email = "";
        localUser.avatar = "";
        localUser.gender = 0;
        localUser.name = "";
        localUser.cellTel = "";
        localUser.address = "";
        localUser.comment = "";

        return localUser;
    }
}
