/*
 * Hands a declared command to its executor plug-in.
 */
package org.bukkit.command;

import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for Bukkit's plug-in command, declared in a plugin.yml. */
public class Command {
    private final String name;
    private JavaPlugin executor;

    public Command(String name) { this.name = name; }

    public String getName() { return name; }

    public void setExecutor(JavaPlugin executor) { this.executor = executor; }

    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor != null && executor.onCommand(sender, this, label, args);
    }
}
