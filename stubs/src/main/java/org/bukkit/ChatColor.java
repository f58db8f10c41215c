// Stand-in for the Bukkit API (no registry serves it here): only what the plugin and its libraries use.
package org.bukkit;

public enum ChatColor {
    RED('c');

    public static final char COLOR_CHAR = '\u00A7';
    private final char code;

    ChatColor(char code) { this.code = code; }

    /** Removes every colour and format code from [input]. */
    public static String stripColor(String input) {
        return input == null ? null : input.replaceAll("(?i)" + COLOR_CHAR + "[0-9A-FK-ORX]", "");
    }

    @Override
    public String toString() { return new String(new char[] {COLOR_CHAR, code}); }
}
