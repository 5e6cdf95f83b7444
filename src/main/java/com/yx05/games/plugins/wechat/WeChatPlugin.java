/*
 * Capacitor plugin, named "WeChat" for JavaScript, that opens a WeChat mini program. It takes
 * userName and path from the call, registers the app with the WeChat SDK, checks that WeChat is
 * installed, sends a launch request for the release build and resolves once the request is sent.
 */
package com.yx05.games.plugins.wechat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

@CapacitorPlugin(name = "WeChat")
public class WeChatPlugin extends Plugin {

    private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";

    @PluginMethod
    public void launchMiniProgram(PluginCall call) {
        String userName = call.getString("userName", "");
        String path = call.getString("path", "");

        // getString falls back to an empty string, so a missing key and an empty value both reject
        // here.
        if (userName == null || userName.isEmpty()) {
            call.reject("userName required");
            return;
        }

        // Removes every "@app", so "gh_abc@app" becomes "gh_abc".
        userName = userName.replace("@app", "");

        IWXAPI api = WXAPIFactory.createWXAPI(getContext(), WX_APP_ID, false);
        api.registerApp(WX_APP_ID);

        if (!api.isWXAppInstalled()) {
            call.reject("微信未安装");
            return;
        }

        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName;
        req.path = path != null ? path : "";

        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        api.sendReq(req);
        // The result of sendReq is not checked, and the mini program's outcome is not returned.
        call.resolve();
    }
}
