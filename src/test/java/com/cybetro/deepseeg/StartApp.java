package com.cybetro.deepseeg;

import android.content.Intent;
import android.view.View;

import com.cybetro.deepseeg.account.DeepseegRegistrationFailureBottomSheet;
import com.cybetro.deepseeg.stubserver.AccountServerStandIn;

import org.junit.Test;
import org.telegram.ui.LaunchActivity;

/**
 * The README's start command (not a test: surefire's patterns skip it). The :vpn service is
 * registered for binding (TestApp), the Application is created, then LaunchActivity is launched;
 * it prints what each screen shows. The account server is its local stand-in.
 */
public class StartApp extends Robo {

    static void print(String title, View view) {
        System.out.println("\n== " + title + " ==\n" + screen(view));
    }

    @Test
    public void start() throws Exception {
        AccountServerStandIn account = new AccountServerStandIn(0);
        account.start();
        System.setProperty("deepseeg.account.base_url", account.baseUrl());
        try {
            LaunchActivity activity = launch(new Intent(Intent.ACTION_MAIN));
            View root = root(activity);
            print("LaunchActivity (home)", root);
            for (String entry : new String[]{"添加 VPN 订阅", "DeepSeeg VPN 设置"}) {
                click(root, entry);
                print(entry, root);
                activity.onBackPressed();
            }
            click(root, "添加 VPN 订阅");
            click(root, "管理节点 / 测速");
            waitFor("node list", () -> screen(root).contains("已保存的节点"));
            print("管理节点 / 测速", root);
            DeepseegRegistrationFailureBottomSheet.showForFailure(activity, "+8613800001234", "phone_number_banned");
            print("registration failure sheet (the host's login flow shows it)", latestDialog().getWindow().getDecorView());
        } finally {
            account.stop();
        }
    }
}
