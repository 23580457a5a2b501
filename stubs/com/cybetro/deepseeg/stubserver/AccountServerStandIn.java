/*
 * A plain stand-in of the DeepSeeg account / fulfillment server (the billing service itself is not
 * rebuilt here), used for local runs and tests. It keeps orders in memory and answers every order
 * unpaid: paymentState always returns "pending", so a rental claim is always refused with
 * 402 NO_PAID_ORDER. No payment ever happens; /pay/{id} only shows a placeholder page.
 */
package com.cybetro.deepseeg.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountServerStandIn {

    private static final String ORDERS = "/api/v1/fulfillment/orders";
    private static final String CLAIM = "/api/v1/rentals/claim";
    private static final String PAY = "/pay/";
    private static final String RENTAL_SKU_PREFIX = "deepseeg.tg_rent.";

    private static final class Order {
        final String id;
        final String installId;
        final String sku;
        final String phoneHint;
        final String reason;
        final long seq;

        Order(String id, String installId, String sku, String phoneHint, String reason, long seq) {
            this.id = id;
            this.installId = installId;
            this.sku = sku;
            this.phoneHint = phoneHint;
            this.reason = reason;
            this.seq = seq;
        }
    }

    private final HttpServer server;
    private final Map<String, Order> orders = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> claims = new ConcurrentHashMap<>();
    private long nextSeq;

    public AccountServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The payment state of an order. Every order is unpaid in this stand-in. */
    protected String paymentState(String orderId) {
        return "pending";
    }

    public static void main(String[] args) throws IOException {
        AccountServerStandIn standIn = new AccountServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        standIn.start();
        System.out.println("Account server stand-in at " + standIn.baseUrl()
                + " (run the app with -Ddeepseeg.account.base_url=" + standIn.baseUrl() + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if ("POST".equals(method) && ORDERS.equals(path)) {
                createOrder(exchange, readJson(exchange));
            } else if ("GET".equals(method) && path.startsWith(ORDERS + "/") && path.length() > ORDERS.length() + 1) {
                Order order = orders.get(path.substring(ORDERS.length() + 1));
                if (order == null) {
                    sendJson(exchange, 404, error("ORDER_NOT_FOUND"));
                } else {
                    sendJson(exchange, 200, orderJson(order));
                }
            } else if ("POST".equals(method) && CLAIM.equals(path)) {
                claim(exchange, readJson(exchange));
            } else if ("GET".equals(method) && path.startsWith(PAY)) {
                String html = "<!doctype html><html><head><meta charset=\"utf-8\"><title>Stand-in payment</title></head>"
                        + "<body><p>DeepSeeg account server stand-in payment page. No payment happens here.</p></body></html>";
                send(exchange, 200, "text/html; charset=utf-8", html);
            } else {
                sendJson(exchange, 404, error("NOT_FOUND"));
            }
        } catch (JSONException e) {
            sendJson(exchange, 400, error("BAD_JSON"));
        } finally {
            exchange.close();
        }
    }

    private void createOrder(HttpExchange exchange, JSONObject body) throws IOException, JSONException {
        String sku = body.optString("sku", "");
        if (sku.isEmpty()) {
            sendJson(exchange, 400, error("MISSING_SKU"));
            return;
        }
        String id = "ord_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        long seq;
        synchronized (this) {
            seq = nextSeq++;
        }
        Order order = new Order(id, body.optString("install_id", ""), sku,
                body.optString("phone_hint", ""), body.optString("reason", ""), seq);
        orders.put(id, order);
        sendJson(exchange, 200, orderJson(order));
    }

    private void claim(HttpExchange exchange, JSONObject body) throws IOException {
        String orderId = body.optString("order_id", "");
        String installId = body.optString("install_id", "");
        Order order = null;
        if (!orderId.isEmpty()) {
            order = orders.get(orderId);
        } else {
            for (Order candidate : orders.values()) {
                if (candidate.installId.equals(installId) && (order == null || candidate.seq > order.seq)) {
                    order = candidate;
                }
            }
        }
        if (order == null || !isPaid(paymentState(order.id)) || !order.sku.startsWith(RENTAL_SKU_PREFIX)) {
            sendJson(exchange, 402, error("NO_PAID_ORDER"));
            return;
        }
        final Order paid = order;
        JSONObject rental = claims.computeIfAbsent(paid.id, id -> newRental(paid));
        sendJson(exchange, 200, rental);
    }

    private static JSONObject newRental(Order order) {
        long hours = order.sku.endsWith("session_30d") ? 30 * 24 : order.sku.endsWith("session_7d") ? 7 * 24 : 24;
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        String phone = "+1555" + String.format(Locale.US, "%07d", Math.floorMod(order.id.hashCode(), 10_000_000));
        try {
            return new JSONObject()
                    .put("rental_id", "rent_" + order.id)
                    .put("state", "active")
                    .put("phone", phone)
                    .put("expires_at", iso.format(new Date(System.currentTimeMillis() + hours * 3_600_000L)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isPaid(String state) {
        return "paid".equalsIgnoreCase(state) || "completed".equalsIgnoreCase(state);
    }

    private JSONObject orderJson(Order order) throws JSONException {
        return new JSONObject()
                .put("order_id", order.id)
                .put("state", paymentState(order.id))
                .put("sku", order.sku)
                .put("phone_hint", order.phoneHint)
                .put("reason", order.reason)
                .put("faka_redirect_url", baseUrl() + PAY + order.id);
    }

    private static JSONObject error(String code) {
        try {
            return new JSONObject().put("error", code);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject readJson(HttpExchange exchange) throws IOException, JSONException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        }
        String text = out.toString("UTF-8").trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static void sendJson(HttpExchange exchange, int status, JSONObject json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.toString());
    }

    private static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
