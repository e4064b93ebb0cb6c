/*
 * Stand-in for the Bukkit server API: a scoreboard team, whose prefix and suffix show around its
 * entries' names. Text over 16 characters is refused, and an unregistered team refuses all use.
 */
package org.bukkit.scoreboard;

import java.util.LinkedHashSet;
import java.util.Set;

public class Team {

    private final Scoreboard board;
    private final String name;
    private String prefix = "";
    private String suffix = "";
    private final Set<String> entries = new LinkedHashSet<>();
    private boolean registered = true;

    Team(Scoreboard board, String name) {
        this.board = board;
        this.name = name;
    }

    private void check() {
        if (!registered) {
            throw new IllegalStateException("Team " + name + " is unregistered");
        }
    }

    private String limit(String text) {
        check();
        if (text.length() > 16) {
            throw new IllegalArgumentException("Longer than 16 characters: " + text);
        }
        return text;
    }

    public String getName() {
        check();
        return name;
    }

    /** An entry stands in one team at most, so adding moves it here. */
    public void addEntry(String entry) {
        check();
        Team old = board.getEntryTeam(entry);
        if (old != null) {
            old.entries.remove(entry);
        }
        entries.add(entry);
    }

    public boolean removeEntry(String entry) {
        check();
        return entries.remove(entry);
    }

    public boolean hasEntry(String entry) {
        check();
        return entries.contains(entry);
    }

    public Set<String> getEntries() {
        check();
        return new LinkedHashSet<>(entries);
    }

    public String getPrefix() {
        check();
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = limit(prefix);
    }

    public String getSuffix() {
        check();
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = limit(suffix);
    }

    public void unregister() {
        check();
        board.teams.remove(name);
        entries.clear();
        registered = false;
    }
}
