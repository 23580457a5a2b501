package com.cybetro.deepseeg.subscription.parser;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Resolves country flag emoji from node names based on ISO 3166-1 alpha-2 codes
 * and common Chinese/English country name patterns.
 *
 * Strategy:
 * <ol>
 *   <li>Look for a Unicode regional indicator pair already in the name (e.g. {@code 🇯🇵}).</li>
 *   <li>Map a known country alias (HK/HongKong/香港 → 🇭🇰 etc.) to its ISO code.</li>
 *   <li>If neither matches, return {@code null}.</li>
 * </ol>
 */
public abstract class FlagEmojiResolver {
    /**
     * Two consecutive regional indicator symbols, which is how a flag is written in Unicode text.
     */
    private static final Pattern UNICODE_FLAG = Pattern.compile("[\\x{1F1E6}-\\x{1F1FF}][\\x{1F1E6}-\\x{1F1FF}]");

    /**
     * When a name contains several aliases, resolve takes the longest one, and among aliases of the
     * same length the one listed first.
     */
    private static final Map<String, String> ALIAS_TO_ISO = new LinkedHashMap<>();
    static {
        // English / Latin
        put("HK", "HK"); put("HongKong", "HK"); put("HONGKONG", "HK");
        put("TW", "TW"); put("Taiwan", "TW"); put("TAIWAN", "TW");
        put("JP", "JP"); put("Japan", "JP"); put("JAPAN", "JP");
        put("SG", "SG"); put("Singapore", "SG"); put("SINGAPORE", "SG");
        put("US", "US"); put("USA", "US"); put("UnitedStates", "US");
        // UK is not an ISO 3166-1 code and maps to GB.
        put("UK", "GB"); put("GB", "GB"); put("Britain", "GB");
        put("DE", "DE"); put("Germany", "DE");
        put("FR", "FR"); put("France", "FR");
        put("KR", "KR"); put("Korea", "KR");
        put("CA", "CA"); put("Canada", "CA");
        put("AU", "AU"); put("Australia", "AU");
        put("RU", "RU"); put("Russia", "RU");
        put("IN", "IN"); put("India", "IN");
        put("ID", "ID"); put("Indonesia", "ID");
        put("MY", "MY"); put("Malaysia", "MY");
        put("PH", "PH"); put("Philippines", "PH");
        put("TH", "TH"); put("Thailand", "TH");
        put("VN", "VN"); put("Vietnam", "VN");
        put("TR", "TR"); put("Turkey", "TR");
        put("BR", "BR"); put("Brazil", "BR");
        put("AR", "AR"); put("Argentina", "AR");
        put("NL", "NL"); put("Netherlands", "NL");
        put("SE", "SE"); put("Sweden", "SE");
        put("CH", "CH"); put("Switzerland", "CH");
        put("IT", "IT"); put("Italy", "IT");
        put("ES", "ES"); put("Spain", "ES");
        put("PL", "PL"); put("Poland", "PL");
        put("ZA", "ZA"); put("SouthAfrica", "ZA");
        put("UA", "UA"); put("Ukraine", "UA");
        // Chinese
        put("香港", "HK");
        put("台湾", "TW");
        put("日本", "JP");
        put("新加坡", "SG");
        put("美国", "US");
        put("英国", "GB");
        put("德国", "DE");
        put("法国", "FR");
        put("韩国", "KR");
        put("加拿大", "CA");
        put("澳大利亚", "AU");
        put("澳洲", "AU");
        put("俄罗斯", "RU");
        put("印度", "IN");
        put("印尼", "ID");
        put("马来西亚", "MY");
        put("菲律宾", "PH");
        put("泰国", "TH");
        put("越南", "VN");
        put("土耳其", "TR");
        put("巴西", "BR");
        put("阿根廷", "AR");
        put("荷兰", "NL");
        put("瑞典", "SE");
        put("瑞士", "CH");
        put("意大利", "IT");
        put("西班牙", "ES");
        put("波兰", "PL");
        put("南非", "ZA");
        put("乌克兰", "UA");
    }

    private static void put(String alias, String iso) { ALIAS_TO_ISO.put(alias, iso); }

    /** Resolves the flag emoji from a node name. Returns {@code null} if no flag could be determined. */
    public static String resolve(String nodeName) {
        if (nodeName == null || nodeName.isEmpty()) return null;

        Matcher m = UNICODE_FLAG.matcher(nodeName);
        // A flag already present in the name is returned unchanged and takes priority over any
        // alias.
        if (m.find()) {
            return m.group();
        }

        String best = null;
        for (Map.Entry<String, String> e : ALIAS_TO_ISO.entrySet()) {
            // Aliases match as plain, case-sensitive substrings anywhere in the name, e.g. "US"
            // also matches inside "USA", and "SINGAPORE" wins over the "IN" inside it.
            if (nodeName.contains(e.getKey()) && (best == null || e.getKey().length() > best.length())) {
                best = e.getKey();
            }
        }
        return best == null ? null : toFlagEmoji(ALIAS_TO_ISO.get(best));
    }

    private static String toFlagEmoji(String isoCode) {
        // Only two-letter codes are converted; anything else yields null.
        if (isoCode == null || isoCode.length() != 2) return null;
        // Regional Indicator Symbol Letters start at U+1F1E6 for 'A'
        int base = 0x1F1E6;
        // Example: "JP" gives 'J' - 'A' = 9, so U+1F1EF, and 'P' - 'A' = 15, so U+1F1F5.
        int charA = isoCode.toUpperCase(Locale.ROOT).charAt(0) - 'A' + base;
        int charB = isoCode.toUpperCase(Locale.ROOT).charAt(1) - 'A' + base;
        // Both code points lie above U+FFFF, so each is appended as a surrogate pair.
        return new StringBuilder().appendCodePoint(charA).appendCodePoint(charB).toString();
    }
}
