/*
 * Answers getSafeAreaInsets with the WebView's system-bar and display-cutout insets, converted
 * from pixels to dp by the screen density and returned under "insets" as top, bottom, left and
 * right.
 */
package com.yx05.games.plugins.safe;

import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 向前端返回安全区域（系统栏与刘海）的边距，单位为 CSS 像素（dp）。
 * MainActivity 绘制到屏幕边缘，页面需要这些边距来避开系统栏。
 */
@CapacitorPlugin(name = "SafeArea")
public class SafePlugin extends Plugin {

    @PluginMethod
    public void getSafeAreaInsets(PluginCall call) {
        // Window insets are read on the UI thread, where the WebView lives.
        getBridge().executeOnMainThread(() -> {
            WebView webView = getBridge().getWebView();
            WindowInsetsCompat windowInsets = ViewCompat.getRootWindowInsets(webView);
            // Without attached insets every side is 0.
            Insets insets = windowInsets == null
                    ? Insets.NONE
                    : windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            // Each side is divided by density; for example, 72 px at density 3.0 gives 24 dp.
            float density = getContext().getResources().getDisplayMetrics().density;
            JSObject sides = new JSObject();
            sides.put("top", insets.top / density);
            sides.put("bottom", insets.bottom / density);
            sides.put("left", insets.left / density);
            sides.put("right", insets.right / density);
            JSObject ret = new JSObject();
            // Nested under "insets", so the page reads data.insets.top and so on.
            ret.put("insets", sides);
            call.resolve(ret);
        });
    }
}
