/*
 * Plain stand-in for the host messenger app's Application. It does the host's part for DeepSeeg
 * and no more: it keeps the application context and starts the VPN bootstrap at every process
 * start (the bootstrap itself skips the :vpn process).
 */
package org.telegram.messenger;

import android.app.Application;
import android.content.Context;

import com.cybetro.deepseeg.bootstrap.VpnBootstrap;

public class ApplicationLoader extends Application {
    public static volatile Context applicationContext;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
        VpnBootstrap.startIfNeeded(this);
    }
}
