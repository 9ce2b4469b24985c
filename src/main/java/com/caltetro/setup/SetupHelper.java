/*
 * Keeps a first-use flag as an int in shared preferences: absent or 0 means first use, and
 * markFirstUse writes 1. Also reads the raw setup protocol text as GBK-encoded bytes.
 */
package com.caltetro.setup;

import android.content.Context;

import com.caltetro.myheart.R;
import com.caltetro.prefs.SharedPrefsProvider;

import java.io.InputStream;

import org.apache.http.util.EncodingUtils;

/**
 * Util in first startup process
 */
public class SetupHelper {
    private static final String FIRST_USE = "first_use";

    public static boolean isFirstUse(Context context) {
        // A missing key defaults to 0, so a fresh install counts as first use.
        return SharedPrefsProvider.getPrefs(context).getInt(FIRST_USE, 0) == 0;
    }

    public static void markFirstUse(Context context) {
        SharedPrefsProvider.getPrefs(context).putInt(FIRST_USE, 1);
    }

    public static String readProtocol(Context context) {
        String result = "";
        InputStream in = null;
        try {
            in = context.getResources().openRawResource(
                    R.raw.setup_protocal);
            // The buffer is sized from available(), and the text is decoded with the GBK charset.
            // Any exception is printed and leaves the empty string as the result.
            int size = in.available();

            byte[] buffer = new byte[size];
            in.read(buffer);
            result = EncodingUtils.getString(buffer, "GBK");
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
