// Stand-in for the Bukkit server API, which no reachable registry serves.
package org.bukkit;

import java.util.regex.Pattern;

public final class ChatColor {

    /** Turns each alt character that comes before a colour or format code into §. */
    public static String translateAlternateColorCodes(char alt, String text) {
        return text.replaceAll(Pattern.quote(String.valueOf(alt)) + "(?=[0-9a-fk-orA-FK-OR])", "§");
    }
}
