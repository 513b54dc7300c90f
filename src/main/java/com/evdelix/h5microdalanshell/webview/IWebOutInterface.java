package com.evdelix.h5microdalanshell.webview;

/**
 * Description: 游戏页面调用壳子的接口
 */
public interface IWebOutInterface {
    /**
     * 页面内退出登录
     */
    void innerlogout();
}
