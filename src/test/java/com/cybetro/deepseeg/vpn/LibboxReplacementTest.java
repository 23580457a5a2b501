/*
 * Tests two pieces of the proxy layer without a device: OutboundParser.parse, which turns a JSON
 * array of share links into a JSON array of outbounds, and BoxService from io.nekohasekai.libbox
 * run on configs built by SingBoxConfig. The parser test checks per-link fields and that a bad
 * link gets an error entry in its own slot. The engine tests relay real bytes through the local
 * SOCKS port, check the traffic counters and port release, and expect a tun config and non-config
 * text to fail.
 */
package com.cybetro.deepseeg.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.nekohasekai.libbox.BoxService;
import io.nekohasekai.libbox.Libbox;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** OutboundParser over the libbox replacement, and the engine stand-in on SingBoxConfig's configs. */
public class LibboxReplacementTest {

    /**
     * Standard padded Base64 of UTF-8 text, used for the ss userinfo; the vmess link uses the
     * URL-safe unpadded form, so both encodings get exercised.
     */
    static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void shareLinksBecomeOutboundsInOrderWithAnErrorAtTheBrokenOne() throws Exception {
        String vmess = "vmess://" + Base64.getUrlEncoder().withoutPadding().encodeToString(
                "{\"v\":\"2\",\"ps\":\"vm\",\"add\":\"vm.test\",\"port\":\"443\",\"id\":\"u-1\",\"net\":\"ws\",\"path\":\"/w\",\"tls\":\"tls\"}"
                        .getBytes(StandardCharsets.UTF_8));
        // Six links in a fixed order; the last has no port, so it should yield an error entry
        // instead of an outbound.
        JSONArray links = new JSONArray()
                .put(vmess)
                .put("vless://u-2@vl.test:8443?encryption=none&security=tls&sni=s.test&type=grpc&serviceName=g#vl")
                .put("ss://" + b64("aes-256-gcm:pa+ss") + "@ss.test:8388#%E9%A6%99%E6%B8%AF")
                .put("trojan://secret@tr.test:443?sni=t.test#tr")
                .put("hysteria2://pw@hy.test:5443?obfs=salamander&obfs-password=o#hy")
                .put("vless://missing-port@broken.test#bad");
        JSONArray out = new JSONArray(OutboundParser.parse(links.toString()));
        // Six results for six links: the broken one keeps its slot at index 5 rather than being
        // dropped, so result indexes match input indexes.
        assertEquals(6, out.length());
        String[] types = {"vmess", "vless", "shadowsocks", "trojan", "hysteria2"};
        String[] servers = {"vm.test", "vl.test", "ss.test", "tr.test", "hy.test"};
        int[] ports = {443, 8443, 8388, 443, 5443};
        for (int i = 0; i < 5; i++) {
            JSONObject outbound = out.getJSONObject(i);
            assertEquals(types[i], outbound.getString("type"));
            assertEquals(servers[i], outbound.getString("server"));
            assertEquals(ports[i], outbound.getInt("server_port"));
        }
        assertEquals("u-1", out.getJSONObject(0).getString("uuid"));
        assertEquals("/w", out.getJSONObject(0).getJSONObject("transport").getString("path"));
        assertTrue(out.getJSONObject(0).getJSONObject("tls").getBoolean("enabled"));
        assertEquals("s.test", out.getJSONObject(1).getJSONObject("tls").getString("server_name"));
        // The password keeps its plus sign after the Base64 userinfo is decoded, and the
        // percent-encoded fragment becomes the tag, decoded as UTF-8.
        assertEquals("pa+ss", out.getJSONObject(2).getString("password"));
        assertEquals("香港", out.getJSONObject(2).getString("tag"));
        assertEquals("salamander", out.getJSONObject(4).getJSONObject("obfs").getString("type"));
        // A broken link of a known scheme and an unsupported scheme such as socks give different
        // error prefixes.
        assertTrue(out.getJSONObject(5).getString("error").startsWith("libbox decode 失败"));
        assertTrue(new JSONArray(OutboundParser.parse("[\"socks://x@y:1\"]")).getJSONObject(0)
                .getString("error").startsWith("Unsupported URL scheme"));
    }

    @Test
    public void tgOnlyEngineRelaysSocksToItsTargetCountsBytesAndFreesItsPort() throws Exception {
        int port;
        // Borrows a free loopback port from the OS and frees it so the config can bind it.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = probe.getLocalPort();
        }
        // BoxService connects straight to each SOCKS target and never dials the node, so
        // server_port 1 is never used.
        JSONObject node = new JSONObject("{\"type\":\"shadowsocks\",\"server\":\"127.0.0.1\",\"server_port\":1}").put("tag", "proxy");
        // BoxService opens a listener only for a mixed inbound, so this relies on the proxy-only
        // config putting one on port.
        BoxService box = Libbox.newService(SingBoxConfig.buildProxyOnlyConfig(node, port).toString(), new StubPlatformInterface());
        box.start();
        try (ServerSocket echo = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            // Reads exactly five bytes and sends them back plus one more byte, so the client
            // expects six.
            Thread echoThread = new Thread(() -> {
                try (Socket s = echo.accept()) {
                    byte[] buf = new byte[5];
                    new java.io.DataInputStream(s.getInputStream()).readFully(buf);
                    s.getOutputStream().write(buf);
                    s.getOutputStream().write('!');
                } catch (Exception ignored) {
                }
            });
            echoThread.start();
            // A socket built on a SOCKS Proxy makes the JDK run the SOCKS handshake with the
            // engine before reaching the echo port.
            try (Socket client = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", port)))) {
                client.connect(new InetSocketAddress("127.0.0.1", echo.getLocalPort()), 5000);
                OutputStream out = client.getOutputStream();
                out.write("hello".getBytes(StandardCharsets.UTF_8));
                InputStream in = client.getInputStream();
                assertEquals("hello!", new String(in.readNBytes(6), StandardCharsets.UTF_8));
            }
            echoThread.join(5000);
        }
        // Counters cover only relayed payload, not the handshake: upload is 5 for hello, download
        // 6 for hello!.
        assertEquals(5, box.getUploadTotal());
        assertEquals(6, box.getDownloadTotal());
        assertTrue(box.isRunning());
        box.close();
        assertFalse(box.isRunning());
        // After close, a plain connect to the port must be refused, showing the listener is gone.
        try (Socket refused = new Socket("127.0.0.1", port)) {
            fail("still listening on " + port);
        } catch (java.net.ConnectException expected) {
        }
    }

    @Test
    public void tunConfigAndNonConfigTextFailToStart() throws Exception {
        JSONObject node = new JSONObject("{\"type\":\"shadowsocks\",\"server\":\"127.0.0.1\",\"server_port\":1}");
        // A GLOBAL config carries a tun inbound, which start passes to
        // StubPlatformInterface.openTun; the test expects that start to throw, as it does for text
        // that is not JSON.
        String global = SingBoxConfig.buildFinalConfig(node, SingBoxConfig.VpnMode.GLOBAL, null).toString();
        for (String config : new String[]{global, "not a config"}) {
            try {
                // Either newService or start may throw; both pass, and only a clean start fails
                // the test.
                Libbox.newService(config, new StubPlatformInterface()).start();
                fail("started on " + config);
            } catch (Exception expected) {
            }
        }
    }
}
