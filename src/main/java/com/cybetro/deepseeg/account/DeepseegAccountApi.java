/*
 * Talks JSON over HTTP to the account and fulfillment endpoints. Each public call wraps its work
 * in a Work, and runAsync runs that on its own daemon thread and posts the result to the callback
 * through the main looper. Every Work goes through request, which turns any HTTP status into an
 * Answer. fillOrder or the claim code copy response fields only when that Answer is ok, and any
 * thrown error becomes ok=false with text from errorText. Shared state lives in the
 * "deepseeg_account" preferences: a lazily created install id sent with order and claim requests,
 * and the id of the last order created successfully.
 */
package com.cybetro.deepseeg.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * DeepSeeg 账户 / fulfillment 服务的 HTTP JSON 客户端。
 *
 * <p>每个请求在新的后台线程上执行，结果总是在主线程回调，且从不向调用方抛出异常。
 * 服务地址取自系统属性 {@code deepseeg.account.base_url}（默认 https://api.deepseeg.com）。
 */
public abstract class DeepseegAccountApi {

    private static final String TAG = "DeepseegAccount";
    private static final String PREFS = "deepseeg_account";
    private static final String KEY_INSTALL_ID = "install_id";
    private static final String KEY_LAST_ORDER_ID = "last_fulfillment_order_id";
    private static final String RENTAL_SKU_PREFIX = "deepseeg.tg_rent.";
    /**
     * Used for both the connect and the read timeout. One request can therefore wait about 15 s to
     * connect and then up to 15 s for each blocking read.
     */
    private static final int TIMEOUT_MS = 15000;

    public interface Callback<T> {
        void onResult(T result);
    }

    public static final class FulfillmentOrder {
        public boolean ok;
        public String error;
        public String orderId;
        public String state;
        public String sku;
        public String fakaRedirectUrl;

        /**
         * The match ignores case, so "PAID" and "Completed" both count. A null state returns
         * false, because equalsIgnoreCase(null) is false.
         */
        public boolean isPaidLike() {
            return "paid".equalsIgnoreCase(state) || "completed".equalsIgnoreCase(state);
        }

        /**
         * A null sku is never a rental. The prefix check is case-sensitive.
         */
        public boolean isRentalSku() {
            return sku != null && sku.startsWith(RENTAL_SKU_PREFIX);
        }
    }

    public static final class RentalClaim {
        public boolean ok;
        public String error;
        public String state;
        public String rentalId;
        public String phone;
        /** ISO-8601 UTC，例如 2026-12-24T10:00:00Z。 */
        public String expiresAt;
    }

    /**
     * Takes the application context before switching threads, so the background work never holds
     * the caller's activity. JSONObject.put with a null value removes the key, so a null phoneHint
     * or reason is simply left out of the body.
     */
    public static void createFulfillmentOrder(Context context, String sku, String phoneHint, String reason, Callback<FulfillmentOrder> callback) {
        final Context appContext = context.getApplicationContext();
        runAsync("create-order", () -> {
            FulfillmentOrder order = new FulfillmentOrder();
            try {
                JSONObject body = new JSONObject();
                body.put("install_id", getInstallId(appContext));
                body.put("sku", sku);
                body.put("phone_hint", phoneHint);
                body.put("reason", reason);
                Answer answer = request("POST", "/api/v1/fulfillment/orders", body);
                fillOrder(order, answer);
                // The last order id is saved only when the server answered 2xx with a non-empty
                // order_id. A failed attempt leaves the previously saved id in place.
                if (order.ok && order.orderId != null && !order.orderId.isEmpty()) {
                    // apply() writes to disk asynchronously, but the in-memory preferences change
                    // at once, so getLastFulfillmentOrderId sees the new id immediately.
                    prefs(appContext).edit().putString(KEY_LAST_ORDER_ID, order.orderId).apply();
                }
            } catch (Throwable t) {
                order.ok = false;
                order.error = errorText(t);
            }
            return order;
        }, callback);
    }

    /**
     * Returns null until createFulfillmentOrder has stored an id on this install.
     */
    public static String getLastFulfillmentOrderId(Context context) {
        return prefs(context).getString(KEY_LAST_ORDER_ID, null);
    }

    public static void getFulfillmentOrder(String orderId, Callback<FulfillmentOrder> callback) {
        runAsync("get-order", () -> {
            FulfillmentOrder order = new FulfillmentOrder();
            try {
                // A null id is encoded as an empty string, so the GET goes to ".../orders/"
                // instead of throwing. Encoding also keeps the id inside one path segment; for
                // example, "a/b" becomes "a%2Fb".
                String encoded = URLEncoder.encode(orderId == null ? "" : orderId, "UTF-8");
                fillOrder(order, request("GET", "/api/v1/fulfillment/orders/" + encoded, null));
            } catch (Throwable t) {
                order.ok = false;
                order.error = errorText(t);
            }
            return order;
        }, callback);
    }

    public static void claimRentalSession(Context context, String orderId, Callback<RentalClaim> callback) {
        final Context appContext = context.getApplicationContext();
        runAsync("claim-rental", () -> {
            RentalClaim claim = new RentalClaim();
            try {
                JSONObject body = new JSONObject();
                body.put("install_id", getInstallId(appContext));
                // With a null orderId the body carries only install_id.
                if (orderId != null) {
                    body.put("order_id", orderId);
                }
                Answer answer = request("POST", "/api/v1/rentals/claim", body);
                claim.ok = answer.ok;
                claim.error = answer.error;
                // Response fields are read only on a 2xx answer. On failure the claim carries just
                // ok=false and the error text.
                if (answer.ok) {
                    claim.rentalId = answer.json.optString("rental_id", null);
                    claim.state = answer.json.optString("state", null);
                    claim.phone = answer.json.optString("phone", null);
                    claim.expiresAt = answer.json.optString("expires_at", null);
                }
            } catch (Throwable t) {
                claim.ok = false;
                claim.error = errorText(t);
            }
            return claim;
        }, callback);
    }

    // ─── 内部 ────────────────────────────────────────

    private interface Work<T> {
        T run();
    }

    private static final class Answer {
        boolean ok;
        String error;
        JSONObject json;
    }

    /**
     * The Work must not throw: the thread lambda has no catch, so an exception would end the
     * thread and the callback would never run. Every public caller wraps its body in try/catch for
     * that reason. A new Handler on the main looper means the callback runs on the UI thread,
     * whatever thread the call came from.
     */
    private static <T> void runAsync(String name, Work<T> work, Callback<T> callback) {
        Thread thread = new Thread(() -> {
            T result = work.run();
            new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
        }, "deepseeg-account-" + name);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * error is copied even on success, where request leaves it null. Order fields are read only
     * from a 2xx body.
     */
    private static void fillOrder(FulfillmentOrder order, Answer answer) {
        order.ok = answer.ok;
        order.error = answer.error;
        if (answer.ok) {
            order.orderId = answer.json.optString("order_id", null);
            order.state = answer.json.optString("state", null);
            order.sku = answer.json.optString("sku", null);
            order.fakaRedirectUrl = answer.json.optString("faka_redirect_url", null);
        }
    }

    /** 唯一的 HTTP 调用入口：IOException 向上抛，由调用方转换为“网络错误”。 */
    private static Answer request(String method, String path, JSONObject body) throws IOException {
        // The path is appended directly. It always starts with "/", and baseUrl strips trailing
        // slashes, so the two never join as "//".
        String url = baseUrl() + path;
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("Accept", "application/json");
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Fixed-length streaming sends Content-Length up front and streams the body
                // instead of buffering it inside the connection.
                conn.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(bytes);
                }
            }
            // Sends the request if it has not been sent yet and reads the status. Network failures
            // throw IOException here, which reaches the caller's catch.
            int status = conn.getResponseCode();
            boolean ok = status >= 200 && status < 300;
            // A non-2xx body comes from the error stream. That stream can be null, and readAll
            // turns null into "".
            String text = readAll(ok ? conn.getInputStream() : conn.getErrorStream());
            JSONObject json;
            try {
                // An empty or non-JSON body, such as an HTML error page, becomes an empty object.
                // Callers can then still use optString without null checks.
                json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (Exception e) {
                json = new JSONObject();
            }
            Answer answer = new Answer();
            answer.ok = ok;
            answer.json = json;
            if (!ok) {
                String code = json.optString("error", "");
                // For example, a 404 with {"error":"order_not_found"} gives "HTTP 404
                // order_not_found", and a 500 with no body gives "HTTP 500".
                answer.error = code.isEmpty() ? "HTTP " + status : "HTTP " + status + " " + code;
                Log.w(TAG, method + " " + path + " failed: " + answer.error);
            }
            return answer;
        } finally {
            // Runs even when an IOException is thrown above, so the connection is always released.
            conn.disconnect();
        }
    }

    /**
     * Closes the stream it is given. All bytes are decoded once at the end, so a multi-byte UTF-8
     * character split across two 4096-byte reads stays intact.
     */
    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = input.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    private static String baseUrl() {
        String base = System.getProperty("deepseeg.account.base_url", "https://api.deepseeg.com").trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base;
    }

    /**
     * IOExceptions such as timeouts or refused connections get the "网络错误" prefix and a warning
     * log. Anything else, for example a JSONException from put, is logged as an error under
     * "请求失败". A null message is appended as "null".
     */
    private static String errorText(Throwable t) {
        if (t instanceof IOException) {
            Log.w(TAG, "network error", t);
            return "网络错误：" + t.getMessage();
        }
        Log.e(TAG, "request failed", t);
        return "请求失败：" + t.getMessage();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * synchronized so two concurrent first calls cannot create two different ids. The second
     * caller finds the first id already in the in-memory preferences. A stored empty string is
     * replaced too. Locale.US keeps the case mapping independent of the device locale.
     */
    private static synchronized String getInstallId(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString(KEY_INSTALL_ID, null);
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString().toLowerCase(Locale.US);
            prefs.edit().putString(KEY_INSTALL_ID, id).apply();
        }
        return id;
    }
}
