/*
 * Builds and shows a bottom sheet that lists three renewal options for the current rental and
 * opens a payment page for the chosen one. The constructor captures the rental state once, and the
 * subtitle is built from it using the date and phone helpers. Tapping a card calls launchPayment,
 * which asks DeepseegAccountApi for an order and, back on the UI thread, either shows an error
 * toast or hands the returned URL to an external viewer. The static entry points read the rental
 * state from DeepseegRentalSessionImporter, so callers never build the sheet themselves.
 */
package com.cybetro.deepseeg.account;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

public class DeepseegRentalRenewBottomSheet extends BottomSheet {
    /**
     * May be null when no rental was found; the subtitle and the masked phone sent with each order
     * both handle that case.
     */
    private final DeepseegRentalSessionImporter.CurrentRental current;

    public DeepseegRentalRenewBottomSheet(Context context, DeepseegRentalSessionImporter.CurrentRental current) {
        super(context, false);
        this.current = current;
        setUseLightStatusBar(true);
        setCanDismissWithSwipe(true);
        // The view is built only after current is assigned, because buildView reads it through
        // buildSubtitle.
        setCustomView(buildView(context));
    }

    private View buildView(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(20), dp(20), dp(20), dp(24));

        TextView title = new TextView(context);
        title.setText("续费/延长租期");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
        layout.addView(title);

        TextView subtitle = new TextView(context);
        subtitle.setText(buildSubtitle(current));
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        subtitle.setTextColor(Theme.getColor(Theme.key_dialogTextGray2));
        subtitle.setPadding(0, dp(6), 0, dp(16));
        layout.addView(subtitle);

        // Each card passes a fixed product key to launchPayment; the price text shown beside it is
        // display text only and is never sent with the order.
        layout.addView(buildOptionCard(context,
                "续 24 小时",
                "1.9 USDT",
                "低门槛再用一天；付款后自动延长当前租号。",
                v -> launchPayment("deepseeg.tg_rent.session_24h")));
        layout.addView(buildOptionCard(context,
                "续 7 天",
                "9.9 USDT",
                "性价比最高；适合本周内还需要继续使用。",
                v -> launchPayment("deepseeg.tg_rent.session_7d")));
        layout.addView(buildOptionCard(context,
                "续 30 天",
                "19.9 USDT",
                "适合长期持有；先让用户租得起，可继续直接发消息 / 加群 / 收消息。",
                v -> launchPayment("deepseeg.tg_rent.session_30d")));

        TextView footer = new TextView(context);
        footer.setText("付款由 payments.example 支付中心承接；DeepSeeg 不持有钱包或 USDT 地址。");
        footer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        footer.setTextColor(Theme.getColor(Theme.key_dialogTextGray2));
        footer.setPadding(0, dp(12), 0, 0);
        layout.addView(footer);
        return layout;
    }

    /**
     * The click listener sits on the whole card, so taps on the title, price or description all
     * start the same payment.
     */
    private View buildOptionCard(Context context, String title, String price, String description, View.OnClickListener listener) {
        FrameLayout card = new FrameLayout(context);
        card.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        card.setPadding(dp(14), dp(14), dp(14), dp(14));
        card.setOnClickListener(listener);

        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        card.addView(contentLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        TextView label = new TextView(context);
        label.setText(title);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
        // Zero width with weight 1 lets the title take the leftover space, which keeps the price
        // pinned to the right edge.
        row.addView(label, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f));

        TextView value = new TextView(context);
        value.setText(price);
        value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        value.setTextColor(Theme.getColor(Theme.key_dialogTextBlue));
        value.setTypeface(Typeface.DEFAULT_BOLD);
        value.setGravity(Gravity.END);
        row.addView(value, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
        contentLayout.addView(row);

        TextView desc = new TextView(context);
        desc.setText(description);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        desc.setTextColor(Theme.getColor(Theme.key_dialogTextGray2));
        desc.setPadding(0, dp(4), 0, 0);
        contentLayout.addView(desc);

        // Params are set on the card itself so the vertical parent applies the 10dp gap between
        // cards.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT);
        params.bottomMargin = dp(10);
        card.setLayoutParams(params);
        return card;
    }

    private void launchPayment(String productKey) {
        Context context = getContext();
        Toast.makeText(context, "正在创建续费订单...", Toast.LENGTH_SHORT).show();
        // With no rental, an empty string is sent rather than "<unknown>", which maskPhone would
        // return for an empty phone.
        String maskedPhone = current != null ? maskPhone(current.phone) : "";
        DeepseegAccountApi.createFulfillmentOrder(context, productKey, maskedPhone, "renew_existing_rental", new DeepseegAccountApi.Callback<DeepseegAccountApi.FulfillmentOrder>() {
            @Override
            public void onResult(DeepseegAccountApi.FulfillmentOrder order) {
                // Toasts and starting the browser must run on the main thread, so the whole result
                // is handled inside runOnUIThread.
                AndroidUtilities.runOnUIThread(() -> {
                    // The order counts as failed if it is null, not ok, or has no redirect URL;
                    // the server's error text is shown when present, otherwise the generic
                    // message.
                    if (order == null || !order.ok || TextUtils.isEmpty(order.fakaRedirectUrl)) {
                        String error = order == null || TextUtils.isEmpty(order.error)
                                ? "下单失败，请稍后再试"
                                : order.error;
                        Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                        return;
                    }
                    openExternalPayment(context, order.fakaRedirectUrl);
                });
            }
        });
    }

    public static void showForCurrentRental(Activity activity) {
        // Showing a dialog on a finishing activity can throw a window error, so the sheet is
        // skipped there.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // A null state is still shown; the sheet then offers renewal with the "no rental detected"
        // subtitle.
        DeepseegRentalSessionImporter.CurrentRental state = DeepseegRentalSessionImporter.getCurrentRentalState(activity);
        new DeepseegRentalRenewBottomSheet(activity, state).show();
    }

    public static boolean hasCurrentRental(Context context) {
        if (context == null) {
            return false;
        }
        return DeepseegRentalSessionImporter.getCurrentRentalState(context) != null;
    }

    /**
     * Phone and expiry lines are each optional; an expiry that cannot be parsed is shown as raw
     * text, and the remaining-time suffix is then left out.
     */
    private static String buildSubtitle(DeepseegRentalSessionImporter.CurrentRental current) {
        if (current == null) {
            return "尚未检测到正在使用的租号；购买后回到这里即可看到剩余时间。";
        }
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(current.phone)) {
            builder.append("当前租号：").append(maskPhone(current.phone)).append("\n");
        }
        if (!TextUtils.isEmpty(current.expiresAt)) {
            builder.append("到期时间：").append(formatExpiresAt(current.expiresAt));
            String remaining = humanRemaining(current.expiresAt);
            if (!TextUtils.isEmpty(remaining)) {
                builder.append("（").append(remaining).append("）");
            }
        } else {
            builder.append("到期时间未知，可立即续费续上一段。");
        }
        return builder.toString();
    }

    private static String formatExpiresAt(String iso) {
        long ts = parseIsoMs(iso);
        // 0 means parse failure, so the raw input is echoed back instead of showing an epoch date.
        if (ts <= 0) {
            return iso == null ? "" : iso;
        }
        // Shown in the device's zone and locale, while parsing below always reads the input in UTC
        // or in its explicit offset.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        fmt.setTimeZone(TimeZone.getDefault());
        return fmt.format(new Date(ts));
    }

    /**
     * Returns an empty string when the expiry cannot be parsed, so buildSubtitle drops the
     * bracketed part.
     */
    private static String humanRemaining(String iso) {
        long expMs = parseIsoMs(iso);
        if (expMs <= 0) return "";
        long now = System.currentTimeMillis();
        long delta = expMs - now;
        if (delta <= 0) return "已到期";
        // Units are truncated, not rounded: a delta of 30 hours gives 30 hours, which reaches the
        // 24-hour threshold and becomes 1 day; 59 minutes gives 0 hours and falls through to
        // minutes.
        long hours = TimeUnit.MILLISECONDS.toHours(delta);
        if (hours >= 24) {
            long days = TimeUnit.MILLISECONDS.toDays(delta);
            return "剩余约 " + days + " 天";
        }
        if (hours >= 1) return "剩余约 " + hours + " 小时";
        long minutes = TimeUnit.MILLISECONDS.toMinutes(delta);
        // A delta under one minute truncates to 0 minutes, so it is raised to 1 to avoid showing
        // "0 分钟" while the rental is still valid.
        return "剩余约 " + Math.max(minutes, 1) + " 分钟";
    }

    /**
     * Picks one of three patterns from the string's shape and returns epoch milliseconds, or 0 for
     * empty or unparseable input; callers treat any value of 0 or less as unknown.
     */
    private static long parseIsoMs(String iso) {
        if (TextUtils.isEmpty(iso)) return 0;
        try {
            if (iso.endsWith("Z")) {
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                return fmt.parse(iso).getTime();
            }
            // In "yyyy-MM-ddTHH:mm:ss+08:00" the sign sits at index 19 and the full string is 25
            // characters long; XXX reads the offset itself, so no time zone is set here.
            if (iso.length() >= 25 && (iso.charAt(19) == '+' || iso.charAt(19) == '-')) {
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
                return fmt.parse(iso).getTime();
            }
            // A timestamp with no zone suffix is read as UTC, the same as the 'Z' form.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            return fmt.parse(iso).getTime();
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Keeps the first two and last two digits and adds "+" back if the input began with it; for
     * example "+1 555 010 9999" has the digits 15550109999 and becomes "+15***99".
     */
    private static String maskPhone(String phone) {
        if (TextUtils.isEmpty(phone)) return "<unknown>";
        String digits = phone.replaceAll("[^0-9]", "");
        // Four digits or fewer are returned unmasked, and they lose any leading "+".
        if (digits.length() <= 4) return digits;
        String prefix = digits.substring(0, Math.min(2, digits.length()));
        String suffix = digits.substring(digits.length() - 2);
        String masked = prefix + "***" + suffix;
        if (phone.charAt(0) == '+') {
            return "+" + masked;
        }
        return masked;
    }

    private static void openExternalPayment(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK is needed because the context may not be an activity; starting an activity
            // from a plain context without it throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Throwable t) {
            FileLog.e("DeepSeeg rental renew open payment failed: " + t.getMessage());
            Toast.makeText(context, "无法打开支付页：" + t.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
