/*
 * Checks a cold launch with no account: the launcher intent resolves to MainActivity, which asks
 * the AccountManager to add an account of the app's type instead of building its drawer.
 */
package ar.com.mineren.mobile.activities;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import ar.com.mineren.mobile.db.DBAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherWithNoAccountAsksForOne() {
        Application app = RuntimeEnvironment.getApplication();
        // DBAdapter is registered with the shadow application so MainActivity's bindService gets a
        // real binder; no server runs in this test.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DBAdapter.class),
                Robolectric.setupService(DBAdapter.class).onBind(null));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // Robolectric keeps the pending addAccount request in a private static field of
        // ShadowAccountManager, so it and its account type are read by reflection.
        assertNotNull("MainActivity asks the AccountManager to add an account",
                ReflectionHelpers.getStaticField(ShadowAccountManager.class, "pendingAddFuture"));
        assertEquals("ar.com.mineren.account",
                ReflectionHelpers.getField(ReflectionHelpers.getStaticField(ShadowAccountManager.class, "pendingAddFuture"), "accountType"));
        assertNull("no drawer before there is an account", activity.findViewById(ar.com.mineren.mobile.R.id.drawer_layout));
    }
}
