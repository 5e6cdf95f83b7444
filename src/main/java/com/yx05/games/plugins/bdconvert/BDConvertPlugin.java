/*
 * Bridges JavaScript calls, under the name BDConvert, to the bytedance ads conversion SDK. init
 * must succeed once before any of the four report methods will run; until the per-instance
 * isInitialized field is set, each of them rejects with the not-initialized message. Each report
 * reads its arguments with defaults and forwards them to ConvertReportHelper. It then resolves
 * with success and a message, or rejects with the exception text if the SDK call throws.
 */
package com.yx05.games.plugins.bdconvert;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.bytedance.ads.convert.BDConvert;
import com.bytedance.ads.convert.event.ConvertReportHelper;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 巨量引擎SDK Capacitor 插件
 * 提供与 JavaScript/TypeScript 的接口
 */
@CapacitorPlugin(name = "BDConvert")
public class BDConvertPlugin extends Plugin {
    private static final String TAG = "BDConvertPlugin";
    /**
     * Only init sets this field, and only to true; no method resets it for the life of the plugin
     * instance.
     */
    private boolean isInitialized = false;
    
    /**
     * 初始化巨量引擎
     */
    @PluginMethod
    public void init(PluginCall call) {
        try {
            // A repeated init resolves as a success with an already-initialized message and does
            // not call the SDK again.
            if (isInitialized) {
                Log.d(TAG, "BDConvert 已经初始化过了");
                JSObject ret = new JSObject();
                ret.put("success", true);
                ret.put("message", "已经初始化");
                call.resolve(ret);
                return;
            }
            
            Activity activity = getActivity();
            // A null activity leaves the flag false, so init can be retried later.
            if (activity == null) {
                Log.e(TAG, "Activity 为空");
                call.reject("Activity 为空");
                return;
            }
            
            Application application = activity.getApplication();
            // The SDK receives both the Application and the current Activity.
            BDConvert.INSTANCE.init(application, activity);
            
            // Set only after the SDK init returns without throwing; if it throws, the flag stays
            // false.
            isInitialized = true;
            Log.d(TAG, "BDConvert 初始化成功");
            
            JSObject ret = new JSObject();
            ret.put("success", true);
            ret.put("message", "初始化成功");
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "BDConvert 初始化失败", e);
            // If the exception has no message, the rejection text ends in "null".
            call.reject("初始化失败: " + e.getMessage());
        }
    }
    
    /**
     * 检查是否已初始化
     */
    @PluginMethod
    public void isInitialized(PluginCall call) {
        JSObject ret = new JSObject();
        // Reports this plugin instance's flag and works whether or not init has run.
        ret.put("initialized", isInitialized);
        call.resolve(ret);
    }
    
    /**
     * 注册事件上报
     * 参数:
     * - registerMethod: 注册方式（如：手机号、邮箱、微信等）
     * - isSuccess: 是否成功（默认true）
     */
    @PluginMethod
    public void onEventRegister(PluginCall call) {
        try {
            if (!isInitialized) {
                Log.e(TAG, "BDConvert 尚未初始化");
                call.reject("SDK尚未初始化");
                return;
            }
            
            // Missing fields become "" and true, so a call with no isSuccess is reported as a
            // successful registration.
            String registerMethod = call.getString("registerMethod", "");
            Boolean isSuccess = call.getBoolean("isSuccess", true);
            
            ConvertReportHelper.onEventRegister(registerMethod, isSuccess);
            Log.d(TAG, "注册事件上报成功: method=" + registerMethod + ", success=" + isSuccess);
            
            JSObject ret = new JSObject();
            ret.put("success", true);
            ret.put("message", "注册事件上报成功");
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "注册事件上报失败", e);
            call.reject("注册事件上报失败: " + e.getMessage());
        }
    }
    
    /**
     * 付费事件上报
     * 参数:
     * - contentType: 付费内容类型（如：商品分类、游戏类型等）
     * - contentName: 付费的详细信息（如：商品名、游戏关卡等）
     * - contentId: 订单ID或游戏ID（如：订单号、游戏ID）
     * - contentNumber: 购买数量（默认1）
     * - paymentChannel: 支付渠道（如：微信、支付宝等）
     * - currency: 货币种类（默认为¥）
     * - isSuccess: 付费是否成功（默认true）
     * - currencyAmount: 金额（默认0）
     */
    @PluginMethod
    public void onEventPurchase(PluginCall call) {
        try {
            if (!isInitialized) {
                Log.e(TAG, "BDConvert 尚未初始化");
                call.reject("SDK尚未初始化");
                return;
            }
            
            String contentType = call.getString("contentType", "");
            String contentName = call.getString("contentName", "");
            String contentId = call.getString("contentId", "");
            // Both counts are read with getInt. For example, omitting contentNumber and
            // currencyAmount reports 1 item for 0, and omitting currency reports ¥.
            Integer contentNumber = call.getInt("contentNumber", 1);
            String paymentChannel = call.getString("paymentChannel", "");
            String currency = call.getString("currency", "¥");
            Boolean isSuccess = call.getBoolean("isSuccess", true);
            Integer currencyAmount = call.getInt("currencyAmount", 0);
            
            // 调用巨量引擎SDK上报付费事件
            ConvertReportHelper.onEventPurchase(
                contentType,
                contentName,
                contentId,
                contentNumber,
                paymentChannel,
                currency,
                isSuccess,
                currencyAmount
            );
            // Only the name and amount are logged, not the full purchase payload.
            Log.d(TAG, "付费事件上报成功: " + contentName + " amount=" + currencyAmount);
            
            JSObject ret = new JSObject();
            ret.put("success", true);
            ret.put("message", "付费事件上报成功");
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "付费事件上报失败", e);
            call.reject("付费事件上报失败: " + e.getMessage());
        }
    }
    
    /**
     * 登录事件上报
     * 参数:
     * - method: 登录方式（如：手机号、微信、QQ等）
     * - isSuccess: 登录是否成功（默认true）
     */
    @PluginMethod
    public void onLoginEvent(PluginCall call) {
        try {
            if (!isInitialized) {
                Log.e(TAG, "BDConvert 尚未初始化");
                call.reject("SDK尚未初始化");
                return;
            }
            
            // This method reads the key method, unlike onEventRegister, which reads
            // registerMethod.
            String method = call.getString("method", "");
            Boolean isSuccess = call.getBoolean("isSuccess", true);
            
            ConvertReportHelper.onLoginEvent(method, isSuccess);
            Log.d(TAG, "登录事件上报成功: method=" + method + ", success=" + isSuccess);
            
            JSObject ret = new JSObject();
            ret.put("success", true);
            ret.put("message", "登录事件上报成功");
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "登录事件上报失败", e);
            call.reject("登录事件上报失败: " + e.getMessage());
        }
    }
    
    /**
     * 自定义事件上报
     * 参数:
     * - eventName: 事件名称
     * - params: 事件参数对象（可选）
     */
    @PluginMethod
    public void onEventV3(PluginCall call) {
        try {
            if (!isInitialized) {
                Log.e(TAG, "BDConvert 尚未初始化");
                call.reject("SDK尚未初始化");
                return;
            }
            
            String eventName = call.getString("eventName", "");
            Log.d(TAG, "事件名称: " + eventName);
            
            // An empty or missing eventName is rejected before anything reaches the SDK.
            if (eventName.isEmpty()) {
                call.reject("事件名称不能为空");
                return;
            }
            
            // Starting with an empty object means the SDK never receives null params.
            JSONObject params = new JSONObject();
            
            // 如果有传递params参数，转换为JSONObject
            JSObject paramsObj = call.getObject("params");
            // Without a params field, the empty object from above is sent.
            if (paramsObj != null) {
                try {
                    // The object is rebuilt from its JSON text into a plain JSONObject. If parsing
                    // fails, the error is only logged and the event is still reported with empty
                    // params.
                    params = new JSONObject(paramsObj.toString());
                    Log.d(TAG, "参数: " + params.toString());
                } catch (JSONException e) {
                    Log.e(TAG, "参数解析失败", e);
                }
            }
            
            ConvertReportHelper.onEventV3(eventName, params);
            Log.d(TAG, "自定义事件上报成功: " + eventName);
            
            JSObject ret = new JSObject();
            ret.put("success", true);
            ret.put("message", "自定义事件上报成功");
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "自定义事件上报失败", e);
            call.reject("自定义事件上报失败: " + e.getMessage());
        }
    }
    
    /**
     * 获取应用包名
     */
    @PluginMethod
    public void getPackageName(PluginCall call) {
        // Needs no init. It returns the running context's package name, for example com.yx05.games
        // as given in BuildConfig.APPLICATION_ID.
        String packageName = getContext().getPackageName();
        JSObject ret = new JSObject();
        ret.put("packageName", packageName);
        call.resolve(ret);
    }
}
