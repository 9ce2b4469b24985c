/*
 * Holds one user together with the users listed as its children.
 */
package com.caltetro.data.local_user.type;

import java.util.ArrayList;

public class LocalUserNode {
    public LocalUserInfoType info;
    public ArrayList<LocalUserInfoType> children;
}
