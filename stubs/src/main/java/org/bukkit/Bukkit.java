// Stand-in for the Bukkit API: only what XenAutoWL calls.
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

import standin.Server;

/**
 * Uses fixed standin fields, while real Bukkit forwards to the server set by setServer.
 */
public final class Bukkit {
    private static final BukkitScheduler SCHEDULER = new BukkitScheduler();

    private Bukkit() {}

    public static BukkitScheduler getScheduler() { return SCHEDULER; }

    public static Collection<? extends Player> getOnlinePlayers() { return Server.ONLINE; }

    public static CommandSender getConsoleSender() { return Server.CONSOLE; }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return Server.dispatch(sender, commandLine);
    }
}
