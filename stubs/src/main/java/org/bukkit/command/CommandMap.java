// Stand-in for the Bukkit API (no registry serves it here): only what the plugin and its libraries use.
package org.bukkit.command;

import java.util.List;

public interface CommandMap {
    boolean register(String label, String fallbackPrefix, Command command);
    boolean dispatch(CommandSender sender, String commandLine);
    Command getCommand(String name);
    List<String> tabComplete(CommandSender sender, String commandLine);
}
