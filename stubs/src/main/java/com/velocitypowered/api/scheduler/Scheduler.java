// Stand-in for the Velocity API (no registry reachable here serves it): only what the plugin and the stand-in proxy call.
package com.velocitypowered.api.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Runs plugin tasks on a daemon thread, so they never keep the proxy from ending. */
public class Scheduler {

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "proxy-scheduler");
        thread.setDaemon(true);
        return thread;
    });

    public TaskBuilder buildTask(Object plugin, Runnable task) {
        return new TaskBuilder(task);
    }

    /** One task to schedule, repeating from now on (the only kind the plugin asks for). */
    public final class TaskBuilder {
        private final Runnable task;
        private long repeatMillis;

        private TaskBuilder(Runnable task) {
            this.task = task;
        }

        public TaskBuilder repeat(long time, TimeUnit unit) {
            this.repeatMillis = unit.toMillis(time);
            return this;
        }

        public ScheduledTask schedule() {
            executor.scheduleAtFixedRate(task, 0, repeatMillis, TimeUnit.MILLISECONDS);
            return new ScheduledTask();
        }
    }
}
