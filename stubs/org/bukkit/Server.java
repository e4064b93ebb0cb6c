/*
 * Stand-in for the Minecraft server, which cannot run here, on top of the stand-in of the Bukkit
 * server API: it does the host's part and no more. It loads the plug-in that plugin.yml names,
 * hands players' and the console's commands to it, fires player events, ticks the scheduler and
 * keeps the main scoreboard. main runs it as a console that reads one action a line (see README).
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;
import org.yaml.snakeyaml.Yaml;

public class Server {

    /** UTF-8 whatever the locale, so colour codes print as they are sent. */
    public static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true,
            StandardCharsets.UTF_8);

    private final File folder;
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final Map<UUID, Player> seen = new HashMap<>();
    /** plugin.yml's command names and aliases, lowercased, to the command's name. */
    private final Map<String, String> commands = new HashMap<>();
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final CommandSender console = new CommandSender("CONSOLE", true);
    private JavaPlugin plugin;

    /** A server in this folder, with no plug-in enabled yet; Bukkit answers from it. */
    public Server(File folder) {
        this.folder = folder;
        Bukkit.server = this;
    }

    /** Loads the plug-in from plugin.yml, with its data folder in plugins/, and enables it. */
    @SuppressWarnings("unchecked")
    public void enable() throws Exception {
        Map<String, Object> description;
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.get("commands");
        declared.forEach((name, options) -> {
            commands.put(name.toLowerCase(Locale.ROOT), name);
            if (options != null && options.get("aliases") instanceof List<?> aliases) {
                aliases.forEach(a -> commands.put(a.toString().toLowerCase(Locale.ROOT), name));
            }
        });
        String name = (String) description.get("name");
        plugin = Class.forName((String) description.get("main")).asSubclass(JavaPlugin.class)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name));
        plugin.onEnable();
    }

    public void stop() {
        plugin.onDisable();
    }

    /** The player comes online with the UUID an offline-mode server gives the name. */
    public Player join(String name) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Player player = seen.computeIfAbsent(uuid, u -> new Player(name, u));
        online.put(name, player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(String name) {
        pluginManager.callEvent(new PlayerQuitEvent(player(name)));
        online.remove(name);
    }

    public void respawn(String name) {
        pluginManager.callEvent(new PlayerRespawnEvent(player(name)));
    }

    /** The online player of that name. */
    public Player player(String name) {
        Player player = online.get(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    /** The sender types a command line such as /klan create Wolves. */
    public void command(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split(" +");
        String name = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (name == null) {
            sender.sendMessage("Unknown command: /" + words[0]);
            return;
        }
        plugin.onCommand(sender, new Command(name), words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public Collection<Player> getOnlinePlayers() {
        return new ArrayList<>(online.values());
    }

    public Player getPlayer(UUID uuid) {
        return online.values().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        Player player = seen.get(uuid);
        return player != null ? player : () -> null;
    }

    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /** One console line: a server action, a player's command (NAME /...) or the console's (/...). */
    void console(String line) {
        String[] w = line.trim().split(" +");
        try {
            if (w[0].startsWith("/")) {
                command(console, line);
            } else if (w.length > 1 && w[1].startsWith("/")) {
                command(player(w[0]), line.trim().substring(w[0].length()));
            } else {
                switch (w[0]) {
                    case "join" -> join(w[1]);
                    case "quit" -> quit(w[1]);
                    case "respawn" -> respawn(w[1]);
                    case "op" -> player(w[1]).setOp(true);
                    case "give" -> player(w[1]).getInventory().addItem(
                            new ItemStack(Material.valueOf(w[2].toUpperCase(Locale.ROOT)), Integer.parseInt(w[3])));
                    case "inv" -> OUT.println(w[1] + ": " + player(w[1]).getInventory());
                    case "teams" -> {
                        for (Team t : scoreboardManager.getMainScoreboard().getTeams()) {
                            OUT.println(t.getName() + " prefix '" + t.getPrefix() + "' suffix '" + t.getSuffix()
                                    + "' entries " + t.getEntries());
                        }
                    }
                    case "" -> {
                    }
                    default -> OUT.println("Unknown action: " + w[0]);
                }
            }
        } catch (RuntimeException e) {
            OUT.println("Error: " + e);
        }
    }

    /** Runs the server in the folder that args[0] names, else run/, until stop or the end of input. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File(args.length > 0 ? args[0] : "run"));
        // Ticks and console lines run one at a time on this one thread, as on a server's main thread.
        ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor();
        main.submit(() -> {
            server.enable();
            return null;
        }).get();
        main.scheduleAtFixedRate(() -> {
            try {
                server.tick(1);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }, 50, 50, TimeUnit.MILLISECONDS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop");) {
            String action = line;
            main.submit(() -> server.console(action)).get();
        }
        main.submit(server::stop).get();
        main.shutdown();
    }
}
