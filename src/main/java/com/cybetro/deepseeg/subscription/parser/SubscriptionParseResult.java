package com.cybetro.deepseeg.subscription.parser;

import java.util.Collections;
import java.util.List;

/** Result of parsing a subscription payload: the detected format and the parsed nodes. */
public final class SubscriptionParseResult {
    public final String detectedType;
    public final List<ParsedNode> nodes;

    public SubscriptionParseResult(String detectedType, List<ParsedNode> nodes) {
        this.detectedType = detectedType;
        // A null list becomes empty. Otherwise the list is wrapped read-only, not copied, so the
        // caller should not keep changing it.
        this.nodes = nodes == null ? Collections.emptyList() : Collections.unmodifiableList(nodes);
    }

    /** A single parsed node. */
    public static final class ParsedNode {
        public final String name;
        public final String protocol;
        public final String serverHost;
        public final int serverPort;
        /**
         * For Clash entries this is null and sourceUrl is set; for sing-box entries it is the
         * reverse.
         */
        public final String rawOutboundJson; // sing-box JSON representation
        public final String sourceUrl;       // canonical share link (vless://, vmess://, etc.)
        public final String flagEmoji;       // nullable; e.g. "🇯🇵"

        public ParsedNode(String name, String protocol, String serverHost, int serverPort,
                          String rawOutboundJson, String sourceUrl, String flagEmoji) {
            this.name = name;
            this.protocol = protocol;
            this.serverHost = serverHost;
            this.serverPort = serverPort;
            this.rawOutboundJson = rawOutboundJson;
            this.sourceUrl = sourceUrl;
            this.flagEmoji = flagEmoji;
        }
    }
}
