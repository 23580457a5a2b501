package com.cybetro.deepseeg.subscription.parser;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decode the v2ray subscription flavor: the body is base64 of one URL-per-line.
 * Each line is sniffed only enough to expose a name (the URL fragment or the
 * vmess {@code ps} field if present, otherwise "unnamed"), scheme, host and port.
 * The raw URL is kept as the node's source URL.
 */
public abstract class V2rayBase64Parser {

    private static final Set<String> SUPPORTED_SCHEMES = new HashSet<>(Arrays.asList(
            "vmess", "vless", "trojan", "ss", "shadowsocks", "hysteria2", "hy2", "tuic", "ssr"
    ));

    /** Looks like base64 and decodes to text containing at least one supported scheme URL. */
    public static boolean looksLikeBase64(String body) {
        // Whitespace, including line wraps inside the base64, is ignored for the shape checks.
        // Anything under 16 characters after stripping is rejected without decoding.
        String trimmed = body.replaceAll("\\s+", "");
        if (trimmed.length() < 16) return false;
        // Accepts characters from both the standard and the URL-safe alphabet, plus '=' padding.
        if (!trimmed.matches("^[A-Za-z0-9+/=_-]+$")) return false;
        // Decode the whole body and look for "<scheme>://" of any supported scheme.
        try {
            // Passes the unstripped body because decodeBase64ToText strips whitespace itself. A
            // decode failure means "not this format", not an error.
            String decoded = decodeBase64ToText(body);
            for (String s : SUPPORTED_SCHEMES) {
                if (decoded.contains(s + "://")) return true;
            }
            return false;
        } catch (SubscriptionParseException e) {
            return false;
        }
    }

    public static SubscriptionParseResult parse(String rawBody) throws SubscriptionParseException {
        String decoded = decodeBase64ToText(rawBody);
        // Splits on both LF and CRLF line endings.
        String[] lines = decoded.split("\\r?\\n");
        List<SubscriptionParseResult.ParsedNode> nodes = new ArrayList<>();
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.isEmpty()) continue;
            ParsedHead head = peekHead(trimmed);
            if (head == null) continue;
            String flag = FlagEmojiResolver.resolve(head.name);
            // rawOutboundJson is always null here. The trimmed URL line is the only connection
            // data kept for the node.
            nodes.add(new SubscriptionParseResult.ParsedNode(
                    head.name, head.scheme, head.host, head.port,
                    /* rawOutboundJson = */ null,
                    trimmed,
                    flag));
        }
        // A decodable body with no usable lines is rejected, so a successful result never has an
        // empty node list.
        if (nodes.isEmpty()) {
            throw new SubscriptionParseException("v2ray base64 decoded but no valid URLs found");
        }
        return new SubscriptionParseResult("v2ray", nodes);
    }

    private static String decodeBase64ToText(String body) throws SubscriptionParseException {
        String stripped = body.replaceAll("\\s+", "");
        try {
            // Decodes both the standard and the URL-safe alphabet ('+' '/' are mapped to '-' '_'),
            // and trailing padding is optional.
            byte[] bytes = Base64.decode(stripped.replace('+', '-').replace('/', '_'), Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new SubscriptionParseException("Failed base64 decode: " + e.getMessage(), e);
        }
    }

    private static final class ParsedHead {
        final String name;
        final String scheme;
        final String host;
        final int port;

        ParsedHead(String name, String scheme, String host, int port) {
            this.name = name;
            this.scheme = scheme;
            this.host = host;
            this.port = port;
        }
    }

    private static ParsedHead peekHead(String line) {
        int schemeEnd = line.indexOf("://");
        // "<= 0" rejects both a line with no "://" and one with an empty scheme, such as
        // "://host".
        if (schemeEnd <= 0) return null;
        String scheme = line.substring(0, schemeEnd).toLowerCase();
        if (!SUPPORTED_SCHEMES.contains(scheme)) return null;

        String name;
        int fragIdx = line.indexOf('#');
        // A '#' at index 0 or as the last character yields "unnamed". The fragment is
        // percent-decoded, so "a%20b" becomes "a b", and '+' also becomes a space.
        if (fragIdx > 0 && fragIdx + 1 < line.length()) {
            String frag = line.substring(fragIdx + 1);
            try {
                name = URLDecoder.decode(frag, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                name = frag;
            }
        } else {
            name = "unnamed";
        }

        String host = "";
        int port = 0;
        // vmess:// carries base64-encoded JSON after the scheme, so read the
        // {@code add} / {@code port} / {@code ps} fields from it instead of
        // going through java.net.URI.
        try {
            if ("vmess".equals(scheme)) {
                int bodyStart = schemeEnd + 3;
                String body = line.substring(bodyStart);
                int queryIdx = body.indexOf('?');
                int bodyFragIdx = body.indexOf('#');
                int cut = (queryIdx > 0 && (bodyFragIdx < 0 || queryIdx < bodyFragIdx)) ? queryIdx
                        : (bodyFragIdx > 0 ? bodyFragIdx : -1);
                String b64 = cut > 0 ? body.substring(0, cut) : body;
                byte[] decoded = Base64.decode(b64.replace('+', '-').replace('/', '_'), Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
                JSONObject json = new JSONObject(new String(decoded, StandardCharsets.UTF_8));
                // A missing "add" gives "" and a missing "port" gives 0.
                host = json.optString("add", "");
                port = json.optInt("port", 0);
                // When "ps" is present it replaces the fragment name, even if its value is empty.
                if (json.has("ps")) name = json.optString("ps", name);
            } else {
                URI uri = new URI(line);
                host = uri.getHost() == null ? "" : uri.getHost();
                port = uri.getPort();
            }
        } catch (URISyntaxException | JSONException | IllegalArgumentException e) {
            // Leave host = "" / port = 0.
        }
        // URI.getPort() returns -1 when the URL has no port. Any non-positive port is stored as 0,
        // the same as after a failed parse.
        return new ParsedHead(name, scheme, host, port > 0 ? port : 0);
    }
}
