/*
 * Builds sing-box configuration JSON around one node outbound supplied by the caller.
 * buildFinalConfig tags the node "proxy", then either hands it to buildProxyOnlyConfig for TG_ONLY
 * or builds a TUN config. In that config the DNS server, the outbound list and the route all refer
 * back to that tag. RULE differs from GLOBAL only by the extra geoip route entry. The caller's
 * nodeJson is changed in place by the tag write.
 */
package com.cybetro.deepseeg.vpn;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * sing-box JSON 配置生成器：支持 GLOBAL / RULE / TG_ONLY 三种 VPN 模式。
 *
 * <p>本类只做配置骨架拼装，节点出站 JSON 由调用方提供。
 */
public abstract class SingBoxConfig {

    public enum VpnMode { GLOBAL, RULE, TG_ONLY }

    /**
     * 构造完整的 sing-box 配置 JSON。
     *
     * @param nodeJson     节点出站的 JSON 对象
     * @param mode         VPN 模式（global / rule / tg_only），null 按 GLOBAL 处理
     * @param geoipCnPath  rule 模式需要的 geoip-cn.db 路径；为空时使用 "geoip-cn.db"
     * @return sing-box 配置 JSONObject，可直接 toString() 喂给 libbox
     */
    public static JSONObject buildFinalConfig(JSONObject nodeJson, VpnMode mode, String geoipCnPath)
            throws JSONException {
        if (mode == null) mode = VpnMode.GLOBAL;
        // Set before the TG_ONLY branch so both config shapes get it. The remote-doh detour and
        // the route final both name "proxy", so the node must carry exactly this tag.
        nodeJson.put("tag", "proxy");

        if (mode == VpnMode.TG_ONLY) {
            return buildProxyOnlyConfig(nodeJson);
        }

        JSONObject root = new JSONObject();

        // log
        JSONObject log = new JSONObject();
        log.put("level", "warn");
        log.put("output", "stderr.log");
        log.put("timestamp", true);
        root.put("log", log);

        // dns — fakeip + remote over the proxy
        JSONObject dns = new JSONObject();
        JSONArray servers = new JSONArray();
        // This resolver's queries leave through the proxy outbound, so name resolution depends on
        // the node being reachable.
        servers.put(new JSONObject()
                .put("tag", "remote-doh")
                .put("address", "https://1.1.1.1/dns-query")
                .put("detour", "proxy"));
        servers.put(new JSONObject()
                .put("tag", "fakeip-dns")
                .put("address", "fakeip"));
        dns.put("servers", servers);

        JSONObject fakeip = new JSONObject();
        fakeip.put("enabled", true);
        fakeip.put("inet4_range", "198.18.0.0/15");
        dns.put("fakeip", fakeip);
        dns.put("strategy", "ipv4_only");
        // final picks remote-doh for any query that no DNS rule claims, and this section defines
        // no DNS rules.
        dns.put("final", "remote-doh");
        root.put("dns", dns);

        // inbounds — TUN
        JSONArray inbounds = new JSONArray();
        JSONObject tun = new JSONObject();
        tun.put("type", "tun");
        tun.put("tag", "tun-in");
        tun.put("interface_name", "deepseeg-tun");
        tun.put("inet4_address", "172.19.0.1/30");
        tun.put("auto_route", true);
        tun.put("strict_route", true);
        tun.put("stack", "system");
        tun.put("sniff", true);
        inbounds.put(tun);
        root.put("inbounds", inbounds);

        // outbounds
        JSONArray outbounds = new JSONArray();
        outbounds.put(nodeJson);
        outbounds.put(new JSONObject().put("type", "direct").put("tag", "direct"));
        outbounds.put(new JSONObject().put("type", "block").put("tag", "block"));
        outbounds.put(new JSONObject().put("type", "dns").put("tag", "dns-out"));
        root.put("outbounds", outbounds);

        // route
        JSONObject route = new JSONObject();
        route.put("auto_detect_interface", true);
        JSONArray rules = new JSONArray();
        // Rules are listed in order: DNS traffic goes to dns-out first, then private destinations
        // go direct, and anything unmatched falls to final, the proxy.
        rules.put(new JSONObject().put("protocol", "dns").put("outbound", "dns-out"));
        rules.put(new JSONObject().put("ip_is_private", true).put("outbound", "direct"));

        // Example: RULE adds a third rule that sends geoip cn destinations direct. GLOBAL keeps
        // only the two rules above and sends all other traffic to the proxy.
        if (mode == VpnMode.RULE) {
            // 未传路径时使用相对路径 geoip-cn.db，不自动下载
            JSONObject geoip = new JSONObject();
            geoip.put("path", (geoipCnPath == null || geoipCnPath.length() == 0) ? "geoip-cn.db" : geoipCnPath);
            geoip.put("download_url", "");
            route.put("geoip", geoip);
            rules.put(new JSONObject().put("geoip", "cn").put("outbound", "direct"));
        }

        route.put("rules", rules);
        route.put("final", "proxy");
        root.put("route", route);

        return root;
    }

    /** 重载：先写入 nodeTag，随后由主方法统一改为 "proxy"。 */
    public static JSONObject buildFinalConfig(JSONObject nodeJson, String nodeTag, VpnMode mode, String geoipCnPath)
            throws JSONException {
        nodeJson.put("tag", nodeTag);
        return buildFinalConfig(nodeJson, mode, geoipCnPath);
    }

    /** 仅生成本地 mixed inbound（127.0.0.1:2080）的代理配置，用于 TG_ONLY 模式。 */
    public static JSONObject buildProxyOnlyConfig(JSONObject nodeJson) throws JSONException {
        return buildProxyOnlyConfig(nodeJson, 2080);
    }

    /**
     * Called directly, nodeJson must already be tagged "proxy", since route final points at that
     * tag; buildFinalConfig ensures this for TG_ONLY.
     */
    public static JSONObject buildProxyOnlyConfig(JSONObject nodeJson, int port) throws JSONException {
        JSONObject root = new JSONObject();
        // Unlike the TUN config, the log sets no output file, and there is no dns section and no
        // rule list. Every connection entering the mixed inbound therefore goes to the proxy.
        root.put("log", new JSONObject().put("level", "warn").put("timestamp", true));

        JSONArray inbounds = new JSONArray();
        inbounds.put(new JSONObject()
                .put("type", "mixed")
                .put("tag", "mixed-in")
                .put("listen", "127.0.0.1")
                .put("listen_port", port)
                .put("sniff", true));
        root.put("inbounds", inbounds);

        JSONArray outbounds = new JSONArray();
        outbounds.put(nodeJson);
        outbounds.put(new JSONObject().put("type", "direct").put("tag", "direct"));
        root.put("outbounds", outbounds);

        root.put("route", new JSONObject().put("final", "proxy"));
        return root;
    }
}
