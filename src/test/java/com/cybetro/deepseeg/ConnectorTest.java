/*
 * Checks VpnServiceConnector against Robolectric's binding shadows. A successful connect must call
 * back once and release its binding once. A null binder or a refused bind must each give exactly
 * one error message.
 */
package com.cybetro.deepseeg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import com.cybetro.deepseeg.aidl.IVpnService;
import com.cybetro.deepseeg.bootstrap.VpnServiceConnector;
import com.cybetro.deepseeg.vpn.DeepseegVpnService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ConnectorTest extends Robo {

    static List<String> connect(long timeoutMs) {
        List<String> events = new ArrayList<>();
        VpnServiceConnector.connect(RuntimeEnvironment.getApplication(), timeoutMs, new VpnServiceConnector.Callback() {
            @Override
            public void onConnected(IVpnService service, VpnServiceConnector.ConnectionHandle handle) {
                events.add("connected");
                handle.close();
                // The second close must do nothing: the first test expects exactly one unbound
                // connection.
                handle.close();
            }

            @Override
            public void onError(String message, Throwable error) {
                events.add(message);
            }
        });
        // Eleven seconds of looper time let any pending timeout fire, so a late second callback
        // would show up in events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        return events;
    }

    @Test
    public void connectsOnceAndReleasesTheBindingOnClose() {
        assertEquals(List.of("connected"), connect(500));
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void aRefusedOrEmptyBindingGivesExactlyOneError() {
        ComponentName service = new ComponentName(RuntimeEnvironment.getApplication(), DeepseegVpnService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(service, null);
        assertEquals(List.of("IVpnService binder 为空"), connect(0));
        // From here on, bindService returns false, the case where no binding is made at all.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(service);
        assertEquals(List.of("bindService 返回 false"), connect(0));
    }
}
