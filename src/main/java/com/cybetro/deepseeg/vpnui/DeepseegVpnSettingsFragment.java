/*
 * Builds a settings screen with three radio rows for the GLOBAL, RULE and TG_ONLY modes and a row
 * showing whether geoip-cn data is present. Tapping a mode row saves it through
 * VpnModePreferences, then re-syncs every row. Tapping the geoip row starts an asynchronous
 * download and re-syncs once either callback arrives on the UI thread. refreshChecks is the one
 * method that brings all rows in line with the stored mode and geoip availability.
 */
package com.cybetro.deepseeg.vpnui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cybetro.deepseeg.subscription.data.GeoipDownloadManager;
import com.cybetro.deepseeg.subscription.data.VpnModePreferences;

import java.io.File;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.HeaderCell;
import org.telegram.ui.Cells.RadioButtonCell;
import org.telegram.ui.Cells.ShadowSectionCell;
import org.telegram.ui.Cells.TextInfoPrivacyCell;
import org.telegram.ui.Cells.TextSettingsCell;
import org.telegram.ui.Components.LayoutHelper;

public class DeepseegVpnSettingsFragment extends BaseFragment {
    private RadioButtonCell globalCell;
    private RadioButtonCell ruleCell;
    private RadioButtonCell tgOnlyCell;
    private TextSettingsCell geoipCell;

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setAllowOverlayTitle(true);
        actionBar.setTitle("DeepSeeg VPN 设置");
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        FrameLayout frameLayout = new FrameLayout(context);
        // The frame becomes the fragment's view and is what createView returns.
        fragmentView = frameLayout;
        fragmentView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        frameLayout.addView(root, LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT,
                LayoutHelper.MATCH_PARENT));

        HeaderCell modeHeader = new HeaderCell(context);
        modeHeader.setText("VPN 模式");
        root.addView(modeHeader);

        // The mode strings passed here must match those compared in refreshChecks, or a row will
        // never show as checked.
        globalCell = modeCell(context, "全局代理", "所有应用流量都走 DeepSeeg VPN", "GLOBAL");
        root.addView(globalCell, LayoutHelper.createLinear(
                LayoutHelper.MATCH_PARENT,
                LayoutHelper.WRAP_CONTENT));

        ruleCell = modeCell(context, "规则分流", "国内地址直连，其余流量走代理；需要 geoip-cn", "RULE");
        root.addView(ruleCell, LayoutHelper.createLinear(
                LayoutHelper.MATCH_PARENT,
                LayoutHelper.WRAP_CONTENT));

        tgOnlyCell = modeCell(context, "仅 Telegram", "只给 Telegram 客户端设置本地代理", "TG_ONLY");
        root.addView(tgOnlyCell, LayoutHelper.createLinear(
                LayoutHelper.MATCH_PARENT,
                LayoutHelper.WRAP_CONTENT));

        root.addView(new ShadowSectionCell(context));

        HeaderCell ruleHeader = new HeaderCell(context);
        ruleHeader.setText("规则分流数据");
        root.addView(ruleHeader);

        geoipCell = new TextSettingsCell(context);
        geoipCell.setBackgroundDrawable(Theme.getSelectorDrawable(false));
        // The click lambda captures the context given to createView, and that context is reused by
        // the download callbacks.
        geoipCell.setOnClickListener(v -> downloadGeoip(context));
        root.addView(geoipCell);

        TextInfoPrivacyCell help = new TextInfoPrivacyCell(context);
        help.setText("切换模式会保存到本机。下次节点切换或 VPN 重启时使用新模式；规则分流没有 geoip-cn 时会自动降级到全局代理，避免连接失败。");
        root.addView(help);

        // Run once every row exists, so the geoip row gets its first text. The mode rows already
        // got their initial checks in modeCell.
        refreshChecks(context);
        return fragmentView;
    }

    private RadioButtonCell modeCell(Context context, String title, String value, String mode) {
        RadioButtonCell cell = new RadioButtonCell(context, true);
        cell.setBackgroundDrawable(Theme.getSelectorDrawable(false));
        cell.setTag(mode);
        // Initial checked state comes from the stored mode at build time; later changes go through
        // refreshChecks.
        cell.setTextAndValue(title, value, true, VpnModePreferences.getMode(context).equals(mode));
        cell.setOnClickListener(v -> {
            // Saves first, so the refresh and the toast label both read the new mode.
            VpnModePreferences.setMode(context, mode);
            refreshChecks(context);
            Toast.makeText(context, "已切换为" + VpnModePreferences.label(mode), Toast.LENGTH_SHORT).show();
        });
        return cell;
    }

    /**
     * The null guards let this run at any time without depending on which rows have been assigned;
     * each check is animated.
     */
    private void refreshChecks(Context context) {
        String mode = VpnModePreferences.getMode(context);
        if (globalCell != null) {
            globalCell.setChecked("GLOBAL".equals(mode), true);
        }
        if (ruleCell != null) {
            ruleCell.setChecked("RULE".equals(mode), true);
        }
        if (tgOnlyCell != null) {
            tgOnlyCell.setChecked("TG_ONLY".equals(mode), true);
        }
        if (geoipCell != null) {
            boolean available = GeoipDownloadManager.isAvailable(context);
            geoipCell.setTextAndValue(
                    "geoip-cn 数据库",
                    available ? "已下载" : "未下载，点击下载",
                    false);
        }
    }

    private void downloadGeoip(Context context) {
        // Shows an in-progress value straight away. Both callbacks later replace it via
        // refreshChecks, using whatever isAvailable reports after the attempt.
        geoipCell.setTextAndValue("geoip-cn 数据库", "下载中…", false);
        GeoipDownloadManager.downloadAsync(context, new GeoipDownloadManager.Callback() {
            @Override
            public void onSuccess(File file) {
                // View updates and toasts are posted to the UI thread because the callback's
                // thread is not assumed.
                AndroidUtilities.runOnUIThread(() -> {
                    refreshChecks(context);
                    Toast.makeText(context, "geoip-cn 已下载", Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onError(String message, Throwable error) {
                AndroidUtilities.runOnUIThread(() -> {
                    refreshChecks(context);
                    Toast.makeText(context, "下载失败：" + message, Toast.LENGTH_LONG).show();
                });
            }
        });
    }
}
