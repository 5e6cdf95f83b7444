/*
 * Keeps a user id and two auth flags in one private SharedPreferences file, and defines the
 * broadcast action and extra names for announcing a uid. Each write uses apply(), so later reads
 * in the same process see the new value at once while the disk write happens in the background.
 */
package com.tellerel.core.activities;

import android.content.Context;
import android.content.SharedPreferences;

public final class AuthUidStore {
    private AuthUidStore() {}

    private static final String PREFS = "kyzh_auth";
    private static final String KEY_UID = "uid";
    private static final String KEY_PENDING_AUTH = "pending_auth";
    private static final String KEY_OPEN_LOGIN = "open_login_for_auth";

    private static SharedPreferences sp(Context context) {
        // Going through the application context means any Activity or Service context reaches the
        // same preferences file.
        return context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // uid
    public static void setUid(Context context, String uid) {
        // A null uid is stored as an empty string, so getUid returns "" both when no uid was ever
        // set and after clearUid.
        sp(context).edit()
                .putString(KEY_UID, uid == null ? "" : uid)
                .apply();
    }

    public static String getUid(Context context) {
        return sp(context).getString(KEY_UID, "");
    }

    public static void clearUid(Context context) {
        setUid(context, "");
    }

    // pending auth
    public static void setPendingAuth(Context context, boolean pending) {
        sp(context).edit()
                .putBoolean(KEY_PENDING_AUTH, pending)
                .apply();
    }

    public static boolean isPendingAuth(Context context) {
        return sp(context).getBoolean(KEY_PENDING_AUTH, false);
    }

    // open login once
    public static void setOpenLoginForAuth(Context context, boolean open) {
        sp(context).edit()
                .putBoolean(KEY_OPEN_LOGIN, open)
                .apply();
    }

    /**
     * The flag is read once. After setOpenLoginForAuth(true), the first call returns true and
     * resets the flag, and later calls return false until it is set again.
     */
    public static boolean consumeOpenLoginForAuth(Context context) {
        SharedPreferences sp = sp(context);
        boolean open = sp.getBoolean(KEY_OPEN_LOGIN, false);
        if (open) {
            sp.edit().putBoolean(KEY_OPEN_LOGIN, false).apply();
        }
        return open;
    }

    // broadcast
    public static final String ACTION_UID_READY = "com.tellerel.auth.UID_READY";
    public static final String EXTRA_UID = "uid";
    public static final String EXTRA_FROM_AUTH = "from_auth";
}
