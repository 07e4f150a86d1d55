// Stand-in for the Velocity API (no registry reachable here serves it): only what the plugin and the stand-in proxy call.
package com.velocitypowered.api.command;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/** The names a command is registered under. */
public final class CommandMeta {

    final Set<String> aliases;

    private CommandMeta(Set<String> aliases) {
        this.aliases = aliases;
    }

    /** Builds a CommandMeta; the first name is the one given to CommandManager.metaBuilder. */
    public static final class Builder {
        private final Set<String> aliases = new LinkedHashSet<>();

        Builder(String alias) {
            aliases.add(alias.toLowerCase(Locale.ROOT));
        }

        public Builder aliases(String... more) {
            for (String alias : more) {
                aliases.add(alias.toLowerCase(Locale.ROOT));
            }
            return this;
        }

        /** The owning plugin; the stand-in never unregisters, so it keeps no record of it. */
        public Builder plugin(Object plugin) {
            return this;
        }

        public CommandMeta build() {
            return new CommandMeta(Set.copyOf(aliases));
        }
    }
}
