/*
 * WebView for the game page. It turns on JavaScript and DOM storage and registers itself as a
 * JavaScript object, so a logout the page asks for is passed on to the IWebOutInterface the host
 * set.
 */
package com.evdelix.h5microdalanshell.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Description: 承载H5游戏的WebView
 */
public class H5GameWebview extends WebView {
    /**
     * 页面中JavaScript接口的名字: window.H5GameShell.innerlogout()
     */
    public static final String JS_INTERFACE_NAME = "H5GameShell";
    private IWebOutInterface mWebOutInterface;

    public H5GameWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Only methods marked @JavascriptInterface can be reached from the page. Those calls
        // arrive on a WebView background thread, not the main thread.
        addJavascriptInterface(this, JS_INTERFACE_NAME);
    }

    /**
     * 页面调用: 退出登录
     */
    @JavascriptInterface
    public void innerlogout() {
        // A page call that arrives before setWebOutInterface has run is silently dropped.
        if (mWebOutInterface != null) {
            mWebOutInterface.innerlogout();
        }
    }

    public void setWebOutInterface(IWebOutInterface webOutInterface) {
        mWebOutInterface = webOutInterface;
    }
}
