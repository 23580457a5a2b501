package com.cybetro.deepseeg.subscription.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/** Fetches raw subscription content over HTTP/HTTPS with timeouts and a body size cap. */
public abstract class SubscriptionFetcher {
    private static final int CONNECT_TIMEOUT_MS = 5_000;
    private static final int READ_TIMEOUT_MS = 30_000;
    /**
     * 5 * 1024 * 1024 = 5,242,880.
     */
    private static final int MAX_BODY_BYTES = 5 * 1024 * 1024;
    private static final String DEFAULT_USER_AGENT = "clash-meta/1.18.0";

    /**
     * Downloads the subscription payload at {@code url} and returns its body as a UTF-8 string.
     *
     * @param rawHeadersJson optional JSON object of HTTP header name → value. When null or
     *     unparseable, only the default User-Agent is sent.
     * @throws IOException on network error, HTTP non-2xx status, or body exceeding the cap.
     */
    public static String fetch(String url, String rawHeadersJson) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setInstanceFollowRedirects(true);
            applyHeaders(conn, rawHeadersJson);

            int status = conn.getResponseCode();
            // Any status outside 200–299 fails, including a redirect that was not followed.
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " from " + url);
            }

            try (InputStream in = conn.getInputStream();
                 BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                StringBuilder sb = new StringBuilder();
                char[] buf = new char[8192];
                int total = 0;
                int n;
                while ((n = reader.read(buf)) != -1) {
                    total += n;
                    if (total > MAX_BODY_BYTES) {
                        throw new IOException("Subscription content exceeds " + MAX_BODY_BYTES + " bytes");
                    }
                    sb.append(buf, 0, n);
                }
                return sb.toString();
            }
        } finally {
            // disconnect runs on every path, including the status and size-limit errors.
            conn.disconnect();
        }
    }

    private static void applyHeaders(HttpURLConnection conn, String rawHeadersJson) {
        boolean hasUserAgent = false;
        if (rawHeadersJson != null && !rawHeadersJson.isEmpty()) {
            try {
                JSONObject json = new JSONObject(rawHeadersJson);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = json.optString(key, "");
                    // optString turns non-string values into text; empty values are not sent.
                    if (value.isEmpty()) continue;
                    conn.setRequestProperty(key, value);
                    // The check ignores case, so a supplied user-agent in any casing suppresses
                    // the default.
                    if ("user-agent".equalsIgnoreCase(key)) hasUserAgent = true;
                }
            } catch (JSONException e) {
                // ignore malformed header JSON
            }
        }
        if (!hasUserAgent) {
            conn.setRequestProperty("User-Agent", DEFAULT_USER_AGENT);
        }
        // Accept is set last and overrides any Accept given in the supplied headers.
        conn.setRequestProperty("Accept", "*/*");
    }
}
