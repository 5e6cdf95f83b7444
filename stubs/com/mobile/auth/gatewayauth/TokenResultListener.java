/*
 * Stand-in for the carrier number-auth sign-in SDK (a sign-in service, not served by a registry):
 * the listener that receives its results as JSON text.
 */
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}
