// Stand-in for the Bukkit API (no registry serves it here): only what the plugin and its libraries use.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
    private final String name;
    private final List<String> aliases;
    protected String description;
    protected String usageMessage;
    private CommandMap commandMap;

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.description = description;
        this.usageMessage = usageMessage;
        this.aliases = new ArrayList<>(aliases);
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /**
     * Always gives an empty list here, unlike Bukkit, whose default suggests names of online
     * players that match the last argument.
     */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) throws IllegalArgumentException {
        return List.of();
    }

    public String getName() { return name; }
    public String getLabel() { return name; }
    public List<String> getAliases() { return aliases; }
    public String getDescription() { return description; }
    public String getUsage() { return usageMessage; }
    public boolean register(CommandMap commandMap) {
        if (this.commandMap != null && this.commandMap != commandMap) return false;
        this.commandMap = commandMap;
        return true;
    }

    public boolean isRegistered() { return commandMap != null; }
}
