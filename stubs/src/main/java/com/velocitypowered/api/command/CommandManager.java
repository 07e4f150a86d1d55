// Stand-in for the Velocity API (no registry reachable here serves it): only what the plugin and the stand-in proxy call.
package com.velocitypowered.api.command;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Registers commands under each of their names and runs a typed line through the matching one. */
public class CommandManager {

    private final Map<String, SimpleCommand> commands = new ConcurrentHashMap<>();

    public CommandMeta.Builder metaBuilder(String alias) {
        return new CommandMeta.Builder(alias);
    }

    public void register(CommandMeta meta, SimpleCommand command) {
        for (String alias : meta.aliases) {
            commands.put(alias, command);
        }
    }

    /** Runs a line such as "/vmultireload" for source; false when no command has that name. */
    public boolean execute(CommandSource source, String line) {
        String name = line.strip().split("\\s+")[0].replaceFirst("^/", "").toLowerCase(Locale.ROOT);
        SimpleCommand command = commands.get(name);
        if (command == null) {
            return false;
        }
        command.execute(() -> source);
        return true;
    }
}
