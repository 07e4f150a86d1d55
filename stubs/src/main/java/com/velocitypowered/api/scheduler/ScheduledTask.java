// Stand-in for the Velocity API (no registry reachable here serves it): only what the plugin and the stand-in proxy call.
package com.velocitypowered.api.scheduler;

import java.util.concurrent.Future;

/** A task handed to the scheduler. */
public final class ScheduledTask {

    private final Future<?> future;

    ScheduledTask(Future<?> future) {
        this.future = future;
    }
}
