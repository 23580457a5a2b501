package com.cybetro.deepseeg.subscription.parser;

/** Top-level dispatcher that picks the right parser for a subscription payload. */
public abstract class SubscriptionParser {
    public static SubscriptionParseResult parse(String rawContent) throws SubscriptionParseException {
        if (rawContent == null) {
            throw new SubscriptionParseException("Subscription content is null");
        }
        // Each parser receives the trimmed text.
        String trimmed = rawContent.trim();
        if (trimmed.isEmpty()) {
            throw new SubscriptionParseException("Subscription content is empty");
        }

        // sing-box JSON starts with '{'
        if (trimmed.startsWith("{")) {
            // All text starting with '{' goes to sing-box, so any JSON failure ends here without
            // trying other formats.
            return SingboxJsonParser.parse(trimmed);
        }

        // Clash YAML — contains a "proxies:" or "proxy-groups:" key
        if (trimmed.contains("proxies:") || trimmed.contains("proxy-groups:")) {
            // This is a substring test anywhere in the text, so any content containing "proxies:"
            // is treated as YAML.
            return ClashYamlParser.parse(trimmed);
        }

        // V2ray Base64
        if (V2rayBase64Parser.looksLikeBase64(trimmed)) {
            return V2rayBase64Parser.parse(trimmed);
        }

        throw new SubscriptionParseException("Unknown subscription format");
    }
}
