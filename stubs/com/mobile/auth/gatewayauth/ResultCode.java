/*
 * Stand-in for the carrier number-auth sign-in SDK (a sign-in service, not served by a registry):
 * the result codes that the app reads.
 */
package com.mobile.auth.gatewayauth;

public final class ResultCode {
    public static final String CODE_SUCCESS = "600000";
    public static final String CODE_START_AUTHPAGE_SUCCESS = "600001";

    private ResultCode() {}
}
