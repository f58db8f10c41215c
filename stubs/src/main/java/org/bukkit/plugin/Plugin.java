// Stand-in for the Bukkit API (no registry serves it here): only what the plugin and its libraries use.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;

public interface Plugin {
    String getName();
    Server getServer();
    Logger getLogger();
    PluginDescriptionFile getDescription();
    File getDataFolder();
    boolean isEnabled();
    void onEnable();
    void onDisable();
}
