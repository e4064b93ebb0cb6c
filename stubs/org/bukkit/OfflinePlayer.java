/*
 * Stand-in for the Bukkit server API: a player the server may have seen, online or not.
 */
package org.bukkit;

public interface OfflinePlayer {

    /** Null for a player the server has not seen since it started. */
    String getName();
}
