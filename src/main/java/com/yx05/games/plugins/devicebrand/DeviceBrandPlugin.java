/*
 * Resolves the call with the device's Build.BRAND under the key brand, sending "" in its place
 * when the field is null.
 */
package com.yx05.games.plugins.devicebrand;

import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 向前端返回设备品牌 {@link Build#BRAND}。
 */
@CapacitorPlugin(name = "DeviceBrand")
public class DeviceBrandPlugin extends Plugin {

    @PluginMethod
    public void getBrand(PluginCall call) {
        JSObject ret = new JSObject();
        String brand = Build.BRAND;
        ret.put("brand", brand != null ? brand : "");
        call.resolve(ret);
    }
}
