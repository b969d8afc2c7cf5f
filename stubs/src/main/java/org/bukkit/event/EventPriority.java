package org.bukkit.event;

/** Stand-in for Bukkit's EventPriority. */
public enum EventPriority {
    /**
     * Only MONITOR; Bukkit also has LOWEST to HIGHEST.
     */
    MONITOR
}
