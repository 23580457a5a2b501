/*
 * Reads the outbounds array of a sing-box config and keeps each proxy outbound as a node that
 * carries its full JSON, so callers can use it without rebuilding it. A JSON error from parsing
 * the text or from reading any element is rethrown as a SubscriptionParseException with the
 * original cause attached.
 */
package com.cybetro.deepseeg.subscription.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Parses raw sing-box JSON subscriptions.
 *
 * Expects a full sing-box config {@code { "outbounds": [ {...}, ... ] }}; nodes are read from
 * {@code outbounds}, skipping non-proxy types and entries without server and port.
 */
public abstract class SingboxJsonParser {
    /**
     * Outbounds of these types are skipped before any server check. Other types are not rejected
     * by name; they need only a server and a port.
     */
    private static final Set<String> NON_PROXY_TYPES = new HashSet<>(
            Arrays.asList("selector", "urltest", "direct", "block", "dns", "default"));

    public static SubscriptionParseResult parse(String jsonText) throws SubscriptionParseException {
        try {
            JSONObject root = new JSONObject(jsonText);
            if (!root.has("outbounds")) {
                throw new SubscriptionParseException("sing-box JSON missing 'outbounds' array");
            }
            // An "outbounds" key that exists but is not an array throws a JSONException here,
            // which is rethrown below.
            JSONArray outbounds = root.getJSONArray("outbounds");
            List<SubscriptionParseResult.ParsedNode> nodes = new ArrayList<>(outbounds.length());
            for (int i = 0; i < outbounds.length(); i++) {
                // An element that is not a JSON object fails the whole parse rather than being
                // skipped.
                JSONObject obj = outbounds.getJSONObject(i);
                String type = obj.optString("type", "");
                if (NON_PROXY_TYPES.contains(type)) continue;
                // An untagged outbound is named from its type and index, e.g. a "vmess" entry at
                // index 2 becomes "vmess-2". The index counts skipped entries too.
                String tag = obj.optString("tag", type + "-" + i);
                String server = obj.optString("server", "");
                int port = obj.optInt("server_port", 0);
                if (server.isEmpty() || port == 0) continue;
                String flag = FlagEmojiResolver.resolve(tag);
                // The whole outbound object is kept as JSON. No share link is produced, so
                // sourceUrl is null.
                nodes.add(new SubscriptionParseResult.ParsedNode(
                        tag, type, server, port, obj.toString(), null, flag));
            }
            if (nodes.isEmpty()) {
                throw new SubscriptionParseException("sing-box JSON has no proxy outbounds");
            }
            return new SubscriptionParseResult("singbox", nodes);
        } catch (JSONException e) {
            throw new SubscriptionParseException("Invalid sing-box JSON: " + e.getMessage(), e);
        }
    }
}
