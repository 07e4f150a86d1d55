// Stand-in for the Velocity API (no registry reachable here serves it): only what the plugin and the stand-in proxy call.
package com.velocitypowered.api.command;

/** A command run with the line typed after its name. */
public interface SimpleCommand {

    void execute(Invocation invocation);

    /** One run of the command. */
    interface Invocation {
        CommandSource source();
    }
}
