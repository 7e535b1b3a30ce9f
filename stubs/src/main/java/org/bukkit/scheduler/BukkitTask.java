// Stand-in for the Bukkit API: only what XenAutoWL calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
