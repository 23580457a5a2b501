/*
 * Picks a base URL for subscription downloads. It prefers a fresh cached choice, then a live
 * lookup, then an older cache, then a configured or built-in base. The live lookup tries each
 * bootstrap base in turn and GETs its entries list as JSON. It keeps entries that are healthy, not
 * disabled and tg_reachable, and races HEAD probes on up to five threads to pick the one with the
 * lowest latency. A process-wide map of penalty deadlines, shared by the lookup and the probes,
 * skips or demotes failing bases for 60 seconds. The choice and its expiry, derived from the
 * response's TTL, are stored in private SharedPreferences. Calls do blocking network I/O, so they
 * belong off the main thread.
 */
package com.cybetro.deepseeg.subscription.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resolves a usable freetizi subscription entry at runtime.
 * <p>
 * Strategy:
 * <ol>
 *   <li>GET {@code /api/v1/entries} from the baked-in bootstrap hosts.</li>
 *   <li>Skip entries that are unhealthy, disabled or TG-blocked; prefer entries that are not temporarily penalized.</li>
 *   <li>Quickly HEAD the entry's {@code /api/v1/entries} endpoint to pick a fast and reachable one.</li>
 *   <li>Cache the selected entry + TTL in SharedPreferences.</li>
 *   <li>If every online lookup fails, fall back to a not too old cache, then to the baked default URL.</li>
 * </ol>
 */
public abstract class TiziEntryResolver {

    /**
     * Measured from the cached expiry, not from when the value was written: the cache stays usable
     * as a fallback until 30 days after it expired.
     */
    private static final long STALE_CACHE_MAX_AGE_MS = TimeUnit.DAYS.toMillis(30);
    private static final long FAILURE_PENALTY_MS = TimeUnit.SECONDS.toMillis(60);

    /**
     * Keys are base URLs after slash trimming, and values are epoch milliseconds until which the
     * base counts as failing. The map is concurrent because probes write to it from pool threads.
     * Only clearPenalty removes keys; an expired deadline stays stored but reads as inactive.
     */
    private static final ConcurrentHashMap<String, Long> PENALTY_UNTIL = new ConcurrentHashMap<>();

    /**
     * One item of the entries array. The healthy and tg_reachable flags default to false, so an
     * item that lacks either one is never eligible.
     */
    private static final class Entry {
        String id;
        String subBase;
        int weight;
        boolean healthy;
        boolean disabled;
        boolean tgReachable;
    }

    /**
     * A failed probe has ok false and latencyMs Long.MAX_VALUE, so it can never win on latency.
     */
    private static final class ProbeResult {
        final Entry entry;
        final boolean ok;
        final long latencyMs;

        ProbeResult(Entry entry, boolean ok, long latencyMs) {
            this.entry = entry;
            this.ok = ok;
            this.latencyMs = latencyMs;
        }
    }

    /**
     * rawJson is the full entries response, kept only for the cache.
     */
    private static final class ResolveResult {
        final String id;
        final String subBase;
        final long expiresAtMs;
        final String rawJson;

        ResolveResult(String id, String subBase, long expiresAtMs, String rawJson) {
            this.id = id;
            this.subBase = subBase;
            this.expiresAtMs = expiresAtMs;
            this.rawJson = rawJson;
        }
    }

    /**
     * The resolved base gets a singbox path segment; a base b/ becomes b/singbox.
     */
    public static String resolveDefaultSubscriptionUrl(Context context) {
        return appendPath(resolveSubBase(context), "singbox");
    }

    public static String resolveSubBase(Context context) {
        Context app = context.getApplicationContext();
        long now = System.currentTimeMillis();
        SharedPreferences prefs = prefs(app);

        String cachedSubBase = prefs.getString("selected_sub_base", null);
        long cachedExpiresAt = prefs.getLong("expires_at_ms", 0L);
        // The cache counts as fresh only while its expiry lies strictly in the future. A missing
        // expiry reads as 0 and never qualifies.
        if (!TextUtils.isEmpty(cachedSubBase) && cachedExpiresAt > now) {
            Log.i("DeepseegTiziEntries", "use fresh cached tizi entry: " + cachedSubBase);
            return cachedSubBase;
        }

        // Runs only when the cache is missing or expired. On success every cache key is
        // overwritten.
        ResolveResult online = fetchOnline(app, now);
        if (online != null && !TextUtils.isEmpty(online.subBase)) {
            saveCache(prefs, online, now);
            Log.i("DeepseegTiziEntries", "selected online tizi entry " + online.id + " -> " + online.subBase);
            return online.subBase;
        }

        // Stale fallback: an entry that expired 10 days ago gives now minus expiry of 10 days,
        // which is within 30, so it is used; after 31 days it is rejected.
        if (!TextUtils.isEmpty(cachedSubBase) && (now - cachedExpiresAt) <= STALE_CACHE_MAX_AGE_MS) {
            Log.i("DeepseegTiziEntries", "use stale cached tizi entry: " + cachedSubBase);
            return cachedSubBase;
        }

        String[] bases = bakedEntryBases();
        // The array is empty only when the configured list contains no usable base, for example a
        // property set to a lone comma. In that case the built-in base is used.
        String fallbackSubBase = bases.length > 0 ? bases[0] : "https://sub.freetizi.cc.cd";
        Log.i("DeepseegTiziEntries", "fallback to baked tizi entry: " + fallbackSubBase);
        return fallbackSubBase;
    }

    /**
     * Tries bootstrap bases in order, and the first one that yields a selectable entry wins. A
     * missing or empty entries array moves on without a penalty. An exception penalizes that
     * bootstrap base. A base that returns entries has its penalty cleared even when none of its
     * entries is selected.
     */
    private static ResolveResult fetchOnline(Context context, long nowMs) {
        for (String bootstrapBase : bakedEntryBases()) {
            if (isPenalized(bootstrapBase, nowMs)) {
                continue;
            }
            try {
                String entriesUrl = appendPath(bootstrapBase, "api/v1/entries");
                JSONObject root = getJson(entriesUrl);
                JSONArray entriesJson = root.optJSONArray("entries");
                if (entriesJson == null || entriesJson.length() == 0) {
                    continue;
                }
                clearPenalty(bootstrapBase);

                List<Entry> entries = parseEntries(entriesJson);
                Entry selected = selectBestEntry(entries, nowMs);
                if (selected == null) {
                    continue;
                }

                // The TTL defaults to 60 seconds and is clamped to at least 10. A ttl of 5 gives
                // an expiry of now plus 10000 ms, and 300 gives now plus 300000 ms. The 1000L
                // keeps the product in long arithmetic.
                int ttlSeconds = Math.max(10, root.optInt("ttl", 60));
                long expiresAt = nowMs + ttlSeconds * 1000L;
                return new ResolveResult(selected.id, selected.subBase, expiresAt, root.toString());
            } catch (Throwable t) {
                penalize(bootstrapBase);
                Log.w("DeepseegTiziEntries", "fetch entries failed from " + bootstrapBase + ": " + t.getMessage());
            }
        }
        return null;
    }

    /**
     * Skips non-object items and items without a sub_base. A missing id becomes entry- followed by
     * the item's index.
     */
    private static List<Entry> parseEntries(JSONArray entriesJson) {
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < entriesJson.length(); i++) {
            JSONObject item = entriesJson.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String subBase = trimTrailingSlash(item.optString("sub_base", ""));
            if (TextUtils.isEmpty(subBase)) {
                continue;
            }
            Entry entry = new Entry();
            entry.id = item.optString("id", "entry-" + i);
            entry.subBase = subBase;
            entry.weight = item.optInt("weight", 0);
            entry.healthy = item.optBoolean("healthy", false);
            entry.disabled = item.optBoolean("disabled", false);
            entry.tgReachable = item.optBoolean("tg_reachable", false);
            entries.add(entry);
        }
        // Highest weight first.
        Collections.sort(entries, new Comparator<Entry>() {
            @Override
            public int compare(Entry a, Entry b) {
                return b.weight - a.weight;
            }
        });
        return entries;
    }

    /**
     * Candidates are the eligible entries that carry no penalty, or every eligible entry when all
     * of them are penalized. Only candidates are probed. If no probe succeeds, the first
     * candidate, which has the highest weight, is returned.
     */
    private static Entry selectBestEntry(List<Entry> entries, long nowMs) {
        List<Entry> eligible = new ArrayList<>();
        List<Entry> healthyUnpenalized = new ArrayList<>();
        for (Entry entry : entries) {
            if (!entry.healthy || entry.disabled || !entry.tgReachable) {
                continue;
            }
            eligible.add(entry);
            if (!isPenalized(entry.subBase, nowMs)) {
                healthyUnpenalized.add(entry);
            }
        }
        if (eligible.isEmpty()) {
            return null;
        }

        // Eligible A with weight 10 and a penalty, plus B with weight 5, gives candidates [B]. If
        // both are penalized, the candidates are [A, B].
        List<Entry> candidates = healthyUnpenalized.isEmpty() ? eligible : healthyUnpenalized;
        ProbeResult fastest = probeFastest(candidates);
        if (fastest != null) {
            return fastest.entry;
        }
        return candidates.get(0);
    }

    private static ProbeResult probeFastest(List<Entry> entries) {
        // At least one thread, because selectBestEntry has already returned on an empty list.
        // Beyond five candidates, the extra probes queue behind the first ones.
        ExecutorService pool = Executors.newFixedThreadPool(Math.min(5, entries.size()));
        List<Future<ProbeResult>> futures = new ArrayList<>();
        for (Entry entry : entries) {
            futures.add(pool.submit(new Callable<ProbeResult>() {
                @Override
                public ProbeResult call() {
                    return headProbe(entry);
                }
            }));
        }
        pool.shutdown();

        ProbeResult best = null;
        // Each future gets up to 1750 ms, counted from its own get call, and the futures are
        // waited on one after another. A probe that was queued behind others can run out of time
        // here and then counts as failed.
        long waitMs = timeoutMs() + 250L;
        for (Future<ProbeResult> future : futures) {
            try {
                ProbeResult result = future.get(waitMs, TimeUnit.MILLISECONDS);
                if (result == null || !result.ok) {
                    continue;
                }
                // Strict less-than keeps the earlier, higher-weight entry when latencies tie.
                if (best == null || result.latencyMs < best.latencyMs) {
                    best = result;
                }
            } catch (Throwable ignored) {
                // Treat timeout/error as probe failure; try to stop remaining in-flight work below.
            }
        }
        // Interrupts probes that are still running; their results are discarded.
        pool.shutdownNow();
        return best;
    }

    /**
     * Sends a HEAD request to the candidate's entries path, and the latency includes connecting.
     * Any HTTP response clears the penalty, but only 2xx and 3xx codes count as ok, so a 404 gives
     * a failed probe with no penalty. Exceptions add a penalty.
     */
    private static ProbeResult headProbe(Entry entry) {
        long start = System.currentTimeMillis();
        HttpURLConnection connection = null;
        try {
            URL url = new URL(appendPath(entry.subBase, "api/v1/entries"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout((int) timeoutMs());
            connection.setReadTimeout((int) timeoutMs());
            connection.setRequestProperty("User-Agent", "DeepSeeg-Android/0.3");
            int code = connection.getResponseCode();
            boolean ok = code >= 200 && code < 400;
            clearPenalty(entry.subBase);
            return new ProbeResult(entry, ok, System.currentTimeMillis() - start);
        } catch (Throwable t) {
            penalize(entry.subBase);
            return new ProbeResult(entry, false, Long.MAX_VALUE);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Accepts only 2xx responses, following redirects first, and throws when the body is not a
     * JSON object. fetchOnline turns any of these throws into a penalty.
     */
    private static JSONObject getJson(String url) throws IOException, JSONException {
        HttpURLConnection connection = null;
        try {
            URL parsedUrl = new URL(url);
            connection = (HttpURLConnection) parsedUrl.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout((int) timeoutMs());
            connection.setReadTimeout((int) timeoutMs());
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "DeepSeeg-Android/0.3");
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            String body = readAll(connection.getInputStream());
            return new JSONObject(body);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Decodes the body as UTF-8 in 4096-char chunks and closes the reader, even on failure.
     */
    private static String readAll(InputStream inputStream) throws IOException {
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        try {
            char[] buffer = new char[4096];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                builder.append(buffer, 0, read);
            }
        } finally {
            reader.close();
        }
        return builder.toString();
    }

    /**
     * Reads a comma-separated system property, defaulting to the built-in base. Each part is
     * trimmed of spaces and trailing slashes, and duplicates are dropped with the first occurrence
     * kept, so a/, a ,b gives [a, b].
     */
    private static String[] bakedEntryBases() {
        String configured = System.getProperty("deepseeg.tizi.entry_bases", "https://sub.freetizi.cc.cd");
        if (TextUtils.isEmpty(configured)) {
            configured = "https://sub.freetizi.cc.cd";
        }
        String[] parts = configured.split(",");
        List<String> bases = new ArrayList<>();
        for (String part : parts) {
            String base = trimTrailingSlash(part == null ? "" : part.trim());
            if (!TextUtils.isEmpty(base) && !bases.contains(base)) {
                bases.add(base);
            }
        }
        return bases.toArray(new String[0]);
    }

    /**
     * apply writes asynchronously. Only the sub base and the expiry are read back in this class;
     * the id, raw JSON and success time are stored alongside them.
     */
    private static void saveCache(SharedPreferences prefs, ResolveResult result, long nowMs) {
        prefs.edit()
                .putString("selected_zone_id", result.id)
                .putString("selected_sub_base", result.subBase)
                .putLong("expires_at_ms", result.expiresAtMs)
                .putString("last_entries_json", result.rawJson)
                .putLong("last_success_at_ms", nowMs)
                .apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("deepseeg_tizi_entries", Context.MODE_PRIVATE);
    }

    private static void penalize(String subBase) {
        if (TextUtils.isEmpty(subBase)) {
            return;
        }
        // The deadline uses the current clock, not the nowMs that isPenalized is given.
        PENALTY_UNTIL.put(subBase, System.currentTimeMillis() + FAILURE_PENALTY_MS);
    }

    private static void clearPenalty(String subBase) {
        if (!TextUtils.isEmpty(subBase)) {
            PENALTY_UNTIL.remove(subBase);
        }
    }

    private static boolean isPenalized(String subBase, long nowMs) {
        if (TextUtils.isEmpty(subBase)) {
            return false;
        }
        Long until = PENALTY_UNTIL.get(subBase);
        return until != null && until > nowMs;
    }

    /**
     * Strips trailing slashes from the base and a single leading slash from the path; b// with /x
     * gives b/x.
     */
    private static String appendPath(String base, String path) {
        String trimmedBase = trimTrailingSlash(base);
        String trimmedPath = path.startsWith("/") ? path.substring(1) : path;
        return trimmedBase + "/" + trimmedPath;
    }

    private static String trimTrailingSlash(String value) {
        // Whitespace is trimmed before the slashes, so a trailing space does not hide a slash.
        String output = value.trim();
        while (output.endsWith("/")) {
            output = output.substring(0, output.length() - 1);
        }
        return output;
    }

    /**
     * 1500 ms, used as both connect and read timeout, so one request can take about 3 s.
     */
    private static long timeoutMs() {
        return 1500;
    }
}
