/*
 * Gives a loaded plug-in its name, declared commands, console logger and config file under the
 * plug-ins folder.
 */
package org.bukkit.plugin.java;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.logging.*;

import org.bukkit.Bukkit;
import org.bukkit.command.*;
import org.bukkit.configuration.file.FileConfiguration;

/** Stand-in for Bukkit's JavaPlugin: a loaded plug-in's name, commands, log and config.yml. */
public abstract class JavaPlugin {
    private final Map<String, Command> commands = new HashMap<>();
    private Bukkit server;
    private String name;
    private Path config;
    private Logger logger;
    private FileConfiguration loaded;
    private volatile boolean enabled;

    public final void init(Bukkit server, FileConfiguration description, Path pluginsFolder) {
        this.server = server;
        this.name = description.getString("name", null);
        this.config = pluginsFolder.resolve(name).resolve("config.yml");
        if (description.get("commands") instanceof Map<?, ?> declared) {
            declared.keySet().forEach(command -> commands.put((String) command, new Command((String) command)));
        }
        logger = new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                Bukkit.print("[" + name + "] " + record.getLevel() + ": " + record.getMessage());
            }
        };
    }

    public void onEnable() { }

    public void onDisable() { }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }

    public String getName() { return name; }

    public Bukkit getServer() { return server; }

    public Logger getLogger() { return logger; }

    public boolean isEnabled() { return enabled; }

    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
    }

    public Command getCommand(String name) { return commands.get(name); }

    public void saveDefaultConfig() {
        try (InputStream shipped = getClass().getResourceAsStream("/config.yml")) {
            if (Files.notExists(config)) Files.copy(shipped, Files.createDirectories(config.getParent()).resolve("config.yml"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void reloadConfig() {
        try (InputStream in = Files.newInputStream(config)) {
            loaded = FileConfiguration.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Missing keys give the caller's default here, whereas Bukkit also falls back to the jar's
     * config.yml.
     */
    public FileConfiguration getConfig() {
        if (loaded == null) reloadConfig();
        return loaded;
    }
}
