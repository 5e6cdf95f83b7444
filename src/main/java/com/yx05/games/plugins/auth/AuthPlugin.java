/*
 * Lets JavaScript, under the plugin name AuthUid, store, read and clear a UID kept in
 * AuthUidStore, and consume its open-login flag. Setting a non-empty UID also broadcasts it within
 * this app's package. If an authorization is pending at that point, the app's task is also sent to
 * the background.
 */
package com.yx05.games.plugins.auth;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tellerel.core.activities.AuthUidStore;

/**
 * 将前端 UID 写入 AuthUidStore。
 */
@CapacitorPlugin(name = "AuthUid")
public class AuthPlugin extends Plugin {
    @PluginMethod
    public void setUid(PluginCall call) {
        // A missing uid becomes "" and is still written to the store, but the broadcast and the
        // background move are skipped for it.
        String uid = call.getString("uid", "");
        AuthUidStore.setUid(getContext(), uid);
        if (!TextUtils.isEmpty(uid)) {
            Intent intent = new Intent(AuthUidStore.ACTION_UID_READY);
            // setPackage limits delivery to receivers inside this app's own package.
            intent.setPackage(getContext().getPackageName());
            intent.putExtra(AuthUidStore.EXTRA_UID, uid);
            getContext().sendBroadcast(intent);
            // 存在待处理的授权时，将 app 移到后台
            if (AuthUidStore.isPendingAuth(getContext())) {
                final Activity activity = getActivity();
                if (activity != null) {
                    // moveTaskToBack is posted to the UI thread because plugin methods are not
                    // guaranteed to run on the main thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.moveTaskToBack(true);
                        }
                    });
                }
            }
        }
        // Resolves with no data right away, without waiting for the posted background move.
        call.resolve();
    }

    @PluginMethod
    public void clearUid(PluginCall call) {
        AuthUidStore.clearUid(getContext());
        call.resolve();
    }

    @PluginMethod
    public void getUid(PluginCall call) {
        String uid = AuthUidStore.getUid(getContext());
        JSObject ret = new JSObject();
        // A null stored UID is mapped to "", so JS always receives a string.
        ret.put("uid", uid != null ? uid : "");
        call.resolve(ret);
    }

    /**
     * 二次授权：消费并返回「是否需要打开登录框」标记。
     */
    @PluginMethod
    public void consumeOpenLoginForAuth(PluginCall call) {
        // The flag is returned to JS as the boolean field open.
        boolean open = AuthUidStore.consumeOpenLoginForAuth(getContext());
        JSObject ret = new JSObject();
        ret.put("open", open);
        call.resolve(ret);
    }
}
