/*
 * Drives AuthActivity under Robolectric through three paths. In the login path, MainActivity
 * receives the intent AuthActivity starts, and the page is asked to log in. A setUid call through
 * the bridge then finishes AuthActivity with the uid. A uid stored beforehand returns at once
 * without starting anything. Cancel finishes with RESULT_CANCELED and, after destroy, leaves no
 * receiver for UID_READY.
 */
package com.tellerel.core.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.yx05.games.AppHost;
import com.yx05.games.MainActivity;
import com.yx05.games.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {

    @Test
    public void authorisingWithoutAUidLogsInThroughMainActivity() throws Exception {
        // The host is built first so that a running MainActivity and its bridge exist to take the
        // started intent and the plugin calls.
        AppHost host = new AppHost(new Intent(Intent.ACTION_MAIN), script -> {});
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        auth.findViewById(R.id.auth).performClick();
        assertTrue(AuthUidStore.isPendingAuth(auth));
        // Robolectric only records the started intent; the test checks it and hands it to
        // MainActivity itself.
        Intent started = shadowOf(auth).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra(AuthUidStore.EXTRA_FROM_AUTH, false));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Delivered as a new intent to the running MainActivity, as a launch into its existing
        // task would be.
        host.controller.newIntent(started);
        assertNotNull(host.pump(script -> script.contains("auth-need-login"), 5000));
        // consumeOpenLoginForAuth answers true once and then false, so the page opens login only
        // once per auth.
        assertTrue(AppHost.message(host.call("AuthUid", "consumeOpenLoginForAuth", "{}")).getJSONObject("data").getBoolean("open"));
        assertFalse(AppHost.message(host.call("AuthUid", "consumeOpenLoginForAuth", "{}")).getJSONObject("data").getBoolean("open"));
        // While the auth is pending, this broadcasts UID_READY with "u-7".
        host.call("AuthUid", "setUid", "{\"uid\":\"u-7\"}");
        // Pumping for 100 ms runs queued main-looper work, including delivery of the broadcast to
        // AuthActivity's receiver.
        host.pump(script -> false, 100);

        assertTrue(auth.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        assertEquals("u-7", shadowOf(auth).getResultIntent().getStringExtra(AuthUidStore.EXTRA_UID));
        assertFalse(AuthUidStore.isPendingAuth(auth));
        // After handing over the uid, MainActivity's task is moved to the back.
        assertTrue(shadowOf(host.activity).isTaskMovedToBack());
    }

    @Test
    public void aStoredUidReturnsAtOnce() {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        // Stored before the click, so authorize() takes the early return.
        AuthUidStore.setUid(auth, "u-1");
        auth.findViewById(R.id.auth).performClick();
        ShadowActivity shadow = shadowOf(auth);
        assertTrue(auth.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("u-1", shadow.getResultIntent().getStringExtra(AuthUidStore.EXTRA_UID));
        // Null means MainActivity was never started.
        assertNull(shadow.getNextStartedActivity());
        assertFalse(AuthUidStore.isPendingAuth(auth));
    }

    @Test
    public void cancelClearsThePendingAuthAndStopsListening() {
        ActivityController<AuthActivity> controller = Robolectric.buildActivity(AuthActivity.class).setup();
        AuthActivity auth = controller.get();
        // The click first sets the pending flag and registers the receiver, so cancel has both to
        // undo.
        auth.findViewById(R.id.auth).performClick();
        auth.findViewById(R.id.btCancel).performClick();
        assertTrue(auth.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(auth).getResultCode());
        assertFalse(AuthUidStore.isPendingAuth(auth));
        // Destroying runs onDestroy, which unregisters the receiver; the check below finds none
        // left for the action.
        controller.destroy();
        assertTrue(shadowOf(auth.getApplication()).getReceiversForIntent(new Intent(AuthUidStore.ACTION_UID_READY)).isEmpty());
    }
}
