/*
 * Runs a Bukkit plugin that keeps the server whitelist in step with a remote game's list. The /wl
 * setup <code> command starts an asynchronous timer that sends the online player names to an HTTP
 * API with a Bearer key and parses the returned whitelist array. Each result is handed to the main
 * thread, where applyDiff compares it with the managed map and dispatches console add and remove
 * commands only for the difference. activeCode ties all of this together: every scheduled step
 * rechecks it, so stopping or switching codes makes older polls drop their work.
 */
package fr.quarevia.autowl;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * XenAutoWL — whitelist automatique synchronisée depuis XenBot.
 *
 * Principe : /wl setup <code> active un polling périodique vers l'API XenBot.
 * Chaque tour de boucle, le plugin lit la whitelist de la partie, calcule
 * l'ajout/le retrait par rapport aux joueurs déjà gérés et n'agit que sur le delta.
 */
public class XenAutoWLPlugin extends JavaPlugin implements CommandExecutor {

    // Parsing minimal du JSON, sans librairie JSON : on extrait les noms de joueurs
    // du tableau "whitelist":[...].
    private static final Pattern WHITELIST_ARRAY =
            Pattern.compile("\"whitelist\"\\s*:\\s*\\[(.*?)]", Pattern.DOTALL);
    /**
     * Only quoted strings of 1 to 16 letters, digits or underscores are taken as names; any other
     * array element is skipped.
     */
    private static final Pattern STRING_TOKEN = Pattern.compile("\"([A-Za-z0-9_]{1,16})\"");
    /**
     * Cap on the response body in characters: 256 * 1024 = 262144.
     */
    private static final int TAILLE_MAX = 256 * 1024;

    /**
     * Volatile because the command handler writes it on the main thread while the poll reads it on
     * a scheduler thread.
     */
    private volatile String activeCode = null;
    private BukkitTask pollTask = null;
    // Joueurs que CE plugin a whitelisted (clé = nom en minuscules)
    private final Map<String, String> managed = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        // Writes the bundled config.yml when none exists, so the getConfig() lookups below find
        // the file's keys.
        saveDefaultConfig();
        // getCommand returns null when "wl" is not declared for the plugin, so the executor is
        // only set when it exists.
        if (getCommand("wl") != null) getCommand("wl").setExecutor(this);
        getLogger().info("XenAutoWL activé. Utilise /wl setup <code> en jeu.");
    }

    /**
     * Cancels the timer and forgets the managed players without dispatching remove commands,
     * unlike "/wl setup stop".
     */
    @Override
    public void onDisable() { stopPolling(); }

    private boolean hasPerm(CommandSender sender) {
        if (sender.isOp()) return true;
        String perm = getConfig().getString("permission", "*");
        // With the default "*", only ops pass; any other value is checked as a normal permission
        // node.
        if ("*".equals(perm)) return sender.isOp();
        return sender.hasPermission(perm);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Refused senders get no message at all.
        if (!hasPerm(sender)) return true;

        // Every subcommand needs at least two arguments; "/wl setup" alone or any other first word
        // falls through to the help text.
        if (args.length >= 2 && "setup".equalsIgnoreCase(args[0])) {
            String sub = args[1];
            if ("help".equalsIgnoreCase(sub)) { sendHelp(sender); return true; }
            if ("reload".equalsIgnoreCase(sub)) {
                reloadConfig();
                sender.sendMessage(msg("reloaded", "§6[XenAutoWL] §aConfiguration rechargée."));
                return true;
            }
            if ("stop".equalsIgnoreCase(sub)) {
                if (activeCode == null) {
                    sender.sendMessage(msg("already_stopped", "§6[XenAutoWL] §fDéjà arrêté."));
                } else {
                    // Retire de la whitelist les joueurs gérés avant d'arrêter.
                    applyDiff(Collections.emptyMap());
                    // Must come after applyDiff: the empty target makes applyDiff remove every
                    // managed name, and stopPolling would otherwise clear that map first.
                    stopPolling();
                    sender.sendMessage(msg("stopped", "§6[XenAutoWL] §fWhitelist automatique arrêtée."));
                }
                return true;
            }
            if ("status".equalsIgnoreCase(sub)) {
                if (activeCode == null) sender.sendMessage("§6[XenAutoWL] §fInactif.");
                else sender.sendMessage("§6[XenAutoWL] §fActif sur §e" + activeCode + "§f ("
                        + managed.size() + (managed.size() > 1 ? " joueurs synchronisés)." : " joueur synchronisé)."));
                return true;
            }

            // /wl setup <code>
            String key = getConfig().getString("api_key", "").trim();
            if (key.isEmpty()) { sender.sendMessage(msg("no_key", "§6[XenAutoWL] §cAucune clé API configurée.")); return true; }
            // Checked here for immediate feedback; the poll repeats the check because a reload can
            // change api_url later.
            if (!adresseSure(getConfig().getString("api_url", ""))) {
                sender.sendMessage("§6[XenAutoWL] §capi_url doit commencer par https:// : la clé API ne doit jamais circuler en clair.");
                return true;
            }
            // Any word that is not a known subcommand is the game code, trimmed and uppercased,
            // e.g. " ab12" becomes "AB12".
            startPolling(sub.trim().toUpperCase(), sender);
            return true;
        }

        sendHelp(sender);
        return true;
    }

    /** La clé API ne doit JAMAIS circuler en clair : on exige https:// (localhost et 127.0.0.1 tolérés en http). */
    private static boolean adresseSure(String url) {
        String u = (url == null ? "" : url.trim()).toLowerCase(Locale.ROOT);
        return u.startsWith("https://") || u.startsWith("http://localhost") || u.startsWith("http://127.0.0.1");
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage("§6[XenAutoWL] §fCommandes :");
        sender.sendMessage(" §6/wl setup <code> §f: lier à une partie XenBot");
        sender.sendMessage(" §6/wl setup stop §f: arrêter la synchronisation");
        sender.sendMessage(" §6/wl setup status §f: état actuel");
        sender.sendMessage(" §6/wl setup reload §f: recharger config.yml");
    }

    private String msg(String key, String fallback) {
        return getConfig().getString("messages." + key, fallback);
    }

    private void startPolling(String code, CommandSender initiator) {
        // Cancels any previous timer and forgets its managed players without removing them from
        // the whitelist.
        stopPolling();
        activeCode = code;
        managed.clear();

        // Interval is at least 3 seconds and is converted at 20 ticks per second, so the default 5
        // gives 100 ticks; the zero delay makes the first poll run at once.
        int seconds = Math.max(3, getConfig().getInt("poll_seconds", 5));
        pollTask = Bukkit.getScheduler().runTaskTimerAsynchronously(this, new Runnable() {
            // Per-task flag: a new setup creates a fresh runnable, so each start announces again.
            private boolean announced = false;

            @Override
            public void run() {
                // Compares the code captured when this task was created, so a task from an older
                // setup does nothing.
                if (!code.equals(activeCode)) return; // partie stoppée entre-temps
                try {
                    String apiUrl = getConfig().getString("api_url", "https://api.example").trim().replaceAll("/+$", "");
                    if (!adresseSure(apiUrl)) return; // refuse d'envoyer la clé en clair
                    String apiKey = getConfig().getString("api_key", "").trim();

                    // Joueurs actuellement connectés, transmis à l'API
                    List<String> onlineNames = new ArrayList<>();
                    for (Player p : Bukkit.getOnlinePlayers()) onlineNames.add(p.getName());

                    // Names are joined with commas and then URL-encoded; with nobody online the
                    // parameter is empty.
                    String playersParam = URLEncoder.encode(String.join(",", onlineNames), "UTF-8");
                    URL url = new URL(apiUrl + "/api/v1/games/" + URLEncoder.encode(code, "UTF-8")
                            + "/autowhitelist?players=" + playersParam);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    // La clé API (Bearer) ne doit JAMAIS suivre une redirection (ex. vers http://)
                    conn.setInstanceFollowRedirects(false);
                    // Connect and read are each bounded to 4000 ms so a stalled API cannot hold
                    // the scheduler thread indefinitely.
                    conn.setConnectTimeout(4000);
                    conn.setReadTimeout(4000);
                    conn.setRequestProperty("Authorization", "Bearer " + apiKey);
                    conn.setRequestProperty("Accept", "application/json");

                    // getResponseCode sends the request and waits for the status line.
                    int status = conn.getResponseCode();
                    // Le corps d'une erreur n'est jamais lu : on ferme la connexion tout de suite.
                    if (status != 200) conn.disconnect();
                    // 401, 403 and 404 end the synchronisation; the stop is run on the main
                    // thread, where stopPolling otherwise runs.
                    if (status == 401 || status == 403) {
                        Bukkit.getScheduler().runTask(XenAutoWLPlugin.this, () -> {
                            if (initiator != null) initiator.sendMessage(msg("invalid_key", "§cClé API invalide."));
                            if (code.equals(activeCode)) stopPolling(); // pas une nouvelle partie lancée entre-temps
                        });
                        return;
                    }
                    if (status == 404) {
                        Bukkit.getScheduler().runTask(XenAutoWLPlugin.this, () -> {
                            if (initiator != null) initiator.sendMessage(msg("not_found", "§cPartie introuvable."));
                            if (code.equals(activeCode)) stopPolling(); // pas une nouvelle partie lancée entre-temps
                        });
                        return;
                    }
                    // Any other code, including a 3xx since redirects are not followed, is ignored
                    // until the next tick.
                    if (status != 200) return; // erreur transitoire : on réessaie au prochain poll

                    String body = readStream(conn.getInputStream());
                    // A body without a "whitelist" array yields an empty map, which makes
                    // applyDiff remove every managed player.
                    Map<String, String> target = parseWhitelist(body);

                    // The start message is sent only after the first 200 response, so a bad key or
                    // unknown game reports the error instead.
                    if (!announced) {
                        announced = true;
                        Bukkit.getScheduler().runTask(XenAutoWLPlugin.this, () -> {
                            if (initiator != null) initiator.sendMessage(msg("started", "§aActivé.").replace("<code>", code));
                        });
                    }

                    // Application synchrone (commandes console) sur le thread principal
                    Bukkit.getScheduler().runTask(XenAutoWLPlugin.this, () -> {
                        // Rechecked on the main thread because a stop or new setup may run between
                        // scheduling and execution.
                        if (!code.equals(activeCode)) return;
                        applyDiff(target);
                    });
                } catch (Exception ex) {
                    // Network, parse and size errors all land here; the tick is skipped and
                    // managed is left untouched.
                    if (getConfig().getBoolean("debug", false))
                        getLogger().warning("Erreur sync AutoWL : " + ex.getMessage());
                    // on ignore l'erreur et on réessaie au prochain tour
                }
            }
        }, 0L, seconds * 20L);
    }

    /** Ajoute/retire les joueurs selon l'écart entre la cible et les joueurs gérés. Thread principal uniquement. */
    private void applyDiff(Map<String, String> target) {
        // Works on lowercase keys and dispatches the stored spellings. Example: managed {alex},
        // target {alex, bob} gives toAdd [bob] and toRemove []. A name whose case changes keeps
        // its key, so it triggers nothing.
        List<String> toAdd = new ArrayList<>();
        List<String> toRemove = new ArrayList<>();
        for (Map.Entry<String, String> e : target.entrySet())
            if (!managed.containsKey(e.getKey())) toAdd.add(e.getValue());
        for (Map.Entry<String, String> e : managed.entrySet())
            if (!target.containsKey(e.getKey())) toRemove.add(e.getValue());
        // With no difference, managed keeps its current values, including the old spelling of
        // names.
        if (toAdd.isEmpty() && toRemove.isEmpty()) return;

        // managed is replaced by the whole target, so afterwards it mirrors the last list that was
        // applied.
        managed.clear();
        managed.putAll(target);

        // A leading slash is removed because dispatchCommand expects the bare command, e.g.
        // "/whitelist add <player>" becomes "whitelist add <player>".
        String addCmd = getConfig().getString("commands.add", "whitelist add <player>").replaceFirst("^/", "");
        String remCmd = getConfig().getString("commands.remove", "whitelist remove <player>").replaceFirst("^/", "");
        boolean debug = getConfig().getBoolean("debug", false);

        // All additions run before any removals, each as a separate console command.
        for (String p : toAdd) {
            String cmd = addCmd.replace("<player>", p);
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
            if (debug) getLogger().info("[AutoWL] + " + p);
        }
        for (String p : toRemove) {
            String cmd = remCmd.replace("<player>", p);
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
            if (debug) getLogger().info("[AutoWL] - " + p);
        }
    }

    /**
     * Keys are lowercased names and values keep the API's spelling; when two entries differ only
     * in case, the later spelling wins and the position of the first is kept.
     */
    private Map<String, String> parseWhitelist(String json) {
        Map<String, String> result = new LinkedHashMap<>();
        Matcher arr = WHITELIST_ARRAY.matcher(json);
        // The lazy group ends at the first "]", which is enough because valid names never contain
        // one.
        if (!arr.find()) return result;
        Matcher tok = STRING_TOKEN.matcher(arr.group(1));
        while (tok.find()) {
            String name = tok.group(1);
            result.put(name.toLowerCase(), name);
        }
        return result;
    }

    /**
     * Reads the body as UTF-8 in 8192-character chunks and closes the reader in every case.
     */
    private String readStream(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[8192];
        try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            int n;
            while ((n = r.read(buf)) != -1) {
                // Checked before appending, so the builder never grows past TAILLE_MAX; the
                // exception aborts this tick.
                if (sb.length() + n > TAILLE_MAX) throw new IllegalStateException("Réponse trop longue");
                sb.append(buf, 0, n);
            }
        }
        return sb.toString();
    }

    /**
     * Clearing activeCode first makes any poll already running discard its result, even if it
     * finishes after cancel.
     */
    private void stopPolling() {
        activeCode = null;
        if (pollTask != null) { pollTask.cancel(); pollTask = null; }
        managed.clear();
    }
}
