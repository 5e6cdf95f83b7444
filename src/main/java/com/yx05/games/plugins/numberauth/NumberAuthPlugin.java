/*
 * Gets a one-tap login token from the carrier number-auth SDK for the web page. Each getLoginToken
 * call builds a helper with a listener, gives it the secret, and asks for a token within the
 * timeout. The listener resolves the call with the token on CODE_SUCCESS, or rejects it on
 * failure. In both cases it then closes the SDK's login page. Progress notices from the SDK leave
 * the call open.
 */
package com.yx05.games.plugins.numberauth;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.ResultCode;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;

/**
 * 一键登录：通过运营商号码认证 SDK 获取登录 token。
 */
@CapacitorPlugin(name = "NumberAuth")
public class NumberAuthPlugin extends Plugin {

    private static final String TAG = "NumberAuthPlugin";
    /**
     * Passed to setAuthSDKInfo before every token request.
     */
    private static final String AUTH_SECRET = "YOUR_NUMBER_AUTH_SECRET";

    /**
     * Replaced on each call; the listener uses it to close the login page.
     */
    private PhoneNumberAuthHelper authHelper;

    /**
     * 参数:
     * - timeout: 获取 token 的超时时间，毫秒（默认5000）
     */
    @PluginMethod
    public void getLoginToken(PluginCall call) {
        // Milliseconds, 5000 when the page gives none; the tests pass 3000.
        Integer timeout = call.getInt("timeout", 5000);
        authHelper = PhoneNumberAuthHelper.getInstance(getContext(), new TokenResultListener() {
            @Override
            public void onTokenSuccess(String s) {
                TokenRet ret = TokenRet.fromJson(s);
                // The SDK also reports here that its page is shown; the call waits for the token.
                if (ret == null || ResultCode.CODE_START_AUTHPAGE_SUCCESS.equals(ret.getCode())) {
                    Log.d(TAG, "授权页已唤起: " + s);
                    return;
                }
                // Only CODE_SUCCESS resolves the call; any other code reported here leaves it
                // open.
                if (ResultCode.CODE_SUCCESS.equals(ret.getCode())) {
                    JSObject result = new JSObject();
                    result.put("token", ret.getToken());
                    call.resolve(result);
                    authHelper.quitLoginPage();
                }
            }

            @Override
            public void onTokenFailed(String s) {
                Log.e(TAG, "获取token失败: " + s);
                TokenRet ret = TokenRet.fromJson(s);
                // When the failure text does not parse, the reject carries the raw string.
                // Otherwise it carries the SDK's message, with its result code as the error code.
                if (ret == null) {
                    call.reject("获取token失败: " + s);
                } else {
                    call.reject(ret.getMsg(), ret.getCode());
                }
                authHelper.quitLoginPage();
            }
        });
        // The secret must be set before getLoginToken asks the SDK for a token.
        authHelper.setAuthSDKInfo(AUTH_SECRET);
        authHelper.getLoginToken(getContext(), timeout);
    }
}
