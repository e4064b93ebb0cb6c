/*
 * Stand-in for the Bukkit server API: colour and format codes, written as the section sign and
 * one code character.
 */
package org.bukkit;

import java.util.Locale;
import java.util.regex.Pattern;

public final class ChatColor {

    private static final Pattern CODES = Pattern.compile("(?i)\u00a7[0-9a-fk-or]");

    private ChatColor() {
    }

    /** altColorChar followed by a code becomes a section-sign code; any other altColorChar stays. */
    public static String translateAlternateColorCodes(char altColorChar, String text) {
        return Pattern.compile(Pattern.quote(String.valueOf(altColorChar)) + "((?i)[0-9a-fk-or])").matcher(text)
                .replaceAll(m -> "\u00a7" + m.group(1).toLowerCase(Locale.ROOT));
    }

    public static String stripColor(String text) {
        return text == null ? null : CODES.matcher(text).replaceAll("");
    }
}
