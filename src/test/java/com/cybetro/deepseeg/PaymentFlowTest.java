package com.cybetro.deepseeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.cybetro.deepseeg.account.DeepseegAccountApi;
import com.cybetro.deepseeg.account.DeepseegRegistrationFailureBottomSheet;
import com.cybetro.deepseeg.account.DeepseegRentalRenewBottomSheet;
import com.cybetro.deepseeg.account.DeepseegRentalSessionImporter;
import com.cybetro.deepseeg.stubserver.AccountServerStandIn;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.telegram.ui.LaunchActivity;

public class PaymentFlowTest extends Robo {
    /**
     * Set by use, which each test calls first, so stopServer has a server to stop.
     */
    private AccountServerStandIn server;

    /** The account server with every order paid: only the tests answer so. */
    static class PaidServer extends AccountServerStandIn {
        PaidServer() throws IOException {
            super(0);
        }

        @Override
        protected String paymentState(String orderId) {
            return "paid";
        }
    }

    void use(AccountServerStandIn standIn) {
        server = standIn;
        server.start();
        System.setProperty("deepseeg.account.base_url", server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static View sheet() {
        // The sheets under test are dialogs, so their views are read from the latest dialog's
        // window.
        return latestDialog().getWindow().getDecorView();
    }

    /** Waits for the payment page to be opened and returns its order id. */
    String waitForPaymentPage() {
        AtomicReference<Intent> started = new AtomicReference<>();
        waitFor("payment page", () -> {
            started.set(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            return started.get() != null;
        });
        assertEquals(Intent.ACTION_VIEW, started.get().getAction());
        String page = started.get().getDataString();
        assertTrue(page, page.startsWith(server.baseUrl() + "/pay/ord_"));
        // The order id is the last path segment, e.g. ord_abc for a page ending in /pay/ord_abc.
        String orderId = page.substring(page.lastIndexOf('/') + 1);
        // The app must also have remembered the same order as its last fulfillment order.
        assertEquals(orderId, DeepseegAccountApi.getLastFulfillmentOrderId(RuntimeEnvironment.getApplication()));
        return orderId;
    }

    static LaunchActivity paymentReturn(String link) {
        // Opens the app with a VIEW intent carrying the link, as a browser returning from payment
        // would.
        return launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    @Test
    public void registrationFailureSheetExplainsAndARentalCardOpensThePaymentPage() throws Exception {
        use(new AccountServerStandIn(0));
        LaunchActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        DeepseegRegistrationFailureBottomSheet.showForFailure(activity, "+8613800001234", "phone_number_banned");
        assertTrue(screen(sheet()).contains("该手机号被 Telegram 封禁，无法注册。换号或选其它方案。"));
        click(sheet(), "租号登录 24小时");
        String orderId = waitForPaymentPage();
        JSONObject order = get("/api/v1/fulfillment/orders/" + orderId);
        assertEquals("deepseeg.tg_rent.session_24h", order.getString("sku"));
        // The phone +8613800001234 is masked to its first three and last two characters, giving
        // +86***34.
        assertEquals("+86***34", order.getString("phone_hint"));
        assertEquals("phone_number_banned", order.getString("reason"));
        click(sheet(), "继续自己试");
        assertEquals("回到上一步，可换号或选 Call me", toast());
        assertFalse(latestDialog().isShowing());
    }

    @Test
    public void unpaidOrdersAreReportedPendingAndClaimsRefused() throws Exception {
        use(new AccountServerStandIn(0));
        paymentReturn("https://api.cybetro.com/payment/return?order_no=X1");
        waitFor("refused claim", () -> "支付确认中，请稍后回到 DeepSeeg 自动领取".equals(toast()));

        LaunchActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        DeepseegRentalRenewBottomSheet.showForCurrentRental(activity);
        assertTrue(screen(sheet()).contains("尚未检测到正在使用的租号；购买后回到这里即可看到剩余时间。"));
        click(sheet(), "续 7 天");
        String orderId = waitForPaymentPage();
        assertEquals("renew_existing_rental", get("/api/v1/fulfillment/orders/" + orderId).getString("reason"));

        // Returning with the new, still unpaid order only reports its state, pending.
        paymentReturn("deepseeg://payment/return?order_id=" + orderId);
        waitFor("pending", () -> ("订单 " + orderId + " 当前状态：pending。支付到账后会自动可领取。").equals(toast()));

        // With the server stopped, the next order request fails and the app shows a network error
        // toast.
        server.stop();
        click(sheet(), "续 30 天");
        waitFor("order error", () -> toast().startsWith("网络错误："));
    }

    @Test
    public void paidRentalIsClaimedKeptAndShownInTheRenewSheet() throws Exception {
        use(new PaidServer());
        LaunchActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        assertFalse(screen(root(activity)).contains("租号状态"));
        DeepseegRegistrationFailureBottomSheet.showForFailure(activity, "+8613800001234", "no_sms_timeout");
        click(sheet(), "租号登录 7天");
        String orderId = waitForPaymentPage();

        // The deeptg scheme is accepted as a return link too; the paid order is claimed, and the
        // returned activity is left on a MAIN intent.
        LaunchActivity returned = paymentReturn("deeptg://payment/return?order_id=" + orderId);
        String message = message(waitForAlert("租号已领取"));
        String phone = DeepseegRentalSessionImporter.getCurrentRentalState(activity).phone;
        assertTrue(phone, phone.matches("\\+1555\\d{7}"));
        assertTrue(message, message.startsWith("号码：" + phone + "\n到期时间：20"));
        assertEquals(Intent.ACTION_MAIN, returned.getIntent().getAction());

        View home = root(launch(new Intent(Intent.ACTION_MAIN)));
        click(home, "租号状态");
        String subtitle = screen(sheet());
        assertTrue(subtitle, subtitle.contains("当前租号：+15***" + phone.substring(phone.length() - 2) + "\n到期时间：20"));
        // A seven-day rental shows 6 or 7 days left, depending on how the remainder is rounded.
        assertTrue(subtitle, subtitle.matches("(?s).*（剩余约 [67] 天）.*"));
    }

    JSONObject get(String path) throws Exception {
        // Reads an order as the server holds it, to check the fields the app sent.
        try (InputStream in = new URL(server.baseUrl() + path).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
