// Stand-in for the Bukkit API (no registry serves it here): only what the plugin and its libraries use.
package org.bukkit.scheduler;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /** Runs [task] on the main thread; refuses a disabled plugin. */
    BukkitTask runTask(Plugin plugin, Runnable task) throws IllegalPluginAccessException;
}
