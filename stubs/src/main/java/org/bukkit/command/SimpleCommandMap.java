// Stand-in for the Bukkit API (no registry serves it here): only what the plugin and its libraries use.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Commands by label; cloud reaches [knownCommands] by reflection. */
public class SimpleCommandMap implements CommandMap {
    protected final Map<String, Command> knownCommands = new HashMap<>();

    @Override
    public boolean register(String label, String fallbackPrefix, Command command) {
        label = label.toLowerCase(Locale.ROOT).trim();
        fallbackPrefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        knownCommands.put(fallbackPrefix + ":" + label, command);
        boolean registered = knownCommands.putIfAbsent(label, command) == null;
        for (String alias : command.getAliases()) {
            knownCommands.put(fallbackPrefix + ":" + alias.toLowerCase(Locale.ROOT), command);
            knownCommands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
        }
        command.register(this);
        return registered;
    }

    @Override
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = split(commandLine);
        Command target = getCommand(parts[0]);
        if (target == null) return false;
        // An exception from execute escapes unwrapped here, where Bukkit wraps it in a
        // CommandException.
        target.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }

    @Override
    public Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = split(commandLine);
        Command target = getCommand(parts[0]);
        // A line with only a label gives null here, where Bukkit lists the matching command labels
        // the sender may use.
        if (target == null || parts.length == 1) return null;
        return new ArrayList<>(target.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length)));
    }

    /** The label and arguments of a command line, with a leading / dropped. */
    private static String[] split(String commandLine) {
        return commandLine.replaceFirst("^/", "").split(" ", -1);
    }
}
