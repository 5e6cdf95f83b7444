/*
 * Exposes enable and disable to JavaScript through the Capacitor bridge. Each only resolves with a
 * status string naming the method called, and changes no native state.
 */
package com.cymelio;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "CapacitorSwipeBackPlugin")
public class CapacitorSwipeBackPlugin extends Plugin {

    @PluginMethod
    public void enable(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("status", "enable");
        call.resolve(ret);
    }

    @PluginMethod
    public void disable(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("status", "disable");
        call.resolve(ret);
    }
}
