/*
 * Stand-in for the Bukkit server API: whoever sends a command, a player or the console. What it
 * is sent is printed behind its name and kept in getReceived.
 */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;

public class CommandSender {

    private final String name;
    /** An operator has every permission; anyone else has none. */
    private boolean op;
    private final List<String> received = new ArrayList<>();

    public CommandSender(String name, boolean op) {
        this.name = name;
        this.op = op;
    }

    public String getName() {
        return name;
    }

    public void sendMessage(String message) {
        received.add(message);
        Server.OUT.println("[" + name + "] " + message);
    }

    public boolean hasPermission(String permission) {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public List<String> getReceived() {
        return received;
    }
}
