/*
 * Runtime permission helpers. requestPermissions asks only for the subset not yet granted, and
 * only on API 23 and above. It returns true when nothing needed asking. Request results can be
 * checked with allGranted, and showDeniedMessages shows one toast per denied permission it
 * recognises.
 */
package com.caltetro.navigation;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

public class PermissionUtil {
    private static void showDeniedToast(Activity act, String permission) {
        // A false rationale flag selects the longer text that points the user to app settings. A
        // true flag selects a short message saying the permission is missing.
        final boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(act, permission);
        String text = null;
        if (!showRationale) {
            switch (permission) {
                case Manifest.permission.BLUETOOTH:
                case Manifest.permission.BLUETOOTH_ADMIN:
                    text = "蓝牙权限已被禁止，请在应用管理中打开权限";
                    break;
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    text = "文件权限已被禁止，请在应用管理中打开权限";
                    break;
                case Manifest.permission.ACCESS_COARSE_LOCATION:
                case Manifest.permission.ACCESS_FINE_LOCATION:
                    text = "位置权限已被禁止，请在应用管理中打开权限";
                    break;
            }
        } else {
            switch (permission) {
                case Manifest.permission.BLUETOOTH:
                case Manifest.permission.BLUETOOTH_ADMIN:
                    text = "没有蓝牙权限";
                    break;
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    text = "没有文件读取权限";
                    break;
                case Manifest.permission.ACCESS_COARSE_LOCATION:
                case Manifest.permission.ACCESS_FINE_LOCATION:
                    text = "没有位置权限";
                    break;
            }
        }
        // Permissions other than the five listed cases leave text null, so no toast is shown for
        // them.
        if (text != null) {
            Toast.makeText(act, text, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showDeniedMessages(Activity act, String[] permissions) {
        // A null array throws here; an empty one shows nothing.
        if (permissions.length > 0) {
            for (String permission : permissions) {
                PermissionUtil.showDeniedToast(act, permission);
            }
        }
    }

    public static boolean requestPermissions(final Activity act, final String[] permissions, final int requestCode) {
        // Below API 23 permissions are granted at install, so true is returned without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final String[] reqs = PermissionUtil.filterUngranted(act, permissions);
            if (reqs != null && reqs.length > 0) {
                ActivityCompat.requestPermissions(act, reqs, requestCode);
                // False means a system request was started; its results arrive later under
                // requestCode.
                return false;
            }
        }
        return true;
    }

    public static boolean allGranted(final int[] results) {
        // Null or empty results count as all granted.
        if (results == null || results.length == 0) {
            return true;
        } else {
            int granted = 0;
            for (int i : results) {
                if (i == PackageManager.PERMISSION_GRANTED) {
                    granted ++;
                }
            }
            // For results {GRANTED, DENIED} the count is 1 against length 2, so false.
            return granted == results.length;
        }
    }

    /**
     * Null or empty input gives an empty array, which requestPermissions treats as nothing to ask.
     */
    private static String[] filterUngranted(final Context ctx, final String[] permissions) {
        if (permissions == null || permissions.length == 0) {
            return new String[0];
        }
        final ArrayList<String> arrayList = new ArrayList<String>();
        arrayList.addAll(Arrays.asList(permissions));
        // Walks backwards so remove(i) never shifts an entry not yet checked; the order of the
        // survivors is kept.
        for (int i = arrayList.size() - 1; i >= 0; i--) {
            final int result = ContextCompat.checkSelfPermission(ctx, arrayList.get(i));
            if (result == PackageManager.PERMISSION_GRANTED) {
                arrayList.remove(i);
            }
        }
        final String[] requests = new String[arrayList.size()];
        for (int i = 0; i < arrayList.size(); i++) {
            requests[i] = arrayList.get(i);
        }
        return requests;
    }
}
