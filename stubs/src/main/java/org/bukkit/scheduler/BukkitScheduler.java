// Stand-in for the Bukkit API: only what XenAutoWL calls.
package org.bukkit.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

import standin.Server;

/** 20 ticks a second, so a tick lasts 50 ms. */
public class BukkitScheduler {
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(2);

    /**
     * The plug-in argument is ignored, so unlike Bukkit, disabling a plug-in does not cancel its
     * tasks.
     */
    public BukkitTask runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period) {
        Future<?> run = async.scheduleAtFixedRate(task, delay * 50, period * 50, TimeUnit.MILLISECONDS);
        return () -> run.cancel(false);
    }

    /** Runs the task on the server's main thread, where console commands run too. */
    public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        Future<?> run = Server.MAIN.submit(task);
        return () -> run.cancel(false);
    }
}
