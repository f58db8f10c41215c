// Stand-in for the Bukkit API (no registry serves it here): only what the plugin and its libraries use.
package org.bukkit;

import java.util.Collection;
import java.util.logging.Logger;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();
    String getBukkitVersion();
    Logger getLogger();
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    boolean isPrimaryThread();
    Collection<? extends Player> getOnlinePlayers();
    ConsoleCommandSender getConsoleSender();
}
