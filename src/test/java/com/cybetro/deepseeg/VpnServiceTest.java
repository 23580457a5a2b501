/*
 * Robolectric tests that drive the VPN controller through TestApp.vpn and check what it leaves
 * behind: status codes, the proxy settings in ConnectionsManager and the global main settings,
 * listener callbacks, the local SOCKS port and the config text it runs. Helpers save a node
 * through the DAO, rerun Application.onCreate to replay the start-up bootstrap, and read the
 * running config by reflection. The tests cover start-up with and without an active node,
 * reloading and stopping a node, and how the saved mode interacts with whether a TUN descriptor
 * can be had and whether another VPN is active.
 */
package com.cybetro.deepseeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.cybetro.deepseeg.aidl.IVpnStatusListener;
import com.cybetro.deepseeg.aidl.NodeInfo;
import com.cybetro.deepseeg.aidl.VpnStatus;
import com.cybetro.deepseeg.subscription.data.DeepseegNodeEntity;
import com.cybetro.deepseeg.subscription.data.DeepseegSubscriptionEntity;
import com.cybetro.deepseeg.subscription.data.VpnModePreferences;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.ConnectionsManager;

public class VpnServiceTest extends Robo {
    static final String SS_OUTBOUND =
            "{\"type\":\"shadowsocks\",\"tag\":\"n\",\"server\":\"127.0.0.1\",\"server_port\":8388,\"method\":\"aes-256-gcm\",\"password\":\"pass\"}";

    /** Saves one node in a new subscription and returns its id. */
    static long saveNode(String outboundJson, boolean active) {
        // Each call makes its own subscription for its single node; the returned id is read from
        // node.id after replaceNodesForSubscription, so it relies on that call filling in the
        // entity's id.
        DeepseegSubscriptionEntity sub = new DeepseegSubscriptionEntity();
        sub.name = "test";
        long subId = dao().insertSubscription(sub);
        DeepseegNodeEntity node = new DeepseegNodeEntity();
        node.name = "node";
        node.rawOutboundJson = outboundJson;
        dao().replaceNodesForSubscription(subId, Collections.singletonList(node));
        if (active) {
            dao().setActiveNode(node.id);
        }
        return node.id;
    }

    /** Starts the app process again, as Android would: the Application and so the bootstrap. */
    static void restartApp() throws Exception {
        // Stopping first means the bootstrap starts again from a stopped controller, as it would
        // in a fresh process.
        TestApp.vpn.stop();
        ((TestApp) RuntimeEnvironment.getApplication()).onCreate();
        // Three seconds of simulated main-looper time let whatever onCreate posted or scheduled in
        // that span run before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    static JSONObject runningConfig() throws Exception {
        // Reads the service's private runningConfig string by reflection; renaming that field or
        // changing its type breaks every test that calls this.
        Field field = TestApp.vpnService.getClass().getDeclaredField("runningConfig");
        field.setAccessible(true);
        return new JSONObject((String) field.get(TestApp.vpnService));
    }

    @Test
    public void appStartWithActiveShareLinkNodePointsHostProxyAtLocalPort() throws Exception {
        // The raw outbound here is a share link, not JSON, yet the start must still reach status
        // 2, so the start path has to accept this form too.
        saveNode("ss://YWVzLTI1Ni1nY206cGFzcw@127.0.0.1:8388#n", true);
        restartApp();
        assertEquals(2, TestApp.vpn.getStatus());
        assertTrue(ConnectionsManager.proxyEnabled);
        assertEquals("127.0.0.1", ConnectionsManager.proxyAddress);
        assertEquals(2080, ConnectionsManager.proxyPort);
        assertEquals("127.0.0.1", MessagesController.getGlobalMainSettings().getString("proxy_ip", ""));
        assertEquals(2080, MessagesController.getGlobalMainSettings().getInt("proxy_port", 0));
    }

    @Test
    public void appStartLeavesProxyAloneWithoutNodeWhenOptedOutOrWithManualProxy() throws Exception {
        // Phase one: with no saved node nothing starts and proxy_ip is never written.
        restartApp();
        assertEquals(0, TestApp.vpn.getStatus());
        assertFalse(MessagesController.getGlobalMainSettings().contains("proxy_ip"));

        saveNode(SS_OUTBOUND, true);
        // Phase two: an active node exists, so only the opt-out flag keeps the status at 0.
        MessagesController.getGlobalMainSettings().edit().putBoolean("deepseeg_bootstrap_disabled", true).commit();
        restartApp();
        assertEquals(0, TestApp.vpn.getStatus());

        // Phase three: the node is still active and the opt-out is cleared, so only the manually
        // enabled proxy keeps the status at 0, leaves proxy_ip as saved and keeps
        // ConnectionsManager's proxy off.
        MessagesController.getGlobalMainSettings().edit().putBoolean("deepseeg_bootstrap_disabled", false)
                .putBoolean("proxy_enabled", true).putString("proxy_ip", "proxy.example").commit();
        restartApp();
        assertEquals(0, TestApp.vpn.getStatus());
        assertEquals("proxy.example", MessagesController.getGlobalMainSettings().getString("proxy_ip", ""));
        assertFalse(ConnectionsManager.proxyEnabled);
    }

    @Test
    public void reloadNodeSwitchesInTgOnlyReportsToListenersAndStopFreesPort() throws Exception {
        List<String> events = new ArrayList<>();
        // Each callback appends a short string, so the later check matches events regardless of
        // order or repeats.
        TestApp.vpn.registerListener(new IVpnStatusListener.Stub() {
            @Override public void onStatusChanged(VpnStatus status) { events.add("status " + status.state); }
            @Override public void onTrafficUpdate(long up, long down) { events.add("traffic"); }
            @Override public void onError(int code, String message) { events.add("error " + code); }
            @Override public void onNodeSwitched(NodeInfo node, int latencyMs) { events.add("switched " + node.type + " " + node.server); }
        });
        assertNull(TestApp.vpn.getCurrentNode());
        assertEquals(0, TestApp.vpn.reloadNode(SS_OUTBOUND));
        assertEquals(2, TestApp.vpn.getStatus());
        assertEquals(2080, TestApp.vpn.getLocalSocksPort());
        assertEquals("shadowsocks", TestApp.vpn.getCurrentNode().type);
        assertEquals("127.0.0.1", TestApp.vpn.getCurrentNode().server);
        // Five seconds of simulated time let queued callbacks reach the listener; containsAll only
        // needs each listed event at least once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(events.toString(), events.containsAll(List.of("status 0", "status 2", "switched shadowsocks 127.0.0.1", "traffic")));
        assertFalse(runningConfig().has("dns"));

        // Text that is not JSON gives 4 both as the return value and as the code passed to
        // onError.
        assertEquals(4, TestApp.vpn.reloadNode("not json"));
        assertTrue(events.contains("error 4"));

        assertEquals(0, TestApp.vpn.stop());
        assertEquals(0, TestApp.vpn.getLocalSocksPort());
        try (ServerSocket socket = new ServerSocket()) {
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress("127.0.0.1", 2080));
        }
    }

    @Test
    public void globalModeFailsWithoutSystemTunDevice() throws Exception {
        // No ShadowTunBuilder is installed here, and GLOBAL mode then fails: reloadNode and
        // getStatus both give 4.
        VpnModePreferences.setMode(RuntimeEnvironment.getApplication(), "GLOBAL");
        assertEquals(4, TestApp.vpn.reloadNode(SS_OUTBOUND));
        assertEquals(4, TestApp.vpn.getStatus());
    }

    /** A device that hands out a TUN descriptor. */
    @Implements(VpnService.Builder.class)
    public static class ShadowTunBuilder {
        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            File tun = File.createTempFile("tun", null);
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    @Test
    @Config(shadows = ShadowTunBuilder.class)
    public void ruleModeWithoutGeoipRunsTheGlobalConfig() throws Exception {
        VpnModePreferences.setMode(RuntimeEnvironment.getApplication(), "RULE");
        // The route checks show RULE falling back to the global layout: no geoip section and
        // exactly two rules, while the tun inbound leaves getLocalSocksPort at 0.
        assertEquals(0, TestApp.vpn.reloadNode(SS_OUTBOUND));
        JSONObject config = runningConfig();
        assertEquals("tun", config.getJSONArray("inbounds").getJSONObject(0).getString("type"));
        assertFalse(config.getJSONObject("route").has("geoip"));
        assertEquals(2, config.getJSONObject("route").getJSONArray("rules").length());
        assertEquals(0, TestApp.vpn.getLocalSocksPort());

        // Another VPN already carries the traffic: the node runs in TG_ONLY whatever is saved.
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Capabilities holding only TRANSPORT_VPN, set on the active network, make the saved RULE
        // mode give way, so the same reload now opens local port 2080.
        NetworkCapabilities vpnCapabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpnCapabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), vpnCapabilities);
        assertEquals(0, TestApp.vpn.reloadNode(SS_OUTBOUND));
        assertEquals(2080, TestApp.vpn.getLocalSocksPort());
    }
}
