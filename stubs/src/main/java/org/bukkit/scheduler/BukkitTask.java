/*
 * Wraps a scheduled Future.
 */
package org.bukkit.scheduler;

import java.util.concurrent.Future;

/** Stand-in for Bukkit's BukkitTask. */
public record BukkitTask(Future<?> future) {
    public void cancel() { future.cancel(false); }

    public boolean isCancelled() { return future.isCancelled(); }
}
