/*
 * Stand-in for the carrier number-auth sign-in SDK (a sign-in service, not served by a registry).
 * No carrier is asked: getLoginToken reports the login page as shown, then a token made fresh for
 * each call.
 */
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public final class PhoneNumberAuthHelper {
    private static final String TAG = "PhoneNumberAuthHelper";
    private static PhoneNumberAuthHelper instance;
    private TokenResultListener listener;

    private PhoneNumberAuthHelper() {}

    /** One helper per process; each call hands it the listener for the next results. */
    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null) {
            instance = new PhoneNumberAuthHelper();
        }
        instance.listener = listener;
        return instance;
    }

    public void setAuthSDKInfo(String secret) {
        Log.i(TAG, "secret set, " + secret.length() + " characters");
    }

    public void getLoginToken(Context context, int timeout) {
        listener.onTokenSuccess(result(ResultCode.CODE_START_AUTHPAGE_SUCCESS, "auth page shown", null));
        listener.onTokenSuccess(result(ResultCode.CODE_SUCCESS, "token obtained", UUID.randomUUID().toString()));
    }

    public void quitLoginPage() {
        Log.i(TAG, "login page closed");
    }

    private static String result(String code, String msg, String token) {
        try {
            return new JSONObject().put("code", code).put("msg", msg).putOpt("token", token).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
