/*
 * Builds default user names as a resource prefix followed by either a timestamp or a three-digit
 * number.
 */
package com.caltetro.navigation;

import android.content.Context;

import com.caltetro.myheart.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class UserNameUtil {
    public static String createDefaultName(Context context) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        return context.getString(R.string.default_user_info_name)
                + format.format(DateUtil.now());
    }

    public static String createNumberedName(Context context, int indexOfName) {
        // Numbers up to 1000 are padded to at least three digits: 7 gives "007" and 1000 gives
        // "1000". Above 1000 the timestamp name is used instead.
        if (indexOfName <= 1000) {
            DecimalFormat numberFormat = new DecimalFormat("000");
            return context.getString(R.string.default_user_info_name)
                    + numberFormat.format(indexOfName);
        }
        return createDefaultName(context);
    }
}
