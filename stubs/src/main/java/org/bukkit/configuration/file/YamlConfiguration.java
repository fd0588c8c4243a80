package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * stand-in for Bukkit's YamlConfiguration, handed on to SnakeYAML: nested maps read and written by
 * dotted paths
 */
public class YamlConfiguration {
    private Map<String, Object> root = new LinkedHashMap<String, Object>();
    private YamlConfiguration defaults;

    /** a file that is missing or unreadable gives an empty configuration */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.exists()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                config.load(reader);
            } catch (IOException | RuntimeException e) {
                Logger.getLogger("Server").severe("Cannot load " + file + ": " + e);
            }
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        config.load(reader);
        return config;
    }

    @SuppressWarnings("unchecked")
    private void load(Reader reader) {
        Object data = new Yaml().load(reader);
        // A top level that is not a map silently gives an empty configuration, and keys that are
        // not strings, such as 1, can't be found by path, unlike Bukkit, which rejects that top
        // level and turns keys into strings.
        this.root = data instanceof Map ? (Map<String, Object>) data : new LinkedHashMap<String, Object>();
    }

    /**
     * Parent folders are not made here, unlike Bukkit, which creates them before writing.
     */
    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(this.root, writer);
        }
    }

    public void setDefaults(YamlConfiguration defaults) {
        this.defaults = defaults;
    }

    /** only the top level is kept apart by this stand-in, so deep is not looked at */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<String>(this.root.keySet());
    }

    @SuppressWarnings("unchecked")
    private Object get(String path) {
        Object value = this.root;
        for (String part : path.split("\\.")) {
            value = value instanceof Map ? ((Map<String, Object>) value).get(part) : null;
        }
        return value == null && this.defaults != null ? this.defaults.get(path) : value;
    }

    public boolean contains(String path) {
        return this.get(path) != null;
    }

    public String getString(String path) {
        Object value = this.get(path);
        return value == null ? null : value.toString();
    }

    public int getInt(String path) {
        Object value = this.get(path);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public double getDouble(String path) {
        Object value = this.get(path);
        return value instanceof Number ? ((Number) value).doubleValue() : 0.0;
    }

    /**
     * The fallback is used only if the defaults also lack a boolean, unlike Bukkit, where a given
     * fallback skips the defaults.
     */
    public boolean getBoolean(String path, boolean fallback) {
        Object value = this.get(path);
        return value instanceof Boolean ? (Boolean) value : fallback;
    }

    public List<String> getStringList(String path) {
        List<String> strings = new ArrayList<String>();
        Object value = this.get(path);
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                // Every item is kept, null as "null", unlike Bukkit, which keeps only strings and
                // primitive wrappers.
                strings.add(String.valueOf(item));
            }
        }
        return strings;
    }

    /** null removes the path; missing sections on the way are made */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> section = this.root;
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = section.get(parts[i]);
            if (!(child instanceof Map)) {
                if (value == null) {
                    return;
                }
                child = new LinkedHashMap<String, Object>();
                section.put(parts[i], child);
            }
            section = (Map<String, Object>) child;
        }
        if (value == null) {
            section.remove(parts[parts.length - 1]);
        } else {
            section.put(parts[parts.length - 1], value);
        }
    }
}
