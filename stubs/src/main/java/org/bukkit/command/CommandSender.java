// Stand-in for the Bukkit API: only what XenAutoWL calls.
package org.bukkit.command;

public interface CommandSender {
    boolean isOp();

    boolean hasPermission(String permission);

    void sendMessage(String message);
}
