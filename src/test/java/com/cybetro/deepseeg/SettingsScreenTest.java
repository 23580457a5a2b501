/*
 * Drives the VPN settings screen: the three mode radio buttons and the geoip-cn download row. The
 * download URL is read from the "deepseeg.geoip.url" system property. The first test points it at
 * a server without the file and then at one that serves it. The second test writes the geoip file
 * directly, selects rule mode and reloads a node through TestApp.vpn with the tun builder
 * shadowed. It then reads the resulting running config.
 */
package com.cybetro.deepseeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;

import com.cybetro.deepseeg.subscription.data.VpnModePreferences;
import com.cybetro.deepseeg.vpn.GeoipManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

public class SettingsScreenTest extends Robo {

    /**
     * Titles of the checked buttons are concatenated in a fixed order. Comparing the result with
     * one title therefore proves that exactly that button, and no other, is checked.
     */
    static String checkedModes(View root) {
        StringBuilder checked = new StringBuilder();
        for (String title : new String[]{"全局代理", "规则分流", "仅 Telegram"}) {
            if (((RadioButton) view(root, title)).isChecked()) {
                checked.append(title);
            }
        }
        return checked.toString();
    }

    @Test
    public void modesAreSavedOneCheckedAndGeoipIsDownloaded() throws Exception {
        View root = root(launch(new Intent(Intent.ACTION_MAIN)));
        click(root, "DeepSeeg VPN 设置");
        // The default mode is the Telegram-only one, and no geoip file exists yet.
        assertEquals("仅 Telegram", checkedModes(root));
        assertTrue(screen(root).contains("geoip-cn 数据库\n未下载，点击下载"));

        click(root, "全局代理");
        assertEquals("全局代理", checkedModes(root));
        // The choice is persisted through VpnModePreferences as "GLOBAL".
        assertEquals("GLOBAL", VpnModePreferences.getMode(RuntimeEnvironment.getApplication()));
        assertEquals("已切换为全局", toast());

        // serve(Map.of()) serves no paths, so /geoip-cn.db answers 404 and the row keeps its
        // not-downloaded text.
        System.setProperty("deepseeg.geoip.url", serve(Map.of()) + "/geoip-cn.db");
        click(root, "geoip-cn 数据库");
        waitFor("download error", () -> toast().startsWith("下载失败：HTTP 404"));
        assertTrue(screen(root).contains("未下载，点击下载"));

        System.setProperty("deepseeg.geoip.url", serve(Map.of("/geoip-cn.db", "geoip data")) + "/geoip-cn.db");
        click(root, "geoip-cn 数据库");
        // The download completes asynchronously, so the test waits for the row text to change
        // before checking the file.
        waitFor("downloaded", () -> screen(root).contains("geoip-cn 数据库\n已下载"));
        assertEquals("geoip-cn 已下载", toast());
        assertEquals("geoip data", Files.readString(GeoipManager.getGeoipFile(RuntimeEnvironment.getApplication()).toPath()));
    }

    @Test
    @Config(shadows = VpnServiceTest.ShadowTunBuilder.class)
    public void ruleModeWithGeoipRunsTheRuleConfig() throws Exception {
        File geoip = GeoipManager.getGeoipFile(RuntimeEnvironment.getApplication());
        Files.writeString(geoip.toPath(), "geoip data");
        VpnModePreferences.setMode(RuntimeEnvironment.getApplication(), "RULE");
        // reloadNode is expected to return 0 when the node starts.
        assertEquals(0, TestApp.vpn.reloadNode(VpnServiceTest.SS_OUTBOUND));
        JSONObject route = VpnServiceTest.runningConfig().getJSONObject("route");
        assertEquals(geoip.getAbsolutePath(), route.getJSONObject("geoip").getString("path"));
        // The third route rule (index 2) must match geoip "cn" from the file path set above.
        assertEquals("cn", route.getJSONArray("rules").getJSONObject(2).getString("geoip"));
    }
}
