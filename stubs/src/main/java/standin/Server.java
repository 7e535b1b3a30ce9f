// Stand-in for a Bukkit Minecraft server, which is not rebuilt: it loads the plug-ins in plugins/,
// runs console commands, keeps the whitelist in memory, and does nothing more.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class Server {
    /** The server's one main thread: console commands and BukkitScheduler.runTask run there. */
    public static final ExecutorService MAIN = Executors.newSingleThreadExecutor();
    public static final List<Player> ONLINE = new CopyOnWriteArrayList<>();
    public static final Set<String> WHITELIST = Collections.synchronizedSet(new TreeSet<>(String.CASE_INSENSITIVE_ORDER));
    /** An operator that prints its messages on standard output. */
    public static final CommandSender CONSOLE = new CommandSender() {
        public boolean isOp() { return true; }
        public boolean hasPermission(String permission) { return true; }
        public void sendMessage(String message) { System.out.println(message.replaceAll("§.", "")); }
    };
    private static final List<JavaPlugin> PLUGINS = new CopyOnWriteArrayList<>();

    private Server() {}

    /** Arguments: the names of the online players. Each line typed is a console command; "stop" ends the server. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%n");
        for (String name : args) ONLINE.add(() -> name);
        File plugins = new File("plugins");
        File[] jars = plugins.listFiles((dir, file) -> file.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) load(jar, plugins);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); )
            if (!line.isBlank()) command(CONSOLE, line.trim().replaceFirst("^/", ""));
        disable();
        System.exit(0);
    }

    /** Loads and enables a plug-in jar (or classes folder); its data folder is pluginsDir/name. */
    @SuppressWarnings("unchecked")
    public static void load(File jar, File pluginsDir) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(pluginsDir, name), loader, ((Map<String, Object>) description.getOrDefault("commands", Map.of())).keySet());
        MAIN.submit(plugin::onEnable).get();
        PLUGINS.add(plugin);
    }

    /** What "stop" does before the server ends. */
    public static void disable() throws Exception {
        MAIN.submit(() -> PLUGINS.forEach(JavaPlugin::onDisable)).get();
        PLUGINS.clear();
    }

    /** Runs a command line on the main thread and waits for it. */
    public static void command(CommandSender sender, String line) throws Exception {
        MAIN.submit(() -> dispatch(sender, line)).get();
    }

    /** A plug-in's command goes to its executor; the server's own are whitelist add, remove and list. */
    public static boolean dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        for (JavaPlugin plugin : PLUGINS) {
            PluginCommand command = plugin.getCommand(words[0].toLowerCase(Locale.ROOT));
            // Unlike Bukkit, the command's permission from plugin.yml is not checked, aliases are
            // not matched, and a false result sends no usage message.
            if (command != null) return command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
        boolean whitelist = words.length == 3 && words[0].equals("whitelist");
        if (whitelist && words[1].equals("add"))
            sender.sendMessage((WHITELIST.add(words[2]) ? "Added to" : "Already on") + " the whitelist: " + words[2]);
        else if (whitelist && words[1].equals("remove"))
            sender.sendMessage((WHITELIST.remove(words[2]) ? "Removed from" : "Not on") + " the whitelist: " + words[2]);
        else if (String.join(" ", words).equals("whitelist list"))
            sender.sendMessage("Whitelist: " + String.join(", ", WHITELIST));
        else {
            sender.sendMessage("Unknown command: " + line);
            return false;
        }
        return true;
    }
}
