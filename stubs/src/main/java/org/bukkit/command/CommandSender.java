// Stand-in for the Bukkit API (no registry serves it here): only what the plugin and its libraries use.
package org.bukkit.command;

import org.bukkit.Server;

public interface CommandSender {
    void sendMessage(String message);
    Server getServer();
    String getName();
    boolean isPermissionSet(String name);
    boolean hasPermission(String name);
    boolean isOp();
}
