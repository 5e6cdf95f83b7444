/*
 * Checks what MainActivity sets up on launch: light mode, edge-to-edge drawing, every plugin
 * registered on its bridge, and the page loaded. It also checks the auth path, where an
 * EXTRA_FROM_AUTH intent asks the page to log in. The request is dispatched twice, the extra is
 * then removed, and consumeOpenLoginForAuth reports true exactly once.
 */
package com.yx05.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.app.AppCompatDelegate;

import com.tellerel.core.activities.AuthUidStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The exact script the page receives, matched with equals.
     */
    private static final String AUTH_EVENT = "window.dispatchEvent(new CustomEvent('auth-need-login'))";

    @Test
    public void startsLightEdgeToEdgeWithPluginsAndPage() {
        AppHost host = new AppHost(new Intent(Intent.ACTION_MAIN), script -> {});
        // Night mode is forced off.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        for (String plugin : new String[] {"AuthUid", "BDConvert", "ChannelInfo", "Oaid", "SafeArea", "Download",
                "DeviceBrand", "WeChat", "NumberAuth", "CapacitorSwipeBackPlugin"}) {
            assertNotNull(plugin, host.activity.getBridge().getPlugin(plugin));
        }
        assertEquals("https://localhost", shadowOf(host.webView()).getLastLoadedUrl());
        // Force dark is disabled on the decor view.
        assertFalse(host.activity.getWindow().getDecorView().isForceDarkAllowed());
        // decorFitsSystemWindows false means the window draws behind the system bars; it is read
        // reflectively.
        assertFalse((Boolean) ReflectionHelpers.getField(host.activity.getWindow(), "mDecorFitsSystemWindows"));
        // A plain launch leaves no pending login for auth.
        assertFalse(AuthUidStore.consumeOpenLoginForAuth(host.activity));
    }

    @Test
    public void authIntentAsksThePageToLogInNowAndLater() throws Exception {
        AppHost host = new AppHost(new Intent(Intent.ACTION_MAIN), script -> {});
        host.controller.newIntent(new Intent().putExtra(AuthUidStore.EXTRA_FROM_AUTH, true));
        // Two separate evaluations of the event are expected, one right away and one later.
        assertNotNull(host.pump(AUTH_EVENT::equals, 5000));
        assertNotNull(host.pump(AUTH_EVENT::equals, 5000));
        // The extra is removed from the intent once handled.
        assertFalse(host.activity.getIntent().hasExtra(AuthUidStore.EXTRA_FROM_AUTH));

        // The first call answers true and the next one false.
        String first = host.call("AuthUid", "consumeOpenLoginForAuth", "{}");
        assertTrue(AppHost.message(first).getJSONObject("data").getBoolean("open"));
        String second = host.call("AuthUid", "consumeOpenLoginForAuth", "{}");
        assertFalse(AppHost.message(second).getJSONObject("data").getBoolean("open"));
    }
}
