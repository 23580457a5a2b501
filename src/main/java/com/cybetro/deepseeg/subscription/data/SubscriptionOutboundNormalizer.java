/*
 * Turns a parse result into node entities that carry outbound JSON, and reports the outcome to a
 * Callback on the main looper. normalize builds one entity per parsed node and queues the source
 * URL of each entity that lacks JSON. If nothing is queued it finishes at once. Otherwise it binds
 * to the VPN service, sends every queued URL in a single parseOutbounds call on a worker thread,
 * and writes the results back by position. finishNormalization then drops entities that still lack
 * JSON and posts any warnings before the success or error.
 */
package com.cybetro.deepseeg.subscription.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cybetro.deepseeg.aidl.IVpnService;
import com.cybetro.deepseeg.bootstrap.VpnServiceConnector;
import com.cybetro.deepseeg.subscription.parser.SubscriptionParseResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Outbound normalization for parsed subscription nodes.
 * <p>
 * Normalization policy:
 * <ul>
 *   <li>One node -> one raw outbound JSON object.</li>
 *   <li>Prefer the already parsed {@link SubscriptionParseResult.ParsedNode#rawOutboundJson}.</li>
 *   <li>When missing, call the VPN service's {@code parseOutbounds(configs)} once per batch.</li>
 *   <li>If any parsed outbound result is missing, skip that node and report a warning.</li>
 * </ul>
 */
public abstract class SubscriptionOutboundNormalizer {

    /**
     * Every method is called through a post to the main looper. When warnings exist, onWarning is
     * posted before onSuccess or onError, so it runs first.
     */
    public interface Callback {
        void onSuccess(List<DeepseegNodeEntity> nodes);

        /** Optional non-fatal warnings, such as skipped nodes. */
        default void onWarning(List<String> warnings) {
        }

        void onError(String message, Throwable throwable);
    }

    /** Normalizes parsed nodes into node entities. Never calls onSuccess with an empty list. */
    public static void normalize(Context context,
                                 SubscriptionParseResult result,
                                 Callback callback) {
        // entities keeps one slot per parsed node in source order, so the positions stored in
        // pendingIndexes stay valid when the service reply is applied.
        List<DeepseegNodeEntity> entities = new ArrayList<>();
        // pendingIndexes and configs grow in step: element i of configs is the source URL for
        // entities.get(pendingIndexes.get(i)), and that is how reply elements are matched back.
        List<Integer> pendingIndexes = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        JSONArray configs = new JSONArray();

        int index = 0;
        for (SubscriptionParseResult.ParsedNode node : result.nodes) {
            // The running index becomes sortOrder and counts every parsed node, including nodes
            // dropped later; dropping the second of three leaves sortOrders 0 and 2.
            DeepseegNodeEntity entity = toNodeEntity(node, index++);
            entities.add(entity);
            if (entity.rawOutboundJson == null || entity.rawOutboundJson.length() == 0) {
                // A node with neither outbound JSON nor a source URL is not queued;
                // finishNormalization later skips it with a warning.
                if (node.sourceUrl != null && node.sourceUrl.length() > 0) {
                    pendingIndexes.add(entities.size() - 1);
                    configs.put(node.sourceUrl);
                }
            }
        }

        // Without any pending node the service is never bound, and the outcome is still delivered
        // through main-looper posts.
        if (pendingIndexes.isEmpty()) {
            finishNormalization(callback, entities, warnings);
            return;
        }

        // A connection failure is forwarded as an error, and no warnings are posted on that path.
        VpnServiceConnector.connect(context, new VpnServiceConnector.Callback() {
            @Override
            public void onConnected(IVpnService service, VpnServiceConnector.ConnectionHandle handle) {
                // The service call and the JSON handling run on a dedicated thread, not inside the
                // connection callback.
                new Thread(() -> {
                    try {
                        // The whole batch goes out as one JSON array string of source URLs.
                        String raw = service.parseOutbounds(configs.toString());
                        applyParsedOutbounds(entities, pendingIndexes, raw, warnings);
                        finishNormalization(callback, entities, warnings);
                    } catch (Throwable e) {
                        // Any exception here skips finishNormalization, so warnings gathered so
                        // far are not posted; only the error is.
                        postError(callback, "节点 outbound 规范化失败: " + e.getMessage(), e);
                    } finally {
                        // The handle is closed on every path once the worker has finished with the
                        // service.
                        handle.close();
                    }
                }, "deepseeg-outbound-normalize").start();
            }

            @Override
            public void onError(String message, Throwable throwable) {
                postError(callback, message, throwable);
            }
        });
    }

    /**
     * Matches the reply array to pending entities purely by position. When a node is skipped here,
     * its JSON stays empty, so finishNormalization adds a second warning for that same node.
     */
    private static void applyParsedOutbounds(List<DeepseegNodeEntity> entities,
                                             List<Integer> pendingIndexes,
                                             String raw,
                                             List<String> warnings) {
        JSONArray outbounds;
        try {
            // A null reply is read as an empty array, so every pending node gets the per-node
            // empty warning below.
            outbounds = new JSONArray(raw == null ? "[]" : raw);
        } catch (Throwable t) {
            // An unparsable reply gives one warning per pending node and fills none of them.
            for (Integer idx : pendingIndexes) {
                DeepseegNodeEntity entity = entities.get(idx);
                warnings.add("节点 outbound 解析返回无效 JSON，已跳过: " + entity.name);
            }
            return;
        }

        for (int i = 0; i < pendingIndexes.size(); i++) {
            int index = pendingIndexes.get(i);
            DeepseegNodeEntity entity = entities.get(index);
            // A short reply leaves the trailing pending nodes unfilled; with three pending and two
            // elements, the third gets this warning. Extra elements are ignored, and non-object
            // elements also read as null.
            JSONObject outbound = i < outbounds.length() ? outbounds.optJSONObject(i) : null;
            if (outbound == null) {
                warnings.add("节点 outbound 解析为空，已跳过: " + entity.name);
                continue;
            }
            // Any object that holds an error key counts as a failure, whatever other fields it
            // has.
            if (outbound.has("error")) {
                warnings.add("节点 outbound 解析失败，已跳过: "
                        + entity.name
                        + " — " + outbound.optString("error", "parseOutbounds error"));
                continue;
            }
            entity.rawOutboundJson = outbound.toString();
        }
    }

    /**
     * Re-checks every entity, so it catches nodes that never had a source URL as well as failed
     * parses. If all nodes fail, the caller gets warnings and then an error with a null throwable.
     */
    private static void finishNormalization(Callback callback,
                                            List<DeepseegNodeEntity> entities,
                                            List<String> warnings) {
        List<DeepseegNodeEntity> valid = new ArrayList<>();
        for (DeepseegNodeEntity entity : entities) {
            if (entity.rawOutboundJson == null || entity.rawOutboundJson.length() == 0) {
                warnings.add("节点缺少 outbound JSON，已跳过: " + entity.name);
                continue;
            }
            valid.add(entity);
        }
        if (!warnings.isEmpty()) {
            postWarning(callback, warnings);
        }
        if (valid.isEmpty()) {
            postError(callback, "没有可保存的有效节点", null);
            return;
        }
        postSuccess(callback, valid);
    }

    /**
     * nodeUid is protocol@host:port#name; for example, vless, host h, port 443 and name A give
     * vless@h:443#A. Nodes with identical values share a uid.
     */
    private static DeepseegNodeEntity toNodeEntity(SubscriptionParseResult.ParsedNode node, int sortOrder) {
        DeepseegNodeEntity entity = new DeepseegNodeEntity();
        entity.nodeUid = node.protocol + "@" + node.serverHost + ":" + node.serverPort + "#" + node.name;
        entity.name = node.name;
        entity.protocol = node.protocol;
        entity.serverHost = node.serverHost;
        entity.serverPort = node.serverPort;
        // This may be null or empty, and that is the condition that queues the node for the
        // service parse.
        entity.rawOutboundJson = node.rawOutboundJson;
        entity.sortOrder = sortOrder;
        entity.flagEmoji = node.flagEmoji;
        return entity;
    }

    /**
     * All three post helpers target the main looper, so callbacks run in the order they were
     * posted.
     */
    private static void postSuccess(Callback callback, List<DeepseegNodeEntity> nodes) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(nodes));
    }

    private static void postWarning(Callback callback, List<String> warnings) {
        // A snapshot is posted, so the callback sees the warnings as they were at posting time.
        List<String> copy = new ArrayList<>(warnings);
        new Handler(Looper.getMainLooper()).post(() -> callback.onWarning(copy));
    }

    private static void postError(Callback callback, String message, Throwable throwable) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onError(message, throwable));
    }
}
