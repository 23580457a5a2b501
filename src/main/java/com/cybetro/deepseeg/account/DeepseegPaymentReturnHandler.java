package com.cybetro.deepseeg.account;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.Locale;

import org.telegram.messenger.FileLog;

/** 处理 fulfillment redirect 完成后的同一套 return flow。 */
public abstract class DeepseegPaymentReturnHandler {

    public static boolean handle(Activity activity, Intent intent) {
        if (activity == null || intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
            return false;
        }
        Uri uri = intent.getData();
        if (!isPaymentReturn(uri)) {
            return false;
        }
        Log.i("DeepSeegPayment", "payment return matched " + uri.getScheme() + "://" + uri.getHost() + uri.getPath());
        consumePaymentIntent(activity, intent);

        String orderId = firstNonEmpty(query(uri, "order_id"), firstNonEmpty(query(uri, "external_no"), query(uri, "id")));
        String orderNo = query(uri, "order_no");

        if (TextUtils.isEmpty(orderId)) {
            orderId = DeepseegAccountApi.getLastFulfillmentOrderId(activity);
        }
        if (TextUtils.isEmpty(orderId) && !TextUtils.isEmpty(orderNo)) {
            FileLog.d("DeepSeeg payment return source order_no=" + orderNo + "; falling back to claim by install id");
        }

        Toast.makeText(activity, "已回到 DeepSeeg，正在确认支付...", Toast.LENGTH_SHORT).show();

        if (TextUtils.isEmpty(orderId)) {
            claimRental(activity, null);
            return true;
        }

        final String lookupId = orderId;
        DeepseegAccountApi.getFulfillmentOrder(orderId, order -> {
            if (order == null || !order.ok) {
                FileLog.e("DeepSeeg payment return order query failed: " + (order == null ? "null" : order.error));
                claimRental(activity, lookupId);
                return;
            }
            if (!order.isPaidLike()) {
                Toast.makeText(activity, "订单 " + lookupId + " 当前状态：" + (TextUtils.isEmpty(order.state) ? "待确认" : order.state) + "。支付到账后会自动可领取。", Toast.LENGTH_LONG).show();
                return;
            }
            if (order.isRentalSku()) {
                claimRental(activity, lookupId);
            } else {
                showFulfillmentPaid(activity, order);
            }
        });
        return true;
    }

    private static boolean isDeepseegPaymentHost(String host) {
        return "api.cybetro.com".equals(host)
                || "api.deepseeg.com".equals(host)
                || "cybetro.com".equals(host)
                || "www.cybetro.com".equals(host);
    }

    private static boolean isPaymentReturn(Uri uri) {
        if (uri == null) {
            return false;
        }
        String scheme = lower(uri.getScheme());
        String host = lower(uri.getHost());
        String path = lower(uri.getPath());
        if ((("deepseeg".equals(scheme) || "deeptg".equals(scheme))
                && "payment".equals(host)
                && "/return".equals(path))) {
            return true;
        }
        return "https".equals(scheme)
                && isDeepseegPaymentHost(host)
                && "/payment/return".equals(path);
    }

    private static String query(Uri uri, String key) {
        try {
            return uri.getQueryParameter(key);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String firstNonEmpty(String a, String b) {
        return TextUtils.isEmpty(a) ? b : a;
    }

    private static String lower(String value) {
        return value == null ? "" : value.toLowerCase(Locale.US);
    }

    private static void consumePaymentIntent(Activity activity, Intent intent) {
        try {
            // 这是一次性返回事件，处理后立即降级为 MAIN。
            intent.setAction(Intent.ACTION_MAIN);
            intent.setData(null);
            activity.setIntent(intent);
        } catch (Throwable e) {
            FileLog.e("DeepSeeg payment return consume intent failed", e);
        }
    }

    private static void claimRental(Activity activity, String orderId) {
        Log.i("DeepSeegPayment", "claim rental start order_id=" + (orderId == null ? "" : orderId));
        DeepseegAccountApi.claimRentalSession(activity, orderId, result -> {
            if (result != null && result.ok) {
                Log.i("DeepSeegPayment", "claim rental ok state=" + result.state + " rental_id=" + result.rentalId);
                DeepseegRentalSessionImporter.importOrExplain(activity, result);
                return;
            }
            String message = result != null && !TextUtils.isEmpty(result.error)
                    ? result.error
                    : "领取失败，请稍后再试";
            Log.w("DeepSeegPayment", "claim rental failed: " + message);
            String shown = message;
            if (message.contains("NO_PAID_ORDER") || message.contains("402")) {
                shown = "支付确认中，请稍后回到 DeepSeeg 自动领取";
            }
            Toast.makeText(activity, shown, Toast.LENGTH_LONG).show();
        });
    }

    private static void showFulfillmentPaid(Activity activity, DeepseegAccountApi.FulfillmentOrder order) {
        String name = order != null && !TextUtils.isEmpty(order.sku) ? order.sku : "订单";
        Toast.makeText(activity, "支付已确认：" + name + "。客服会继续处理履约。", Toast.LENGTH_LONG).show();
    }

}
