package com.yx05.games;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.yx05.games.plugins.download.DownloadService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs MainActivity under Robolectric. It does Android's part that Robolectric leaves out (a
 * WebView package; creating, starting and binding DownloadService) and the web page's part:
 * plugin calls posted to the bridge as native-bridge.js posts them, and every script that comes
 * back to the page collected in order.
 */
public class AppHost {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final List<String> scripts = new ArrayList<>();
    private final ShadowApplication application;
    private final ServiceController<DownloadService> downloadService;
    private final Consumer<String> onScript;
    private boolean serviceCreated;
    private int startId;
    private int callbackId;

    public AppHost(Intent intent, Consumer<String> onScript) {
        this.onScript = onScript;
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        Application app = RuntimeEnvironment.getApplication();
        application = shadowOf(app);
        // The real service answers the plugin's bindService; it is created when first started.
        downloadService = Robolectric.buildService(DownloadService.class);
        application.setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloadService.class), downloadService.get().onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    public WebView webView() {
        return activity.getBridge().getWebView();
    }

    /** Posts one plugin call, as the page does, and returns its reply script. */
    public String call(String pluginId, String methodName, String options) {
        String id = send(pluginId, methodName, options);
        String reply = pump(script -> isFor(id, script), 20000);
        if (reply == null) throw new AssertionError("no reply to " + pluginId + "." + methodName);
        return reply;
    }

    /** Posts one plugin call without waiting, and returns its callback id (an addListener's events carry it). */
    public String send(String pluginId, String methodName, String options) {
        String id = String.valueOf(++callbackId);
        post("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + pluginId + "\",\"methodName\":\""
                + methodName + "\",\"options\":" + options + "}");
        return id;
    }

    public static boolean isFor(String callbackId, String script) {
        return script.contains("\"callbackId\":\"" + callbackId + "\"");
    }

    /** The message object of a fromNative reply or event script. */
    public static JSONObject message(String script) throws JSONException {
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    public void post(String message) {
        ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(message);
    }

    /**
     * Runs the main looper a task at a time, and starts the download service when asked, until a
     * script matches or the time runs out; returns that script, or null.
     */
    public String pump(Predicate<String> until, long millis) {
        long end = System.currentTimeMillis() + millis;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        do {
            Intent started = application.getNextStartedService();
            if (started != null) {
                if (!serviceCreated) downloadService.create();
                serviceCreated = true;
                downloadService.get().onStartCommand(started, 0, ++startId);
            } else if (!looper.getNextScheduledTaskTime().isZero()) {
                looper.runOneTask();
                String script = shadowOf(webView()).getLastEvaluatedJavascript();
                if (script != null) {
                    ReflectionHelpers.setField(shadowOf(webView()), "lastEvaluatedJavascript", null);
                    scripts.add(script);
                    onScript.accept(script);
                    if (until.test(script)) return script;
                }
            } else {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        } while (System.currentTimeMillis() < end);
        return null;
    }
}
