/*
 * Exposes a Capacitor method that returns a device identifier to the JS layer. It tries the OAID
 * first, then the IMEI, then a GUID from DeviceIdentifier. It always resolves with an "oaid"
 * field, adding "error" when an exception occurs.
 */
package com.yx05.games.plugins.id;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.github.gzuliyujiang.oaid.DeviceIdentifier;

@CapacitorPlugin(name = "Oaid")
public class IdPlugin extends Plugin {

    private static final String TAG = "OaidPlugin";

    @PluginMethod
    public void getOaid(PluginCall call) {
        Context context = getContext();

        try {
            // Registration needs the Application context and is repeated on every invocation
            // before any identifier is read.
            DeviceIdentifier.register((Application) context.getApplicationContext());

            String oaid = DeviceIdentifier.getOAID(context);

            // 如果OAID为空，使用其他标识符作为备用
            if (oaid == null || oaid.isEmpty()) {
                oaid = DeviceIdentifier.getIMEI(context);
            }
            if (oaid == null || oaid.isEmpty()) {
                oaid = DeviceIdentifier.getGUID(context);
            }

            // 返回给 JS 层
            JSObject ret = new JSObject();
            // A null result becomes an empty string, so JS always receives a string.
            ret.put("oaid", oaid != null ? oaid : "");

            Log.d(TAG, "设备信息: " + ret.toString());
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "获取设备信息失败", e);
            JSObject ret = new JSObject();
            ret.put("oaid", "");
            ret.put("error", e.getMessage());
            // Failures resolve rather than reject, so JS callers must check the "error" field.
            call.resolve(ret);
        }
    }
}
