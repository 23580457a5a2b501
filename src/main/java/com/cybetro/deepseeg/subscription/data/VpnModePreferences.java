package com.cybetro.deepseeg.subscription.data;

import android.content.Context;
import android.content.SharedPreferences;

/** Lightweight preference wrapper for VPN routing mode.
 *
 * Modes:
 * <ul>
 *   <li>{@code TG_ONLY} – default; also used for any unknown value</li>
 *   <li>{@code GLOBAL}</li>
 *   <li>{@code RULE}</li>
 * </ul>
 */
public abstract class VpnModePreferences {
    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences("deepseeg_vpn_mode", Context.MODE_PRIVATE);
    }

    /**
     * The stored value also goes through normalize, so whatever is read back is one of the three
     * modes.
     */
    public static String getMode(Context c) {
        return normalize(prefs(c).getString("mode", "TG_ONLY"));
    }

    public static void setMode(Context c, String mode) {
        prefs(c).edit().putString("mode", normalize(mode)).apply();
    }

    public static String normalize(String m) {
        // Matching is exact and case-sensitive: null, "global" or any other string becomes
        // TG_ONLY.
        if ("GLOBAL".equals(m) || "RULE".equals(m) || "TG_ONLY".equals(m)) return m;
        return "TG_ONLY";
    }

    public static String label(String m) {
        String mode = normalize(m);
        if ("GLOBAL".equals(mode)) return "全局";
        if ("RULE".equals(mode)) return "规则分流";
        return "仅 TG";
    }
}
