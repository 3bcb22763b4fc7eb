/*
 * Holds the plugin's webhook settings and moves them to and from a YAML file under
 * config/trainerquests, resolved against the working directory. loadOrCreate is the entry point:
 * it writes a default file when none exists, otherwise parses it with SnakeYAML and copies the
 * known keys onto a fresh instance through fromMap, loadEvent and the getStr/getBool helpers. save
 * takes the reverse path through toMap and eventToMap, using snake_case keys that must match the
 * ones fromMap reads. Four EventSettings objects, one per key under "events", carry the per-event
 * options, and scalar options keep their initial values wherever the file lacks a key.
 */
package me.spin.trainerquests.webhook;

import info.pixelmon.repack.org.spongepowered.yaml.internal.snakeyaml.Yaml;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.spin.trainerquests.TrainerQuests;

/**
 * SnakeYAML loader/saver for webhook.yml.
 */
public final class WebhooksConfig {

    public static final String FILE_NAME = "webhook.yml";
    public static final Path CONFIG_DIR = Paths.get("config", "trainerquests");
    /**
     * CONFIG_DIR is relative, so this resolves against the process working directory; save opens
     * this path without creating the directory, which loadOrCreate does first.
     */
    public static final Path CONFIG_FILE = CONFIG_DIR.resolve(FILE_NAME);

    // ===== Global settings =====
    public boolean enabled = true;
    public String defaultUsername = "TrainerQuests";
    public String defaultAvatarUrl = "https://i.imgur.com/0Zx0Q.png";
    public String spriteBaseUrl = ""; // e.g. https://play.pokemonshowdown.com/sprites/ani/
    public String timeFormat = "yyyy-MM-dd HH:mm z";

    // ===== Per-event settings =====
    public final EventSettings adminPost = EventSettings.defaults("#ff9f43");
    public final EventSettings playerPost = EventSettings.defaults("#0984e3");
    public final EventSettings completeAdmin = EventSettings.defaults("#00b894");
    public final EventSettings completePlayer = EventSettings.defaults("#6c5ce7");

    /**
     * Mutable per-event options; empty strings are written as empty values and read back as empty
     * strings, not treated as missing.
     */
    public static final class EventSettings {
        public boolean enabled = true;
        public String url = "";
        public String username = "";
        public String avatarUrl = "";
        public String color = "#ffffff";
        public String content = "";          // optional plain text above embed
        public String titleTemplate = "";
        public String descTemplate = "";

        /**
         * Loading stringifies each element with String.valueOf and does not check this format.
         */
        public List<String> extraFields = new ArrayList<>(); // each must be "Name: ${path}"

        public boolean includeRewardBreakdown = true;
        public boolean includeConstraints = true;
        public boolean includePoster = true;

        /**
         * Sets only the color and the two templates, so enabled and every include flag start true.
         */
        public static EventSettings defaults(String colorHex) {
            EventSettings e = new EventSettings();
            e.color = colorHex;
            e.titleTemplate = "\ud83d\udd14 ${event}: ${quest.name}";
            e.descTemplate = "Server: **${server}** \u2022 Expires: **${quest.expires_at}**";
            return e;
        }
    }

    private WebhooksConfig() {}

    // ===== Load / Save =====

    public static WebhooksConfig loadOrCreate() {
        // Any failure here, including a failed write of the default file or malformed YAML, is
        // logged and answered with in-memory defaults, and nothing is written on that path.
        try {
            if (!Files.exists(CONFIG_FILE)) {
                // Needed before save, because save opens the file without creating parent
                // directories.
                Files.createDirectories(CONFIG_DIR);
                WebhooksConfig def = defaults();
                def.save();
                TrainerQuests.getLogger().info("[Webhooks] Wrote default {}", CONFIG_FILE);
                return def;
            }

            try (InputStream in = Files.newInputStream(CONFIG_FILE)) {
                Yaml yaml = new Yaml();
                Object rootObj = yaml.load(in);
                // anything that isn't a map (e.g. an empty file) becomes an empty map
                return fromMap(asMap(rootObj));
            }
        } catch (Exception e) {
            TrainerQuests.getLogger().error("[Webhooks] Failed loading {}; using defaults.", CONFIG_FILE, e);
            return defaults();
        }
    }

    /**
     * Overwrites the whole file with TRUNCATE_EXISTING, so user comments and unknown keys are not
     * kept; an IOException goes to the caller, and loadOrCreate turns it into a fallback.
     */
    public void save() throws IOException {
        Yaml yaml = new Yaml();

        Map<String, Object> root = toMap();

        try (Writer w = Files.newBufferedWriter(
                CONFIG_FILE,
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE)) {
            yaml.dump(root, w);
        }
    }

    // ===== Mapping helpers =====

    private static WebhooksConfig defaults() {
        // Starts from the field-initializer values; an empty file loaded through fromMap differs
        // from this result in the event templates, the extra fields and the empty avatar URL.
        WebhooksConfig c = new WebhooksConfig();
        c.adminPost.titleTemplate = "\ud83c\udfdb\ufe0f Guild posted a new quest: **${quest.name}**";
        c.playerPost.titleTemplate = "\ud83e\udded Player posted a new quest: **${quest.name}**";
        c.completeAdmin.titleTemplate = "\u2705 Completed Guild quest: **${quest.name}**";
        c.completePlayer.titleTemplate = "\ud83c\udfc1 Completed player quest: **${quest.name}**";

        c.adminPost.descTemplate = "By **${poster.name}** \u2022 Expires **${quest.expires_at}**";
        c.playerPost.descTemplate = "By **${poster.name}** \u2022 Expires **${quest.expires_at}**";
        c.completeAdmin.descTemplate = "Winner: **${claimer.name}**";
        c.completePlayer.descTemplate = "Winner: **${claimer.name}**";

        // List.of gives immutable lists; eventToMap copies them into an ArrayList before dumping.
        c.playerPost.extraFields = List.of("Type: ${quest.type}", "Rewards: ${reward.summary}");
        c.adminPost.extraFields  = List.of("Type: ${quest.type}", "Rewards: ${reward.summary}");
        return c;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        // The cast is unchecked and assumes string keys; any non-map input, including null,
        // becomes an empty map, so every later lookup returns its default.
        return (o instanceof Map) ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    private Map<String, Object> toMap() {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("enabled", enabled);
        root.put("default_username", defaultUsername);
        root.put("default_avatar_url", defaultAvatarUrl);
        root.put("sprite_base_url", spriteBaseUrl);
        root.put("time_format", timeFormat);

        // Map.of has no defined iteration order, so the four event blocks may be dumped in any
        // order; fromMap finds them by key, so the order does not affect loading.
        root.put("events", Map.of(
                "admin_post", eventToMap(adminPost),
                "player_post", eventToMap(playerPost),
                "complete_admin", eventToMap(completeAdmin),
                "complete_player", eventToMap(completePlayer)
        ));
        return root;
    }

    /**
     * Keys must stay in step with those read in loadEvent; the templates are stored under "title"
     * and "description" rather than the field names.
     */
    private static Map<String, Object> eventToMap(EventSettings e) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("enabled", e.enabled);
        m.put("url", e.url);
        m.put("username", e.username);
        m.put("avatar_url", e.avatarUrl);
        m.put("color", e.color);
        m.put("content", e.content);
        m.put("title", e.titleTemplate);
        m.put("description", e.descTemplate);
        m.put("extra_fields", new ArrayList<>(e.extraFields));
        m.put("include_reward_breakdown", e.includeRewardBreakdown);
        m.put("include_constraints", e.includeConstraints);
        m.put("include_poster", e.includePoster);
        return m;
    }

    private static WebhooksConfig fromMap(Map<String, Object> root) {
        // Built from the constructor, not defaults(), so a missing event key falls back to the
        // generic EventSettings.defaults templates instead of the event-specific ones.
        WebhooksConfig c = new WebhooksConfig();
        c.enabled = getBool(root, "enabled", true);
        c.defaultUsername = getStr(root, "default_username", "TrainerQuests");
        // Falls back to an empty string, not to the field's initial avatar URL.
        c.defaultAvatarUrl = getStr(root, "default_avatar_url", "");
        c.spriteBaseUrl = getStr(root, "sprite_base_url", "");
        c.timeFormat = getStr(root, "time_format", "yyyy-MM-dd HH:mm z");

        // A missing or non-map events section becomes empty, so every event keeps its initial
        // values and ends with an empty extra_fields list.
        Map<String, Object> events = asMap(root.get("events"));
        loadEvent(events, "admin_post", c.adminPost);
        loadEvent(events, "player_post", c.playerPost);
        loadEvent(events, "complete_admin", c.completeAdmin);
        loadEvent(events, "complete_player", c.completePlayer);
        return c;
    }

    private static void loadEvent(Map<String, Object> events, String key, EventSettings out) {
        Map<String, Object> m = asMap(events.get(key));
        // Each scalar falls back to the value already in out, so a partial block overrides only
        // the keys it names.
        out.enabled = getBool(m, "enabled", out.enabled);
        out.url = getStr(m, "url", out.url);
        out.username = getStr(m, "username", out.username);
        out.avatarUrl = getStr(m, "avatar_url", out.avatarUrl);
        out.color = getStr(m, "color", out.color);
        out.content = getStr(m, "content", out.content);
        out.titleTemplate = getStr(m, "title", out.titleTemplate);
        out.descTemplate = getStr(m, "description", out.descTemplate);
        out.includeRewardBreakdown = getBool(m, "include_reward_breakdown", out.includeRewardBreakdown);
        out.includeConstraints = getBool(m, "include_constraints", out.includeConstraints);
        out.includePoster = getBool(m, "include_poster", out.includePoster);

        Object ef = m.get("extra_fields");
        // Cleared even when the key is absent, so a missing or non-list value yields no fields;
        // for example, extra_fields: [a, 5] gives the strings "a" and "5".
        out.extraFields.clear();
        if (ef instanceof Collection<?> col) {
            for (Object o : col) out.extraFields.add(String.valueOf(o));
        }
    }

    private static String getStr(Map<String, Object> m, String k, String def) {
        Object v = (m != null) ? m.get(k) : null;
        // Any non-null value is stringified, so a YAML number 30 yields "30"; only null or a
        // missing key gives def.
        return v == null ? def : String.valueOf(v);
    }

    private static boolean getBool(Map<String, Object> m, String k, boolean def) {
        Object v = (m != null) ? m.get(k) : null;
        // A string counts as true only for "true" in any letter case, so "yes" or "1" reads as
        // false; numbers and other types fall back to def.
        if (v instanceof Boolean b) return b;
        if (v instanceof String s) return "true".equalsIgnoreCase(s);
        return def;
    }
}
