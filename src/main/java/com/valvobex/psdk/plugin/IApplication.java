/*
 * Application-level hooks a channel plugin implements: base-context attachment, creation and
 * configuration change, each carrying the host application's event.
 */
package com.valvobex.psdk.plugin;

import android.content.Context;
import android.content.res.Configuration;

/**
 * 渠道插件的Application接口，由SSPSDK转发
 */
public interface IApplication {
    void onProxyAttachBaseContext(Context base);

    void onProxyCreate();

    void onProxyConfigurationChanged(Configuration newConfig);
}
