// Stand-in for the Velocity API (no registry reachable here serves it): only what the plugin and the stand-in proxy call.
package com.velocitypowered.api.scheduler;

/** A task handed to the scheduler; nothing calls its members, so the stand-in has none. */
public final class ScheduledTask {

    ScheduledTask() {
    }
}
