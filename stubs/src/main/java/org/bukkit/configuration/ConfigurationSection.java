// Stand-in for the Bukkit API (no registry serves it here): only what the plugin and its libraries use.
package org.bukkit.configuration;

import java.util.Set;

public interface ConfigurationSection {
    /** Every key, with the paths of nested keys too when [deep]. */
    Set<String> getKeys(boolean deep);

    /** The value at a dotted [path]; nested maps are sections. */
    Object get(String path);
}
