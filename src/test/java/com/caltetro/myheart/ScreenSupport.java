package com.caltetro.myheart;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.app.user.local.store.LocalUserInfoFactory;
import com.caltetro.data.local_user.type.LocalUserInfoType;
import com.caltetro.localdata.facade.DataTestSupport;
import com.caltetro.localdata.facade.LocalDataFacade;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper for the screens: a fresh data layer with storage mounted and the launcher's
 * permissions granted, patients, and waiting for an activity start made off the main thread.
 */
public class ScreenSupport {
    static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};

    public static Context freshStart() throws Exception {
        Context context = DataTestSupport.freshStart();
        shadowOf((Application) context).grantPermissions(PERMISSIONS);
        return context;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until an activity start is recorded (the start task's runs on a pool thread). */
    public static Intent awaitStarted(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(50);
        }
        return null;
    }

    public static LocalUserInfoType patient(Context context, String name, String parentId) throws Exception {
        LocalUserInfoType user = LocalUserInfoFactory.createLocalUser();
        user.name = name;
        user.parentId = parentId;
        LocalDataFacade.getUserRepo(context).save(user);
        return user;
    }
}
