/*
 * Reads and writes single int, String and boolean values in a private SharedPreferences file named
 * from the constructor argument. Every getter and setter fetches that file through the stored
 * context by name, and each setter commits its own one-key edit.
 */
package com.caltetro.prefstore;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsStore {

    /**
     * Kept for the life of the store and used on every read and write to open the preferences
     * file.
     */
    private Context context;

    private String prefsName = "";

    public SharedPrefsStore(Context context,String prefsName) {

        // The given name gets a suffix; "com.caltetro.myheart" becomes
        // "com.caltetro.myheart_preferences".
        this.prefsName = prefsName+"_preferences";
        this.context = context;

    }



    public int getInt(String key,int defValue){
        // The file is looked up on every call. defValue is returned when the key is missing; a value
        // stored under another type throws ClassCastException.
        SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName,
                Context.MODE_PRIVATE);
        return sharedPreferences.getInt(key,defValue);
    }

    public String getString(String key,String defValue){
        SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName,
                Context.MODE_PRIVATE);
        // Returns defValue, which may be null, when the key is absent.
        return sharedPreferences.getString(key,defValue);
    }

    public boolean getBoolean(String key,boolean defValue){
        SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName,
                Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(key,defValue);
    }


    public void putInt(String key,int value){
        SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key,value);
        // commit writes synchronously and its boolean result is ignored, so a failed write goes
        // unreported.
        editor.commit();
    }


    public void putString(String key,String value){
        SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // A null value removes the key instead of storing it.
        editor.putString(key,value);
        editor.commit();
    }

    public void putBoolean(String key ,boolean value){
        SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key,value);
        editor.commit();
    }
}
