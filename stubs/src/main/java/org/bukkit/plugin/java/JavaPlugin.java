// Stand-in for the Bukkit API: only what XenAutoWL calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public class JavaPlugin {
    private String name;
    private File dataFolder;
    private URLClassLoader loader;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private volatile FileConfiguration config;

    /** Called by the stand-in server's loader, from the jar's plugin.yml, before onEnable. */
    public final void init(String name, File dataFolder, URLClassLoader loader, Iterable<String> commandNames) {
        this.name = name;
        this.dataFolder = dataFolder;
        this.loader = loader;
        for (String command : commandNames) commands.put(command, new PluginCommand());
    }

    public void onEnable() {}

    public void onDisable() {}

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        dataFolder.mkdirs();
        try (InputStream in = loader.findResource("config.yml").openStream()) {
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        File file = new File(dataFolder, "config.yml");
        try {
            // Unlike Bukkit, the jar's config.yml is not set as defaults, so a missing key gives
            // only the caller's default.
            config = new FileConfiguration(file.exists() ? new Yaml().load(Files.readString(file.toPath())) : null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public PluginCommand getCommand(String name) { return commands.get(name); }

    public Logger getLogger() { return Logger.getLogger(name); }
}
