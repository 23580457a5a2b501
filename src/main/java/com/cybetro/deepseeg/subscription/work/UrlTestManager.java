/*
 * Measures the latency of saved nodes by handing them, as one array of outbounds, to the VPN
 * process's service in a single call. testAll binds through VpnServiceConnector. Once bound, a
 * worker thread builds the array with outboundsOf, calls urlTestAll and matches the answer back to
 * the nodes by their index, posting each result or error to the main looper. The binding is closed
 * when the worker ends, whether the test worked or threw.
 */
package com.cybetro.deepseeg.subscription.work;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cybetro.deepseeg.aidl.IVpnService;
import com.cybetro.deepseeg.bootstrap.VpnServiceConnector;
import com.cybetro.deepseeg.subscription.data.DeepseegNodeEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * TCP RTT test of saved nodes through the :vpn service's {@code urlTestAll}. Share links saved
 * from v2ray/Clash content are decoded with {@code parseOutbounds} first.
 */
public abstract class UrlTestManager {

    /** Per-node connect timeout handed to urlTestAll. */
    private static final int TIMEOUT_MS = 5_000;

    /** Both methods are called on the main thread. */
    public interface ResultCallback {
        /** latencyMs is -1 when the node could not be reached. */
        void onResult(DeepseegNodeEntity node, int latencyMs);

        void onError(String message, Throwable throwable);
    }

    /**
     * The node list is read on the worker thread after this returns, and the answer's keys are its
     * indexes, so it must keep its order until the results arrive.
     */
    public static void testAll(Context context, List<DeepseegNodeEntity> nodes, ResultCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        VpnServiceConnector.connect(context, new VpnServiceConnector.Callback() {
            @Override
            public void onConnected(IVpnService service, VpnServiceConnector.ConnectionHandle handle) {
                new Thread(() -> {
                    try {
                        JSONArray outbounds = outboundsOf(service, nodes);
                        JSONObject latencies = new JSONObject(service.urlTestAll(outbounds.toString(), TIMEOUT_MS));
                        for (int i = 0; i < nodes.size(); i++) {
                            DeepseegNodeEntity node = nodes.get(i);
                            // A node whose index is missing from the answer gets -1, like an
                            // unreachable one; for example, the third of three nodes when the
                            // answer only has keys 0 and 1.
                            int latency = latencies.optInt(String.valueOf(i), -1);
                            main.post(() -> callback.onResult(node, latency));
                        }
                    } catch (Throwable t) {
                        // Any failure while building outbounds, calling the service or parsing its
                        // answer ends in one onError.
                        main.post(() -> callback.onError("测速失败: " + t.getMessage(), t));
                    } finally {
                        handle.close();
                    }
                }, "deepseeg-urltest").start();
            }

            @Override
            public void onError(String message, Throwable error) {
                // Binding failed, so there is no handle to close.
                main.post(() -> callback.onError(message, error));
            }
        });
    }

    /** One outbound per node, in order; share links go through parseOutbounds in one batch. */
    private static JSONArray outboundsOf(IVpnService service, List<DeepseegNodeEntity> nodes) throws Exception {
        JSONArray links = new JSONArray();
        List<Integer> linkIndexes = new ArrayList<>();
        Object[] outbounds = new Object[nodes.size()];
        for (int i = 0; i < nodes.size(); i++) {
            // A null raw value becomes an empty string and so goes with the share links to
            // parseOutbounds.
            String raw = nodes.get(i).rawOutboundJson == null ? "" : nodes.get(i).rawOutboundJson.trim();
            if (raw.startsWith("{")) {
                outbounds[i] = new JSONObject(raw);
            } else {
                links.put(raw);
                linkIndexes.add(i);
            }
        }
        if (!linkIndexes.isEmpty()) {
            JSONArray parsed = new JSONArray(service.parseOutbounds(links.toString()));
            for (int j = 0; j < linkIndexes.size(); j++) {
                // Parsed entries are placed back by position: with nodes [object, link, link],
                // links holds two entries and linkIndexes is [1, 2], so parsed entry 0 fills slot
                // 1; opt gives null past the end of parsed.
                outbounds[linkIndexes.get(j)] = parsed.opt(j);
            }
        }
        JSONArray result = new JSONArray();
        for (Object outbound : outbounds) {
            // A placeholder object keeps one entry per node, so the index keys of the answer still
            // line up with the nodes.
            result.put(outbound != null ? outbound : new JSONObject().put("error", "no outbound"));
        }
        return result;
    }
}
