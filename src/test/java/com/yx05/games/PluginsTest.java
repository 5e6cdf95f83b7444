/*
 * Calls each plugin through MainActivity's bridge with the options the page would send and checks
 * the replies. A fresh host per test keeps state from carrying over. AuthUid stores, broadcasts
 * and moves the task back while an auth is pending. BDConvert rejects reports until init, and init
 * answers differently the second time. Oaid falls back from a kept 36-char id to the IMEI once the
 * permission is granted. The WeChat plugin needs a userName and the com.tencent.mm package, and
 * the test stands in for that package with a content provider. SafeArea reports four zero sides,
 * and NumberAuth gives a different token per call.
 */
package com.yx05.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.tellerel.core.activities.AuthUidStore;
import com.yx05.games.wxapi.WXEntryActivity;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each plugin called through MainActivity's bridge, as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    private AppHost host;

    @Before
    public void start() {
        host = new AppHost(new Intent(Intent.ACTION_MAIN), script -> {});
    }

    private JSONObject call(String pluginId, String methodName, String options) throws Exception {
        return AppHost.message(host.call(pluginId, methodName, options));
    }

    /**
     * A rejected reply has success false and the text under error.message.
     */
    private static void assertRejected(JSONObject reply, String message) throws Exception {
        assertFalse(reply.getBoolean("success"));
        assertEquals(message, reply.getJSONObject("error").getString("message"));
    }

    @Test
    public void authUidStoresBroadcastsAndMovesBackWhileAuthIsPending() throws Exception {
        // An empty uid with no pending auth broadcasts nothing.
        call("AuthUid", "setUid", "{\"uid\":\"\"}");
        assertTrue(shadowOf(host.activity.getApplication()).getBroadcastIntents().isEmpty());

        // Set directly, as AuthActivity would before opening MainActivity.
        AuthUidStore.setPendingAuth(host.activity, true);
        call("AuthUid", "setUid", "{\"uid\":\"u-42\"}");
        assertEquals("u-42", call("AuthUid", "getUid", "{}").getJSONObject("data").getString("uid"));
        // The broadcast is limited to the app's own package and carries the uid.
        Intent ready = shadowOf(host.activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(AuthUidStore.ACTION_UID_READY, ready.getAction());
        assertEquals("com.yx05.games", ready.getPackage());
        assertEquals("u-42", ready.getStringExtra(AuthUidStore.EXTRA_UID));
        // Pumping lets the queued move-to-back run.
        host.pump(script -> false, 100);
        assertTrue(shadowOf(host.activity).isTaskMovedToBack());

        call("AuthUid", "clearUid", "{}");
        // After clearUid, getUid answers an empty string.
        assertEquals("", call("AuthUid", "getUid", "{}").getJSONObject("data").getString("uid"));
    }

    @Test
    public void bdConvertRefusesReportsUntilInit() throws Exception {
        // Each row pairs a report method with its options.
        String[][] reports = {{"onEventRegister", "{\"registerMethod\":\"phone\"}"},
                {"onEventPurchase", "{\"contentName\":\"gem\",\"currencyAmount\":6}"},
                {"onLoginEvent", "{\"method\":\"wechat\"}"}, {"onEventV3", "{\"eventName\":\"level_up\"}"}};
        for (String[] report : reports) {
            assertRejected(call("BDConvert", report[0], report[1]), "SDK尚未初始化");
        }
        assertFalse(call("BDConvert", "isInitialized", "{}").getJSONObject("data").getBoolean("initialized"));

        // A second init succeeds with a different message.
        assertEquals("初始化成功", call("BDConvert", "init", "{}").getJSONObject("data").getString("message"));
        assertEquals("已经初始化", call("BDConvert", "init", "{}").getJSONObject("data").getString("message"));
        assertTrue(call("BDConvert", "isInitialized", "{}").getJSONObject("data").getBoolean("initialized"));
        for (String[] report : reports) {
            assertTrue(report[0], call("BDConvert", report[0], report[1]).getBoolean("success"));
        }
        // onEventV3 without an eventName is rejected even after init.
        assertRejected(call("BDConvert", "onEventV3", "{\"params\":{\"a\":1}}"), "事件名称不能为空");
        assertEquals("com.yx05.games",
                call("BDConvert", "getPackageName", "{}").getJSONObject("data").getString("packageName"));
    }

    @Test
    public void deviceBrandIsTheBuildBrand() throws Exception {
        assertEquals(Build.BRAND, call("DeviceBrand", "getBrand", "{}").getJSONObject("data").getString("brand"));
    }

    @Test
    public void oaidFallsBackToImeiThenToAKeptGuid() throws Exception {
        String guid = call("Oaid", "getOaid", "{}").getJSONObject("data").getString("oaid");
        // Without the phone permission, a 36-character id comes back, and the same one on the next
        // call.
        assertEquals(36, guid.length());
        assertEquals(guid, call("Oaid", "getOaid", "{}").getJSONObject("data").getString("oaid"));

        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) host.activity.getSystemService(Context.TELEPHONY_SERVICE)).setImei("860000000000001");
        // Once the permission and an IMEI are present, the IMEI is returned.
        assertEquals("860000000000001", call("Oaid", "getOaid", "{}").getJSONObject("data").getString("oaid"));
    }

    @Test
    public void weChatNeedsAUserNameAndWeChat() throws Exception {
        // A missing userName is rejected before the plugin checks for the app.
        assertRejected(call("WeChat", "launchMiniProgram", "{\"path\":\"pages/index\"}"), "userName required");
        assertRejected(call("WeChat", "launchMiniProgram", "{\"userName\":\"gh_abc@app\"}"), "微信未安装");

        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // The installed package plus a provider at this authority let the launch succeed.
        shadowOf(host.activity.getPackageManager()).installPackage(weChat);
        Robolectric.setupContentProvider(WeChatProvider.class, "com.tencent.mm.sdk.comm.provider");
        assertTrue(call("WeChat", "launchMiniProgram", "{\"userName\":\"gh_abc@app\"}").getBoolean("success"));
        // An element of the selection args equals "gh_abc", without the "@app" part passed in
        // userName.
        assertTrue(Arrays.asList(WeChatProvider.request).contains("gh_abc"));
    }

    /** WeChat's side of the OpenSDK: it receives the mini program request. */
    public static class WeChatProvider extends ContentProvider {
        /**
         * Static, so the test reads what the provider instance received.
         */
        static String[] request;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            request = selectionArgs;
            return null;
        }

        @Override
        public boolean onCreate() {
            // Returning true lets Robolectric start the provider.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void weChatCallbackActivityFinishes() {
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, new Intent()).create().get();
        // The callback activity finishes during create.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void swipeBackAnswersEachState() throws Exception {
        assertEquals("enable", call("CapacitorSwipeBackPlugin", "enable", "{}").getJSONObject("data").getString("status"));
        assertEquals("disable", call("CapacitorSwipeBackPlugin", "disable", "{}").getJSONObject("data").getString("status"));
    }

    @Test
    public void safeAreaGivesFourSides() throws Exception {
        JSONObject insets = call("SafeArea", "getSafeAreaInsets", "{}").getJSONObject("data").getJSONObject("insets");
        for (String side : new String[] {"top", "bottom", "left", "right"}) {
            // Robolectric gives no insets here, so each side is 0.
            assertEquals(side, 0, insets.getDouble(side), 0);
        }
    }

    @Test
    public void numberAuthGivesAFreshToken() throws Exception {
        String token = call("NumberAuth", "getLoginToken", "{\"timeout\":3000}").getJSONObject("data").getString("token");
        assertFalse(token.isEmpty());
        // The second call uses the default timeout, and its token differs from the first.
        assertNotEquals(token, call("NumberAuth", "getLoginToken", "{}").getJSONObject("data").getString("token"));
    }
}
