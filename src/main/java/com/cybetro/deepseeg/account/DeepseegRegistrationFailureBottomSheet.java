package com.cybetro.deepseeg.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/**
 * “注册失败兜底方案”底部弹窗。
 *
 * <ul>
 *   <li>免费自己试：换手机号 / 等 Call me / 检查 Telegram App 端</li>
 *   <li>租号登录 24小时 / 7天 / 30天：点击后创建 fulfillment 订单，并在外部浏览器打开支付页。</li>
 * </ul>
 */
public class DeepseegRegistrationFailureBottomSheet extends BottomSheet {

    private final String phoneHint;       // 已脱敏
    private final String failureReason;   // 原始 reason

    public DeepseegRegistrationFailureBottomSheet(Context context, String phoneHint, String failureReason) {
        super(context, false);
        this.phoneHint = phoneHint;
        this.failureReason = failureReason;
        setUseLightStatusBar(true);
        setCanDismissWithSwipe(true);
        setCustomView(buildView(context));
    }

    private View buildView(Context context) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = AndroidUtilities.dp(20);
        root.setPadding(pad, pad, pad, AndroidUtilities.dp(24));

        TextView header = new TextView(context);
        header.setText("注册没能成功？我们来帮你");
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        header.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
        root.addView(header);

        TextView sub = new TextView(context);
        sub.setText(explainReason(failureReason));
        sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        sub.setTextColor(Theme.getColor(Theme.key_dialogTextGray2));
        sub.setPadding(0, AndroidUtilities.dp(6), 0, AndroidUtilities.dp(16));
        root.addView(sub);

        root.addView(buildOptionCard(context, "继续自己试", "免费",
                "换个手机号 / 等 Call me / 检查 Telegram 是否已在其它设备登录",
                v -> { dismiss(); Toast.makeText(context, "回到上一步，可换号或选 Call me", Toast.LENGTH_SHORT).show(); }));

        root.addView(buildOptionCard(context, "租号登录 24小时", "1.9 USDT",
                "低门槛先体验一天，付款后领取已登录会话，DeepSeeg 自动导入；不需要你手抄验证码。",
                v -> launchPayment(SKU_RENT_24H)));

        root.addView(buildOptionCard(context, "租号登录 7天", "9.9 USDT",
                "适合短期稳定使用，支付确认后自动领取并导入可用 Telegram 会话。",
                v -> launchPayment(SKU_RENT_7D)));

        root.addView(buildOptionCard(context, "租号登录 30天", "19.9 USDT",
                "适合连续使用一个月；先让用户租得起，到期前可在租号状态入口续费或重新领取。",
                v -> launchPayment(SKU_RENT_30D)));

        return root;
    }

    private View buildOptionCard(Context context, String title, String priceText, String desc, View.OnClickListener onClick) {
        FrameLayout card = new FrameLayout(context);
        card.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        int pad = AndroidUtilities.dp(14);
        card.setPadding(pad, pad, pad, pad);
        card.setOnClickListener(onClick);

        LinearLayout inner = new LinearLayout(context);
        inner.setOrientation(LinearLayout.VERTICAL);
        card.addView(inner, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        LinearLayout top = new LinearLayout(context);
        top.setOrientation(LinearLayout.HORIZONTAL);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
        top.addView(titleView, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f));

        TextView price = new TextView(context);
        price.setText(priceText);
        price.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        price.setTextColor("免费".equals(priceText) ? Color.parseColor("#2E7D32") : Theme.getColor(Theme.key_dialogTextBlue));
        price.setTypeface(Typeface.DEFAULT_BOLD);
        price.setGravity(android.view.Gravity.END);
        top.addView(price, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
        inner.addView(top);

        TextView descView = new TextView(context);
        descView.setText(desc);
        descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        descView.setTextColor(Theme.getColor(Theme.key_dialogTextGray2));
        descView.setPadding(0, AndroidUtilities.dp(4), 0, 0);
        inner.addView(descView);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT);
        lp.bottomMargin = AndroidUtilities.dp(10);
        card.setLayoutParams(lp);

        return card;
    }

    // ─── 租号 SKU ──────────────────
    private static final String SKU_RENT_24H = "deepseeg.tg_rent.session_24h";
    private static final String SKU_RENT_7D = "deepseeg.tg_rent.session_7d";
    private static final String SKU_RENT_30D = "deepseeg.tg_rent.session_30d";

    /** 把内部 reason 翻译成用户能看懂的人话。 */
    private static String explainReason(String reason) {
        if ("sent_code_type_app_path_a".equals(reason)) {
            return "Telegram 把验证码发到了 App 而不是短信，说明该手机号要么已注册过、要么 Telegram 不愿给它发 SMS。一般国内新号常见。";
        }
        if ("sent_code_type_fragment_sms".equals(reason)) {
            return "Telegram 要求通过 Fragment 付费购买匿名号码。需要加密货币 + 翻墙手动操作，不建议自己折腾。";
        }
        if ("phone_number_banned".equals(reason)) {
            return "该手机号被 Telegram 封禁，无法注册。换号或选其它方案。";
        }
        if ("no_sms_timeout".equals(reason)) {
            return "等了一阵子验证码没到。换个手机号试 / 选 Call me / 或直接走下面的兜底方案。";
        }
        return "注册没能成功。常见原因：手机号已注册、号码被封、Telegram 拒发 SMS 等。";
    }

    private void launchPayment(String sku) {
        Context ctx = getContext();
        Toast.makeText(ctx, "正在创建订单，请稍候...", Toast.LENGTH_SHORT).show();
        DeepseegAccountApi.createFulfillmentOrder(ctx, sku, phoneHint, failureReason, new DeepseegAccountApi.Callback<DeepseegAccountApi.FulfillmentOrder>() {
            @Override public void onResult(DeepseegAccountApi.FulfillmentOrder order) {
                AndroidUtilities.runOnUIThread(() -> {
                    if (order == null || !order.ok || TextUtils.isEmpty(order.fakaRedirectUrl)) {
                        String err = order != null && !TextUtils.isEmpty(order.error) ? order.error : "下单失败，请稍后再试";
                        Toast.makeText(ctx, err, Toast.LENGTH_LONG).show();
                        return;
                    }
                    openExternalPayment(ctx, order.fakaRedirectUrl);
                });
            }
        });
    }

    private static String maskPhone(String phone) {
        if (TextUtils.isEmpty(phone)) return "<unknown>";
        String digits = phone.replaceAll("[^0-9]", "");
        if (digits.length() <= 4) return digits;
        return phone.charAt(0) == '+' ? "+" + maskDigits(digits) : maskDigits(digits);
    }

    private static String maskDigits(String digits) {
        if (digits.length() <= 4) return digits;
        return digits.substring(0, Math.min(2, digits.length())) + "***" + digits.substring(digits.length() - 2);
    }

    private static void openExternalPayment(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Throwable t) {
            FileLog.e("DeepSeeg fulfillment payment open failed: " + t.getMessage());
            Toast.makeText(context, "无法打开支付页：" + t.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    // ─── 静态入口：注册失败时唤起 ────────────────────────────────────────
    public static void showForFailure(Activity activity, String phoneNumber, String reason) {
        if (activity == null || activity.isFinishing()) return;
        String phoneHint = maskPhone(phoneNumber);
        new DeepseegRegistrationFailureBottomSheet(activity, phoneHint, reason).show();
    }
}
