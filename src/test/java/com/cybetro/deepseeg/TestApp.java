package com.cybetro.deepseeg;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.cybetro.deepseeg.aidl.IVpnService;
import com.cybetro.deepseeg.subscription.data.DeepseegDatabase;
import com.cybetro.deepseeg.vpn.DeepseegVpnService;

import org.robolectric.Robolectric;
import org.telegram.messenger.ApplicationLoader;

/**
 * The host Application as the tests run it: before the host's own start, the :vpn service is
 * registered for binding the way Android would serve the bind, and the database singleton of a
 * previous test is dropped.
 */
public class TestApp extends ApplicationLoader {
    public static DeepseegVpnService vpnService;
    public static IVpnService vpn;

    @Override
    public void onCreate() {
        try {
            java.lang.reflect.Field instance = DeepseegDatabase.class.getDeclaredField("instance");
            instance.setAccessible(true);
            if (instance.get(null) != null) {
                ((DeepseegDatabase) instance.get(null)).close();
            }
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Intent bind = new Intent("com.cybetro.deepseeg.vpn.IVpnService");
        vpnService = Robolectric.buildService(DeepseegVpnService.class, bind).create().get();
        vpn = IVpnService.Stub.asInterface(vpnService.onBind(bind));
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, DeepseegVpnService.class), vpn.asBinder());
        super.onCreate();
    }
}
