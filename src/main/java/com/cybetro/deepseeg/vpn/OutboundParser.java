/*
 * Turns a JSON array of node URLs into a JSON array of sing-box outbound objects with the same
 * length and order. parse walks the input and hands each non-empty entry to parseSingle.
 * parseSingle checks the scheme, has libbox decode the URL into a config, and pulls a proxy
 * outbound out of it. A failure on one entry becomes an error object from buildError at that same
 * index, so one bad URL never stops the rest. Only an unparsable input array gives the
 * single-element error array.
 */
package com.cybetro.deepseeg.vpn;

import io.nekohasekai.libbox.Libbox;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订阅解析桥：将 vmess://、vless://、ss://、trojan://、hysteria2:// 节点 URL 交给
 * libbox 的 Libbox.decodeProfileContent 解析为 sing-box 出站 JSON。
 *
 * <h3>返回契约</h3>
 * <pre>
 * 入参:  JSON 数组字符串 ["vless://...", "vmess://...", ...]
 * 返回:  JSON 数组字符串, 元素顺序与入参一致
 *        成功: libbox 给出的 sing-box 出站对象
 *        失败: 对象  {"error": "错误信息"}
 * 整体失败: 顶层返回 [{"error":"..."}]
 * </pre>
 */
public abstract class OutboundParser {

    /** 非代理出站类型，解析结果中遇到这些类型会被跳过 */
    private static final Set<String> NON_PROXY_TYPES = new HashSet<>(Arrays.asList(
            "selector", "urltest", "direct", "block", "dns"
    ));

    public static String parse(String urlsJsonArray) {
        JSONArray urls;
        try {
            urls = new JSONArray(urlsJsonArray);
        } catch (Exception e) {
            JSONArray errArr = new JSONArray();
            errArr.put(buildError("invalid urlsJsonArray: " + e.getMessage()));
            return errArr.toString();
        }

        JSONArray result = new JSONArray();
        for (int i = 0; i < urls.length(); i++) {
            String url = urls.optString(i, null);
            // The empty check runs before trim, so a whitespace-only entry passes here, then fails
            // the scheme test in parseSingle and still becomes an error object.
            if (url == null || url.isEmpty()) {
                result.put(buildError("empty url at index " + i));
                continue;
            }
            try {
                JSONObject outbound = parseSingle(url.trim());
                result.put(outbound);
            } catch (Exception e) {
                String msg = e.getMessage();
                // Some exceptions carry no message; falling back to the class name, such as
                // NullPointerException, keeps the error text non-null.
                if (msg == null) msg = e.getClass().getSimpleName();
                result.put(buildError(msg));
            }
        }
        return result.toString();
    }

    /**
     * 单条 URL 解析。
     *
     * <p>libbox 返回的 config JSON 若在根级含 outbounds 数组，跳过
     * selector/urltest/direct/block/dns 等非代理出站，取第一个代理出站；
     * 否则把根对象本身当作出站返回。
     */
    private static JSONObject parseSingle(String url) throws JSONException {
        if (!url.matches("^(vmess|vless|ss|trojan|hysteria2)://.*")) {
            throw new IllegalArgumentException("Unsupported URL scheme: " + url);
        }
        String configJson;
        try {
            byte[] input = url.getBytes("UTF-8");
            configJson = Libbox.decodeProfileContent(input).getConfig();
        } catch (Exception e) {
            throw new IllegalArgumentException("libbox decode 失败: " + e.getMessage(), e);
        }

        if (configJson == null || configJson.isEmpty()) {
            throw new IllegalArgumentException("libbox returned empty config");
        }

        JSONObject root = new JSONObject(configJson);
        if (root.has("outbounds")) {
            JSONArray arr = root.getJSONArray("outbounds");
            // Example: outbounds [selector, vless, direct] returns the vless object. An entry with
            // no type reads as "" and counts as a proxy. A non-object element makes getJSONObject
            // throw, which parse records as an error entry.
            for (int i = 0; i < arr.length(); i++) {
                JSONObject ob = arr.getJSONObject(i);
                String type = ob.optString("type", "");
                if (!NON_PROXY_TYPES.contains(type)) {
                    return ob;
                }
            }
            throw new IllegalArgumentException("no proxy outbound found in libbox result");
        }

        String rootType = root.optString("type", "");
        if (NON_PROXY_TYPES.contains(rootType)) {
            throw new IllegalArgumentException("libbox returned non-proxy outbound: " + rootType);
        }
        return root;
    }

    private static JSONObject buildError(String msg) {
        JSONObject err = new JSONObject();
        try { err.put("error", msg); } catch (Exception ignored) {}
        return err;
    }
}
