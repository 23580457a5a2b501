/*
 * Small stand-in for the libbox proxy library, written for this project from its callers.
 * Decodes one share link (vmess, vless, trojan, ss, hysteria2/hy2) into a sing-box config holding
 * that node's outbound, and creates BoxService instances.
 */
package io.nekohasekai.libbox;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike the real libbox, whose decodeProfileContent reads the library's own encoded profile
 * format, this class parses a single proxy share link and builds a config holding just that one
 * outbound.
 */
public final class Libbox {

    private Libbox() {
    }

    /**
     * Returns the service without reading the config at all; the real newService parses the config
     * first and throws when it is invalid.
     */
    public static BoxService newService(String configContent, PlatformInterface platform) {
        return new BoxService(configContent, platform);
    }

    /** Decodes one UTF-8 share link into {"outbounds":[outbound]}; throws when it can't. */
    public static ProfileContent decodeProfileContent(byte[] content) throws Exception {
        String link = content == null ? "" : new String(content, StandardCharsets.UTF_8).trim();
        int sep = link.indexOf("://");
        if (sep <= 0) throw new IllegalArgumentException("not a share link: " + link);
        String scheme = link.substring(0, sep).toLowerCase(Locale.ROOT);
        String body = link.substring(sep + 3);
        JSONObject outbound;
        switch (scheme) {
            case "vmess": outbound = vmess(body); break;
            case "vless": outbound = vless(new Link(body)); break;
            case "trojan": outbound = trojan(new Link(body)); break;
            case "ss": outbound = shadowsocks(body); break;
            case "hysteria2": case "hy2": outbound = hysteria2(new Link(body)); break;
            default: throw new IllegalArgumentException("unsupported scheme: " + scheme);
        }
        JSONObject root = new JSONObject().put("outbounds", new JSONArray().put(outbound));
        // Only the config is set here; the real ProfileContent also carries other fields, such as
        // the profile's name and type.
        return new ProfileContent(root.toString());
    }

    private static JSONObject vmess(String body) throws JSONException {
        int hash = body.indexOf('#');
        String fragment = hash >= 0 ? body.substring(hash + 1) : "";
        if (hash >= 0) body = body.substring(0, hash);
        String text = new String(base64(body), StandardCharsets.UTF_8).trim();
        JSONObject v;
        try {
            v = new JSONObject(text);
        } catch (JSONException e) {
            throw new IllegalArgumentException("vmess body is not a JSON object");
        }
        String server = v.optString("add").trim();
        if (server.isEmpty()) throw new IllegalArgumentException("vmess link has no server address");
        int port = port(v.optString("port").trim());
        String uuid = v.optString("id").trim();
        if (uuid.isEmpty()) throw new IllegalArgumentException("vmess link has no uuid");
        String name = v.optString("ps");
        if (name.isEmpty()) name = fragment.isEmpty() ? server + ":" + port : urlDecode(fragment, true);
        String security = v.optString("scy");
        JSONObject out = node("vmess", name, server, port)
                .put("uuid", uuid)
                .put("alter_id", v.optInt("aid", 0))
                .put("security", security.isEmpty() ? "auto" : security);
        String host = v.optString("host");
        if ("tls".equals(v.optString("tls"))) {
            String sni = first(v.optString("sni"), host, server);
            out.put("tls", new JSONObject().put("enabled", true).put("server_name", sni));
        }
        putTransport(out, v.optString("net"), host, v.optString("path"), v.optString("path"));
        return out;
    }

    private static JSONObject vless(Link l) throws JSONException {
        if (l.user.isEmpty()) throw new IllegalArgumentException("vless link has no uuid");
        JSONObject out = node("vless", l.name, l.host, l.port).put("uuid", l.user);
        if (!l.q("flow").isEmpty()) out.put("flow", l.q("flow"));
        String security = l.q("security");
        if (security.equals("tls") || security.equals("reality")) {
            JSONObject tls = tls(l);
            if (security.equals("reality")) {
                JSONObject reality = new JSONObject().put("enabled", true).put("public_key", l.q("pbk"));
                if (!l.q("sid").isEmpty()) reality.put("short_id", l.q("sid"));
                tls.put("reality", reality);
            }
            out.put("tls", tls);
        }
        putTransport(out, l.q("type"), l.q("host"), l.q("path"), first(l.q("serviceName"), l.q("path")));
        return out;
    }

    private static JSONObject trojan(Link l) throws JSONException {
        if (l.user.isEmpty()) throw new IllegalArgumentException("trojan link has no password");
        JSONObject out = node("trojan", l.name, l.host, l.port).put("password", l.user).put("tls", tls(l));
        putTransport(out, l.q("type"), l.q("host"), l.q("path"), first(l.q("serviceName"), l.q("path")));
        return out;
    }

    private static JSONObject hysteria2(Link l) throws JSONException {
        if (l.user.isEmpty()) throw new IllegalArgumentException("hysteria2 link has no password");
        JSONObject out = node("hysteria2", l.name, l.host, l.port).put("password", l.user).put("tls", tls(l));
        if (!l.q("obfs").isEmpty()) {
            out.put("obfs", new JSONObject().put("type", l.q("obfs")).put("password", l.q("obfs-password")));
        }
        return out;
    }

    /** SIP002 (base64 or plain userinfo) and the older fully base64-encoded form. */
    private static JSONObject shadowsocks(String body) throws JSONException {
        String beforeHash = body.split("#", 2)[0];
        if (!beforeHash.contains("@")) {
            // Legacy form: ss://BASE64(method:password@host:port)#name
            String rest = body.substring(beforeHash.length());
            String main = beforeHash.split("\\?", 2)[0];
            body = new String(base64(main), StandardCharsets.UTF_8) + beforeHash.substring(main.length()) + rest;
        }
        Link l = new Link(body);
        String info = l.user.contains(":") ? l.user : new String(base64(l.user), StandardCharsets.UTF_8);
        int colon = info.indexOf(':');
        if (colon <= 0) throw new IllegalArgumentException("ss link has no method:password");
        String password = info.substring(colon + 1);
        if (password.isEmpty()) throw new IllegalArgumentException("ss link has no password");
        return node("shadowsocks", l.name, l.host, l.port)
                .put("method", info.substring(0, colon))
                .put("password", password);
    }

    private static JSONObject node(String type, String tag, String server, int port) throws JSONException {
        return new JSONObject().put("type", type).put("tag", tag).put("server", server).put("server_port", port);
    }

    private static JSONObject tls(Link l) throws JSONException {
        JSONObject tls = new JSONObject().put("enabled", true)
                .put("server_name", first(l.q("sni"), l.q("peer"), l.q("host"), l.host));
        if ("1".equals(l.q("allowInsecure")) || "1".equals(l.q("insecure"))) tls.put("insecure", true);
        if (!l.q("fp").isEmpty()) {
            tls.put("utls", new JSONObject().put("enabled", true).put("fingerprint", l.q("fp")));
        }
        return tls;
    }

    private static void putTransport(JSONObject out, String net, String host, String path, String service)
            throws JSONException {
        JSONObject t = new JSONObject();
        if ("ws".equals(net)) {
            t.put("type", "ws");
            if (!path.isEmpty()) t.put("path", path);
            if (!host.isEmpty()) t.put("headers", new JSONObject().put("Host", host));
        } else if ("grpc".equals(net)) {
            t.put("type", "grpc");
            if (!service.isEmpty()) t.put("service_name", service);
        } else {
            return;
        }
        out.put("transport", t);
    }

    /** Splits user@host:port/?query#name by hand, so characters java.net.URI rejects still work. */
    private static final class Link {
        final String user, host, name;
        final int port;
        final Map<String, String> query = new HashMap<>();

        Link(String s) {
            int hash = s.indexOf('#');
            String fragment = hash >= 0 ? s.substring(hash + 1) : "";
            if (hash >= 0) s = s.substring(0, hash);
            int qm = s.indexOf('?');
            if (qm >= 0) {
                for (String pair : s.substring(qm + 1).split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String key = eq >= 0 ? pair.substring(0, eq) : pair;
                    query.put(urlDecode(key, true), eq >= 0 ? urlDecode(pair.substring(eq + 1), true) : "");
                }
                s = s.substring(0, qm);
            }
            int at = s.lastIndexOf('@');
            user = at >= 0 ? urlDecode(s.substring(0, at), false) : "";
            String hostPort = s.substring(at + 1);
            int slash = hostPort.indexOf('/');
            if (slash >= 0) hostPort = hostPort.substring(0, slash);
            String portText;
            if (hostPort.startsWith("[")) {
                int close = hostPort.indexOf(']');
                if (close < 0) throw new IllegalArgumentException("unterminated IPv6 address: " + hostPort);
                host = hostPort.substring(1, close);
                portText = hostPort.substring(close + 1).startsWith(":") ? hostPort.substring(close + 2) : "";
            } else {
                int colon = hostPort.lastIndexOf(':');
                host = colon >= 0 ? hostPort.substring(0, colon) : hostPort;
                portText = colon >= 0 ? hostPort.substring(colon + 1) : "";
            }
            if (host.isEmpty()) throw new IllegalArgumentException("link has no host");
            if (portText.isEmpty()) throw new IllegalArgumentException("link has no port");
            port = port(portText);
            String where = host.contains(":") ? "[" + host + "]" : host;
            name = fragment.isEmpty() ? where + ":" + port : urlDecode(fragment, true);
        }

        String q(String key) {
            String v = query.get(key);
            return v == null ? "" : v;
        }
    }

    private static int port(String text) {
        int p;
        try {
            p = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("invalid port: " + text);
        }
        if (p < 1 || p > 65535) throw new IllegalArgumentException("port out of range: " + p);
        return p;
    }

    /** Base64 in either alphabet, padding optional, whitespace ignored. */
    private static byte[] base64(String text) {
        String s = text.replaceAll("\\s", "").replace('-', '+').replace('_', '/').replaceAll("=+$", "");
        if (s.length() % 4 == 2) s += "==";
        else if (s.length() % 4 == 3) s += "=";
        try {
            if (s.isEmpty()) throw new IllegalArgumentException("empty");
            return Base64.getDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("invalid base64: " + e.getMessage());
        }
    }

    /** Percent-decodes as UTF-8; '+' means space only when plusIsSpace. Malformed text is kept. */
    private static String urlDecode(String s, boolean plusIsSpace) {
        try {
            return URLDecoder.decode(plusIsSpace ? s : s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String first(String... values) {
        for (String v : values) if (v != null && !v.isEmpty()) return v;
        return "";
    }
}
