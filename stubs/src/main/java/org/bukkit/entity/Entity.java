// Stand-in for the Bukkit API (no registry serves it here): only what the plugin and its libraries use.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

/** Only named by a library. */
public interface Entity extends CommandSender {}
