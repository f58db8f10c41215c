// Stand-in for the Bukkit API (no registry serves it here): only what the plugin and its libraries use.
package org.bukkit.entity;

import java.util.UUID;

public interface Player extends Entity {
    UUID getUniqueId();
}
