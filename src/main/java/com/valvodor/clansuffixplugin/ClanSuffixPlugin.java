/*
 * Keeps player-founded clans in memory, saves them to data.yml, and shows each clan's suffix above
 * members' heads through main-scoreboard teams named clan_ plus the clan's teamId. Two maps are
 * the shared state: clans maps the lowercase clan key to its Clan, and playerClan maps each member
 * UUID back to that key. Every handler that changes membership updates both maps, then calls
 * saveData and applySuffix or refreshClan. applySuffix is the only place that moves a player
 * between teams. It runs again on join, on respawn, on reload and from a repeating timer, so the
 * scoreboard catches up with the maps.
 */
package com.valvodor.clansuffixplugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public class ClanSuffixPlugin extends JavaPlugin implements Listener {

    /**
     * Every team this plugin owns starts with this string; onEnable, onDisable, onQuit and
     * applySuffix treat any team with this prefix as theirs.
     */
    private static final String TEAM_PREFIX = "clan_";

    /**
     * Insertion-ordered, so /klan list prints clans in load or creation order; keys are always the
     * lowercased clan name.
     */
    private final Map<String, Clan> clans = new LinkedHashMap<>();
    /**
     * Reverse index of the clans' member lists; a UUID is present exactly when the player belongs
     * to a clan, which is how create and join refuse a second clan.
     */
    private final Map<UUID, String> playerClan = new HashMap<>();

    private File dataFile;
    private YamlConfiguration data;
    /**
     * Source of teamId values, saved as next-team-id and only ever incremented, so this counter
     * never hands out a deleted clan's id again.
     */
    private int nextTeamId = 1;

    // config values
    private int maxMembers;
    private int nameMin;
    private int nameMax;
    /**
     * Period of the refresh timer in server ticks; loadConfigValues keeps it at 20 or more, at
     * most one pass per second at the normal 20 ticks per second.
     */
    private int refreshInterval;
    /**
     * Template for the text above the head; buildSuffix replaces {suffix} and {clan}, then
     * translates & colour codes.
     */
    private String suffixFormat;
    private int suffixMin;
    private int suffixMax;
    private boolean allowColors;
    private boolean suffixFallback;
    /**
     * Raw & coded text that applySuffix sets as the prefix of every clan team.
     */
    private String teamPrefix;
    private boolean costEnabled;
    private String costMaterialName;
    private int costAmount;

    private BukkitTask refreshTask;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists, so loadConfigValues always has
        // values to read.
        saveDefaultConfig();
        loadConfigValues();
        loadData();
        // Clan teams left on the main scoreboard, for example after a crash, are removed before
        // players are reassigned, so applySuffix builds every team from scratch.
        unregisterClanTeams();
        getServer().getPluginManager().registerEvents(this, this);
        startRefreshTask();
        // Covers players who are already online when the plugin is enabled, since no join event
        // fires for them.
        for (Player p : Bukkit.getOnlinePlayers()) {
            applySuffix(p);
        }
        getLogger().info("ClanSuffixPlugin wlaczony. Zaladowanych klanow: " + clans.size());
    }

    @Override
    public void onDisable() {
        // Stopping the timer first keeps it from re-adding players to teams that are about to be
        // unregistered.
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
        // Removing the teams on shutdown clears clan suffixes from name tags while the plugin is
        // off; onEnable and applySuffix recreate them.
        unregisterClanTeams();
        saveData();
    }

    private void loadConfigValues() {
        // Each Math.max puts a floor under bad config values; nameMax is floored at nameMin, so
        // min 5 with max 3 gives the range 5..5.
        maxMembers = Math.max(1, getConfig().getInt("settings.max-members", 10));
        nameMin = Math.max(1, getConfig().getInt("settings.name-min-length", 3));
        nameMax = Math.max(nameMin, getConfig().getInt("settings.name-max-length", 16));
        refreshInterval = Math.max(20, getConfig().getInt("settings.refresh-interval", 100));

        suffixFormat = getConfig().getString("suffix.format", " &8[&b{suffix}&8]");
        // A null from getString becomes an empty template, so the replace calls in buildSuffix
        // cannot fail.
        if (suffixFormat == null) {
            suffixFormat = "";
        }
        // A minimum of 0 lets a suffix made only of colour codes pass the length check in
        // handleEdit.
        suffixMin = Math.max(0, getConfig().getInt("suffix.min-length", 1));
        suffixMax = Math.max(1, getConfig().getInt("suffix.max-length", 12));
        allowColors = getConfig().getBoolean("suffix.allow-colors", true);
        suffixFallback = getConfig().getBoolean("suffix.fallback-to-clan-name", true);
        teamPrefix = getConfig().getString("suffix.team-prefix", "");
        if (teamPrefix == null) {
            teamPrefix = "";
        }

        costEnabled = getConfig().getBoolean("clan-creation.cost.enabled", true);
        costMaterialName = getConfig().getString("clan-creation.cost.material", "DIAMOND");
        if (costMaterialName == null) {
            costMaterialName = "DIAMOND";
        }
        // When the cost is enabled, at least one item is always charged.
        costAmount = Math.max(1, getConfig().getInt("clan-creation.cost.amount", 5));
    }

    private void startRefreshTask() {
        // Cancelling any running timer lets reloadPlugin call this again without leaving two
        // timers running.
        if (refreshTask != null) {
            refreshTask.cancel();
        }
        // The first pass runs after 40 ticks, then every refreshInterval ticks, reapplying teams
        // for all online players so scoreboard state follows the maps and the current format.
        refreshTask = getServer().getScheduler().runTaskTimer(this, () -> {
            for (Player p : Bukkit.getOnlinePlayers()) {
                applySuffix(p);
            }
        }, 40L, refreshInterval);
    }

    private void reloadPlugin() {
        // Only configuration is reloaded; clan data in memory and in data.yml stays as it is.
        reloadConfig();
        loadConfigValues();
        startRefreshTask();
        // Reapplied to everyone because the format, the fallback rule or the team prefix may have
        // changed.
        for (Player p : Bukkit.getOnlinePlayers()) {
            applySuffix(p);
        }
    }

    // ==================== Suffix / scoreboard ====================

    /**
     * Ustawia suffix nad glowa gracza poprzez scoreboard team.
     */
    public void applySuffix(Player player) {
        // Works in two phases: detach the player from any clan team, then find or create the team
        // of the player's clan and attach. A player with no clan ends up in no clan team, which is
        // how leave and delete clear a suffix.
        Scoreboard main = Bukkit.getScoreboardManager().getMainScoreboard();

        // usun gracza ze starego teamu klanowego (jesli zmienil klan / wyszedl)
        Team current = main.getEntryTeam(player.getName());
        // Teams without the clan_ prefix are left untouched. The removal also happens when the
        // player stays in the same clan; the entry is added back further down.
        if (current != null && current.getName().startsWith(TEAM_PREFIX)) {
            try {
                current.removeEntry(player.getName());
            } catch (IllegalStateException ignored) {
            }
        }

        String clanKey = playerClan.get(player.getUniqueId());
        if (clanKey == null) {
            return;
        }
        // A key that no longer resolves in clans leaves the player without a team.
        Clan clan = clans.get(clanKey);
        if (clan == null) {
            return;
        }

        // The team name comes from the numeric teamId, not the clan name; for example teamId 7
        // gives clan_7.
        String teamName = TEAM_PREFIX + clan.teamId;
        Team team = main.getTeam(teamName);
        if (team == null) {
            try {
                // If the name is already registered, registerNewTeam throws
                // IllegalArgumentException and the existing team is fetched instead.
                team = main.registerNewTeam(teamName);
            } catch (IllegalArgumentException e) {
                team = main.getTeam(teamName);
            }
            if (team == null) {
                return;
            }
        }

        // Prefix and suffix are rewritten on every call, which is how suffix or format changes
        // reach members already in the team.
        safeSet(team, color(teamPrefix), true);
        safeSet(team, buildSuffix(clan), false);

        // hasEntry avoids a second add; an IllegalStateException from addEntry is ignored, and the
        // refresh timer tries again later.
        if (!team.hasEntry(player.getName())) {
            try {
                team.addEntry(player.getName());
            } catch (IllegalStateException ignored) {
            }
        }
    }

    /**
     * Sets the team prefix or suffix, dropping the last character and retrying while the
     * scoreboard rejects the text as invalid. For example, if a server accepted at most 16
     * characters, a 20-character value would be tried at 19, 18 and 17 and accepted at 16.
     */
    private void safeSet(Team team, String value, boolean prefix) {
        String text = value == null ? "" : value;
        for (;;) {
            try {
                if (prefix) {
                    team.setPrefix(text);
                } else {
                    team.setSuffix(text);
                }
                return;
            } catch (IllegalStateException e) {
                // team zostal wyrejestrowany
                return;
            } catch (IllegalArgumentException e) {
                // zbyt dlugi tekst - skroc i sprobuj ponownie
                if (text.isEmpty()) {
                    return;
                }
                text = text.substring(0, text.length() - 1);
            }
        }
    }

    /**
     * Picks the shown text: the clan's own suffix, else the clan name when suffixFallback is on,
     * else an empty string. With the default format, a clan named Wolves with no suffix gets the
     * translated form of " &8[&bWolves&8]".
     */
    private String buildSuffix(Clan clan) {
        String s = clan.suffix == null ? "" : clan.suffix;
        if (s.isEmpty()) {
            if (!suffixFallback) {
                return "";
            }
            s = clan.name;
        }
        // The stored suffix is already translated when colours are allowed, so calling color here
        // mainly translates the & codes of the format itself.
        String out = suffixFormat.replace("{suffix}", s).replace("{clan}", clan.name);
        return color(out);
    }

    /**
     * Scans the online players and reapplies each member, used after a suffix change; offline
     * members get the new text when they next join.
     */
    private void refreshClan(Clan clan) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (clan.members.contains(p.getUniqueId())) {
                applySuffix(p);
            }
        }
    }

    /**
     * Unregisters every clan team on the main scoreboard, including teams of clans that no longer
     * exist; the loop runs over a list built before any team is removed.
     */
    private void unregisterClanTeams() {
        Scoreboard main = Bukkit.getScoreboardManager().getMainScoreboard();
        for (Team t : new ArrayList<>(main.getTeams())) {
            if (t.getName().startsWith(TEAM_PREFIX)) {
                try {
                    t.unregister();
                } catch (IllegalStateException ignored) {
                }
            }
        }
    }

    // ==================== Listeners ====================

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // Runs 5 ticks after the event instead of inside it; the Player is captured for the
        // delayed call.
        getServer().getScheduler().runTaskLater(this, () -> applySuffix(p), 5L);
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent e) {
        Player p = e.getPlayer();
        // Same deferred reapply as on join.
        getServer().getScheduler().runTaskLater(this, () -> applySuffix(p), 5L);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        Player p = e.getPlayer();
        // On quit only the scoreboard entry is removed; clan membership stays, so the next join
        // attaches the player again.
        Team current = Bukkit.getScoreboardManager().getMainScoreboard().getEntryTeam(p.getName());
        if (current != null && current.getName().startsWith(TEAM_PREFIX)) {
            try {
                current.removeEntry(p.getName());
            } catch (IllegalStateException ignored) {
            }
        }
    }

    // ==================== Commands ====================

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Two command names reach this method: clansuffixplugin only reloads, and any other name
        // is treated as /klan with a subcommand in args[0].
        if (cmd.getName().equalsIgnoreCase("clansuffixplugin")) {
            if (!sender.hasPermission("clansuffix.reload")) {
                sender.sendMessage(msg("no-permission"));
                return true;
            }
            reloadPlugin();
            sender.sendMessage(msg("reloaded"));
            return true;
        }

        // /klan ...
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }
        // Matching ignores case under a fixed locale, so CREATE behaves like create on any system
        // locale.
        String sub = args[0].toLowerCase(Locale.ROOT);

        // reload is handled before the player check, so the console can use it.
        if (sub.equals("reload")) {
            if (!sender.hasPermission("clansuffix.reload")) {
                sender.sendMessage(msg("no-permission"));
                return true;
            }
            reloadPlugin();
            sender.sendMessage(msg("reloaded"));
            return true;
        }

        if (!(sender instanceof Player)) {
            sender.sendMessage(msg("player-only"));
            return true;
        }
        Player p = (Player) sender;

        switch (sub) {
            case "create":
                handleCreate(p, args);
                break;
            case "join":
                handleJoin(p, args);
                break;
            // edit and suffix are aliases.
            case "edit":
            case "suffix":
                handleEdit(p, args);
                break;
            case "leave":
                handleLeave(p);
                break;
            case "delete":
                handleDelete(p);
                break;
            case "info":
                handleInfo(p, args);
                break;
            case "list":
                handleList(p);
                break;
            default:
                sendHelp(p);
                break;
        }
        // Always true, so Bukkit never prints usage text; every error is reported through msg.
        return true;
    }

    /**
     * Checks run in this order: arguments, existing membership, characters, length, name clash,
     * then cost. Items are therefore taken only after every other check has passed. With the
     * defaults 3..16, Wolves passes and is stored under wolves, so a later WOLVES is refused.
     */
    private void handleCreate(Player p, String[] args) {
        if (args.length < 2) {
            p.sendMessage(msg("usage-create"));
            return;
        }
        if (playerClan.containsKey(p.getUniqueId())) {
            p.sendMessage(msg("already-in-clan").replace("{clan}", clanDisplay(playerClan.get(p.getUniqueId()))));
            return;
        }
        String name = args[1];
        // Only ASCII letters, digits and underscore are allowed, so the key never contains a dot,
        // which saveData uses as the YAML path separator.
        if (!name.matches("[A-Za-z0-9_]+")) {
            p.sendMessage(msg("name-invalid-chars"));
            return;
        }
        if (name.length() < nameMin || name.length() > nameMax) {
            p.sendMessage(msg("name-length")
                    .replace("{min}", String.valueOf(nameMin))
                    .replace("{max}", String.valueOf(nameMax)));
            return;
        }
        String key = name.toLowerCase(Locale.ROOT);
        if (clans.containsKey(key)) {
            p.sendMessage(msg("clan-exists").replace("{clan}", name));
            return;
        }
        if (costEnabled && !takeCost(p)) {
            return; // wiadomosc wyslana przez takeCost
        }

        Clan clan = new Clan();
        clan.key = key;
        clan.name = name;
        clan.owner = p.getUniqueId();
        clan.members.add(p.getUniqueId());
        clan.suffix = "";
        // Post-increment: this clan takes the current counter value and the next clan gets one
        // more.
        clan.teamId = nextTeamId++;
        clan.created = System.currentTimeMillis();
        clans.put(key, clan);
        playerClan.put(p.getUniqueId(), key);
        saveData();
        applySuffix(p);
        p.sendMessage(msg("clan-created").replace("{clan}", name));
    }

    /**
     * Joining needs no invitation or owner approval; any clan below maxMembers accepts the player.
     */
    private void handleJoin(Player p, String[] args) {
        if (args.length < 2) {
            p.sendMessage(msg("usage-join"));
            return;
        }
        if (playerClan.containsKey(p.getUniqueId())) {
            p.sendMessage(msg("already-in-clan").replace("{clan}", clanDisplay(playerClan.get(p.getUniqueId()))));
            return;
        }
        String key = args[1].toLowerCase(Locale.ROOT);
        Clan clan = clans.get(key);
        if (clan == null) {
            p.sendMessage(msg("clan-not-found").replace("{clan}", args[1]));
            return;
        }
        // The owner counts toward the limit; with maxMembers 10, a clan of 10 refuses an eleventh
        // player.
        if (clan.members.size() >= maxMembers) {
            p.sendMessage(msg("clan-full").replace("{clan}", clan.name).replace("{max}", String.valueOf(maxMembers)));
            return;
        }
        clan.members.add(p.getUniqueId());
        playerClan.put(p.getUniqueId(), key);
        saveData();
        applySuffix(p);
        p.sendMessage(msg("clan-joined").replace("{clan}", clan.name));
    }

    /**
     * Only the owner may edit. Remaining arguments become the suffix, which is checked by visible
     * length and then pushed to all online members.
     */
    private void handleEdit(Player p, String[] args) {
        Clan clan = getClanOf(p);
        if (clan == null) {
            p.sendMessage(msg("not-in-clan"));
            return;
        }
        if (!clan.owner.equals(p.getUniqueId())) {
            p.sendMessage(msg("not-owner"));
            return;
        }
        if (args.length < 2) {
            p.sendMessage(msg("usage-edit"));
            return;
        }
        // The words after the subcommand are joined with single spaces, so /klan edit Big Wolves
        // gives Big Wolves.
        String input = String.join(" ", Arrays.copyOfRange(args, 1, args.length)).trim();
        // clear in any case, or a single dash, resets the suffix to empty, which then falls back
        // to the clan name if suffixFallback is on.
        if (input.equalsIgnoreCase("clear") || input.equals("-")) {
            clan.suffix = "";
            saveData();
            refreshClan(clan);
            p.sendMessage(msg("suffix-cleared"));
            return;
        }
        if (!allowColors) {
            // When colours are off, both & codes and section-sign codes are removed before the
            // length is measured.
            input = ChatColor.stripColor(input.replaceAll("(?i)&[0-9a-fk-or]", ""));
        }
        // Length counts visible characters only: &bWolf translates to a colour code plus Wolf and
        // counts as 4.
        String plain = ChatColor.stripColor(color(input));
        if (plain.length() < suffixMin || plain.length() > suffixMax) {
            p.sendMessage(msg("suffix-length")
                    .replace("{min}", String.valueOf(suffixMin))
                    .replace("{max}", String.valueOf(suffixMax)));
            return;
        }
        clan.suffix = allowColors ? color(input) : input;
        saveData();
        refreshClan(clan);
        p.sendMessage(msg("suffix-set").replace("{suffix}", buildSuffix(clan)));
    }

    /**
     * The owner cannot leave, so every clan keeps its owner as a member until it is deleted.
     */
    private void handleLeave(Player p) {
        Clan clan = getClanOf(p);
        if (clan == null) {
            p.sendMessage(msg("not-in-clan"));
            return;
        }
        if (clan.owner.equals(p.getUniqueId())) {
            p.sendMessage(msg("owner-cannot-leave"));
            return;
        }
        clan.members.remove(p.getUniqueId());
        playerClan.remove(p.getUniqueId());
        saveData();
        // With playerClan cleared, applySuffix only removes the player from the clan team.
        applySuffix(p);
        p.sendMessage(msg("clan-left").replace("{clan}", clan.name));
    }

    private void handleDelete(Player p) {
        Clan clan = getClanOf(p);
        if (clan == null) {
            p.sendMessage(msg("not-in-clan"));
            return;
        }
        if (!clan.owner.equals(p.getUniqueId())) {
            p.sendMessage(msg("not-owner"));
            return;
        }
        // The clan leaves the map before members are refreshed, so applySuffix finds no clan for
        // any of them.
        clans.remove(clan.key);
        // usun team ze scoreboardu
        Team team = Bukkit.getScoreboardManager().getMainScoreboard().getTeam(TEAM_PREFIX + clan.teamId);
        if (team != null) {
            try {
                team.unregister();
            } catch (IllegalStateException ignored) {
            }
        }
        // Iterates a copy of the member list and clears each reverse mapping; online members are
        // detached and notified, offline ones just lose their mapping.
        for (UUID member : new ArrayList<>(clan.members)) {
            playerClan.remove(member);
            Player other = Bukkit.getPlayer(member);
            if (other != null) {
                applySuffix(other);
                if (!other.equals(p)) {
                    // The deleting owner is skipped here and notified once after the save below.
                    other.sendMessage(msg("clan-deleted").replace("{clan}", clan.name));
                }
            }
        }
        saveData();
        p.sendMessage(msg("clan-deleted").replace("{clan}", clan.name));
    }

    /**
     * With a name argument, any clan is looked up by lowercase key; otherwise the sender's own
     * clan is shown.
     */
    private void handleInfo(Player p, String[] args) {
        Clan clan;
        if (args.length >= 2) {
            clan = clans.get(args[1].toLowerCase(Locale.ROOT));
            if (clan == null) {
                p.sendMessage(msg("clan-not-found").replace("{clan}", args[1]));
                return;
            }
        } else {
            clan = getClanOf(p);
            if (clan == null) {
                p.sendMessage(msg("not-in-clan"));
                return;
            }
        }
        p.sendMessage(msg("info-header").replace("{clan}", clan.name));
        p.sendMessage(msg("info-owner").replace("{owner}", nameOf(clan.owner)));
        List<String> names = new ArrayList<>();
        for (UUID u : clan.members) {
            names.add(nameOf(u));
        }
        p.sendMessage(msg("info-members")
                .replace("{count}", String.valueOf(clan.members.size()))
                .replace("{members}", String.join(", ", names)));
        String suffix = buildSuffix(clan);
        // An empty suffix, which is possible when suffixFallback is off, is shown as a grey
        // placeholder word.
        p.sendMessage(msg("info-suffix").replace("{suffix}", suffix.isEmpty() ? color("&7brak") : suffix));
    }

    private void handleList(Player p) {
        if (clans.isEmpty()) {
            p.sendMessage(msg("list-empty"));
            return;
        }
        List<String> parts = new ArrayList<>();
        for (Clan c : clans.values()) {
            // Each entry is the name plus the member count, for example Wolves (3).
            parts.add(c.name + " (" + c.members.size() + ")");
        }
        p.sendMessage(msg("list-header").replace("{count}", String.valueOf(clans.size())));
        // Entries are joined with coloured separators and translated in one call.
        p.sendMessage(color("&7" + String.join("&8, &7", parts)));
    }

    private void sendHelp(CommandSender s) {
        s.sendMessage(color("&8&m----- &b&lKLANY &8&m-----"));
        s.sendMessage(color("&e/klan create <nazwa> &8- &7tworzy klan"));
        s.sendMessage(color("&e/klan join <nazwa> &8- &7dolacza do klanu"));
        s.sendMessage(color("&e/klan edit <suffix> &8- &7ustawia suffix nad glowa"));
        s.sendMessage(color("&e/klan edit clear &8- &7usuwa suffix"));
        s.sendMessage(color("&e/klan leave &8- &7opuszcza klan"));
        s.sendMessage(color("&e/klan info [nazwa] &8- &7informacje o klanie"));
        s.sendMessage(color("&e/klan list &8- &7lista klanow"));
        s.sendMessage(color("&e/klan delete &8- &7usuwa klan (zalozyciel)"));
        // The reload line is shown only to senders who hold the permission.
        if (s.hasPermission("clansuffix.reload")) {
            s.sendMessage(color("&e/klan reload &8- &7przeladowanie configu"));
        }
    }

    // ==================== Helpers ====================

    private boolean takeCost(Player p) {
        // matchMaterial resolves the configured name, for example DIAMOND; containsAtLeast is
        // checked before anything is removed, so a player holding 4 of 5 required items loses
        // nothing.
        Material mat = Material.matchMaterial(costMaterialName);
        if (mat == null) {
            getLogger().warning("Nieprawidlowy material w configu: " + costMaterialName);
            return true; // nie blokuj tworzenia klanu przez blad configu
        }
        if (!p.getInventory().containsAtLeast(new ItemStack(mat), costAmount)) {
            // The material is shown lowercased with spaces, so GOLD_INGOT appears as gold ingot.
            p.sendMessage(msg("not-enough-items")
                    .replace("{amount}", String.valueOf(costAmount))
                    .replace("{material}", mat.name().toLowerCase(Locale.ROOT).replace('_', ' ')));
            return false;
        }
        // The removal may span several stacks; the check above already confirmed the full amount
        // is present.
        p.getInventory().removeItem(new ItemStack(mat, costAmount));
        return true;
    }

    /**
     * Returns null both for players without a clan and for a key that no longer resolves.
     */
    private Clan getClanOf(Player p) {
        String key = playerClan.get(p.getUniqueId());
        return key == null ? null : clans.get(key);
    }

    /**
     * Falls back to the raw key when the clan is gone.
     */
    private String clanDisplay(String key) {
        Clan c = clans.get(key);
        return c != null ? c.name : key;
    }

    /**
     * getName can be null for a player the server has never seen; the first 8 characters of the
     * UUID are shown instead.
     */
    private String nameOf(UUID uuid) {
        String n = Bukkit.getOfflinePlayer(uuid).getName();
        return n != null ? n : uuid.toString().substring(0, 8);
    }

    /**
     * Null becomes empty; & followed by a valid code character is translated to a section-sign
     * colour code.
     */
    private String color(String s) {
        return s == null ? "" : ChatColor.translateAlternateColorCodes('&', s);
    }

    /**
     * Reads the config on every call, so reloaded messages apply at once; a missing key gives a
     * red placeholder that names the key.
     */
    private String msg(String key) {
        String prefix = getConfig().getString("messages.prefix", "");
        String m = getConfig().getString("messages." + key, "&cBrak wiadomosci: " + key);
        return color((prefix == null ? "" : prefix) + (m == null ? "" : m));
    }

    // ==================== Persistencja ====================

    private void loadData() {
        // Clears both maps and rebuilds them from data.yml, creating an empty file on first run. A
        // clan whose owner is not a valid UUID is skipped entirely, and invalid member UUIDs are
        // dropped one at a time.
        clans.clear();
        playerClan.clear();
        dataFile = new File(getDataFolder(), "data.yml");
        if (!dataFile.exists()) {
            try {
                if (!getDataFolder().exists()) {
                    getDataFolder().mkdirs();
                }
                dataFile.createNewFile();
            } catch (IOException e) {
                getLogger().warning("Nie mozna utworzyc data.yml: " + e.getMessage());
            }
        }
        data = YamlConfiguration.loadConfiguration(dataFile);
        // Read before the clans, so clans without a stored team-id take their ids from the saved
        // counter.
        nextTeamId = Math.max(1, data.getInt("next-team-id", 1));

        ConfigurationSection section = data.getConfigurationSection("clans");
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            ConfigurationSection s = section.getConfigurationSection(key);
            if (s == null) {
                continue;
            }
            Clan clan = new Clan();
            // Section names are lowercased to match the key form the handlers use.
            clan.key = key.toLowerCase(Locale.ROOT);
            clan.name = s.getString("name", key);
            clan.suffix = s.getString("suffix", "");
            if (clan.suffix == null) {
                clan.suffix = "";
            }
            clan.created = s.getLong("created", System.currentTimeMillis());
            try {
                // String.valueOf turns a null owner into the text null, which fromString rejects
                // like any malformed value.
                clan.owner = UUID.fromString(String.valueOf(s.getString("owner", "")));
            } catch (Exception e) {
                getLogger().warning("Klan " + key + " ma nieprawidlowego ownera - pomijam.");
                continue;
            }
            int teamId = s.getInt("team-id", -1);
            if (teamId <= 0) {
                // For example, with next-team-id 5, a clan without team-id gets 5 and the counter
                // moves to 6; saveData later writes both.
                teamId = nextTeamId++;
            }
            clan.teamId = teamId;
            for (String m : s.getStringList("members")) {
                try {
                    UUID uuid = UUID.fromString(m);
                    // Duplicate member entries in the file are collapsed into one.
                    if (!clan.members.contains(uuid)) {
                        clan.members.add(uuid);
                    }
                    // If a UUID is listed in several clans, the clan loaded last wins the reverse
                    // mapping.
                    playerClan.put(uuid, clan.key);
                } catch (Exception ignored) {
                }
            }
            // The owner is forced into both the member list and the reverse map, so the owner is
            // always a member.
            if (!clan.members.contains(clan.owner)) {
                clan.members.add(clan.owner);
            }
            playerClan.put(clan.owner, clan.key);
            clans.put(clan.key, clan);
        }
    }

    /**
     * Rewrites the whole clans section from memory, and does nothing until loadData has set data
     * and dataFile.
     */
    private void saveData() {
        if (data == null || dataFile == null) {
            return;
        }
        // Clearing the section first drops the entries of deleted clans, which setting values
        // alone would leave behind.
        data.set("clans", null);
        for (Clan clan : clans.values()) {
            String base = "clans." + clan.key + ".";
            data.set(base + "name", clan.name);
            data.set(base + "owner", clan.owner.toString());
            data.set(base + "suffix", clan.suffix);
            data.set(base + "team-id", clan.teamId);
            data.set(base + "created", clan.created);
            List<String> members = new ArrayList<>();
            for (UUID u : clan.members) {
                members.add(u.toString());
            }
            data.set(base + "members", members);
        }
        // The counter is saved so team ids are not reused after a restart.
        data.set("next-team-id", nextTeamId);
        try {
            data.save(dataFile);
        } catch (IOException e) {
            // A failed write is only logged; memory stays current and the next saveData writes
            // everything again.
            getLogger().warning("Nie mozna zapisac data.yml: " + e.getMessage());
        }
    }
}
