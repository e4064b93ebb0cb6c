/*
 * Runs the plug-in as the start does: the stand-in server loads it from plugin.yml with the
 * bundled config.yml in a temporary folder, players come online, type commands and ticks pass.
 */
package com.valvodor.clansuffixplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the plug-in end to end through org.bukkit.Server: each test gets an empty temporary
 * folder and a Server enabled there, then players join, send command lines, quit, respawn and let
 * ticks pass, while assertions read the main scoreboard's teams, inventories, replies and
 * data.yml. The helpers share the server field: join adds diamonds, run returns only the replies
 * that one line produced, wolves builds a clan founded by Anna, and editConfig rewrites the
 * config.yml the plug-in wrote before a reload. Bukkit's static calls reach whichever Server was
 * made last, so board() follows a restart.
 */
class ClanSuffixPluginTest {

    @TempDir
    File dir;
    Server server;

    @BeforeEach
    void start() throws Exception {
        // Making the Server points Bukkit at it; enable must run before any command, since it
        // loads plugin.yml and calls onEnable.
        server = new Server(dir);
        server.enable();
    }

    /**
     * Looked up on each call rather than kept, so after a restart it returns the new server's
     * scoreboard.
     */
    private static Scoreboard board() {
        return Bukkit.getScoreboardManager().getMainScoreboard();
    }

    private static String c(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    private Player join(String name, int diamonds) {
        Player p = server.join(name);
        // The diamonds are added after the join event has fired, so join handlers see an empty
        // inventory.
        p.getInventory().addItem(new ItemStack(Material.DIAMOND, diamonds));
        return p;
    }

    /** What the sender is sent for the command, without colour codes. */
    private String run(CommandSender sender, String line) {
        // Counts the earlier messages so that only this line's replies are kept: with 3 earlier
        // and 2 new, subList(3, 5) gives the two, joined by newlines with the colour codes
        // stripped.
        int before = sender.getReceived().size();
        server.command(sender, line);
        return ChatColor.stripColor(String.join("\n", sender.getReceived().subList(before, sender.getReceived().size())));
    }

    /** Anna founds Wolves, and each other name joins it. */
    private Player wolves(String... members) {
        // Five diamonds pay for one create; members join with none, since joining takes no items
        // here.
        Player anna = join("Anna", 5);
        run(anna, "/klan create Wolves");
        for (String m : members) {
            run(server.join(m), "/klan join wolves");
        }
        return anna;
    }

    private void editConfig(String from, String to) throws IOException {
        Path config = dir.toPath().resolve("plugins/ClanSuffixPlugin/config.yml");
        // A plain text replace on the file written at enable; a template that does not match
        // leaves the file unchanged without error.
        Files.writeString(config, Files.readString(config).replace(from, to));
    }

    @Test
    void clansAndTeamIdsComeBackAfterRestart() throws Exception {
        Player anna = wolves("Cid");
        Player bob = join("Bob", 5);
        run(bob, "/klan create Bears");
        // Bears takes clan_2 and is then deleted, so the id counter has to move past it.
        run(bob, "/klan delete");
        run(anna, "/klan edit Wilki");
        server.stop();
        assertNull(board().getTeam("clan_1"));
        YamlConfiguration data = YamlConfiguration.loadConfiguration(new File(dir, "plugins/ClanSuffixPlugin/data.yml"));
        // clan_1 and clan_2 were handed out, so the saved counter is 3.
        assertEquals(3, data.getInt("next-team-id", 0));

        server = new Server(dir);
        // A clan_ team with no matching clan is on the board before enable; the plug-in is
        // expected to remove it.
        board().registerNewTeam("clan_7").addEntry("Zed");
        // The new Server has no listeners yet, so these joins reach no handler and the team
        // entries have to come from onEnable.
        server.join("Anna");
        server.join("Cid");
        server.enable();
        assertNull(board().getTeam("clan_7"));
        Team team = board().getTeam("clan_1");
        assertEquals(Set.of("Anna", "Cid"), team.getEntries());
        // The rename to Wilki is rebuilt from data.yml.
        assertEquals(c(" &8[&bWilki&8]"), team.getSuffix());
        run(join("Bob", 5), "/klan create Bears");
        // The saved counter gives clan_3, not the freed clan_2.
        assertEquals("clan_3", board().getEntryTeam("Bob").getName());
    }

    @Test
    void klanAloneOrUnknownShowsHelpWithReloadForPermittedOnly() {
        Player anna = server.join("Anna");
        String help = run(anna, "/klan");
        assertTrue(help.contains("/klan create <nazwa>"));
        // These senders only have permissions as operators, so the reload line appears only after
        // setOp.
        assertFalse(help.contains("/klan reload"));
        assertEquals(help, run(anna, "/klan foo"));
        anna.setOp(true);
        assertTrue(run(anna, "/klan").contains("/klan reload"));
    }

    @Test
    void createTakesCostAndPutsCreatorInTeam() {
        Player anna = join("Anna", 7);
        assertTrue(run(anna, "/klan create Wolves").contains("Utworzono klan Wolves"));
        // Seven diamonds minus the cost of five leaves exactly two.
        assertTrue(anna.getInventory().containsAtLeast(new ItemStack(Material.DIAMOND), 2));
        assertFalse(anna.getInventory().containsAtLeast(new ItemStack(Material.DIAMOND), 3));
        Team team = board().getTeam("clan_1");
        assertEquals(Set.of("Anna"), team.getEntries());
        assertEquals(c(" &8[&bWolves&8]"), team.getSuffix());
    }

    @Test
    void joinPutsPlayerInClanTeam() {
        wolves();
        // WOLVES matches Wolves, because the clan lookup ignores case.
        assertTrue(run(server.join("Bob"), "/klan join WOLVES").contains("Dolaczyles do klanu Wolves"));
        assertEquals(Set.of("Anna", "Bob"), board().getTeam("clan_1").getEntries());
    }

    @Test
    void editSetsSuffixForMembersAndClearFallsBackToName() {
        Player anna = wolves("Bob");
        run(anna, "/klan edit &cWilki");
        Team team = board().getTeam("clan_1");
        // The &c stays, since allow-colors is on by default, and it sits after the format's own
        // &b.
        assertEquals(c(" &8[&b&cWilki&8]"), team.getSuffix());
        assertEquals(Set.of("Anna", "Bob"), team.getEntries());
        assertTrue(run(anna, "/klan suffix clear").contains("Suffix usuniety"));
        assertEquals(c(" &8[&bWolves&8]"), team.getSuffix());
        run(anna, "/klan suffix Big W");
        // "-" as the edit text clears a suffix the same way as suffix clear does.
        run(anna, "/klan edit -");
        assertEquals(c(" &8[&bWolves&8]"), team.getSuffix());
    }

    @Test
    void leaveTakesMemberOutOfTeam() {
        wolves("Bob");
        assertTrue(run(server.player("Bob"), "/klan leave").contains("Opusciles klan Wolves"));
        assertNull(board().getEntryTeam("Bob"));
        assertEquals(Set.of("Anna"), board().getTeam("clan_1").getEntries());
    }

    @Test
    void deleteRemovesTeamAndDetachesMembers() {
        Player anna = wolves("Bob");
        Player bob = server.player("Bob");
        assertTrue(run(anna, "/klan delete").contains("Klan Wolves zostal usuniety"));
        assertNull(board().getTeam("clan_1"));
        assertNull(board().getEntryTeam("Bob"));
        // Members other than the owner are also told of the deletion, as their latest message.
        assertTrue(ChatColor.stripColor(bob.getReceived().get(bob.getReceived().size() - 1)).contains("Klan Wolves zostal usuniety"));
        assertTrue(run(bob, "/klan info").contains("Nie jestes w zadnym klanie"));
    }

    @Test
    void infoAndListShowClans() {
        wolves("Cid");
        run(join("Bob", 5), "/klan create Bears");
        String own = run(server.player("Cid"), "/klan info");
        assertTrue(own.contains("Zalozyciel: Anna"));
        assertTrue(own.contains("Czlonkowie (2): Anna, Cid"));
        // With the codes stripped, "Suffix: " plus " &8[&bWolves&8]" gives two spaces before
        // [Wolves].
        assertTrue(own.contains("Suffix:  [Wolves]"));
        assertTrue(run(server.player("Cid"), "/klan info bears").contains("Zalozyciel: Bob"));
        // Clans are listed in creation order, each with its member count.
        assertTrue(run(server.player("Cid"), "/klan list").endsWith("Klany (2):\nWolves (2), Bears (1)"));
    }

    @Test
    void reloadBringsChangedConfigToTeams() throws IOException {
        Player anna = wolves();
        editConfig("\" &8[&b{suffix}&8]\"", "\" <{clan}>\"");
        // The console sender is built as an operator, so it may reload through the plug-in's own
        // command.
        assertTrue(run(server.getConsoleSender(), "/clansuffixplugin").contains("Config przeladowany"));
        assertEquals(" <Wolves>", board().getTeam("clan_1").getSuffix());
        editConfig("<{clan}>", "({clan})");
        anna.setOp(true);
        run(anna, "/klan reload");
        assertEquals(" (Wolves)", board().getTeam("clan_1").getSuffix());
    }

    @Test
    void joinRespawnQuitAndTimerKeepTeamsInStep() {
        wolves();
        server.quit("Anna");
        // Quitting removes the player's entry from the team.
        assertNull(board().getEntryTeam("Anna"));
        server.join("Anna");
        server.tick(4);
        // After a rejoin the entry is put back with a delay: it is still missing after four ticks
        // and appears on the fifth.
        assertNull(board().getEntryTeam("Anna"));
        server.tick(1);
        assertEquals("clan_1", board().getEntryTeam("Anna").getName());
        board().getTeam("clan_1").removeEntry("Anna");
        // A respawn restores a team entry that was removed by hand within five ticks.
        server.respawn("Anna");
        server.tick(5);
        assertEquals("clan_1", board().getEntryTeam("Anna").getName());
        board().getTeam("clan_1").removeEntry("Anna");
        // With no event at all, a repeating task restores the entry within thirty ticks.
        server.tick(30);
        assertEquals("clan_1", board().getEntryTeam("Anna").getName());
    }

    @Test
    void createRefusesBadNamesTakenNamesMembersAndTooFewItems() {
        // Four diamonds is one short of the cost of five.
        Player anna = join("Anna", 4);
        assertTrue(run(anna, "/klan create").contains("Uzycie: /klan create"));
        assertTrue(run(anna, "/klan create Wil-ki").contains("tylko litery"));
        assertTrue(run(anna, "/klan create Wo").contains("od 3 do 16"));
        // Names of 2 and of 17 letters fall outside the 3 to 16 range.
        assertTrue(run(anna, "/klan create " + "W".repeat(17)).contains("od 3 do 16"));
        assertTrue(run(anna, "/klan create Wolves").contains("Potrzebujesz 5x diamond"));
        // A refused create takes no items.
        assertTrue(anna.getInventory().containsAtLeast(new ItemStack(Material.DIAMOND), 4));
        anna.getInventory().addItem(new ItemStack(Material.DIAMOND, 1));
        run(anna, "/klan create Wolves");
        assertTrue(run(anna, "/klan create Bears").contains("Jestes juz w klanie Wolves"));
        Player bob = join("Bob", 5);
        assertTrue(run(bob, "/klan create WOLVES").contains("Klan WOLVES juz istnieje"));
        // The clash check ignores case, and Bob keeps all five diamonds.
        assertTrue(bob.getInventory().containsAtLeast(new ItemStack(Material.DIAMOND), 5));
    }

    @Test
    void configRulesForCostMembersColoursAndFallback() throws IOException {
        // With a material name that does not exist, Anna creates a clan while holding no items.
        editConfig("material: DIAMOND", "material: NIE_MA");
        editConfig("max-members: 10", "max-members: 2");
        editConfig("allow-colors: true", "allow-colors: false");
        editConfig("fallback-to-clan-name: true", "fallback-to-clan-name: false");
        run(server.getConsoleSender(), "/klan reload");
        Player anna = server.join("Anna");
        assertTrue(run(anna, "/klan create Wolves").contains("Utworzono klan Wolves"));
        // With the fallback off, a clan that has no suffix shows none in info.
        assertTrue(run(anna, "/klan info").contains("Suffix: brak"));
        run(server.join("Bob"), "/klan join wolves");
        Player cid = server.join("Cid");
        // Anna and Bob already fill a limit of two.
        assertTrue(run(cid, "/klan join wolves").contains("Klan Wolves jest pelny (max 2)"));
        assertTrue(run(cid, "/klan join nope").contains("Nie ma klanu nope"));
        run(anna, "/klan edit &cWil\u00a7aki");
        // With colours off, both the & code and the raw section-sign code are removed, leaving
        // Wilki.
        assertEquals(c(" &8[&bWilki&8]"), board().getTeam("clan_1").getSuffix());
    }

    @Test
    void suffixLengthCountsVisibleCharactersAndLongTextIsShortened() {
        Player anna = wolves();
        // "&c" has no visible characters, below the minimum of 1; thirteen letters are above 12.
        assertTrue(run(anna, "/klan edit &c").contains("od 1 do 12"));
        assertTrue(run(anna, "/klan edit Abcdefghijklm").contains("od 1 do 12"));
        assertTrue(run(anna, "/klan edit &c&lAbcdefghijkl").contains("Ustawiono suffix"));
        // Twelve visible letters are accepted, but the suffix is cut to 16 characters: space, §8,
        // [, §b, §c and §l take 10, which leaves Abcdef.
        assertEquals(c(" &8[&b&c&lAbcdef"), board().getTeam("clan_1").getSuffix());
    }

    @Test
    void onlyOwnerEditsOrDeletesAndOnlyPermittedSendersReload() {
        Player anna = wolves("Bob");
        Player bob = server.player("Bob");
        assertTrue(run(bob, "/klan edit Wilki").contains("Tylko zalozyciel"));
        assertTrue(run(bob, "/klan delete").contains("Tylko zalozyciel"));
        assertTrue(run(anna, "/klan leave").contains("Zalozyciel nie moze opuscic"));
        // The console is refused create because only players may use it.
        assertTrue(run(server.getConsoleSender(), "/klan create Bears").contains("tylko dla graczy"));
        assertTrue(run(bob, "/clansuffixplugin").contains("Nie masz uprawnien"));
        assertTrue(run(bob, "/klan reload").contains("Nie masz uprawnien"));
    }
}
