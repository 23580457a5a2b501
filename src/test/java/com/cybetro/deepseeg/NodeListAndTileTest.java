/*
 * Drives the node screens and the quick settings tile through the app on Robolectric. The first
 * test pastes a base64 subscription of two share links, one pointing at a listening local port and
 * one at a port just closed. It then lists, latency-tests and activates a node before toggling the
 * VPN from the tile. The second test clicks the tile with no active node and follows the intent it
 * starts to the empty node list.
 */
package com.cybetro.deepseeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.service.quicksettings.Tile;
import android.util.Base64;
import android.view.View;

import com.cybetro.deepseeg.subscription.data.DeepseegNodeEntity;
import com.cybetro.deepseeg.vpnui.DeepseegVpnTileService;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.telegram.ui.LaunchActivity;

public class NodeListAndTileTest extends Robo {

    static String base64(String text) {
        // NO_WRAP keeps each encoding on a single line, so the inner one fits inside the ss link.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    static int status() {
        try {
            return TestApp.vpn.getStatus();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void pastedNodesAreListedTestedSwitchedAndToggledByTheTile() throws Exception {
        int closedPort;
        // Binding to port 0 and then closing the socket leaves a port number that nothing listens
        // on, so the trojan node fails its test.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = closed.getLocalPort();
        }
        // Connections to this socket complete into its backlog of 50 without any accept, which is
        // enough for the ss node to show a latency.
        try (ServerSocket open = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            View root = SubscriptionScreenTest.paste(base64(
                    "ss://" + base64("aes-256-gcm:p") + "@127.0.0.1:" + open.getLocalPort() + "#open\n"
                            + "trojan://p@127.0.0.1:" + closedPort + "#closed\n"));
            // The parse dialog's text field gets v2 before its positive button saves the nodes.
            answer(waitForAlert("解析成功"), "v2");
            waitFor("saved", () -> dao().getAllNodes().size() == 2);
            waitFor("home", () -> screen(root).contains("DeepSeeg VPN 设置"));
            click(root, "添加 VPN 订阅");
            click(root, "管理节点 / 测速");
            waitFor("node list", () -> screen(root).contains("ss · 127.0.0.1:" + open.getLocalPort()));
            assertTrue(screen(root).contains("trojan · 127.0.0.1:" + closedPort));

            click(root, "测速");
            // The closed port must show the failure marker and the open one a number of
            // milliseconds; (?s) lets .* cross the newlines that screen puts between texts.
            waitFor("latencies", () -> screen(root).contains(closedPort + " · 失败")
                    && screen(root).matches("(?s).*" + open.getLocalPort() + " · \\d+ ms.*"));

            click(root, "open");
            waitFor("switched", () -> "已切换到 open".equals(toast()));
            assertEquals(2, status());
            DeepseegNodeEntity active = dao().getActiveNode();
            assertEquals("open", active.name);
            // The active node holds a JSON object rather than the pasted ss link, so switching
            // stored the decoded outbound.
            assertTrue(active.rawOutboundJson.startsWith("{"));
            waitFor("marked", () -> screen(root).contains("open  ✓ 当前"));
        }

        // The tile is built after the node is active and the VPN is running, so onStartListening
        // can show it active.
        DeepseegVpnTileService tile = Robolectric.buildService(DeepseegVpnTileService.class).create().get();
        tile.onStartListening();
        waitFor("tile active", () -> tile.getQsTile().getState() == Tile.STATE_ACTIVE);
        tile.onClick();
        waitFor("stopped", () -> status() == 0 && tile.getQsTile().getState() == Tile.STATE_INACTIVE);
        // A second click starts the VPN again on the same active node.
        tile.onClick();
        waitFor("switched again", () -> status() == 2 && tile.getQsTile().getState() == Tile.STATE_ACTIVE);
    }

    @Test
    public void tileWithoutActiveNodeOpensTheNodeList() {
        DeepseegVpnTileService tile = Robolectric.buildService(DeepseegVpnTileService.class).create().get();
        // With no node active in this test, the click opens LaunchActivity on the node list action
        // instead of starting the VPN.
        tile.onClick();
        AtomicReference<Intent> started = new AtomicReference<>();
        waitFor("node list intent", () -> {
            started.set(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            return started.get() != null;
        });
        assertEquals(LaunchActivity.ACTION_PRESENT_NODE_LIST, started.get().getAction());
        assertEquals(LaunchActivity.class.getName(), started.get().getComponent().getClassName());
        // The captured intent is launched by hand, since Robolectric records started activities
        // without creating them.
        View root = root(launch(started.get()));
        waitFor("empty node list", () -> screen(root).contains("还没有节点。先在「添加 VPN 订阅」里导入订阅。"));
        assertTrue(screen(root).contains("管理节点 / 测速"));
    }
}
