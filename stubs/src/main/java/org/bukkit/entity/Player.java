// Stand-in for the Bukkit API: only what XenAutoWL calls.
package org.bukkit.entity;

public interface Player {
    String getName();
}
