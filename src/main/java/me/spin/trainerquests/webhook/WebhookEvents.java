/*
 * Turns quest events into webhook embed messages and POSTs them as JSON. The two posting events
 * build their embed maps directly from the quest and send them with sendWebhook. The two
 * completion events do it differently: baseCtx flattens the quest into a string map, Template
 * fills the configured title, description and extra-field templates from that map, and
 * DiscordWebhookClient sends the result. Every event reads the shared CFG, which init must load
 * first. Until then the posting events return at once.
 */
package me.spin.trainerquests.webhook;

import com.google.gson.Gson;
import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.registries.PixelmonSpecies;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.spin.trainerquests.TrainerQuests;
import me.spin.trainerquests.model.ConstraintSet;
import me.spin.trainerquests.model.Quest;
import me.spin.trainerquests.model.RewardBundle;
import me.spin.trainerquests.util.PixelmonCompat;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Coordinates building and sending webhooks for supported events. */
public final class WebhookEvents {

    /**
     * Written by init and read by every event method, possibly from other threads. Being volatile
     * lets a reference swapped in by a later init be seen by those readers without locking.
     */
    public static volatile WebhooksConfig CFG;

    private WebhookEvents() {}

    public static void init(MinecraftServer server) {
        // Replaces the whole config at once. Events already running keep the reference they read,
        // and the next event sees the new settings.
        CFG = WebhooksConfig.loadOrCreate();
        TrainerQuests.getLogger().info("[Webhooks] Loaded config, enabled={}", CFG.enabled);
    }

    // ======================= Quest Posted Events =======================

    /** The Guild posted a quest */
    public static void adminQuestPosted(ServerPlayer poster, Quest q, long rewardMoney, long fee, List<CompoundTag> mons) {
        // The global switch and the per-event flag are checked here. A blank URL is dropped later
        // inside sendWebhook.
        if (CFG == null || !CFG.enabled || CFG.adminPost == null || !CFG.adminPost.enabled) return;
        // Everything after the enabled check runs inside this try, so a malformed quest or a
        // failed send is logged instead of breaking the caller.
        try {
            WebhooksConfig.EventSettings target = CFG.adminPost;

            String title = "🏛️ Guild posted a new quest: " + q.name;

            // Description with poster and expiration
            StringBuilder descBuilder = new StringBuilder();
            descBuilder.append("By **The Guild**");
            // A non-positive expiry means the quest has none, so the expiry text is left out. The
            // date is rendered with ZonedDateTime.toString in the server's default zone.
            if (q.expiresAtEpochMs > 0) {
                ZonedDateTime expires = ZonedDateTime.ofInstant(Instant.ofEpochMilli(q.expiresAtEpochMs), ZoneId.systemDefault());
                descBuilder.append(" • Expires **").append(expires.toString()).append("**");
            }
            descBuilder.append("\n\n");

            // Quest description, if any
            if (q.description != null && !q.description.isBlank()) {
                descBuilder.append(q.description).append("\n\n");
            }

            String desc = descBuilder.toString();

            Map<String, Object> embed = new LinkedHashMap<>();
            embed.put("title", title);
            embed.put("description", desc);

            // A hex colour such as "#00AAFF" loses its "#" and parses in base 16 to 43775. An
            // unparsable value is dropped silently, and the embed then has no colour key.
            if (target.color != null && !target.color.isBlank()) {
                try { embed.put("color", Integer.parseInt(target.color.replace("#", ""), 16)); }
                catch (Exception ignored) {}
            }

            // Add fields
            List<Map<String, Object>> fields = new ArrayList<>();

            // Constraints field
            String constraints = formatAdminConstraints(q);
            // formatAdminConstraints returns "" for any quest that is not a POKEMON quest, so the
            // field only appears for those.
            if (!constraints.isBlank()) {
                Map<String, Object> f = new HashMap<>();
                f.put("name", "Constraints");
                f.put("value", constraints);
                f.put("inline", false);
                fields.add(f);
            }

            // Quest info
            StringBuilder meta = new StringBuilder();
            meta.append("XP: ").append(q.rewardXp).append("\n");
            // The current accept count is shown against the cap, for example "3/10". A cap of zero
            // or less is treated as unlimited and shown as "∞".
            if (q.maxClaimants > 0) {
                meta.append("Max Claims: ").append(q.counters.accepts).append("/").append(q.maxClaimants).append("\n");
            } else {
                meta.append("Max Claims: ∞\n");
            }
            // A negative rank id means no rank is required.
            meta.append("Required Rank: ").append(q.minRankId < 0 ? "None" : q.minRankId);
            Map<String, Object> metaField = new HashMap<>();
            metaField.put("name", "Quest Info");
            metaField.put("value", meta.toString());
            metaField.put("inline", false);
            fields.add(metaField);

            if (q.rewardDescription != null && !q.rewardDescription.isBlank()) {
                Map<String, Object> rewardField = new HashMap<>();
                rewardField.put("name", "Rewards");
                rewardField.put("value", q.rewardDescription);
                rewardField.put("inline", false);
                fields.add(rewardField);
            }

            // Integer division truncates to whole hours: a 7,200,000 ms span gives 2, and
            // 5,400,000 ms gives 1. A quest lasting under an hour, or with no expiry, gets 0 and
            // no Duration field.
            long durationHrs = (q.expiresAtEpochMs > 0) ? (q.expiresAtEpochMs - q.createdAtEpochMs) / 3600000L : 0L;
            if (durationHrs > 0) {
                Map<String, Object> durField = new HashMap<>();
                durField.put("name", "Duration");
                durField.put("value", durationHrs + " hours");
                durField.put("inline", false);
                fields.add(durField);
            }

            if (!fields.isEmpty()) embed.put("fields", fields);
            Map<String, Object> footer = new HashMap<>();
            footer.put("text", "By the Guild");
            embed.put("footer", footer);

            // The species name is lower-cased before the registry lookup. An unresolved species
            // falls back to dex 0, which skips the thumbnail.
            if (q.constraints != null && q.constraints.species != null) {
                String species = q.constraints.species.toLowerCase();
                int dex = PixelmonSpecies.fromName(species)
                        .getValue()
                        .map(sp -> sp.getDex())
                        .orElse(0);

                if (dex > 0) {
                    String spriteUrl;
                    // A "shiny" palette, compared without regard to case, switches the sprite to
                    // the shiny image. Any other palette, or none, uses the normal sprite.
                    if ("shiny".equalsIgnoreCase(q.constraints.palette)) {
                        spriteUrl = "https://raw.githubusercontent.com/PokeAPI/sprites/master/sprites/pokemon/shiny/" + dex + ".png";
                    } else {
                        spriteUrl = "https://raw.githubusercontent.com/PokeAPI/sprites/master/sprites/pokemon/" + dex + ".png";
                    }
                    Map<String, Object> thumb = new HashMap<>();
                    thumb.put("url", spriteUrl);
                    embed.put("thumbnail", thumb);
                }
            }

            // LinkedHashMap keeps the keys in insertion order in the JSON. Optional keys are added
            // only when they are non-blank, so unset settings are left out rather than sent as
            // empty strings.
            Map<String, Object> payload = new LinkedHashMap<>();
            if (target.username != null && !target.username.isBlank()) payload.put("username", target.username);
            if (target.avatarUrl != null && !target.avatarUrl.isBlank()) payload.put("avatar_url", target.avatarUrl);
            if (target.content != null && !target.content.isBlank()) payload.put("content", target.content);
            payload.put("embeds", List.of(embed));

            // A blank or null URL makes sendWebhook return without sending anything.
            sendWebhook(target.url, payload);
        } catch (Exception e) {
            TrainerQuests.getLogger().error("Failed to send admin quest webhook", e);
        }
    }

    /** A player posted a quest */
    public static void playerQuestPosted(ServerPlayer poster, Quest q, long postFee, long rewardCurrency, List<CompoundTag> rewardMonsNbt) {
        // Same gate as adminQuestPosted, but on the playerPost settings.
        if (CFG == null || !CFG.enabled || CFG.playerPost == null || !CFG.playerPost.enabled) return;
        try {
            WebhooksConfig.EventSettings target = CFG.playerPost;

            String title = "📝 Player posted a new quest: " + q.name;

            // Description with player name and expiration info
            StringBuilder descBuilder = new StringBuilder();
            // The poster's profile name is used both here and in the footer.
            descBuilder.append("By **").append(poster.getGameProfile().getName()).append("**");
            if (q.expiresAtEpochMs > 0) {
                ZonedDateTime expires = ZonedDateTime.ofInstant(Instant.ofEpochMilli(q.expiresAtEpochMs), ZoneId.systemDefault());
                descBuilder.append(" • Expires **").append(expires.toString()).append("**");
            }

            String desc = descBuilder.toString();

            Map<String, Object> embed = new LinkedHashMap<>();
            embed.put("title", title);
            embed.put("description", desc);

            if (target.color != null && !target.color.isBlank()) {
                try { embed.put("color", Integer.parseInt(target.color.replace("#", ""), 16)); }
                catch (Exception ignored) {}
            }

            // Add fields
            List<Map<String, Object>> fields = new ArrayList<>();

            // Currency Reward field (if any)
            if (rewardCurrency > 0) {
                Map<String, Object> rewardField = new HashMap<>();
                rewardField.put("name", "💰 Currency Reward");
                // Amounts are written raw, with the configured currency symbol appended, for
                // example "500$". They are not grouped the way formatCurrency groups them.
                rewardField.put("value", rewardCurrency + TrainerQuests.getConfig().currencySymbol);
                rewardField.put("inline", false);
                fields.add(rewardField);
            }

            // Pokemon Reward field (if any)
            if (rewardMonsNbt != null && !rewardMonsNbt.isEmpty()) {
                StringBuilder monsField = new StringBuilder();
                // Each stored tag becomes one bullet line. A tag that deserializes to null adds
                // nothing, while one that throws adds a placeholder line. One bad entry therefore
                // never drops the whole field.
                for (CompoundTag tag : rewardMonsNbt) {
                    try {
                        Pokemon mon = PixelmonCompat.deserializePokemon(tag);
                        if (mon != null) {
                            monsField.append("• **").append(mon.getSpecies().getName()).append("** Lv.").append(mon.getPokemonLevel());
                            if (mon.getNature() != null) monsField.append(" • ").append(mon.getNature().name());
                            if (mon.getGender() != null) monsField.append(" • ").append(mon.getGender().name());
                            monsField.append("\n");
                        }
                    } catch (Exception ignored) {
                        monsField.append("• (Unknown Pokémon)\n");
                    }
                }
                Map<String, Object> monsReward = new HashMap<>();
                monsReward.put("name", "🎁 Pokémon Reward");
                monsReward.put("value", monsField.toString());
                monsReward.put("inline", false);
                fields.add(monsReward);
            }

            // Constraints field
            String constraints = formatAdminConstraints(q);
            // The Guild-quest constraint formatter is reused here, so player quests also only show
            // constraints when they are POKEMON quests.
            if (!constraints.isBlank()) {
                Map<String, Object> f = new HashMap<>();
                f.put("name", "Constraints");
                f.put("value", constraints);
                f.put("inline", false);
                fields.add(f);
            }

            // Posting Fee field
            if (postFee > 0) {
                Map<String, Object> feeField = new HashMap<>();
                feeField.put("name", "Posting Fee");
                feeField.put("value", postFee + TrainerQuests.getConfig().currencySymbol);
                // Posting Fee is the only field built inline here, so it can sit beside other
                // inline fields.
                feeField.put("inline", true);
                fields.add(feeField);
            }

            if (!fields.isEmpty()) embed.put("fields", fields);
            Map<String, Object> footer = new HashMap<>();
            footer.put("text", "Quest by " + poster.getGameProfile().getName());
            embed.put("footer", footer);

            Map<String, Object> payload = new LinkedHashMap<>();
            if (target.username != null && !target.username.isBlank()) payload.put("username", target.username);
            if (target.avatarUrl != null && !target.avatarUrl.isBlank()) payload.put("avatar_url", target.avatarUrl);
            if (target.content != null && !target.content.isBlank()) payload.put("content", target.content);
            payload.put("embeds", List.of(embed));

            sendWebhook(target.url, payload);
        } catch (Exception e) {
            TrainerQuests.getLogger().error("Failed to send player quest webhook", e);
        }
    }

    // ======================= Quest Completed Events =======================

    /** A Guild quest was completed */
    public static void completedAdminQuest(ServerPlayer claimer, Quest q, long currencyPaid, List<CompoundTag> monsAwardedNbt) {
        // enabled also requires a non-blank URL. An event with no destination therefore skips
        // building the context altogether.
        if (!enabled(CFG.completeAdmin)) return;
        // baseCtx is given the claimer as actor, so "poster.name" is set to the Guild, as in the
        // admin_post webhook, and the claimer's "poster.uuid" is dropped. A postFee of 0 makes
        // "fees.post" render as "0".
        Map<String, String> ctx = baseCtx(claimer, q, 0L, currencyPaid);
        ctx.put("poster.name", "The Guild");
        ctx.remove("poster.uuid");
        ctx.put("claimer.name", claimer.getGameProfile().getName());
        sendForEvent(CFG.completeAdmin, "Completed Guild Quest", ctx, monsAwardedNbt);
    }

    /** A player quest was completed */
    public static void completedPlayerQuest(ServerPlayer claimer, Quest q, long currencyPaid, List<CompoundTag> monsAwardedNbt) {
        if (!enabled(CFG.completePlayer)) return;
        // The actor passed to baseCtx is the claimer, so the default poster entries hold the
        // claimer's values until the next lines replace them.
        Map<String, String> ctx = baseCtx(claimer, q, 0L, currencyPaid);
        // baseCtx is given the claimer as actor; the poster is the quest's own.
        ctx.put("poster.name", claimer.getServer().getProfileCache().get(q.posterUuid).map(p -> p.getName()).orElse(String.valueOf(q.posterUuid)));
        ctx.put("poster.uuid", String.valueOf(q.posterUuid));
        ctx.put("claimer.name", claimer.getGameProfile().getName());
        sendForEvent(CFG.completePlayer, "Completed Player Quest", ctx, monsAwardedNbt);
    }

    // ======================= Rendering & Sending =======================

    private static void sendForEvent(WebhooksConfig.EventSettings ev, String eventName, Map<String, String> ctx,
                                     List<CompoundTag> monsNbt) {
        try {
            // Only the title context gets the extra "event" key. with copies the map, so a
            // description template that uses ${event} renders it as empty.
            String title = Template.apply(ev.titleTemplate, with(ctx, "event", eventName));
            String desc  = Template.apply(ev.descTemplate,  ctx);

            Map<String, Object> embed = new LinkedHashMap<>();
            embed.put("title", title);
            embed.put("description", desc);
            // The embed gets a colour in every case: an unusable hex string falls back to
            // 0x00AAFF. It also gets a timestamp set to the moment the message is built.
            embed.put("color", DiscordWebhookClient.colorFromHex(ev.color, 0x00AAFF));
            embed.put("timestamp", Instant.now().toString());

            // Fields
            List<Map<String, Object>> fields = new ArrayList<>();
            if (ev.includePoster)
                fields.add(field("Posted By", "**" + ctx.getOrDefault("poster.name","Unknown") + "**", true));

            if (ev.includeRewardBreakdown) {
                // Both values come from baseCtx. The currency value is the grouped form, such as
                // "1,234,567", and the defaults only apply if those keys are missing.
                fields.add(field("Currency", ctx.getOrDefault("reward.currency_fmt", "0"), true));
                fields.add(field("Pokémon", ctx.getOrDefault("reward.pokemon_count", "0"), true));
            }

            if (ev.includeConstraints) {
                String constr = ctx.getOrDefault("constraints", "");
                if (!constr.isBlank()) fields.add(field("Constraints", constr, false));
            }

            // Each extra field is written as "Name: template" and is split at the first colon
            // only, so the template itself may contain colons. For example, "Reward:
            // ${reward.summary}" gives idx 6, the name "Reward" and the rendered summary. An entry
            // with no colon, or one starting with a colon, is skipped, and so is one whose
            // rendered value is blank.
            for (String tpl : ev.extraFields) {
                int idx = tpl.indexOf(':');
                if (idx > 0) {
                    String name = tpl.substring(0, idx).trim();
                    String val  = Template.apply(tpl.substring(idx + 1).trim(), ctx);
                    if (!val.isBlank()) fields.add(field(name, val, false));
                }
            }

            // Pokémon preview(s) — allow up to 6
            if (monsNbt != null && !monsNbt.isEmpty()) {
                // At most six tags are previewed, even if more were awarded. Each gets a numbered
                // field starting at #1.
                for (int i = 0; i < Math.min(6, monsNbt.size()); i++) {
                    var tag = monsNbt.get(i);
                    List<String> lines = PokemonFormatter.describeFromNbt(tag, null);
                    String titleP = "Reward Pokémon #" + (i + 1);
                    String valueP = lines.isEmpty() ? "(details unavailable)" : String.join("\n", lines);
                    fields.add(field(titleP, valueP, false));

                    String thumb = PokemonFormatter.spriteUrlFromTag(tag, CFG.spriteBaseUrl);
                    // Every tag with a sprite overwrites the thumbnail, so the last previewed
                    // Pokémon that has a non-blank sprite URL is the one shown.
                    if (!thumb.isBlank()) embed.put("thumbnail", Map.of("url", thumb));
                }
            }

            embed.put("fields", fields);
            String footerText = "Quest ID " + ctx.getOrDefault("quest.id","?");
            embed.put("footer", Map.of("text", footerText));

            // A blank per-event username or avatar falls back to the global default in CFG.
            String username = ev.username.isBlank() ? CFG.defaultUsername : ev.username;
            String avatar   = ev.avatarUrl.isBlank() ? CFG.defaultAvatarUrl : ev.avatarUrl;

            DiscordWebhookClient.send(ev.url, username, avatar, ev.content, embed);
        } catch (Throwable t) {
            // Throwable is caught, not just Exception, so even errors raised while rendering or
            // sending end up in the log instead of reaching the game-event caller.
            TrainerQuests.getLogger().error("[Webhooks] Build/send failed", t);
        }
    }

    // ======================= Helpers =======================

    private static boolean enabled(WebhooksConfig.EventSettings ev) {
        // All checks must pass: the config is loaded, the global switch is on, the event settings
        // exist and are enabled, and the URL is non-blank.
        return CFG != null && CFG.enabled && ev != null && ev.enabled && ev.url != null && !ev.url.isBlank();
    }

    /**
     * Builds the flat string map that templates address as ${key}. The keys cover server, poster,
     * quest, reward, fee and constraint values. Callers may overwrite or remove keys afterwards;
     * for example, completion events replace the poster entries.
     */
    private static Map<String, String> baseCtx(ServerPlayer actor, Quest q, long postFee, long rewardCurrency) {
        Map<String, String> m = new HashMap<>();

        // The server's MOTD serves as the server name. The literal fallback is used when there is
        // no actor, no server or no MOTD.
        String serverName = (actor != null && actor.getServer() != null && actor.getServer().getMotd() != null)
                ? actor.getServer().getMotd()
                : "Minecraft Server";
        m.put("server", serverName);

        if (actor != null) {
            m.put("poster.name", actor.getGameProfile().getName());
            m.put("poster.uuid", actor.getUUID().toString());
        }
        m.put("quest.id", String.valueOf(q.id));
        m.put("quest.name", safe(q.name));
        m.put("quest.type", String.valueOf(q.type));
        m.put("quest.description", safe(q.description));

        // Expiration formatting
        long expiresMs = q.expiresAtEpochMs > 0 ? q.expiresAtEpochMs : 0L;
        String when = expiresMs > 0
                ? new SimpleDateFormat(CFG != null ? CFG.timeFormat : "yyyy-MM-dd HH:mm z").format(new Date(expiresMs))
                : "N/A";
        m.put("quest.expires_at", when);

        // Rewards: currency
        long currency = Math.max(0L, rewardCurrency);
        m.put("reward.currency", String.valueOf(currency));
        m.put("reward.currency_fmt", formatCurrency(currency));

        // Pokémon count
        // Player quests hold their reward Pokémon in escrow, Guild quests in rewards.pokemon.
        int monCount = (q.escrow != null && q.escrow.pokemonDeposited != null && !q.escrow.pokemonDeposited.isEmpty())
                ? q.escrow.pokemonDeposited.size()
                : (q.rewards != null && q.rewards.pokemon != null ? q.rewards.pokemon.size() : 0);
        m.put("reward.pokemon_count", String.valueOf(monCount));

        // Composite summary
        m.put("reward.summary", (currency > 0 ? formatCurrency(currency) + " + " : "") + monCount + " Pokémon");

        // Fees
        if (postFee > 0) m.put("fees.post", formatCurrency(postFee));
        else m.put("fees.post", "0");

        // Constraints (best-effort)
        try {
            // A missing species renders as "any", and a count of zero or less renders as 1. The
            // surrounding try/catch drops the key entirely if anything here throws.
            String species = (q.constraints != null && q.constraints.species != null) ? q.constraints.species : "any";
            int count = (q.constraints != null && q.constraints.count > 0) ? q.constraints.count : 1;
            m.put("constraints", "**Species:** " + species + " • **Count:** " + count);
        } catch (Throwable ignored) {}

        return m;
    }

    private static String formatCurrency(long v) {
        // Negative values print as 0. The "%,d" pattern groups thousands with the default locale's
        // separator, so 1234567 becomes "1,234,567" in an English locale.
        return String.format("%,d", Math.max(0L, v));
    }

    private static Map<String, String> with(Map<String, String> base, String k, String v) {
        // Works on a copy, so the caller's map is left unchanged by the added key.
        Map<String, String> m = new HashMap<>(base);
        m.put(k, v);
        return m;
    }

    /**
     * A null or blank string is replaced with "(none)", so templates show a visible marker instead
     * of an empty gap.
     */
    private static String safe(String s) { return s == null || s.isBlank() ? "(none)" : s; }

    // Small mustache-lite renderer: replaces ${key}; unknown keys become empty
    static final class Template {
        /**
         * Each pass replaces the leftmost "${key}" and then searches again from the start of the
         * result. A value that itself contains "${...}" is therefore expanded in turn, and the
         * guard caps this at 100 passes. A "${" with no closing brace stops the loop and stays in
         * the output as literal text. A null or blank template yields "".
         */
        static String apply(String tpl, Map<String, String> ctx) {
            if (tpl == null || tpl.isBlank()) return "";
            String out = tpl;
            // bounded number of substitutions, in case values themselves contain "${"
            int guard = 0;
            while (guard++ < 100) {
                int start = out.indexOf("${");
                if (start < 0) break;
                int end = out.indexOf("}", start + 2);
                if (end < 0) break;
                String key = out.substring(start + 2, end);
                String val = ctx.getOrDefault(key, "");
                // The key is whatever lies between "${" and the first following "}", with no
                // trimming. "${ quest.id}" therefore looks up " quest.id", finds nothing, and
                // renders as empty.
                out = out.substring(0, start) + val + out.substring(end + 1);
            }
            return out;
        }
    }

    private static Map<String, Object> field(String name, String value, boolean inline) {
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("name", name);
        // A blank or null value is replaced with a zero-width space, so a field is still sent with
        // a non-empty value.
        f.put("value", value == null || value.isBlank() ? "\u200B" : value);
        f.put("inline", inline);
        return f;
    }

    /**
     * Does plain literal replacement of six fixed placeholders, each replaced everywhere it
     * occurs. Unlike Template, unknown placeholders are left as they are. It returns null for null
     * input, and the expiry is shown with Date.toString, or as "never".
     */
    private static String applyVars(String raw, Quest q, ServerPlayer poster, long rewardMoney, long fee, List<CompoundTag> mons) {
        if (raw == null) return null;
        return raw
                .replace("${quest.name}", q.name != null ? q.name : "(unnamed)")
                .replace("${quest.type}", q.type != null ? q.type.name() : "unknown")
                .replace("${quest.expires_at}", q.expiresAtEpochMs > 0 ? new Date(q.expiresAtEpochMs).toString() : "never")
                .replace("${poster.name}", poster != null ? poster.getGameProfile().getName() : "Unknown")
                .replace("${reward.summary}", formatRewardSummary(q, rewardMoney, mons))
                .replace("${fee}", String.valueOf(fee));
    }

    /**
     * Joins the parts that are present, for example "500 currency (2 Pokémon) 1 item(s)". If there
     * is no money, no Pokémon and no items, it returns "None".
     */
    private static String formatRewardSummary(Quest q, long rewardMoney, List<CompoundTag> mons) {
        StringBuilder sb = new StringBuilder();
        if (rewardMoney > 0) sb.append(rewardMoney).append(" currency ");
        if (mons != null && !mons.isEmpty()) sb.append("(").append(mons.size()).append(" Pokémon) ");
        if (q.rewards != null && q.rewards.items != null && !q.rewards.items.isEmpty())
            sb.append(q.rewards.items.size()).append(" item(s) ");
        return sb.isEmpty() ? "None" : sb.toString().trim();
    }

    /**
     * Gives one line per reward. Each item line shows its amount and id, such as "📦 3×
     * someItemId". It returns an empty string when nothing applies.
     */
    private static String formatRewardBreakdown(Quest q, long rewardMoney, List<CompoundTag> mons) {
        List<String> parts = new ArrayList<>();
        if (rewardMoney > 0) parts.add("💰 " + rewardMoney + " currency");
        if (mons != null && !mons.isEmpty()) parts.add("🎁 " + mons.size() + " Pokémon");
        if (q.rewards != null && q.rewards.items != null)
            for (RewardBundle.RewardItem it : q.rewards.items) parts.add("📦 " + it.amount + "× " + it.itemId);
        return parts.isEmpty() ? "" : String.join("\n", parts);
    }

    /**
     * Picks the description by quest type. A POKEMON quest shows its species and count, a BATTLE
     * quest shows its species list when it is restricted to named species and otherwise a plain
     * defeat count, and an ITEM quest shows the item to turn in. Any other type, or missing data,
     * gives "".
     */
    private static String formatConstraints(Quest q) {
        if (q.type == Quest.Type.POKEMON && q.constraints != null) {
            String species = (q.constraints.species != null && !q.constraints.species.isBlank()) ? q.constraints.species : "any";
            int count = q.constraints.count > 0 ? q.constraints.count : 1;
            return "Species: " + species + " • Count: " + count;
        }
        if (q.type == Quest.Type.BATTLE && q.battle != null) {
            if (!q.battle.anySpecies && q.battle.speciesAnyOf != null && !q.battle.speciesAnyOf.isEmpty()) {
                return "Battle vs: " + String.join(", ", q.battle.speciesAnyOf) + " • Count: " + q.battle.count;
            }
            return "Defeat " + q.battle.count + " Pokémon";
        }
        if (q.type == Quest.Type.ITEM && q.item != null) {
            return "Turn in: " + q.item.amount + "× " + q.item.itemId;
        }
        return "";
    }

    /**
     * Serializes the payload with Gson and POSTs it as UTF-8 JSON. Failures are logged and not
     * rethrown, and the connection is closed in finally on every path once it has been opened.
     */
    static void sendWebhook(String url, Map<String, Object> payload) {
        if (url == null || url.isBlank()) return;
        HttpURLConnection con = null;
        try {
            URL u = new URL(url);
            con = (HttpURLConnection) u.openConnection();
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            // Output mode must be enabled before getOutputStream is called, or the body cannot be
            // written.
            con.setDoOutput(true);
            String json = new Gson().toJson(payload);
            try (OutputStream os = con.getOutputStream()) {
                os.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // Reading the response code completes the request. The POST runs on the calling
            // thread (at most 5 s to connect and 5 s per read), and a non-2xx reply is only
            // logged, never retried.
            int code = con.getResponseCode();
            if (code < 200 || code >= 300) {
                TrainerQuests.getLogger().warn("Webhook responded with HTTP {}", code);
            }
        } catch (Exception e) {
            TrainerQuests.getLogger().error("Failed to send webhook", e);
        } finally {
            if (con != null) con.disconnect();
        }
    }

    private static String formatAdminConstraints(Quest q) {
        // Builds a multi-line summary for POKEMON quests only. Each rule gets one line, and a null
        // rule shows "Any".
        if (q.type != Quest.Type.POKEMON || q.constraints == null) return "";

        ConstraintSet c = q.constraints;
        StringBuilder sb = new StringBuilder();

        sb.append("Species: ").append(c.species == null ? "Any" : c.species).append("\n");
        sb.append("Count: ").append(c.count).append("\n");
        sb.append("Palette: ").append(c.palette == null ? "Any" : c.palette).append("\n");
        sb.append("Form: ").append(c.form == null ? "Any" : c.form).append("\n");

        // Level info if present
        if (c.levelMin != null || c.levelMax != null) {
            sb.append("Level: ");
            if (c.levelMin != null) sb.append(c.levelMin);
            sb.append(" - ");
            if (c.levelMax != null) sb.append(c.levelMax);
            sb.append("\n");
        }

        // Nature and gender
        sb.append("Nature: ").append(c.nature == null ? "Any" : c.nature).append("\n");
        sb.append("Gender: ").append(c.gender == null ? "Any" : c.gender).append("\n");

        // IV requirements
        boolean hasIvReq = (c.totalIvMin != null) || (c.perfectIvCountMin != null) || c.ivMin.values().stream().anyMatch(v -> v != null && v > 0);
        if (hasIvReq) {
            sb.append("IV Min: ");
            if (c.totalIvMin != null) sb.append("Total≥").append(c.totalIvMin).append(" ");
            if (c.perfectIvCountMin != null) sb.append("Perfect≥").append(c.perfectIvCountMin).append(" ");
            for (var e : c.ivMin.entrySet()) {
                if (e.getValue() != null && e.getValue() > 0) sb.append(e.getKey().toUpperCase()).append("≥").append(e.getValue()).append(" ");
            }
            sb.append("\n");
        }

        // EV requirements
        boolean hasEvReq = c.evMin.values().stream().anyMatch(v -> v != null && v > 0);
        if (hasEvReq) {
            sb.append("EV Min: ");
            for (var e : c.evMin.entrySet()) {
                if (e.getValue() != null && e.getValue() > 0) sb.append(e.getKey().toUpperCase()).append("≥").append(e.getValue()).append(" ");
            }
            sb.append("\n");
        }

        // The trim removes the trailing newline and spaces left by the last appended line.
        return sb.toString().trim();
    }
}
