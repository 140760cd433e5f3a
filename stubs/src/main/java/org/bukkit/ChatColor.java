// Stand-in for Bukkit's chat colours: each prints as its § code.
package org.bukkit;

public enum ChatColor {
    DARK_GREEN('2'), DARK_PURPLE('5'), GREEN('a'), WHITE('f');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
