/*
 * Shows a one-screen guide telling users how to let the app keep running in the background on
 * vendor-skinned devices, and records their choice in the private deepseeg_onboarding preferences.
 * presentIfNeeded gates on shouldPresent, stores the elapsed-realtime time of showing, then pushes
 * the fragment. shouldPresent hides the guide on stock devices, after a dismissal, before a
 * remind-later deadline and within an hour of the last showing. The buttons write the same keys
 * that shouldPresent reads: dismissal sets a permanent flag, and remind-later sets a wall-clock
 * deadline 24 hours ahead.
 */
package com.cybetro.deepseeg.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cybetro.deepseeg.onboarding.RomDetector.RomFlavor;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.HeaderCell;
import org.telegram.ui.Cells.ShadowSectionCell;
import org.telegram.ui.Cells.TextInfoPrivacyCell;
import org.telegram.ui.Cells.TextSettingsCell;
import org.telegram.ui.Components.LayoutHelper;

public class RomGuideActivity extends BaseFragment {

    /**
     * Detected once, when the fragment instance is created, and used for both the intro label and
     * the steps text.
     */
    private final RomFlavor flavor = RomDetector.detect();

    public static boolean shouldPresent(Context context) {
        // A null context or a stock device never shows the guide, whatever is stored.
        if (context == null || RomDetector.detect() == RomFlavor.STOCK) {
            return false;
        }
        SharedPreferences prefs = prefs(context);
        if (prefs.getBoolean("rom_guide_dismissed", false)) {
            return false;
        }
        // Wall-clock millis are used so the deadline survives a reboot, unlike elapsedRealtime. A
        // missing key reads 0 and never blocks.
        if (System.currentTimeMillis() < prefs.getLong("rom_guide_remind_after_ms", 0L)) {
            return false;
        }
        // The one-hour throttle uses elapsedRealtime; 60*60*1000 = 3 600 000 ms. A stored value of
        // 0 means the guide was never shown; a value above the current one means the device has
        // rebooted since.
        long now = SystemClock.elapsedRealtime();
        long lastPresentedAt = prefs.getLong("rom_guide_last_presented_elapsed", 0L);
        // Example: shown at 1 000 000 and now 2 000 000 gives a gap of 1 000 000, which is ≤ 3 600
        // 000, so false. Now 5 000 000 gives a gap of 4 000 000, so true.
        return lastPresentedAt <= 0 || now < lastPresentedAt || now - lastPresentedAt > 60L * 60L * 1000L;
    }

    public static void presentIfNeeded(BaseFragment fragment) {
        if (fragment == null || fragment.getParentActivity() == null) {
            return;
        }
        Activity activity = fragment.getParentActivity();
        if (!shouldPresent(activity)) {
            return;
        }
        // The timestamp is written before presenting, so a second call within the hour returns
        // false even if the user leaves without choosing anything.
        prefs(activity).edit().putLong("rom_guide_last_presented_elapsed", SystemClock.elapsedRealtime()).apply();
        fragment.presentFragment(new RomGuideActivity());
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setAllowOverlayTitle(true);
        actionBar.setTitle("后台运行设置");
        actionBar.setActionBarMenuOnItemClick(
                new ActionBar.ActionBarMenuOnItemClick() {
                    @Override
                    public void onItemClick(int id) {
                        // Only id -1 closes the screen; other ids are ignored.
                        if (id == -1) {
                            finishFragment();
                        }
                    }
                });

        FrameLayout root = new FrameLayout(context);
        // The root is assigned to the base class's fragmentView field as well as returned.
        fragmentView = root;
        root.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));

        ScrollView scrollView = new ScrollView(context);
        // Fill viewport stretches the content to at least the visible height when it is shorter.
        scrollView.setFillViewport(true);
        root.addView(
                scrollView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(
                content,
                new FrameLayout.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        TextView title = new TextView(context);
        title.setText("让 DeepSeeg VPN 在后台稳定运行");
        title.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        title.setTextSize(20);
        title.setGravity(Gravity.LEFT);
        title.setTypeface(AndroidUtilities.bold());
        title.setPadding(
                AndroidUtilities.dp(20),
                AndroidUtilities.dp(22),
                AndroidUtilities.dp(20),
                AndroidUtilities.dp(6));
        content.addView(title, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        TextInfoPrivacyCell intro = new TextInfoPrivacyCell(context);
        intro.setText(
                "当前系统："
                        + RomDetector.displayName(flavor)
                        + "\n\n这类系统可能会在锁屏后清理 VPN 后台进程。按下面路径给 DeepSeeg 打开自启动和后台运行，可以减少断线。");
        content.addView(intro);

        HeaderCell stepsHeader = new HeaderCell(context);
        stepsHeader.setText("建议设置");
        content.addView(stepsHeader);

        TextInfoPrivacyCell steps = new TextInfoPrivacyCell(context);
        steps.setText(guideText(flavor));
        content.addView(steps);

        TextSettingsCell openSettings = new TextSettingsCell(context);
        openSettings.setBackgroundDrawable(Theme.getSelectorDrawable(false));
        openSettings.setText("打开 DeepSeeg 应用设置", true);
        // Uses the context passed to createView to start the system settings screen.
        openSettings.setOnClickListener(v -> openAppSettings(context));
        content.addView(openSettings);

        content.addView(new ShadowSectionCell(context));

        // This button and "不再提示" both call markDismissed and differ only by the toast, so either
        // one hides the guide for good.
        TextSettingsCell dismiss = actionCell(context, "我已设置");
        dismiss.setOnClickListener(
                v -> {
                    markDismissed(context);
                    Toast.makeText(context, "已记录", Toast.LENGTH_SHORT).show();
                    finishFragment();
                });
        content.addView(dismiss);

        // Only postpones the guide. Neither the dismissal flag nor the one-hour timestamp changes.
        TextSettingsCell remindLater = actionCell(context, "稍后提醒");
        remindLater.setOnClickListener(
                v -> {
                    remindLater(context);
                    finishFragment();
                });
        content.addView(remindLater);

        TextSettingsCell neverShow = actionCell(context, "不再提示");
        neverShow.setOnClickListener(
                v -> {
                    markDismissed(context);
                    finishFragment();
                });
        content.addView(neverShow);

        TextInfoPrivacyCell footer = new TextInfoPrivacyCell(context);
        footer.setText("这个提示只保存在本机，不会上传。");
        content.addView(footer);

        return root;
    }

    private static TextSettingsCell actionCell(Context context, String text) {
        TextSettingsCell cell = new TextSettingsCell(context);
        cell.setBackgroundDrawable(Theme.getSelectorDrawable(false));
        cell.setText(text, true);
        return cell;
    }

    /**
     * STOCK and unmatched flavors get the generic text, although shouldPresent keeps
     * presentIfNeeded from opening the screen on stock devices.
     */
    private static String guideText(RomFlavor flavor) {
        switch (flavor) {
            case MIUI:
                return "设置 -> 应用设置 -> DeepSeeg -> 省电策略 -> 无限制\n" +
                        "安全中心 -> 授权管理 -> 自启动管理 -> 允许 DeepSeeg\n" +
                        "最近任务中长按 DeepSeeg 卡片，锁定后台。";
            case EMUI_HARMONY:
                return "设置 -> 应用和服务 -> 应用启动管理 -> DeepSeeg\n" +
                        "关闭自动管理，并允许自启动、关联启动、后台活动。\n" +
                        "电池 -> 更多电池设置中允许 DeepSeeg 后台运行。";
            case COLOR_OS:
                return "设置 -> 电池 -> 应用耗电管理 -> DeepSeeg\n" +
                        "允许后台运行，并允许自启动。\n" +
                        "最近任务中锁定 DeepSeeg，避免一键清理。";
            case ORIGIN_OS:
                return "设置 -> 电池 -> 后台耗电管理 -> DeepSeeg -> 允许后台耗电\n" +
                        "i管家 -> 应用管理 -> 自启动管理 -> 允许 DeepSeeg。\n" +
                        "最近任务中锁定 DeepSeeg。";
            case ONE_UI:
                return "设置 -> 电池 -> 后台使用限制 -> 不受限制的应用 -> 添加 DeepSeeg\n" +
                        "应用信息 -> 电池 -> 不受限制。";
            case STOCK:
            default:
                return "你的设备接近标准 Android，通常不需要额外设置。";
        }
    }

    private static void markDismissed(Context context) {
        // Removing the deadline leaves only the flag, which shouldPresent checks first.
        prefs(context).edit().putBoolean("rom_guide_dismissed", true).remove("rom_guide_remind_after_ms").apply();
    }

    private static void remindLater(Context context) {
        // Adds 86 400 000 ms (24 h) to now. Example: now 1 000 000 000 000 gives a deadline of 1
        // 000 086 400 000.
        prefs(context).edit().putLong("rom_guide_remind_after_ms", System.currentTimeMillis() + 24L * 60L * 60L * 1000L).apply();
    }

    private static void openAppSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // Any failure to open the settings screen, for example no activity handling the
            // intent, is logged and the tap does nothing.
            intent.setData(Uri.parse("package:" + ApplicationLoader.applicationContext.getPackageName()));
            context.startActivity(intent);
        } catch (Throwable t) {
            FileLog.e(t);
        }
    }

    private static SharedPreferences prefs(Context context) {
        // Going through the application context gives the same file whichever context is passed,
        // and MODE_PRIVATE keeps it readable only by this app.
        return context.getApplicationContext().getSharedPreferences("deepseeg_onboarding", Context.MODE_PRIVATE);
    }
}
