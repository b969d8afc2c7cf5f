/*
 * Records the tab name, header and footer sent to one player.
 */
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

/** Stand-in for Paper's Player: keeps what its tab list was sent. */
public class Player implements CommandSender {
    public int ping;
    public boolean op;
    public Component header = Component.empty();
    public Component footer = Component.empty();
    private volatile Component listName;
    private final String name;

    public Player(String name) { this.name = name; }

    public String getName() { return name; }

    public UUID getUniqueId() { return UUID.nameUUIDFromBytes(name.getBytes()); }

    public int getPing() { return ping; }

    public boolean isOnline() { return Bukkit.getOnlinePlayers().contains(this); }

    @Override
    public boolean hasPermission(String permission) { return op; }

    @Override
    public void sendMessage(Component message) { Bukkit.print("[to " + name + "] " + Bukkit.text(message)); }

    public Component playerListName() { return listName != null ? listName : Component.text(name); }

    public void playerListName(Component name) { listName = name; }

    public void sendPlayerListHeaderAndFooter(Component header, Component footer) {
        this.header = header;
        this.footer = footer;
    }
}
