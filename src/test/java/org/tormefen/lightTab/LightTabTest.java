package org.tormefen.lightTab;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** The plug-in from target/classes, loaded through its plugin.yml by the stubs/ server. */
class LightTabTest {
    @TempDir
    Path plugins;
    Bukkit server;

    void start(String config, String standIns) throws Exception {
        // The file is written before start so that saveDefaultConfig finds it and keeps it; with
        // null, the shipped config.yml is copied in instead.
        if (config != null) Files.writeString(Files.createDirectories(plugins.resolve("LightTab")).resolve("config.yml"), config);
        // The plug-in path always goes last: "LuckPerms Vault" gives LuckPerms, Vault,
        // target/classes, and an empty string gives only target/classes after the trim.
        server = Bukkit.start(plugins, (standIns + " target/classes").trim().split(" "));
    }

    void run(String lines) {
        lines.lines().forEach(server::run);
    }

    String name(String player) {
        return Bukkit.text(server.player(player).playerListName());
    }

    boolean logged(String text) {
        // Matches a substring of any printed line, so the "[LightTab]" prefix the logger adds need
        // not be given.
        return server.output.stream().anyMatch(line -> line.contains(text));
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void enablesWritesConfigAnswersReloadAndDisablesOnStop() throws Exception {
        start(null, "LuckPerms");
        assertTrue(Files.exists(plugins.resolve("LightTab/config.yml")));
        run("ltreload");
        assertTrue(logged("[to console] <green>CustomTab configuration reloaded!"));
        // Stopped here already, so the stop after the test returns at once because the main
        // executor is shut down.
        server.stop();
        assertFalse(server.getPlugin("LightTab").isEnabled());
        assertTrue(logged("LightTab has been disabled."));
    }

    @Test
    void withoutLuckPermsDisablesItself() throws Exception {
        start(null, "");
        assertTrue(logged("SEVERE: Disabling: LuckPerms API not found!"));
        assertFalse(server.getPlugin("LightTab").isEnabled());
    }

    @Test
    void nameJoinsPrefixesHighestWeightFirst() throws Exception {
        start("player-display-format: <luckperms_prefixes> <player_name> <ping>\nluckperms: {prefix-separator: '|'}", "LuckPerms");
        // Weight 100 comes out before 10 because prefixes sort highest first, giving [Admin]|[VIP]
        // with the configured separator.
        run("lp Alice 10 [VIP]\nlp Alice 100 [Admin]\njoin Alice 42");
        assertEquals("[Admin]|[VIP] Alice 42", name("Alice"));
    }

    @Test
    void vaultPrefixOnlyWhenLuckPermsHasNone() throws Exception {
        start("luckperms: {use-vault-fallback: true}", "LuckPerms Vault");
        // Alice has only a Vault prefix, so the fallback applies; Bob has both, and his LuckPerms
        // prefix is expected to win.
        run("vault Alice [V]\nvault Bob [VB]\nlp Bob 1 [LP]\njoin Alice\njoin Bob");
        assertEquals("[V]<white>Alice", name("Alice"));
        assertEquals("[LP]<white>Bob", name("Bob"));
        assertTrue(logged("WARNING: Using Vault prefix for Alice"));
    }

    @Test
    void failedUserLoadGivesErrorName() throws Exception {
        start(null, "LuckPerms");
        server.luckPerms.failLoads();
        run("join Alice");
        assertEquals("<red>[Error]</red> <white>Alice", name("Alice"));
        assertTrue(logged("SEVERE: Error updating tab for Alice"));
    }

    @Test
    void headerCountsPlayersLeftAfterQuit() throws Exception {
        start("header: <online>/<max>", "LuckPerms");
        run("join Alice\njoin Bob\nquit Bob");
        // Bob's quit leaves one player online, and the stub fixes the maximum at 20.
        assertEquals("1/20", Bukkit.text(server.player("Alice").header));
    }

    @Test
    void timerRedoesNamesWithoutEvents() throws Exception {
        start("refresh-interval-seconds: 1", "LuckPerms");
        run("join Alice\nlp Alice 1 [New]");
        // The prefix is set after the join, so only the one-second timer can show it; 1500 ms
        // leaves room for one run.
        assertEquals("<white>Alice", name("Alice"));
        Thread.sleep(1500);
        assertEquals("[New]<white>Alice", name("Alice"));
    }

    @Test
    void reloadNeedsPermissionThenAppliesEditedConfig() throws Exception {
        start("header: old\nrefresh-interval-seconds: 1", "LuckPerms");
        // Edited after start, so the plug-in keeps the old header until a permitted reload.
        Files.writeString(plugins.resolve("LightTab/config.yml"), "header: new\nrefresh-interval-seconds: 0");
        run("join Bob\nas Bob ltreload");
        assertTrue(logged("[to Bob] <red>You do not have permission"));
        assertEquals("old", Bukkit.text(server.player("Bob").header));
        run("op Bob\nas Bob ltreload\nlp Bob 1 [Late]");
        assertEquals("new", Bukkit.text(server.player("Bob").header));
        Thread.sleep(1500);
        // The assertion expects that, with refresh-interval-seconds 0 after the reload, no timer
        // redoes names and the late prefix stays unseen.
        assertEquals("<white>Bob", name("Bob"));
    }
}
