// Stand-in for the Bukkit API: only what XenAutoWL calls.
package org.bukkit.command;

/**
 * Empty here; Bukkit's Command is abstract and holds the name and permission.
 */
public class Command {
}
