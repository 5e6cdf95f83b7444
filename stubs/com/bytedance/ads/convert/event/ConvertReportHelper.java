/*
 * Stand-in for ByteDance's ConvertReportHelper (an ad service, not served by a registry): each
 * report is logged with its values and sent nowhere.
 */
package com.bytedance.ads.convert.event;

import android.util.Log;

import org.json.JSONObject;

/**
 * Stateless: each static method writes one info-level log line under the shared tag and returns,
 * giving callers no result or failure.
 */
public final class ConvertReportHelper {
    private static final String TAG = "ConvertReportHelper";

    private ConvertReportHelper() {}

    public static void onEventRegister(String method, boolean isSuccess) {
        Log.i(TAG, "register method=" + method + " success=" + isSuccess);
    }

    public static void onEventPurchase(String contentType, String contentName, String contentId,
            int contentNumber, String paymentChannel, String currency, boolean isSuccess,
            int currencyAmount) {
        Log.i(TAG, "purchase type=" + contentType + " name=" + contentName + " id=" + contentId
                + " number=" + contentNumber + " channel=" + paymentChannel + " currency=" + currency
                + " success=" + isSuccess + " amount=" + currencyAmount);
    }

    public static void onLoginEvent(String method, boolean isSuccess) {
        Log.i(TAG, "login method=" + method + " success=" + isSuccess);
    }

    public static void onEventV3(String eventName, JSONObject params) {
        Log.i(TAG, "event " + eventName + " " + params);
    }
}
