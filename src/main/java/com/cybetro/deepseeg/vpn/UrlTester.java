/*
 * Estimates each node's responsiveness by timing a plain TCP connect to its server host and port,
 * running up to five probes at once. testAll picks the strategy. The TCP path parses the input,
 * sends the first 64 entries to a thread pool, waits on a latch with an overall deadline, and
 * writes one latency per input index under keys "0", "1" and so on. Each probe tries the local
 * SOCKS port first, then a direct connect, and turns every failure into -1 instead of an
 * exception.
 */
package com.cybetro.deepseeg.vpn;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 节点并发测速。
 *
 * <p>从每个出站 JSON 提取 server 主机/端口，测 TCP 建连 RTT：
 * 先经本地 127.0.0.1:2080 的 SOCKS 代理尝试，失败再直连。
 * 结果是以输入下标为键的 JSON 对象，值为毫秒数，失败为 -1。
 */
public abstract class UrlTester {

    /**
     * 测速策略选择。两挡：
     * <ul>
     *   <li>{@link #JAVA_TCP_RTT}（<b>默认</b>）：从 outboundJson 提取 server 主机/端口，
     *       测 TCP 建连 RTT。</li>
     *   <li>{@link #LIBBOX_TEMP_SERVICE_STUB}：未实现，对每个输入都返回 -1。</li>
     * </ul>
     */
    public enum Strategy {
        JAVA_TCP_RTT,
        LIBBOX_TEMP_SERVICE_STUB,
    }

    /**
     * 使用 {@link Strategy#JAVA_TCP_RTT} 测速全部节点。
     *
     * @param outboundJsonArray 节点出站 JSON 数组
     * @param timeoutMillis 单节点超时（毫秒），<=0 用 8 秒，上限 30 秒
     * @return JSON 对象，键为输入下标；成功为毫秒数（≥ 1），失败 -1
     */
    public static String urlTestAll(String outboundJsonArray, int timeoutMillis) {
        return testAll(outboundJsonArray, timeoutMillis, Strategy.JAVA_TCP_RTT);
    }

    /**
     * 按指定策略测速全部节点。
     *
     * @see Strategy
     */
    public static String testAll(String outboundJsonArray, int timeoutMillis, Strategy strategy) {
        // Any strategy other than the stub, including null, takes the TCP path.
        JSONObject result = strategy == Strategy.LIBBOX_TEMP_SERVICE_STUB
                ? buildUnsupportedResult(outboundJsonArray)
                : testWithJavaTcpRtt(outboundJsonArray, timeoutMillis);
        return result.toString();
    }

    /** 最多测前 64 个节点，5 线程并发；未测到的节点保持 -1。 */
    private static JSONObject testWithJavaTcpRtt(String outboundJsonArray, int timeoutMillis) {
        JSONArray inputs = parseInputs(outboundJsonArray);
        int n = inputs.length();
        JSONObject result = new JSONObject();
        if (n == 0) return result;
        // Example: with 100 inputs only indices 0 to 63 are probed, and keys 64 to 99 still
        // appear, holding the -1 from the fill below.
        int probedCount = Math.min(n, 64);
        int timeout = normalizeTimeout(timeoutMillis);
        int[] latencies = new int[n];
        Arrays.fill(latencies, -1);
        // Pool and latch both follow probedCount, so a single node gets one thread. The latch reaches
        // zero once every task has counted down, even a task that threw.
        ExecutorService es = Executors.newFixedThreadPool(Math.min(5, probedCount));
        CountDownLatch latch = new CountDownLatch(probedCount);
        for (int i = 0; i < probedCount; i++) {
            final int idx = i;
            final JSONObject outbound = inputs.optJSONObject(idx);
            es.execute(() -> {
                try {
                    // Each task writes only its own slot, so no two tasks touch the same element.
                    latencies[idx] = measureTcpRtt(outbound, timeout);
                } finally {
                    latch.countDown();
                }
            });
        }
        try {
            // The deadline allows two timeouts (proxy, then direct) per batch of five, plus one
            // second. Example: 12 nodes at 8000 ms give ceil(2.4)=3 batches, so 3*2*8000+1000 =
            // 49000 ms. Any slot not written by then stays -1.
            long waitMs = 2L * timeout * Math.max(1L, (long) Math.ceil(probedCount / 5.0)) + 1000L;
            latch.await(waitMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            // Runs on every exit path: finished, timed out or interrupted. It stops the pool and
            // interrupts probes still running, and the result is built from whatever slots were
            // filled.
            es.shutdownNow();
        }
        for (int i = 0; i < n; i++) {
            putLatency(result, i, latencies[i]);
        }
        return result;
    }

    /** 不支持的策略：返回全 -1。 */
    private static JSONObject buildUnsupportedResult(String outboundJsonArray) {
        // 即便选这个 strategy，至少保证返回的 JSON 长度与输入一致（前端可以 index 对齐）
        JSONArray inputs = parseInputs(outboundJsonArray);
        JSONObject result = new JSONObject();
        for (int i = 0; i < inputs.length(); i++) {
            putLatency(result, i, -1);
        }
        return result;
    }

    // ---------------- 内部辅助 ----------------

    /** 解析入参：空串返回空数组；无法解析时返回只含一个错误对象的数组。 */
    private static JSONArray parseInputs(String outboundJsonArray) {
        if (outboundJsonArray == null || outboundJsonArray.trim().length() == 0) {
            return new JSONArray();
        }
        try {
            return new JSONArray(outboundJsonArray);
        } catch (Throwable err) {
            JSONArray out = new JSONArray();
            // Example: an unparsable string yields this one error object, which measureTcpRtt
            // scores -1, so the result is {"0":-1}.
            out.put(errorObject("invalid outboundJsonArray"));
            return out;
        }
    }

    /** 修正超时时间：<=0 用默认 8 秒；上限 30 秒。 */
    private static int normalizeTimeout(int timeoutMillis) {
        if (timeoutMillis <= 0) return 8_000;
        return Math.min(timeoutMillis, 30_000);
    }

    /**
     * 从 outbound JSON 提取主机/端口并测 RTT。
     * 任一节点失败都返回 -1，不抛异常。
     *
     * @return RTT 毫秒数；失败 = -1
     */
    private static int measureTcpRtt(JSONObject outbound, int timeoutMillis) {
        // Entries carrying error, such as those OutboundParser emits for bad URLs, and non-object
        // entries are scored -1 without any connect.
        if (outbound == null || outbound.has("error")) return -1;
        String host = outbound.optString("server", null);
        // Reads server_port, then serverPort, then -1. The range check below turns a missing or
        // out-of-range port into -1.
        int port = outbound.optInt("server_port", outbound.optInt("serverPort", -1));
        if (host != null) host = host.trim();
        if (host == null || host.length() == 0 || port <= 0 || port > 65535) return -1;

        // 先经本地 SOCKS 代理测量
        int rtt = measureViaProxy(host, port, timeoutMillis);
        if (rtt != -1) return rtt;
        // 仍为 -1 时再尝试直连（fallback）
        return measureDirect(host, port, timeoutMillis);
    }

    /**
     * 通过本地 127.0.0.1:2080 的 SOCKS 代理测量 TCP 建连 RTT。
     * 返回 -1 表示代理不可用或连接失败。
     */
    private static int measureViaProxy(String host, int port, int timeoutMillis) {
        Proxy proxy = new Proxy(Proxy.Type.SOCKS,
                new InetSocketAddress("127.0.0.1", 2080));
        Socket s = new Socket(proxy);
        // t0 is taken before the target address is built, and InetSocketAddress resolves the host
        // name on construction. The figure therefore includes that DNS lookup as well as the SOCKS
        // exchange.
        long t0 = System.nanoTime();
        try {
            s.connect(new InetSocketAddress(host, port), timeoutMillis);
            long dt = System.nanoTime() - t0;
            // Rounds down to whole milliseconds but never below 1, so a success never collides
            // with the -1 failure value.
            return (int) Math.max(1, TimeUnit.NANOSECONDS.toMillis(dt));
        } catch (Throwable ignored) {
            return -1;
        } finally {
            try { s.close(); } catch (Throwable ignored) { }
        }
    }

    /**
     * 直连测量（兜底）：不经过代理，按系统默认 DNS 解析与路由连接。
     */
    private static int measureDirect(String host, int port, int timeoutMillis) {
        // Same timing, rounding and DNS inclusion as measureViaProxy, without the local proxy in
        // between.
        Socket s = new Socket();
        long t0 = System.nanoTime();
        try {
            s.connect(new InetSocketAddress(host, port), timeoutMillis);
            long dt = System.nanoTime() - t0;
            return (int) Math.max(1, TimeUnit.NANOSECONDS.toMillis(dt));
        } catch (Throwable ignored) {
            return -1;
        } finally {
            try { s.close(); } catch (Throwable ignored) { }
        }
    }

    private static void putLatency(JSONObject result, int index, int latency) {
        try {
            result.put(String.valueOf(index), latency);
        } catch (Throwable ignored) { }
    }

    private static JSONObject errorObject(String msg) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("error", msg);
        } catch (Throwable ignored) { }
        return obj;
    }
}
