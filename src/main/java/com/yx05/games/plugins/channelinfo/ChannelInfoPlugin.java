/*
 * Answers front-end requests for a channel identifier read from the installed APK. getChannel and
 * getHumeChannel each ask one reader, WalleChannelReader or HumeSDK, on the calling thread and
 * fall back to "default". resolveMemberId runs on one worker thread and tries HumeSDK, then
 * WalleChannelReader, then a scan of the APK's zip entries for a META-INF/coid_ marker, reducing
 * that last case to "" or "0".
 */
package com.yx05.games.plugins.channelinfo;

import android.content.Context;
import android.util.Log;

import com.bytedance.ads.convert.hume.readapk.HumeSDK;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.meituan.android.walle.WalleChannelReader;

import java.io.IOException;
import java.util.Enumeration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 读取渠道标记：巨量 {@link HumeSDK#getChannel(Context)}、美团 Walle {@link WalleChannelReader#getChannel(Context)}
 * 以及 APK 内的 {@code META-INF/coid_*}。
 */
@CapacitorPlugin(name = "ChannelInfo")
public class ChannelInfoPlugin extends Plugin {

    private static final String TAG = "ChannelInfo";

    /**
     * One worker thread, so resolveMemberId calls that open the APK run one at a time in arrival
     * order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();
        // Calls already queued still run; the worker thread then ends with the plugin.
        executor.shutdown();
    }

    @PluginMethod
    public void getChannel(PluginCall call) {
        // Starts empty so a reader exception leaves the value empty, which the check below turns
        // into "default".
        String channelId = "";
        try {
            channelId = WalleChannelReader.getChannel(getContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSObject result = new JSObject();
        Log.d("213123123",channelId+"****");
        // Null and empty both map to "default", so the channel sent to the front end is never
        // empty.
        if (channelId == null || channelId.isEmpty()) {
            channelId = "default";
        }
        Log.d("213123123",channelId+"****111");
        result.put("channel", channelId);
        call.resolve(result);
    }

    @PluginMethod
    public void getHumeChannel(PluginCall call) {
        // Same fallback as getChannel: an exception, a null or an empty result all yield
        // "default".
        String humeChannelId = "";
        try {
            humeChannelId = HumeSDK.getChannel(getContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("213123123",humeChannelId+"+++juliang");
        JSObject result = new JSObject();
        if (humeChannelId == null || humeChannelId.isEmpty()) {
            humeChannelId = "default";
        }
        result.put("channel", humeChannelId);
        call.resolve(result);
    }

    /**
     * 解析用于注册的 {@code member_id}：优先巨量 → Walle；均为空时扫描 {@code META-INF/coid_*}，
     * 扫到 {@code 0} 返回空串交前端剪贴板/IP 归因，其余情况返回 {@code 0}。
     * {@code channel} 与 {@code member_id} 返回相同的解析结果。
     */
    @PluginMethod
    public void resolveMemberId(PluginCall call) {
        // The work runs on the executor and resolves the call from there, so this method returns
        // before the APK is read.
        executor.execute(() -> {
            String resolved;
            try {
                resolved = resolveMemberIdInternal(getContext());
            } catch (Exception e) {
                Log.e(TAG, "resolveMemberId error", e);
                // An unexpected exception is reported as "0", the same value
                // resolveMemberIdInternal returns when no marker applies.
                resolved = "0";
            }
            if (resolved == null) {
                resolved = "";
            }
            JSObject result = new JSObject();
            result.put("member_id", resolved);
            result.put("channel", resolved);
            call.resolve(result);
        });
    }

    /**
     * Returns the first non-empty result of HumeSDK, then WalleChannelReader; a reader's exception
     * is logged and treated as empty so the next source is still tried.
     */
    private String resolveMemberIdInternal(Context context) {
        String humeChannelId = "";
        try {
            humeChannelId = HumeSDK.getChannel(context);
        } catch (Exception e) {
            Log.e(TAG, "HumeSDK.getChannel error", e);
        }
        if (humeChannelId != null && !humeChannelId.isEmpty()) {
            Log.d(TAG, "使用巨量: " + humeChannelId);
            return humeChannelId;
        }

        String walleChannelId = "";
        try {
            walleChannelId = WalleChannelReader.getChannel(context);
        } catch (Exception e) {
            Log.e(TAG, "WalleChannelReader.getChannel error", e);
        }
        if (walleChannelId != null && !walleChannelId.isEmpty()) {
            Log.d(TAG, "使用walle: " + walleChannelId);
            return walleChannelId;
        }

        // Example: entry META-INF/coid_0 gives "0" and this returns ""; META-INF/coid_57 gives
        // "57" and no marker gives "", and both of those return "0".
        String meta = scanCoidFromApk(context);
        if ("0".equals(meta)) {
            Log.d(TAG, "META-INF/coid_0，交前端剪贴板/IP归因");
            return "";
        }
        Log.d(TAG, "强制官方渠道: 0, meta=" + meta);
        return "0";
    }

    /**
     * Opens the APK at sourceDir as a zip and checks every entry name, so the last match in zip
     * order wins; a name containing the prefix anywhere counts, and replace strips every
     * occurrence of it.
     */
    private String scanCoidFromApk(Context context) {
        ZipFile zipFile = null;
        String coid = "";
        try {
            String apkPath = context.getApplicationInfo().sourceDir;
            zipFile = new ZipFile(apkPath);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (name != null && name.contains("META-INF/coid_")) {
                    coid = name.replace("META-INF/coid_", "");
                }
            }
        } catch (IOException e) {
            // On a read failure the value found so far, "" if none, is returned.
            Log.e(TAG, "scanCoidFromApk error", e);
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    Log.e(TAG, "close zip error", e);
                }
            }
        }
        return coid != null ? coid : "";
    }
}
