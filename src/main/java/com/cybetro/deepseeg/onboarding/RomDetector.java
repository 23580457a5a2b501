/*
 * Classifies the device's vendor skin into one of six flavors. It checks vendor-specific system
 * properties first, then keywords in brand, manufacturer and build fingerprint, and falls back to
 * STOCK. The public detect reads real values through reflection on android.os.SystemProperties.
 * The package-private overload lets callers supply fixed strings and their own property reader.
 * displayName maps each flavor to a label for display.
 */
package com.cybetro.deepseeg.onboarding;

import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.Locale;

public abstract class RomDetector {

    public enum RomFlavor {
        MIUI,
        EMUI_HARMONY,
        COLOR_OS,
        ORIGIN_OS,
        ONE_UI,
        STOCK
    }

    /**
     * Null and empty results both count as a missing property.
     */
    interface PropertyReader {
        String get(String key);
    }

    public static RomFlavor detect() {
        return detect(Build.BRAND, Build.MANUFACTURER, Build.FINGERPRINT, RomDetector::getSystemProperty);
    }

    static RomFlavor detect(String brand, String manufacturer, String fingerprint, PropertyReader propertyReader) {
        String brandLower = lower(brand);
        String manufacturerLower = lower(manufacturer);
        String fingerprintLower = lower(fingerprint);

        // Property groups are checked in a fixed order, so a device exposing keys from two groups
        // gets the earlier group's flavor.
        if (!isEmpty(propertyReader.get("ro.miui.ui.version.code"))
                || !isEmpty(propertyReader.get("ro.miui.ui.version.name"))
                || !isEmpty(propertyReader.get("ro.mi.os.version.name"))) {
            return RomFlavor.MIUI;
        }
        if (!isEmpty(propertyReader.get("ro.build.version.emui"))
                || !isEmpty(propertyReader.get("ro.harmony.build.version"))) {
            return RomFlavor.EMUI_HARMONY;
        }
        if (!isEmpty(propertyReader.get("ro.build.version.opporom"))) {
            return RomFlavor.COLOR_OS;
        }
        if (!isEmpty(propertyReader.get("ro.vivo.os.name")) || !isEmpty(propertyReader.get("ro.vivo.os.version"))) {
            return RomFlavor.ORIGIN_OS;
        }

        // Matching is by substring on the joined lower-case text, and earlier groups win. Example:
        // a fingerprint containing a first-group keyword and "samsung" returns MIUI, not ONE_UI.
        String combined = brandLower + " " + manufacturerLower + " " + fingerprintLower;
        if (containsAny(combined, "xiaomi", "redmi", "poco", "miui", "hyperos")) {
            return RomFlavor.MIUI;
        }
        if (containsAny(combined, "huawei", "honor", "emui", "harmony")) {
            return RomFlavor.EMUI_HARMONY;
        }
        if (containsAny(combined, "oppo", "realme", "oneplus", "coloros")) {
            return RomFlavor.COLOR_OS;
        }
        if (containsAny(combined, "vivo", "iqoo", "originos", "funtouch")) {
            return RomFlavor.ORIGIN_OS;
        }
        if (containsAny(combined, "samsung", "oneui")) {
            return RomFlavor.ONE_UI;
        }
        return RomFlavor.STOCK;
    }

    /**
     * The default branch shares the STOCK label.
     */
    public static String displayName(RomFlavor flavor) {
        switch (flavor) {
            case MIUI:
                return "MIUI / HyperOS";
            case EMUI_HARMONY:
                return "EMUI / HarmonyOS";
            case COLOR_OS:
                return "ColorOS / realme UI";
            case ORIGIN_OS:
                return "OriginOS / Funtouch OS";
            case ONE_UI:
                return "One UI";
            case STOCK:
            default:
                return "标准 Android";
        }
    }

    private static boolean containsAny(String source, String... needles) {
        for (String needle : needles) {
            if (source.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any reflection failure, or a null result, yields an empty string, which detect treats as
     * absent.
     */
    private static String getSystemProperty(String key) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class, String.class);
            Object value = get.invoke(null, key, "");
            return value == null ? "" : value.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static boolean isEmpty(String value) {
        return TextUtils.isEmpty(value);
    }

    private static String lower(String value) {
        // Locale.US keeps case folding independent of the device's default locale, and null
        // becomes an empty string so the contains checks never see null.
        return value == null ? "" : value.toLowerCase(Locale.US);
    }
}
