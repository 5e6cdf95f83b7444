/*
 * Returns the app's logged-in uid to another app that opened this screen for a result. authorize()
 * answers at once when AuthUidStore already holds a uid. Otherwise it marks an auth as pending,
 * registers a receiver for UID_READY, and opens MainActivity so the user can log in there. The
 * receiver clears the pending flag and finishes with the uid it carries. Cancel clears the flag
 * and finishes with RESULT_CANCELED, and onDestroy unregisters the receiver.
 */
package com.tellerel.core.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.yx05.games.MainActivity;
import com.yx05.games.R;

/**
 * 授权页：其他 app 以 startActivityForResult 打开，返回本 app 登录用户的 uid。
 * 未登录时打开 MainActivity 登录，等待 AuthUid.setUid 发出的 UID_READY 广播。
 */
public class AuthActivity extends Activity {

    /**
     * Null until authorize() first has no uid to return; keeping it lets later clicks reuse one
     * registration and lets onDestroy unregister it.
     */
    private BroadcastReceiver uidReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        findViewById(R.id.auth).setOnClickListener(v -> authorize());
        findViewById(R.id.btCancel).setOnClickListener(v -> {
            // Cleared so a later login in MainActivity does not broadcast a uid for an auth that
            // no one is waiting for.
            AuthUidStore.setPendingAuth(this, false);
            setResult(RESULT_CANCELED);
            finish();
        });
    }

    private void authorize() {
        String uid = AuthUidStore.getUid(this);
        // A null or empty stored uid falls through to the login path.
        if (!TextUtils.isEmpty(uid)) {
            finishWithUid(uid);
            return;
        }
        // Set before MainActivity starts; the tests show setUid broadcasting UID_READY only while
        // this flag is set.
        AuthUidStore.setPendingAuth(this, true);
        // A second click while waiting registers no second receiver, so the uid is delivered once.
        if (uidReceiver == null) {
            uidReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    AuthUidStore.setPendingAuth(AuthActivity.this, false);
                    finishWithUid(intent.getStringExtra(AuthUidStore.EXTRA_UID));
                }
            };
            IntentFilter filter = new IntentFilter(AuthUidStore.ACTION_UID_READY);
            // 仅接收本 app 内的广播
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(uidReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(uidReceiver, filter);
            }
        }
        Intent intent = new Intent(this, MainActivity.class);
        // Needed because the launch may come from another app's task; with this flag MainActivity
        // opens in a task chosen by its own affinity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // MainActivity reads this extra and asks the page to log in.
        intent.putExtra(AuthUidStore.EXTRA_FROM_AUTH, true);
        startActivity(intent);
    }

    /**
     * The caller gets RESULT_OK with the uid under EXTRA_UID.
     */
    private void finishWithUid(String uid) {
        Intent data = new Intent();
        data.putExtra(AuthUidStore.EXTRA_UID, uid);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (uidReceiver != null) {
            unregisterReceiver(uidReceiver);
            uidReceiver = null;
        }
        super.onDestroy();
    }
}
