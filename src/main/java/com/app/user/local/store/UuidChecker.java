/*
 * Checks by string equality whether an id matches one fixed constant, so null gives false.
 */
package com.app.user.local.store;

public class UuidChecker {

    public static final String RESERVED_UUID = "97c1dd34-6ea0-11e3-9bdb-b3a6f838524d";

    public static boolean isReservedId(final String targetId) {
        return RESERVED_UUID.equals(targetId);
    }

}
