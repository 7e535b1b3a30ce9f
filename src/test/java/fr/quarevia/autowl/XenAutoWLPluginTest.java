package fr.quarevia.autowl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import standin.Server;
import standin.XenBotApi;

class XenAutoWLPluginTest {
    /**
     * These are exact texts, colour codes included, and the tests compare whole message lists. Any
     * change to these replies must be made here too.
     */
    private static final String RELOADED = "§6[XenAutoWL] §aConfiguration rechargée.";
    private static final String INACTIVE = "§6[XenAutoWL] §fInactif.";

    /**
     * JUnit gives each test a new empty folder, so config.yml is absent unless enable writes it.
     */
    @TempDir
    Path plugins;
    /**
     * Replies from polls arrive on threads other than the test's while it reads the size, hence a
     * thread-safe list.
     */
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private HttpServer api;

    /**
     * A null permission makes perm.equals(null) false, so such a sender is judged only by op.
     * Every sender writes to the same messages list.
     */
    private CommandSender sender(boolean op, String permission) {
        return new CommandSender() {
            public boolean isOp() { return op; }
            public boolean hasPermission(String perm) { return perm.equals(permission); }
            public void sendMessage(String message) { messages.add(message); }
        };
    }

    private Path config() { return plugins.resolve("XenAutoWL/config.yml"); }

    /** Loads the plug-in as the server does, after writing the given config.yml, if any. */
    private void enable(String config) throws Exception {
        // createDirectories returns the folder, so the file lands at config(). Because it exists
        // before load, saveDefaultConfig leaves it untouched.
        if (config != null) Files.writeString(Files.createDirectories(config().getParent()).resolve("config.yml"), config);
        // The plug-in must be compiled into target/classes first. Its data folder is plugins/ plus
        // the name in its plugin.yml, which config() expects to be XenAutoWL.
        Server.load(new File("target/classes"), plugins.toFile());
    }

    /** The XenBot stand-in accepts the key "k". */
    private void enableWithApi(String key) throws Exception {
        api = XenBotApi.start(0, "k", plugins.resolve("games.txt"));
        enable(apiConfig(key));
    }

    private String apiConfig(String key) {
        return "api_url: http://localhost:" + api.getAddress().getPort() + "\napi_key: " + key + "\npoll_seconds: 3\n";
    }

    private void games(String games) throws Exception { Files.writeString(plugins.resolve("games.txt"), games); }

    /**
     * This runs as an operator with no permission, so it works under any permission setting.
     */
    private void wl(String args) throws Exception { Server.command(sender(true, null), "wl " + args); }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Tries up to 100 times, 100 ms apart (about 10 s, enough for several 3-second polls),
        // then asserts once more so that a timeout fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    @AfterEach
    void stopServer() throws Exception {
        // WHITELIST is static and outlives the test, so it must be emptied. Stopping the API frees
        // its port. api stays null in tests without it, because JUnit makes a new instance per
        // test.
        Server.disable();
        Server.WHITELIST.clear();
        if (api != null) api.stop(0);
    }

    @Test
    void enablingWritesTheDefaultConfigAndRegistersWl() throws Exception {
        enable(null);
        assertTrue(Files.readString(config()).contains("api_key: \"\""));
        wl("");
        wl("setup help");
        // Both commands together give 10 lines. Index 5 is the sixth line overall, where the
        // command list header is expected.
        assertEquals(10, messages.size());
        assertEquals("§6[XenAutoWL] §fCommandes :", messages.get(5));
    }

    @Test
    void reloadPicksUpTheChangedConfig() throws Exception {
        enable(null);
        wl("setup reload");
        // The new file sets only messages.reloaded. The second reload printing "Relu" shows that
        // replies are read from the reloaded config.
        Files.writeString(config(), "messages:\n  reloaded: Relu\n");
        wl("setup reload");
        assertEquals(List.of(RELOADED, "Relu"), messages);
    }

    @Test
    void setupRefusesWithoutKeyOrOverPlainHttpAndStaysInactive() throws Exception {
        enable("api_url: http://example.com\n");
        // No api_key yet. The first refusal names the missing key, and the https check is reached
        // only once a key is set.
        wl("setup ABC");
        Files.writeString(config(), "api_url: http://example.com\napi_key: k\n");
        wl("setup reload");
        wl("setup ABC");
        wl("setup status");
        assertEquals(List.of("§6[XenAutoWL] §cAucune clé API configurée.", RELOADED,
                "§6[XenAutoWL] §capi_url doit commencer par https:// : la clé API ne doit jamais circuler en clair.",
                INACTIVE), messages);
    }

    @Test
    void onlyOperatorsOrTheConfiguredPermissionGetAnAnswer() throws Exception {
        enable(null);
        // The permission is not configured yet, so this non-operator gets no message at all, not
        // even a refusal.
        Server.command(sender(false, "autowl.admin"), "wl setup status");
        Files.writeString(config(), "permission: autowl.admin\n");
        wl("setup reload");
        Server.command(sender(false, "other"), "wl setup status");
        Server.command(sender(false, "autowl.admin"), "wl setup status");
        assertEquals(List.of(RELOADED, INACTIVE), messages);
    }

    @Test
    void setupWhitelistsTheGameThenOnlyWhatChanges() throws Exception {
        enableWithApi("k");
        games("ABC=Steve,Alex\n");
        wl("setup abc");
        await(() -> Server.WHITELIST.size() == 2);
        // Removed by hand and unchanged in the game: the next poll must not add him back.
        Server.command(Server.CONSOLE, "whitelist remove Steve");
        // Alex leaves the game and Notch joins. The next poll must remove Alex, add Notch and
        // leave the hand-removed Steve out.
        games("ABC=Steve,Notch\n");
        await(() -> !Server.WHITELIST.contains("Alex"));
        assertEquals(Set.of("Notch"), Set.copyOf(Server.WHITELIST));
        wl("setup status");
        // "Activé." comes first only after a successful poll. The count is 2 (Steve and Notch in
        // the game) though only Notch is whitelisted.
        assertEquals(List.of("§aActivé.", "§6[XenAutoWL] §fActif sur §eABC§f (2 joueurs synchronisés)."), messages);
    }

    @Test
    void stopRemovesOnlyTheManagedPlayers() throws Exception {
        enableWithApi("k");
        games("ABC=Steve,Alex\n");
        // Notch is whitelisted by hand before setup, so he is not managed and stop must keep him.
        Server.WHITELIST.add("Notch");
        wl("setup ABC");
        await(() -> Server.WHITELIST.size() == 3);
        wl("setup stop");
        // The second stop finds nothing running and answers "Déjà arrêté."
        wl("setup stop");
        assertEquals(Set.of("Notch"), Set.copyOf(Server.WHITELIST));
        assertEquals(List.of("§aActivé.", "§6[XenAutoWL] §fWhitelist automatique arrêtée.", "§6[XenAutoWL] §fDéjà arrêté."), messages);
    }

    @Test
    void wrongKeyAndUnknownGameStopThePollingOtherStatusesAreRetried() throws Exception {
        enableWithApi("wrong");
        wl("setup ABC");
        await(() -> messages.size() == 1);
        wl("setup status");
        Files.writeString(config(), apiConfig("k"));
        wl("setup reload");
        // No games file yet: the stand-in answers 500, and the next poll tries again.
        wl("setup ABC");
        // This leaves time for a poll that gets 500. The status below must still show the game
        // active with 0 players, and no "Activé." yet.
        Thread.sleep(1000);
        wl("setup status");
        games("ABC=Steve\n");
        await(() -> Server.WHITELIST.contains("Steve"));
        wl("setup XYZ");
        // The sixth message is "Partie introuvable." from the 404 for XYZ, after which the status
        // is inactive.
        await(() -> messages.size() == 6);
        wl("setup status");
        assertEquals(List.of("§cClé API invalide.", INACTIVE, RELOADED, "§6[XenAutoWL] §fActif sur §eABC§f (0 joueur synchronisé).",
                "§aActivé.", "§cPartie introuvable.", INACTIVE), messages);
    }
}
