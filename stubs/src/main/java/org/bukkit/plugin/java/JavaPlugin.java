package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

/**
 * stand-in for Bukkit's JavaPlugin and its loader: load reads plugin.yml from a jar or classes
 * folder, makes the main class and hands it its name, data folder, logger and commands
 */
public abstract class JavaPlugin implements Plugin {
    private URLClassLoader source;
    private String name;
    private File dataFolder;
    private Logger logger;
    private YamlConfiguration config;
    private final Map<String, Command> commands = new HashMap<String, Command>();

    @SuppressWarnings("unchecked")
    public static JavaPlugin load(File file, File pluginsFolder) throws Exception {
        URLClassLoader source = new URLClassLoader(new URL[] {file.toURI().toURL()}, JavaPlugin.class.getClassLoader());
        Map<String, Object> description;
        try (InputStream in = source.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        JavaPlugin plugin = (JavaPlugin) source.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.source = source;
        plugin.name = (String) description.get("name");
        plugin.dataFolder = new File(pluginsFolder, plugin.name);
        // A plain logger found by name; Bukkit's PluginLogger puts the plugin's name in front of
        // each message.
        plugin.logger = Logger.getLogger(plugin.name);
        Map<String, Map<String, Object>> commands = (Map<String, Map<String, Object>>) description.get("commands");
        if (commands != null) {
            for (Map.Entry<String, Map<String, Object>> entry : commands.entrySet()) {
                Command command = new Command();
                plugin.commands.put(entry.getKey().toLowerCase(), command);
                Object aliases = entry.getValue() == null ? null : entry.getValue().get("aliases");
                if (aliases instanceof List) {
                    for (Object alias : (List<Object>) aliases) {
                        plugin.commands.put(alias.toString().toLowerCase(), command);
                    }
                }
            }
        }
        return plugin;
    }

    public String getName() {
        return this.name;
    }

    public File getDataFolder() {
        return this.dataFolder;
    }

    public Logger getLogger() {
        return this.logger;
    }

    /** the command with this name or alias, or null */
    public Command getCommand(String label) {
        // The label is used as given, so only its lower-case form matches; Bukkit lowercases it
        // before the lookup.
        return this.commands.get(label);
    }

    public void saveDefaultConfig() {
        File file = new File(this.dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        file.getParentFile().mkdirs();
        try (InputStream in = this.source.findResource("config.yml").openStream()) {
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            this.logger.severe("Could not save config.yml: " + e);
        }
    }

    /** config.yml of the data folder, over the one in the jar */
    public YamlConfiguration getConfig() {
        if (this.config == null) {
            this.config = YamlConfiguration.loadConfiguration(new File(this.dataFolder, "config.yml"));
            URL defaults = this.source.findResource("config.yml");
            if (defaults != null) {
                try (Reader reader = new InputStreamReader(defaults.openStream(), StandardCharsets.UTF_8)) {
                    this.config.setDefaults(YamlConfiguration.loadConfiguration(reader));
                } catch (IOException e) {
                    this.logger.severe("Could not read the default config.yml: " + e);
                }
            }
        }
        return this.config;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }
}
