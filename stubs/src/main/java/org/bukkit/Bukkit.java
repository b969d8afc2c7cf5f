/*
 * Runs a small in-process server: plug-in classes load from the given paths, work runs on one main
 * thread, and console lines drive joins, quits, prefixes and commands.
 */
package org.bukkit;

import java.io.*;
import java.lang.reflect.Method;
import java.net.*;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.luckperms.api.LuckPerms;
import net.milkbowl.vault.chat.Chat;
import org.bukkit.command.*;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.player.*;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import standin.LuckPermsStandIn;

/** Stand-in for the Paper server: Bukkit's facade, its managers and a console; 20 ticks a second. */
public final class Bukkit {
    private static Bukkit server;
    public final List<String> output = new CopyOnWriteArrayList<>();
    public LuckPermsStandIn luckPerms;
    private Chat vault;
    private final Path pluginsFolder;
    private final AtomicInteger pending = new AtomicInteger();
    private final Map<String, JavaPlugin> plugins = new ConcurrentHashMap<>();
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<Player> online = new CopyOnWriteArrayList<>();
    private final Map<Method, Listener> handlers = new ConcurrentHashMap<>();
    private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor();
    private final ExecutorService main = Executors.newSingleThreadExecutor(task -> mainThread = new Thread(task));
    private volatile Thread mainThread;

    private Bukkit(Path pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        player("console").op = true;
        server = this;
    }

    public static void main(String[] args) throws Exception {
        Bukkit server = start(Path.of("plugins"), args);
        new BufferedReader(new InputStreamReader(System.in)).lines().takeWhile(line -> !line.equals("stop")).forEach(server::run);
        server.stop();
    }

    public static Bukkit start(Path pluginsFolder, String... args) throws Exception {
        Bukkit server = new Bukkit(pluginsFolder);
        for (String arg : args) {
            if (arg.equals("LuckPerms")) {
                server.luckPerms = new LuckPermsStandIn();
            } else if (arg.equals("Vault")) {
                server.vault = new Chat();
                server.plugins.put(arg, new JavaPlugin() { });
            } else {
                ClassLoader jar = new URLClassLoader(new URL[] {Path.of(arg).toUri().toURL()}, Bukkit.class.getClassLoader());
                FileConfiguration description = FileConfiguration.load(jar.getResourceAsStream("plugin.yml"));
                Class<?> type = jar.loadClass(description.getString("main", null));
                JavaPlugin plugin = (JavaPlugin) type.getDeclaredConstructor().newInstance();
                plugin.init(server, description, pluginsFolder);
                server.plugins.put(plugin.getName(), plugin);
            }
        }
        server.call(Executors.callable(() -> server.plugins.values().forEach(plugin -> plugin.setEnabled(true))));
        server.settle();
        return server;
    }

    /** Runs one console line on the server thread, then waits for the work it started. */
    public void run(String line) {
        String[] words = line.split(" ", 3);
        Player player = player(words.length > 1 ? words[1] : "console");
        call(() -> {
            switch (words[0]) {
                case "join" -> {
                    player.ping = words.length > 2 ? Integer.parseInt(words[2]) : 0;
                    if (online.addIfAbsent(player)) callEvent(new PlayerJoinEvent(player));
                }
                case "quit" -> {
                    if (player.isOnline()) callEvent(new PlayerQuitEvent(player));
                    online.remove(player);
                }
                case "op" -> player.op = true;
                case "lp" -> {
                    String[] weightAndPrefix = words[2].split(" ", 2);
                    luckPerms.setPrefix(player.getUniqueId(), Integer.parseInt(weightAndPrefix[0]), weightAndPrefix[1]);
                }
                case "vault" -> vault.setPlayerPrefix(player, words[2]);
                case "as" -> dispatch(player, words[2]);
                case "tab" -> online.forEach(each -> print(each.getName() + ": " + text(each.playerListName())
                        + " | header: " + text(each.header) + " | footer: " + text(each.footer)));
                default -> dispatch(player("console"), line);
            }
            return null;
        });
        settle();
    }

    private void dispatch(CommandSender sender, String line) {
        String[] words = line.split(" ");
        for (JavaPlugin plugin : plugins.values()) {
            Command command = plugin.getCommand(words[0]);
            if (command != null) command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    private void callEvent(Object event) throws ReflectiveOperationException {
        for (Map.Entry<Method, Listener> handler : handlers.entrySet()) {
            // Every matching handler runs in map order, and priority is ignored, unlike Bukkit,
            // which calls handlers ordered by priority.
            if (handler.getKey().getParameterTypes()[0].isInstance(event)) handler.getKey().invoke(handler.getValue(), event);
        }
    }

    public void stop() {
        if (main.isShutdown()) return;
        call(Executors.callable(() -> plugins.values().forEach(this::disablePlugin)));
        main.shutdownNow();
        timers.shutdownNow();
    }

    /** Waits, ten seconds at most, until no task is queued or running. */
    private void settle() {
        for (int quiet = 0, tries = 0; quiet < 3 && tries++ < 1000; ) {
            LockSupport.parkNanos(10_000_000);
            quiet = pending.get() == 0 && ForkJoinPool.commonPool().isQuiescent() ? quiet + 1 : 0;
        }
    }

    private void call(Callable<?> task) {
        try {
            main.submit(task).get();
        } catch (Exception e) {
            print("Error: " + e);
        }
    }

    public static void print(String line) {
        server.output.add(line);
        System.out.println(line);
    }

    public static String text(Component component) { return MiniMessage.miniMessage().serialize(component); }

    public Player player(String name) { return players.computeIfAbsent(name, Player::new); }

    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        Object provider = service == Chat.class ? vault : service == LuckPerms.class && luckPerms != null ? luckPerms.api() : null;
        return provider == null ? null : new RegisteredServiceProvider<>(service.cast(provider));
    }

    /**
     * All three managers are this one object here, whereas Bukkit returns a separate services
     * manager, plugin manager and scheduler.
     */
    public static Bukkit getServicesManager() { return server; }

    public static Bukkit getPluginManager() { return server; }

    public static Bukkit getScheduler() { return server; }

    public JavaPlugin getPlugin(String name) { return plugins.get(name); }

    public void disablePlugin(JavaPlugin plugin) { plugin.setEnabled(false); }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) handlers.put(method, listener);
        }
    }

    /**
     * The plugin argument is ignored, so tasks are not tied to a plug-in or cancelled when it is
     * disabled, as Bukkit does.
     */
    public void runTask(JavaPlugin plugin, Runnable task) { counted(task, main); }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) { counted(task, ForkJoinPool.commonPool()); }

    public BukkitTask runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period) {
        // Ticks become 50 ms each, so a period of 20 ticks runs every 1000 ms; the plugin argument
        // is ignored.
        return new BukkitTask(timers.scheduleAtFixedRate(task, delay * 50, period * 50, TimeUnit.MILLISECONDS));
    }

    private void counted(Runnable task, Executor executor) {
        pending.incrementAndGet();
        executor.execute(() -> {
            try {
                task.run();
            } finally {
                pending.decrementAndGet();
            }
        });
    }

    public static boolean isPrimaryThread() { return Thread.currentThread() == server.mainThread; }

    public static Collection<Player> getOnlinePlayers() { return List.copyOf(server.online); }

    /**
     * Fixed at 20, unlike Bukkit, where the value comes from the server settings.
     */
    public static int getMaxPlayers() { return 20; }
}
