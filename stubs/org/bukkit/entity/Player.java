/*
 * Stand-in for the Bukkit server API: a player with a name, a UUID and an inventory.
 */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public class Player extends CommandSender implements OfflinePlayer {

    private final UUID uuid;
    private final PlayerInventory inventory = new PlayerInventory();

    public Player(String name, UUID uuid) {
        super(name, false);
        this.uuid = uuid;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }
}
