package com.caltetro.localdata.facade;

import android.content.Context;
import android.os.Environment;

import com.caltetro.localdata.manager.DatabaseProvider;
import com.caltetro.prefs.SharedPrefsProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Test helper: the data layer keeps its database, stores and preferences in static fields, which
 * outlive Robolectric's per-test application. This drops them and starts the layer afresh.
 */
public class DataTestSupport {

    public static Context freshStart() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (Class<?> k : new Class<?>[]{LocalDataFacade.class, DatabaseProvider.class, SharedPrefsProvider.class}) {
            for (Field f : k.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        Context context = RuntimeEnvironment.getApplication();
        LocalDataFacade.initialize(context);
        return context;
    }
}
