// Stand-in for the Velocity API (no registry reachable here serves it): only what the plugin and the stand-in proxy call.
package com.velocitypowered.api.command;

/** The proxy's console. */
public interface ConsoleCommandSource extends CommandSource {
}
