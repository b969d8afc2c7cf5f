/*
 * Holds player prefixes in memory by UUID.
 */
package net.milkbowl.vault.chat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/** Stand-in for Vault's chat service: each player's prefix. */
public class Chat {
    private final Map<UUID, String> prefixes = new ConcurrentHashMap<>();

    public String getPlayerPrefix(Player player) { return prefixes.get(player.getUniqueId()); }

    public void setPlayerPrefix(Player player, String prefix) { prefixes.put(player.getUniqueId(), prefix); }
}
