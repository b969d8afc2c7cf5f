/*
 * Keeps each online player's tab-list name and the shared tab header and footer filled from
 * MiniMessage templates read from the plugin config. On enable it hooks the required LuckPerms
 * service and the optional Vault Chat service, loads the config, registers itself as event
 * listener and as the ltreload executor, and starts a repeating async timer. Timer runs, joins and
 * reloads each schedule an async LuckPerms user load per player, whose joined prefixes fill the
 * display template. They also queue one main-thread task that renders the header and footer with
 * online and max counts. List names computed off the main thread are handed back to it before
 * being applied.
 */
package org.tormefen.lightTab;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.model.user.User;
import net.milkbowl.vault.chat.Chat;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public final class LightTab extends JavaPlugin implements Listener {

    private LuckPerms luckPermsApi;
    private Chat vaultChat = null;
    private MiniMessage miniMessage;
    private BukkitTask updateTask;

    private String headerFormatRaw = "";
    private String footerFormatRaw = "";
    /**
     * Used only until loadConfigValues runs; the tags it contains match the placeholder names
     * built in updatePlayerTabAppearance.
     */
    private String playerDisplayFormatRaw = "<luckperms_prefix><white><player_name>";
    private String prefixSeparatorRaw = " ";
    private boolean useVaultFallback = false;
    /**
     * Ticks between timer runs, at 20 ticks per second; -1 marks auto-refresh as off, and
     * startUpdateTask returns early for any value of zero or less.
     */
    private long refreshIntervalTicks = 100L;

    @Override
    public void onEnable() {
        miniMessage = MiniMessage.miniMessage();

        // LuckPerms is mandatory: without it the plugin disables itself and returns before config
        // load or task start, leaving luckPermsApi null, which updatePlayerTabAppearance checks
        // for.
        RegisteredServiceProvider<LuckPerms> lpProvider = Bukkit.getServicesManager().getRegistration(LuckPerms.class);
        if (lpProvider == null) {
            getLogger().severe("Disabling: LuckPerms API not found!");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        luckPermsApi = lpProvider.getProvider();
        getLogger().info("Successfully hooked into LuckPerms API!");

        // Vault is resolved before loadConfigValues because useVaultFallback is only set true when
        // vaultChat is non-null.
        if (Bukkit.getPluginManager().getPlugin("Vault") != null) {
            RegisteredServiceProvider<Chat> vaultProvider = getServer().getServicesManager().getRegistration(Chat.class);
            if (vaultProvider != null) {
                vaultChat = vaultProvider.getProvider();
                getLogger().info("Successfully hooked into Vault Chat API! (optional)");
            } else {
                getLogger().warning("Vault plugin found, but Vault Chat service could not be loaded!");
            }
        } else {
            getLogger().info("Vault plugin not found, Vault fallback feature will be disabled!");
        }

        saveDefaultConfig();
        loadConfigValues();

        Bukkit.getPluginManager().registerEvents(this, this);
        // Throws with this message if plugin.yml lacks the command, which aborts the rest of
        // enabling.
        Objects.requireNonNull(getCommand("ltreload"), "Command 'ltreload' is not defined in plugin.yml!").setExecutor(this);

        // startUpdateTask cancels any timer already running, so only one repeating task is left.
        startUpdateTask();

        // Players already online when the plugin enables get their names and header now instead of
        // waiting for the first timer run.
        Bukkit.getOnlinePlayers().forEach(this::schedulePlayerUpdate);
        updateHeaderFooterForAll();

        getLogger().info("LightTab has been enabled!");
    }

    @Override
    public void onDisable() {
        if (updateTask != null && !updateTask.isCancelled()) {
            updateTask.cancel();
        }
        getLogger().info("LightTab has been disabled.");
    }

    /**
     * reloadConfig rereads the file from disk, so ltreload picks up edits; each key falls back to
     * the default given here when absent.
     */
    private void loadConfigValues() {
        reloadConfig();
        FileConfiguration config = getConfig();

        headerFormatRaw = config.getString("header", "<gold>My Server</gold>");
        footerFormatRaw = config.getString("footer", "<aqua>Welcome!</aqua>");
        playerDisplayFormatRaw = config.getString("player-display-format", "<luckperms_prefix><white><player_name>");
        prefixSeparatorRaw = config.getString("luckperms.prefix-separator", " ");
        useVaultFallback = config.getBoolean("luckperms.use-vault-fallback", false) && vaultChat != null;

        long refreshSeconds = config.getLong("refresh-interval-seconds", 5L);
        // For example, 5 seconds gives 100 ticks; 0 or a negative value gives -1, which turns the
        // timer off.
        refreshIntervalTicks = (refreshSeconds > 0) ? refreshSeconds * 20L : -1L;

        // Any running timer is stopped first so a changed interval never leaves two timers
        // running.
        if (updateTask != null && !updateTask.isCancelled()) {
            updateTask.cancel();
        }
        if (refreshIntervalTicks > 0 && isEnabled()) {
            startUpdateTask();
        } else if (updateTask != null) {
            getLogger().info("Tab auto-refresh disabled!");
        }
    }

    private void startUpdateTask() {
        if (refreshIntervalTicks <= 0) return;

        if (updateTask != null && !updateTask.isCancelled()) {
            updateTask.cancel();
        }

        // Runs off the main thread, first after 20 ticks (one second), then every
        // refreshIntervalTicks; the task cancels itself once the plugin is disabled.
        updateTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (!isEnabled()) {
                    this.cancel();
                    return;
                }
                // Schedule player updates (which are async)
                Bukkit.getOnlinePlayers().forEach(LightTab.this::schedulePlayerUpdate);
                // Update header/footer
                updateHeaderFooterForAll();
            }
        }.runTaskTimerAsynchronously(this, 20L, refreshIntervalTicks);
        // For example, 100 ticks logs an interval of 5.0s.
        getLogger().info("Tab refresh task started! (Interval: " + (refreshIntervalTicks / 20.0) + "s)");
    }

    // Event handlers
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        // A join changes the online count, so every player's header is refreshed, not just the
        // joiner's.
        schedulePlayerUpdate(event.getPlayer());
        updateHeaderFooterForAll(); // Update headers immediately
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        updateHeaderFooterForAll(); // Update headers to reflect player count change
    }

    // Update scheduling
    private void schedulePlayerUpdate(Player player) {
        // The online check is repeated later, since the player can leave before the async task
        // runs.
        if (player == null || !player.isOnline()) return;
        // Run the actual LP logic asynchronously
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> updatePlayerTabAppearance(player));
    }

    // Update tasks
    public void updateHeaderFooterForAll() {
        // Ensure sendPlayerListHeaderAndFooter is called on the main server thread
        Bukkit.getScheduler().runTask(this, () -> {
            // Counts are read inside the main-thread task, at the moment the header is built
            // rather than when it was requested.
            int online = Bukkit.getOnlinePlayers().size();
            int max = Bukkit.getMaxPlayers();

            // Fills the <online> and <max> tags in the header and footer templates.
            TagResolver placeholders = TagResolver.builder()
                    .resolver(Placeholder.parsed("online", String.valueOf(online)))
                    .resolver(Placeholder.parsed("max", String.valueOf(max)))
                    .build();

            // Header and footer are rendered once per call and the same components are sent to
            // every player.
            Component finalHeader = miniMessage.deserialize(headerFormatRaw, placeholders);
            Component finalFooter = miniMessage.deserialize(footerFormatRaw, placeholders);

            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.isOnline()) {
                    p.sendPlayerListHeaderAndFooter(finalHeader, finalFooter);
                }
            }
        });
    }


    private void updatePlayerTabAppearance(Player player) {
        // Returns silently if LuckPerms was never hooked or the player has left.
        if (player == null || !player.isOnline() || luckPermsApi == null) return;

        // This part runs asynchronously
        CompletableFuture<User> userFuture = luckPermsApi.getUserManager().loadUser(player.getUniqueId());

        // thenAcceptAsync without an executor runs the callback on the common fork-join pool, and
        // the player may have disconnected by then, hence the recheck.
        userFuture.thenAcceptAsync(user -> {
            // This whole block is still async because it ran from thenAcceptAsync
            if (user == null || !player.isOnline()) return;

            CachedMetaData metaData = user.getCachedData().getMetaData();

            String luckPermsPrefixes = getFormattedPrefix(metaData, player);

            // Both tag names resolve to the same prefix component; the prefix string is itself
            // parsed as MiniMessage, so prefixes may carry formatting tags.
            TagResolver placeholders = TagResolver.builder()
                    .resolver(Placeholder.component("luckperms_prefixes", miniMessage.deserialize(luckPermsPrefixes)))
                    .resolver(Placeholder.component("luckperms_prefix", miniMessage.deserialize(luckPermsPrefixes)))
                    .resolver(Placeholder.parsed("player_name", player.getName()))
                    .resolver(Placeholder.parsed("ping", String.valueOf(player.getPing())))
                    .build();

            Component finalListName = miniMessage.deserialize(playerDisplayFormatRaw, placeholders);

            // API CALL NEEDS TO BE SYNC
            setPlayerListName(player, finalListName);

        }).exceptionally(e -> {
            // This also runs in the async context if the future fails
            getLogger().severe("Error updating tab for " + player.getName() + ": " + e.getMessage());
            // Reached if the user load or the callback above throws; the player then shows a red
            // error marker before their name instead of keeping a stale name.
            Component defaultName = miniMessage.deserialize("<red>[Error]</red> <white>" + player.getName());
            setPlayerListName(player, defaultName);
            return null;
        });
    }

    private void setPlayerListName(Player player, Component listName) {
        // Applies the name directly on the main thread; from any other thread it queues a
        // main-thread task, which checks again that the player is still online.
        if (!player.isOnline()) return;
        if (Bukkit.isPrimaryThread()) {
            player.playerListName(listName);
        } else {
            Bukkit.getScheduler().runTask(this, () -> {
                if (player.isOnline()) {
                    player.playerListName(listName);
                }
            });
        }
    }

    private String getFormattedPrefix(CachedMetaData metaData, Player player) {
        // getPrefixes maps weight to prefix; sorting keys in reverse puts the highest weight
        // first, e.g. {100:"[Admin]", 10:"[VIP]"} with separator " " gives "[Admin] [VIP]".
        List<String> prefixes = metaData.getPrefixes().entrySet().stream()
                .sorted(Map.Entry.<Integer, String>comparingByKey().reversed())
                .map(Map.Entry::getValue)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        String combinedPrefix = String.join(prefixSeparatorRaw, prefixes);

        // An empty result, from no prefixes at all, triggers the Vault lookup only when the
        // fallback was enabled in config and Vault Chat was found.
        if (useVaultFallback && combinedPrefix.isEmpty() && vaultChat != null) {
            String vaultPrefix = vaultChat.getPlayerPrefix(player);
            if (vaultPrefix != null && !vaultPrefix.isEmpty()) {
                getLogger().warning("Using Vault prefix for " + player.getName() + " as LuckPerms prefix was empty. Formatting might be inconsistent!");
                // The Vault prefix is returned as-is, without the separator joining.
                return vaultPrefix;
            }
        }
        return combinedPrefix;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning false for other commands lets Bukkit print the usage message.
        if (command.getName().equalsIgnoreCase("ltreload")) {
            if (!sender.hasPermission("lighttab.reload")) {
                sender.sendMessage(miniMessage.deserialize("<red>You do not have permission to use this command!"));
                return true;
            }
            // Config is reloaded first so the header and the queued name updates use the new
            // templates.
            loadConfigValues();
            updateHeaderFooterForAll();
            Bukkit.getOnlinePlayers().forEach(this::schedulePlayerUpdate);
            sender.sendMessage(miniMessage.deserialize("<green>CustomTab configuration reloaded!"));
            return true;
        }
        return false;
    }
}
