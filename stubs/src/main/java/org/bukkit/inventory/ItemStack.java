// Stand-in for the Bukkit API (no registry serves it here): only what the plugin and its libraries use.
package org.bukkit.inventory;

/** Only named by a library. */
public class ItemStack {}
