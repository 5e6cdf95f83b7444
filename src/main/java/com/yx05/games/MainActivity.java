/*
 * Hosts the Capacitor WebView app. Before the bridge starts, it forces light mode and registers
 * the nine custom plugins. Afterwards it turns off system forced dark and lays content out edge to
 * edge. The launch intent and any later intent both pass through handleFromAuthIntent. When the
 * from-auth extra is set, that method stores an open-login flag in AuthUidStore and fires an
 * auth-need-login DOM event into the page.
 */
package com.yx05.games;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;

import com.getcapacitor.BridgeActivity;
import com.tellerel.core.activities.AuthUidStore;
import com.yx05.games.plugins.auth.AuthPlugin;
import com.yx05.games.plugins.bdconvert.BDConvertPlugin;
import com.yx05.games.plugins.channelinfo.ChannelInfoPlugin;
import com.yx05.games.plugins.devicebrand.DeviceBrandPlugin;
import com.yx05.games.plugins.download.DownloadPlugin;
import com.yx05.games.plugins.id.IdPlugin;
import com.yx05.games.plugins.numberauth.NumberAuthPlugin;
import com.yx05.games.plugins.safe.SafePlugin;
import com.yx05.games.plugins.wechat.WeChatPlugin;

public class MainActivity extends BridgeActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // 强制应用使用浅色模式（日间模式）
    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

    // 注册自定义插件
    registerPlugin(AuthPlugin.class);
    registerPlugin(BDConvertPlugin.class);
    registerPlugin(ChannelInfoPlugin.class);
    registerPlugin(IdPlugin.class);
    registerPlugin(SafePlugin.class);
    registerPlugin(DownloadPlugin.class);
    registerPlugin(DeviceBrandPlugin.class);
    registerPlugin(WeChatPlugin.class);
    registerPlugin(NumberAuthPlugin.class);

    // The plugins must be registered before this call, because BridgeActivity builds the bridge
    // from the registered list here.
    super.onCreate(savedInstanceState);
    
    // 强制使用浅色模式：关闭 Android 10+ 强制深色模式，避免系统将 Capacitor 页面转深色
    Window window = getWindow();
    // setForceDarkAllowed exists only from API 29, so older devices skip this step.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      window.getDecorView().setForceDarkAllowed(false);
    }
    
    // 设置window支持edge-to-edge
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // From API 30 this replaces the deprecated system UI flags used in the else branch.
      window.setDecorFitsSystemWindows(false);
    } else {
      // On older releases these flags give the same result, with content drawn under the status
      // and navigation bars.
      window.getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE 
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION 
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
      );
    }
    
    // 处理从授权 Intent 传入的意图
    handleFromAuthIntent(getIntent());
  }
  
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replacing the stored intent makes later getIntent() calls return this newest intent instead
    // of the launch one.
    setIntent(intent);
    // 处理从授权 Intent 传入的意图
    handleFromAuthIntent(intent);
  }
  
  /**
   * 处理从授权 Intent 传入的意图
   * 检测 intent 中的 from_auth 标记，并触发 JS 层事件
   */
  private void handleFromAuthIntent(Intent intent) {
    // With a default of false, intents without the extra are ignored. Removing the extra means the
    // same intent object does not trigger twice if it is handled again.
    if (intent != null && intent.getBooleanExtra(AuthUidStore.EXTRA_FROM_AUTH, false)) {
      // 清除标记，避免重复处理
      intent.removeExtra(AuthUidStore.EXTRA_FROM_AUTH);
      // 标记需要打开登录框
      AuthUidStore.setOpenLoginForAuth(this, true);
      // 通过 Capacitor Bridge 触发自定义事件，通知 WebView 中的 JS 层
      dispatchAuthNeedLogin();
    }
  }
  
  /**
   * Returns silently if the bridge or its WebView is not ready yet. In that case only the flag
   * stored by the caller remains for the page to read.
   */
  private void dispatchAuthNeedLogin() {
    if (getBridge() == null) return;
    WebView webView = getBridge().getWebView();
    if (webView == null) return;
    // 立即派发一次，延迟 800ms 后再派发一次
    webView.post(new Runnable() {
      @Override
      public void run() {
        // post runs the script on the UI thread after the current message, and the null callback
        // discards the script's result.
        getBridge().eval("window.dispatchEvent(new CustomEvent('auth-need-login'))", null);
      }
    });
    webView.postDelayed(new Runnable() {
      @Override
      public void run() {
        // The delayed copy checks the bridge again, since it may be gone 800 ms later. Because
        // both runs may fire, JS listeners can receive auth-need-login twice.
        if (getBridge() != null)
          getBridge().eval("window.dispatchEvent(new CustomEvent('auth-need-login'))", null);
      }
    }, 800);
  }
}
