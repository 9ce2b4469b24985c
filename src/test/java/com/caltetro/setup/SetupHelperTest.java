/*
 * Checks on a fresh start that SetupHelper reports first use until markFirstUse stores first_use
 * as 1 in the default shared preferences, and that the protocol text is not empty. It also checks
 * that AppVersionHelper reports a version change until the current version code is saved.
 */
package com.caltetro.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.caltetro.localdata.facade.DataTestSupport;
import com.caltetro.version.AppVersionHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetupHelperTest {

    @Test
    public void firstUseFlagAndVersionCheckLiveInTheAppPreferences() throws Exception {
        Context context = DataTestSupport.freshStart();
        assertTrue(SetupHelper.isFirstUse(context));
        assertFalse(SetupHelper.readProtocol(context).isEmpty());
        SetupHelper.markFirstUse(context);
        assertFalse(SetupHelper.isFirstUse(context));
        // the same file the settings screen's PreferenceScreen reads
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context).getInt("first_use", 0));

        // Right after freshStart the check reports a change; saving the current code clears it.
        assertTrue(AppVersionHelper.hasVersionChanged(context));
        AppVersionHelper.saveVersionCode(context, AppVersionHelper.getCurrentVersionCode(context));
        assertFalse(AppVersionHelper.hasVersionChanged(context));
    }
}
