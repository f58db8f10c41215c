// Stand-in for the Bukkit API (no registry serves it here): only what the plugin and its libraries use.
package org.bukkit;

import java.util.Collection;
import java.util.logging.Logger;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    /**
     * Passing null clears the server here so another can be set, unlike Bukkit, which refuses any
     * second call once a server is set.
     */
    public static void setServer(Server server) {
        if (Bukkit.server != null && server != null) throw new UnsupportedOperationException("Cannot redefine singleton Server");
        Bukkit.server = server;
    }

    public static String getName() { return server.getName(); }
    public static String getBukkitVersion() { return server.getBukkitVersion(); }
    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Logger getLogger() { return server.getLogger(); }
}
