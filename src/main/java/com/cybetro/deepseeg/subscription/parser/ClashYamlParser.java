/*
 * Turns a Clash YAML subscription into parsed nodes by loading it with SnakeYAML, walking the
 * top-level "proxies" list and rebuilding each supported entry as a share link. parse checks the
 * document's shape, mapClashProxyToNode filters each entry and dispatches on its lowercased type
 * to one builder per protocol, and every builder reads fields through stringOr, intOr and boolOr,
 * so missing or oddly typed values fall back to defaults instead of throwing. A failure inside a
 * builder drops only that entry; parse fails only when the document is malformed or no entry
 * survives.
 */
package com.cybetro.deepseeg.subscription.parser;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/** Minimal Clash YAML parser using SnakeYAML, converting Clash proxies into share links
 * (vless://, vmess://, ss://, trojan://).
 *
 * <p>Only the ss, trojan, vmess and vless proxy types are handled, and only the subset of
 * their fields needed to build the share link.
 */
public abstract class ClashYamlParser {
    public static SubscriptionParseResult parse(String yamlText) throws SubscriptionParseException {
        // Safe constructor: subscription content is untrusted, so no arbitrary types may be built from tags
        Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
        Object root;
        try {
            root = yaml.load(yamlText);
        } catch (YAMLException e) {
            throw new SubscriptionParseException("Invalid Clash YAML: " + e.getMessage(), e);
        }
        // A scalar document, a top-level list, or an empty document (which loads as null) all fail
        // this check.
        if (!(root instanceof Map)) {
            throw new SubscriptionParseException("Clash YAML root is not a map");
        }
        Map<?, ?> rootMap = (Map<?, ?>) root;
        Object proxiesObj = rootMap.get("proxies");
        if (!(proxiesObj instanceof List)) {
            throw new SubscriptionParseException("Clash YAML missing 'proxies' list");
        }
        // The unchecked cast is harmless because each element is type-checked before use.
        List<Object> proxies = (List<Object>) proxiesObj;
        List<SubscriptionParseResult.ParsedNode> nodes = new ArrayList<>();
        for (Object p : proxies) {
            // Non-map items, such as a bare string in the list, are skipped silently rather than
            // failing the parse.
            if (!(p instanceof Map)) continue;
            SubscriptionParseResult.ParsedNode node = mapClashProxyToNode((Map<?, ?>) p);
            if (node != null) nodes.add(node);
        }
        // A list that holds only unsupported types, e.g. every entry of type "hysteria2", still
        // ends here, so callers never receive an empty result.
        if (nodes.isEmpty()) {
            throw new SubscriptionParseException("Clash YAML had 'proxies' but no supported entries");
        }
        return new SubscriptionParseResult("clash", nodes);
    }

    private static SubscriptionParseResult.ParsedNode mapClashProxyToNode(Map<?, ?> proxy) {
        String type = stringOr(proxy, "type", "").toLowerCase();
        String name = stringOr(proxy, "name", "");
        String server = stringOr(proxy, "server", "");
        int port = intOr(proxy, "port", 0);
        // Server and port are required. A missing port, or one like "abc" that intOr cannot parse,
        // becomes 0, and the entry is dropped.
        if (server.isEmpty() || port == 0) return null;

        String url;
        try {
            switch (type) {
                case "vless":
                    url = buildVlessUrl(proxy, name);
                    break;
                case "vmess":
                    url = buildVmessUrl(proxy, name);
                    break;
                case "ss":
                    url = buildSsUrl(proxy, name);
                    break;
                case "trojan":
                    url = buildTrojanUrl(proxy, name);
                    break;
                default:
                    // Unknown protocol — skip
                    return null;
            }
        } catch (Exception e) {
            // Any exception from a builder discards only this entry instead of aborting the whole
            // parse.
            return null;
        }
        // The flag is taken from the display name, not from the server host.
        String flag = FlagEmojiResolver.resolve(name);
        // Clash's "ss" is reported as "shadowsocks". No sing-box JSON is built, so the share link
        // is this node's only usable form.
        return new SubscriptionParseResult.ParsedNode(
                name, type.equals("ss") ? "shadowsocks" : type,
                server, port,
                null, // no raw sing-box JSON
                url, flag);
    }

    // ---- URI builders ----

    private static String buildVlessUrl(Map<?, ?> p, String name) {
        String uuid = stringOr(p, "uuid", "");
        String server = stringOr(p, "server", "");
        int port = intOr(p, "port", 0);
        String flow = stringOr(p, "flow", "");
        // Three spellings of the SNI key are accepted, and the first non-empty one wins.
        String sni = firstNonEmpty(
                stringOr(p, "sni", ""),
                stringOr(p, "servername", ""),
                stringOr(p, "server-name", ""));
        String fp = firstNonEmpty(
                stringOr(p, "client-fingerprint", ""),
                stringOr(p, "fingerprint", ""));
        // The network defaults to "tcp", and "tcp" is left out of the query.
        String network = stringOr(p, "network", "tcp");
        boolean tls = boolOr(p, "tls", false);

        StringBuilder sb = new StringBuilder();
        // Only the uuid and the query values are percent-encoded; server goes in as is, an IPv6
        // address in brackets.
        sb.append("vless://").append(urlEncode(uuid)).append("@").append(uriHost(server)).append(":").append(port);
        // Because encryption=none is always written first, every later parameter can begin with
        // '&'.
        sb.append("?encryption=none");
        if (!flow.isEmpty()) sb.append("&flow=").append(urlEncode(flow));
        if (tls) sb.append("&security=tls");
        if (!sni.isEmpty()) sb.append("&sni=").append(urlEncode(sni));
        if (!fp.isEmpty()) sb.append("&fp=").append(urlEncode(fp));
        if (!"tcp".equals(network)) sb.append("&type=").append(urlEncode(network));
        // The ws path and Host header are read only when the network is "ws".
        if ("ws".equals(network)) {
            Object wsOptsObj = p.get("ws-opts");
            if (wsOptsObj instanceof Map) {
                Map<?, ?> wsOpts = (Map<?, ?>) wsOptsObj;
                String path = stringOr(wsOpts, "path", "");
                if (!path.isEmpty()) sb.append("&path=").append(urlEncode(path));
                Object headersObj = wsOpts.get("headers");
                if (headersObj instanceof Map) {
                    Map<?, ?> headers = (Map<?, ?>) headersObj;
                    // The capitalised "Host" header is tried before the lowercase one.
                    String host = firstNonEmpty(stringOr(headers, "Host", ""), stringOr(headers, "host", ""));
                    if (!host.isEmpty()) sb.append("&host=").append(urlEncode(host));
                }
            }
        }
        // URLEncoder uses form encoding, so a space in the name becomes "+" in the fragment.
        sb.append("#").append(urlEncode(name));
        return sb.toString();
    }

    private static String buildVmessUrl(Map<?, ?> p, String name) {
        // A vmess link is the base64 of a JSON object with fixed keys. Port and alterId are stored
        // as strings.
        JSONObject base = new JSONObject();
        try {
            base.put("v", "2");
            base.put("ps", name);
            base.put("add", stringOr(p, "server", ""));
            base.put("port", String.valueOf(intOr(p, "port", 0)));
            base.put("id", stringOr(p, "uuid", ""));
            base.put("aid", String.valueOf(intOr(p, "alterId", 0)));
            base.put("scy", stringOr(p, "cipher", "auto"));
            base.put("net", stringOr(p, "network", "tcp"));
            base.put("type", "none");
            // The tls key holds "tls" when TLS is on and an empty string otherwise.
            base.put("tls", boolOr(p, "tls", false) ? "tls" : "");
            base.put("sni", firstNonEmpty(stringOr(p, "sni", ""), stringOr(p, "servername", "")));
            Object wsOptsObj = p.get("ws-opts");
            if (wsOptsObj instanceof Map) {
                Map<?, ?> wsOpts = (Map<?, ?>) wsOptsObj;
                // Unlike the vless builder, path and host are copied whenever ws-opts is present,
                // whatever the network.
                base.put("path", stringOr(wsOpts, "path", ""));
                Object headersObj = wsOpts.get("headers");
                if (headersObj instanceof Map) base.put("host", stringOr((Map<?, ?>) headersObj, "Host", ""));
            }
        } catch (JSONException e) {
        }
        // For example, 5 bytes encode to 8 characters with one '=' in standard base64, but to 7
        // characters here because padding is dropped.
        String b64 = base64UrlSafe(base.toString().getBytes(StandardCharsets.UTF_8));
        return "vmess://" + b64;
    }

    private static String buildSsUrl(Map<?, ?> p, String name) {
        // For example, cipher "aes-128-gcm" and password "pw" give the 14-byte body
        // "aes-128-gcm:pw", which encodes to 19 base64 characters without padding.
        String method = stringOr(p, "cipher", "");
        String password = stringOr(p, "password", "");
        String server = stringOr(p, "server", "");
        int port = intOr(p, "port", 0);
        String body = method + ":" + password;
        String b64 = base64UrlSafe(body.getBytes(StandardCharsets.UTF_8));
        return "ss://" + b64 + "@" + uriHost(server) + ":" + port + "#" + urlEncode(name);
    }

    private static String buildTrojanUrl(Map<?, ?> p, String name) {
        String password = stringOr(p, "password", "");
        String server = stringOr(p, "server", "");
        int port = intOr(p, "port", 0);
        // Only the "sni" key is read here; "servername" is not consulted for trojan.
        String sni = stringOr(p, "sni", "");
        StringBuilder sb = new StringBuilder("trojan://");
        sb.append(urlEncode(password)).append("@").append(uriHost(server)).append(":").append(port);
        // SNI is the only query parameter, so it opens the query with '?'.
        if (!sni.isEmpty()) sb.append("?sni=").append(urlEncode(sni));
        sb.append("#").append(urlEncode(name));
        return sb.toString();
    }

    // ---- Helpers ----

    private static String stringOr(Map<?, ?> m, String key, String def) {
        Object v = m.get(key);
        // Any non-null value is stringified, so a YAML number 443 becomes "443".
        return v == null ? def : String.valueOf(v);
    }
    private static int intOr(Map<?, ?> m, String key, int def) {
        Object v = m.get(key);
        if (v == null) return def;
        // Numbers are truncated, so a YAML float 443.9 gives 443.
        if (v instanceof Number) return ((Number) v).intValue();
        // A string such as "443" is parsed; any other text falls back to the default.
        try { return Integer.parseInt(String.valueOf(v)); } catch (NumberFormatException e) { return def; }
    }
    private static boolean boolOr(Map<?, ?> m, String key, boolean def) {
        Object v = m.get(key);
        if (v == null) return def;
        if (v instanceof Boolean) return (Boolean) v;
        // A non-Boolean value counts as true only if its text is "true" in any case, so a quoted
        // "1" gives false.
        return Boolean.parseBoolean(String.valueOf(v));
    }
    private static String firstNonEmpty(String... vs) {
        if (vs == null) return "";
        // Null and empty candidates are skipped, and an empty string is returned when all of them
        // are.
        for (String v : vs) if (v != null && !v.isEmpty()) return v;
        return "";
    }
    /** An IPv6 address (it contains ':') goes into a share link in brackets. */
    private static String uriHost(String server) {
        // For example, "2001:db8::1" becomes "[2001:db8::1]", while "example.com" is returned
        // unchanged.
        return server.contains(":") ? "[" + server + "]" : server;
    }
    private static String urlEncode(String s) {
        // Every Java platform must support UTF-8, so the unencoded fallback is not expected to be
        // reached.
        try { return URLEncoder.encode(s, "UTF-8"); } catch (UnsupportedEncodingException e) { return s; }
    }
    private static String base64UrlSafe(byte[] data) {
        // URL_SAFE writes '-' and '_' in place of '+' and '/'; NO_WRAP keeps the output on a
        // single line.
        return Base64.encodeToString(data,
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
