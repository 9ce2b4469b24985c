/*
 * Returns one shared SharedPrefsStore, created on the first call with that call's context and the
 * name com.caltetro.myheart; contexts passed on later calls are ignored.
 */
package com.caltetro.prefs;

import android.content.Context;

import com.caltetro.prefstore.SharedPrefsStore;

public class SharedPrefsProvider {


    private static SharedPrefsStore prefsInstance ;

    public static SharedPrefsStore getPrefs(Context context){
        if(prefsInstance == null){
            prefsInstance = new SharedPrefsStore(context
                    , "com.caltetro.myheart");
        }

        return prefsInstance;
    }
}
