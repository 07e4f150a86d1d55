// Stand-in for the Velocity API (no registry reachable here serves it): only what the plugin and the stand-in proxy call.
package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

/** Whoever runs a command; messages reach it as an adventure Audience. */
public interface CommandSource extends Audience {
}
