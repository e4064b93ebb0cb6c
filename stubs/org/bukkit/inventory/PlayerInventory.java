/*
 * Stand-in for the Bukkit server API: a player's items, counted by material.
 */
package org.bukkit.inventory;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Material;

public class PlayerInventory {

    private final Map<Material, Integer> items = new EnumMap<>(Material.class);

    public void addItem(ItemStack item) {
        items.merge(item.getType(), item.getAmount(), Integer::sum);
    }

    /** Whether the items of the stack's material number amount or more. */
    public boolean containsAtLeast(ItemStack item, int amount) {
        return items.getOrDefault(item.getType(), 0) >= amount;
    }

    public void removeItem(ItemStack... stacks) {
        for (ItemStack s : stacks) {
            items.computeIfPresent(s.getType(), (m, n) -> n > s.getAmount() ? n - s.getAmount() : null);
        }
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
