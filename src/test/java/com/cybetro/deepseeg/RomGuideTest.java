/*
 * Exercises the setup guide that the home screen shows on non-stock Android builds. It checks that
 * the guide is absent on the default build and appears once brand and manufacturer are set to
 * Xiaomi. All later steps share one "deepseeg_onboarding" preferences file and run in order. Each
 * step edits a stored value and then relaunches: the last-shown elapsed-realtime stamp, the
 * remind-after wall-clock time and the dismissed flag.
 */
package com.cybetro.deepseeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

public class RomGuideTest extends Robo {

    /**
     * Each call launches a new main activity, so every check sees a freshly made show-or-hide
     * decision.
     */
    static View home() {
        return root(launch(new Intent(Intent.ACTION_MAIN)));
    }

    static boolean guideShown(View root) {
        return screen(root).contains("让 DeepSeeg VPN 在后台稳定运行");
    }

    /** Makes the last showing more than an hour ago. */
    static void anHourLater(SharedPreferences prefs) {
        // commit() writes synchronously, so the very next home() already reads the new stamp.
        prefs.edit().putLong("rom_guide_last_presented_elapsed", 0L).commit();
    }

    @Test
    public void guideShowsOnNonStockRomsOnlyThrottledAndItsChoicesStick() {
        assertFalse(guideShown(home()));

        ShadowBuild.setBrand("Xiaomi");
        ShadowBuild.setManufacturer("Xiaomi");
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("deepseeg_onboarding", Context.MODE_PRIVATE);
        View root = home();
        assertTrue(screen(root).contains("当前系统：MIUI / HyperOS"));
        assertTrue(screen(root).contains("安全中心 -> 授权管理 -> 自启动管理 -> 允许 DeepSeeg"));
        click(root, "打开 DeepSeeg 应用设置");
        // The app-settings button must start the system app-details screen for the host package;
        // the test reads it from the shadow application's started-activity queue.
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:org.telegram.messenger", settings.getDataString());
        // The first ImageView in the layout acts as the guide's close control; closing it reveals
        // the home list underneath.
        firstOf(root, ImageView.class).performClick();
        assertFalse(guideShown(root));
        assertTrue(screen(root).contains("添加 VPN 订阅"));

        assertFalse("shown again within the hour", guideShown(home()));
        // A stamp later than the current elapsed realtime can only predate a reboot, so the guide
        // must treat it as stale and show again.
        prefs.edit().putLong("rom_guide_last_presented_elapsed", SystemClock.elapsedRealtime() + 1).commit();
        assertTrue("hidden after a reboot", guideShown(home()));

        anHourLater(prefs);
        root = home();
        // Remind-later stores a future time, so clearing only the hourly stamp must not bring the
        // guide back.
        click(root, "稍后提醒");
        assertFalse(guideShown(root));
        anHourLater(prefs);
        assertFalse("reminded too early", guideShown(home()));

        // Setting remind-after 1 ms in the past lifts that block for the next launch.
        prefs.edit().putLong("rom_guide_remind_after_ms", System.currentTimeMillis() - 1).commit();
        anHourLater(prefs);
        root = home();
        click(root, "不再提示");
        assertTrue(prefs.getBoolean("rom_guide_dismissed", false));
        anHourLater(prefs);
        assertFalse(guideShown(home()));
    }
}
