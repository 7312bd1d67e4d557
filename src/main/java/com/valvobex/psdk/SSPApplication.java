/*
 * Application subclass that calls each lifecycle method on its superclass first and then hands it
 * to the SSPSDK singleton, so the SDK sees the base context before onCreate.
 */
package com.valvobex.psdk;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

/**
 * 清单中声明的Application，将生命周期交给SSPSDK
 */
public class SSPApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Forwarded after super.attachBaseContext, so the context passed in is already attached.
        SSPSDK.getInstance().onAppAttachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SSPSDK.getInstance().onAppCreate(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SSPSDK.getInstance().onAppConfigurationChanged(newConfig);
    }
}
