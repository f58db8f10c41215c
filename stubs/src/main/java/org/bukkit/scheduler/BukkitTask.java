// Stand-in for the Bukkit API (no registry serves it here): only what the plugin and its libraries use.
package org.bukkit.scheduler;

/** Only named by a library. */
public interface BukkitTask {}
