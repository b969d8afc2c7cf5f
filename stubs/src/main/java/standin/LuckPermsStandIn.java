package standin;

import java.lang.reflect.Proxy;
import java.util.*;
import java.util.concurrent.CompletableFuture;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.user.User;

/** Stand-in for the LuckPerms plug-in: each player's prefixes by weight, behind the real API types. */
public final class LuckPermsStandIn {
    private final Map<UUID, SortedMap<Integer, String>> prefixes = new HashMap<>();
    private boolean storageDown;

    public synchronized void setPrefix(UUID player, int weight, String prefix) {
        prefixes.computeIfAbsent(player, id -> new TreeMap<>(Comparator.reverseOrder())).put(weight, prefix);
    }

    /** Every later user load fails, as with storage down. */
    public synchronized void failLoads() { storageDown = true; }

    public LuckPerms api() { return answering(LuckPerms.class, null); }

    private synchronized Object answer(String member, UUID player, Object[] args) {
        return switch (member) {
            case "loadUser" -> storageDown ? CompletableFuture.failedFuture(new IllegalStateException("storage unavailable"))
                    : CompletableFuture.completedFuture(answering(User.class, (UUID) args[0]));
            case "getPrefixes" -> new TreeMap<>(prefixes.getOrDefault(player, new TreeMap<>()));
            // Every other member, even toString, throws; real LuckPerms implements them.
            default -> throw new UnsupportedOperationException(member);
        };
    }

    /** Answers loadUser, getPrefixes and the getters that lead to them, for that player. */
    private <T> T answering(Class<T> type, UUID player) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
                method.getName().matches("getUserManager|getCachedData|getMetaData")
                        ? answering(method.getReturnType(), player) : answer(method.getName(), player, args)));
    }
}
