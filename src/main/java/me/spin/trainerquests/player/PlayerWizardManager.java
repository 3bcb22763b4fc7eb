/*
 * Runs a per-player, chat-driven wizard that builds a player-posted quest, then charges for it and
 * stores it. open or start puts one PlayerWizardSession into both static maps under the player's
 * UUID. Once a prompt key is set through expectChat, onChat sends the player's next chat line by
 * that key into the session's draft, sets the next stage and reopens the menu as a server task.
 * finalizeAndPost checks the poster's rank quest cap, withdraws reward plus posting fee,
 * optionally moves staged party Pokémon into escrow, saves the quest and closes the session.
 */
package me.spin.trainerquests.player;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.storage.StoragePosition;
import com.pixelmonmod.pixelmon.api.storage.StorageProxy;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.spin.trainerquests.TrainerQuests;
import me.spin.trainerquests.config.TrainerQuestsConfig;
import me.spin.trainerquests.gui.PlayerWizardMenu;
import me.spin.trainerquests.model.EscrowDraft;
import me.spin.trainerquests.model.EscrowState;
import me.spin.trainerquests.model.Quest;
import me.spin.trainerquests.rank.PlayerRankStore;
import me.spin.trainerquests.rank.Rank;
import me.spin.trainerquests.rank.RankManager;
import me.spin.trainerquests.storage.QuestRepository;
import me.spin.trainerquests.util.ColorTranslator;
import me.spin.trainerquests.util.EconomyCompat;
import me.spin.trainerquests.util.PixelmonCompat;
import me.spin.trainerquests.webhook.WebhookEvents;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;

/**
 * Registers the class on the mod's event bus, so the static onChat handler receives server chat
 * events without being registered by hand.
 */
@EventBusSubscriber(modid = "trainerquests")
public final class PlayerWizardManager {
    private PlayerWizardManager(){}

    /**
     * open and start fill both maps with the same session object, and close empties both together;
     * get looks in ACTIVE first.
     */
    private static final Map<UUID, PlayerWizardSession> SESSIONS = new ConcurrentHashMap<>();

    private static final Map<UUID, PlayerWizardSession> ACTIVE = new ConcurrentHashMap<>();

    /**
     * Replaces any earlier session for this player, since put overwrites both entries, and shows
     * the menu for the new session's first stage straight away.
     */
    public static PlayerWizardSession open(ServerPlayer player) {
        PlayerWizardSession s = new PlayerWizardSession(player);
        SESSIONS.put(player.getUUID(), s);
        ACTIVE.put(player.getUUID(), s);
        PlayerWizardMenu.openCurrent(s);
        return s;
    }

    /**
     * Falls back to SESSIONS when ACTIVE has no entry and returns null when neither map knows the
     * player, which is how onChat ignores players outside the wizard.
     */
    public static PlayerWizardSession get(UUID id) {
        PlayerWizardSession s = ACTIVE.get(id);
        return s != null ? s : SESSIONS.get(id);
    }

    /**
     * Removing both entries ends the wizard, so onChat stops capturing this player's chat.
     */
    public static void close(UUID id) {
        SESSIONS.remove(id);
        ACTIVE.remove(id);
    }

    /**
     * Builds a fresh session like open but shows no menu; a null player yields null and leaves the
     * maps untouched.
     */
    public static PlayerWizardSession start(ServerPlayer sp) {
        if (sp == null) return null;

        close(sp.getUUID());
        PlayerWizardSession session = new PlayerWizardSession(sp);
        SESSIONS.put(sp.getUUID(), session);
        ACTIVE.put(sp.getUUID(), session);

        TrainerQuests.getLogger().info("[TQ] Player quest wizard started for {}", sp.getGameProfile().getName());
        return session;
    }

    public static boolean has(UUID uuid) {
        return ACTIVE.containsKey(uuid) || SESSIONS.containsKey(uuid);
    }

    /**
     * Captures chat only from players whose session is waiting for input, and cancels every
     * message it handles so none reaches public chat. An accepted answer clears the wait and picks
     * the stage to show next. A rejected answer cancels the message but keeps the wait, so the
     * player's next line retries the same prompt.
     */
    @SubscribeEvent
    public static void onChat(ServerChatEvent event) {
        ServerPlayer sp = event.getPlayer();
        if (sp == null) return;

        PlayerWizardSession s = get(sp.getUUID());
        if (s == null || !s.awaitingChat()) return;

        String key = s.waitingForChatKey();
        // Surrounding spaces are dropped before parsing, so "  25 " is read as "25".
        String msg = event.getRawText().trim();

        // Cancel keywords abort the current prompt and return to the matching menu.
        if (msg.equalsIgnoreCase("cancel") || msg.equalsIgnoreCase("exit") || msg.equalsIgnoreCase("quit")) {
            s.clearChatWait();
            if (key != null) {
                // Capture prompts go back to capture setup; the money, name, description and
                // duration prompts go back to reward mode selection; any other key falls back to
                // capture setup.
                switch (key) {
                    case "cap_species", "cap_amount", "cap_lvl_min", "cap_lvl_max", "cap_iv_min", "cap_ev_min", "cap_form", "cap_palette", "cap_nature", "cap_gender" -> s.stage = PlayerWizardStage.CAPTURE_SETUP;
                    case "reward_money" -> s.stage = PlayerWizardStage.REWARD_MODE_SELECT;
                    case "name", "desc", "duration" -> s.stage = PlayerWizardStage.REWARD_MODE_SELECT;
                    default -> s.stage = PlayerWizardStage.CAPTURE_SETUP;
                }
            }
            MinecraftServer server = sp.getServer();
            // The menu is queued with server.execute, so it opens as a server task after this
            // event handler returns.
            if (server != null) server.execute(() -> PlayerWizardMenu.openCurrent(s));
            event.setCanceled(true);
            return;
        }

        // The name and desc branches set this to false because they chain straight into the next
        // chat prompt instead of showing a menu.
        boolean reopenAfter = true;

        // Any exception while parsing lands in the catch below, which shows an error and leaves
        // the prompt waiting for another try.
        try {
            switch (key) {
                case "cap_species" -> {
                    // "any" removes the species filter. Other input is normalized first, so
                    // "pixelmon:Ho-Oh" is checked and stored as "hooh".
                    if (msg.equalsIgnoreCase("any")) {
                        s.draft.capture.species = null;
                    } else {
                        String id = normalizeSpecies(msg);
                        if (!PixelmonCompat.isValidSpecies(id)) {
                            sp.displayClientMessage(ColorTranslator.withPrefix("&#d53369:#cbad6d✖ Unknown species: &#ff512f:#dd2476" + msg + "&#cbad6d:#d53369."), false);
                            event.setCanceled(true);
                            return;
                        }
                        s.draft.capture.species = id;
                    }
                    s.clearChatWait();
                    s.stage = PlayerWizardStage.CAPTURE_SETUP;
                }
                case "cap_amount" -> {
                    // Text that isn't a number becomes 1, and the result is clamped to 1 through
                    // clampCountMax, so "0" and "abc" both store 1.
                    int v = clampInt(parseIntOr(msg, 1), 1, s.draft.clampCountMax);
                    s.draft.capture.count = v;
                    s.clearChatWait();
                    s.stage = PlayerWizardStage.CAPTURE_SETUP;
                }
                case "cap_lvl_min" -> {
                    // An empty message leaves the old minimum alone; text that isn't a number
                    // becomes 1 before it is clamped into the draft's level bounds.
                    if (!msg.isEmpty()) s.draft.capture.levelMin = clampInt(parseIntOr(msg, 1), s.draft.clampMinLevel, s.draft.clampMaxLevel);
                    s.clearChatWait();
                    s.stage = PlayerWizardStage.CAPTURE_SETUP;
                }
                case "cap_lvl_max" -> {
                    // Same as the minimum, except that text which isn't a number defaults to 100
                    // before clamping.
                    if (!msg.isEmpty()) s.draft.capture.levelMax = clampInt(parseIntOr(msg, 100), s.draft.clampMinLevel, s.draft.clampMaxLevel);
                    s.clearChatWait();
                    s.stage = PlayerWizardStage.CAPTURE_SETUP;
                }
                case "cap_iv_min" -> {
                    // Expects up to six comma-separated values; see setSix for how each one is
                    // applied.
                    if (!msg.isEmpty()) setSix(s.draft.capture.ivMin, msg, 0, s.draft.clampIvMinPerStat);
                    s.clearChatWait();
                    s.stage = PlayerWizardStage.CAPTURE_SETUP;
                }
                case "cap_ev_min" -> {
                    if (!msg.isEmpty()) setSix(s.draft.capture.evMin, msg, 0, s.draft.clampEvMinPerStat);
                    s.clearChatWait();
                    s.stage = PlayerWizardStage.CAPTURE_SETUP;
                }
                // Empty input, "none" and "any" all clear the form filter; any other text is
                // stored as typed.
                case "cap_form" -> { if (!msg.isEmpty() && !msg.equalsIgnoreCase("none") && !msg.equalsIgnoreCase("any")) s.draft.capture.form = msg; else s.draft.capture.form=null; s.clearChatWait(); s.stage = PlayerWizardStage.CAPTURE_SETUP; }
                case "cap_palette" -> { if (!msg.isEmpty() && !msg.equalsIgnoreCase("any")) s.draft.capture.palette = msg; else s.draft.capture.palette=null; s.clearChatWait(); s.stage = PlayerWizardStage.CAPTURE_SETUP; }
                // Any text other than "any" is stored as typed, without checking that it names a
                // real nature.
                case "cap_nature" -> { if (msg.equalsIgnoreCase("any")) s.draft.capture.nature = null; else s.draft.capture.nature = msg; s.clearChatWait(); s.stage = PlayerWizardStage.CAPTURE_SETUP; }
                // Input is lowercased first, so "Male" is accepted; anything other than male,
                // female or any keeps the prompt open.
                case "cap_gender" -> { String g = msg.toLowerCase(Locale.ROOT); if (g.equals("any")) s.draft.capture.gender=null; else if (g.equals("male")||g.equals("female")) s.draft.capture.gender=g; else { sp.displayClientMessage(ColorTranslator.withPrefix("&#F00000:#DC281E✖ Gender must be male/female/any."),false); event.setCanceled(true); return; } s.clearChatWait(); s.stage = PlayerWizardStage.CAPTURE_SETUP; }

                case "reward_money" -> {
                    // Text that isn't a number becomes 0 and is rejected below, negative amounts
                    // clamp to 0, and the upper limit is 9,000,000,000.
                    long amt = clampLong(parseLongOr(msg, 0), 0, 9_000_000_000L);
                    if (amt <= 0) {
                        sp.displayClientMessage(ColorTranslator.withPrefix("&#F00000:#DC281E✖ Amount must be positive."), false);
                        event.setCanceled(true);
                        return;
                    }
                    TrainerQuestsConfig cfg = TrainerQuests.getConfig();
                    // A negative configured fee counts as zero. The check covers reward plus fee,
                    // so a 500 reward with a 50 fee needs 550, but no money is taken here; the
                    // withdrawal happens in finalizeAndPost.
                    long fee = Math.max(0L, cfg.postFlat);
                    long need = amt + fee;

                    if (!EconomyCompat.canAfford(sp, need)) {
                        sp.displayClientMessage(ColorTranslator.withPrefix("&#ff416c:#ff4b2b✖ You need " + need + cfg.currencySymbol + " (includes posting fee of " + fee + cfg.currencySymbol + ")."), false);
                        event.setCanceled(true);
                        return;
                    }
                    s.draft.rewardMode = PlayerQuestDraft.RewardMode.MONEY;
                    s.draft.rewardMoney = amt;
                    // plannedCurrency mirrors rewardMoney, so finalizeAndPost finds the amount
                    // through either field.
                    s.draft.escrowDraft.plannedCurrency = amt;
                    s.clearChatWait();
                    s.stage = PlayerWizardStage.REWARD_MODE_SELECT;
                    sp.displayClientMessage(ColorTranslator.withPrefix("&#12c2e9:#c471ed✔ Currency reward set to " + amt + cfg.currencySymbol + " &#f7971e:#ffd200(Posting fee: " + fee + cfg.currencySymbol + ")"), false);
                }

                case "name" -> {
                    if (msg.isEmpty()) {
                        sp.displayClientMessage(ColorTranslator.withPrefix("&#F00000:#DC281E✖ Name cannot be empty."), false);
                        event.setCanceled(true);
                        return;
                    }
                    s.draft.name = msg;
                    s.clearChatWait();
                    s.stage = PlayerWizardStage.DESC_INPUT;
                    // Chains straight into the description prompt, so name, description and
                    // duration are collected as three chat lines in a row.
                    s.expectChat("desc");
                    sp.displayClientMessage(ColorTranslator.withPrefix("&#22c1c3:#fdbb2dType quest description (single message)."), false);
                    reopenAfter = false;
                }
                case "desc" -> {
                    // Unlike the name, an empty description is accepted.
                    s.draft.description = msg;
                    s.clearChatWait();
                    s.stage = PlayerWizardStage.DURATION_INPUT;
                    s.expectChat("duration");
                    sp.displayClientMessage(ColorTranslator.withPrefix("&#22c1c3:#fdbb2dType duration in hours (0 = default)."), false);
                    reopenAfter = false;
                }
                case "duration" -> {
                    // Hours are clamped to 0 through 336, and text that isn't a number becomes 0,
                    // which the prompt presents as the default; toQuest later receives the
                    // configured default and maximum hours.
                    s.draft.durationHours = clampLong(parseLongOr(msg, 0), 0, 336);
                    s.clearChatWait();
                    s.stage = PlayerWizardStage.CONFIRMATION;
                }
                // An unrecognized key just stops waiting, and the menu for the current stage
                // reopens below.
                default -> s.clearChatWait();
            }
        } catch (Throwable t) {
            TrainerQuests.getLogger().error("PlayerWizard chat parse failed", t);
            event.setCanceled(true);
            sp.displayClientMessage(ColorTranslator.withPrefix("&#F00000:#DC281EInvalid input. Try again."), false);
            return;
        }

        // Reopens the menu only when no new prompt is pending, which keeps the name and desc chain
        // in chat.
        if (!s.awaitingChat() && reopenAfter) {
            MinecraftServer server = sp.getServer();
            if (server != null) server.execute(() -> PlayerWizardMenu.openCurrent(s));
        }
        event.setCanceled(true);
    }

    /**
     * Posts the session's draft as a quest. The rank cap is checked before any money moves, funds
     * are withdrawn before Pokémon are removed, and the quest is saved only after escrow succeeds.
     * With performEscrow false nothing is charged, and the quest is saved with an escrow that
     * records only its owner.
     */
    public static void finalizeAndPost(PlayerWizardSession s, boolean performEscrow) {
        long now = Instant.now().toEpochMilli();
        TrainerQuestsConfig cfg = TrainerQuests.getConfig();

        UUID playerId = s.player.getUUID();
        int playerXp = PlayerRankStore.getXp(playerId);
        Rank currentRank = RankManager.getCurrentRank(playerXp);
        // A player with no resolved rank has no cap.
        int maxAllowed = (currentRank != null) ? currentRank.maxQuests : Integer.MAX_VALUE;

        QuestRepository repo = TrainerQuests.getPlayerRepo();
        List<Quest> myQuests = repo.list(q -> q.posterUuid.equals(playerId), Integer.MAX_VALUE, 0);

        // Only quests that haven't expired count toward the cap; the expired count is used only to
        // point the player at /myquests. For example, with maxQuests 3 and three active quests,
        // posting is refused.
        long activeCount = myQuests.stream().filter(q -> !q.isExpired()).count();
        long expiredCount = myQuests.stream().filter(Quest::isExpired).count();

        if (activeCount >= maxAllowed) {
            if (expiredCount > 0) {
                s.player.displayClientMessage(ColorTranslator.withPrefix("&#ff416c:#ff4b2b✖ You’ve reached your max of " + maxAllowed + " active quests for your rank. You also have " + expiredCount + " expired quests use /myquests to delete them and free up slots."), false);

            } else {
                s.player.displayClientMessage(ColorTranslator.withPrefix("&#ff416c:#ff4b2b✖ You’ve reached your max of " + maxAllowed + " active quests for your rank (" + (currentRank != null ? currentRank.name : "Unknown") + ")."), false);
            }
            return;
        }

        // The draft becomes a Quest stamped with the current time, using the configured default
        // and maximum durations.
        Quest q = s.draft.toQuest(s.player.getUUID(), now, cfg.questDurationHoursDefault, cfg.questDurationHoursMax);

        EscrowState esc = new EscrowState();
        esc.ownerUuid = s.player.getUUID();

        if (performEscrow) {
            long rewardMoney = 0L;

            // Prefers the draft's rewardMoney and falls back to the escrow draft's plannedCurrency
            // when that is zero or less.
            if (s.draft.rewardMoney > 0) {
                rewardMoney = s.draft.rewardMoney;
            }
            else if (s.draft.escrowDraft != null && s.draft.escrowDraft.plannedCurrency > 0) {
                rewardMoney = s.draft.escrowDraft.plannedCurrency;
            }

            long postFee = Math.max(0L, cfg.postFlat);
            long totalRequired = rewardMoney + postFee;

            // The lambdas below need an effectively final copy of the reward.
            final long rewardFinal = rewardMoney;

            boolean hasMoney = rewardMoney > 0;
            EscrowDraft staged = s.draft.escrowDraft;
            boolean hasPokemon = staged != null && staged.plannedPokemonUuids != null && !staged.plannedPokemonUuids.isEmpty();

            if (!hasMoney && !hasPokemon) {
                s.player.displayClientMessage(ColorTranslator.withPrefix("&#F00000:#DC281E✖ You must set at least one reward (money or Pokémon)."), false);
                return;
            }

            // totalRequired is zero only when both reward and fee are zero; then no money moves
            // and no fee message is sent.
            if (totalRequired > 0) {
                if (!EconomyCompat.canAfford(s.player, totalRequired)) {
                    s.player.displayClientMessage(ColorTranslator.withPrefix("&#F00000:#DC281E✖ You need " + totalRequired + cfg.currencySymbol + " to post this quest (includes posting fee)."), false);
                    return;
                }

                if (!EconomyCompat.withdraw(s.player, totalRequired)) {
                    s.player.displayClientMessage(ColorTranslator.withPrefix("&#F00000:#DC281E✖ Could not withdraw posting cost + reward funds."), false);
                    return;
                }

                if (rewardFinal > 0) {
                    esc.currencyLocked = rewardFinal;
                    q.rewards.currency = rewardFinal;
                }

                TrainerQuests.getLogger().info("Charged posting fee {}{} from {}", postFee, cfg.currencySymbol, s.player.getGameProfile().getName());

                if (rewardFinal > 0) {
                    s.player.displayClientMessage(ColorTranslator.withPrefix("&#f7971e:#ffd200- Posting fee of " + postFee + cfg.currencySymbol + " applied. Your quest reward is " + rewardFinal + cfg.currencySymbol + "."), false);
                } else {
                    s.player.displayClientMessage(ColorTranslator.withPrefix("&#f7971e:#ffd200- Posting fee of " + postFee + cfg.currencySymbol + " applied. No currency reward was set for this quest."), false);
                }
            }

            // When Pokémon are staged, the party loads asynchronously and the removal runs as a
            // server task. The method returns at once, so saving, messages and closing the session
            // all happen inside that task.
            if (hasPokemon && (s.player instanceof ServerPlayer sp)) {
                StorageProxy.getParty(sp).thenAcceptAsync(party -> {
                    MinecraftServer server = sp.getServer();
                    if (server == null) return;

                    server.execute(() -> {
                        int removedCount = 0;
                        List<Pokemon> removed = new ArrayList<>();
                        try {
                            for (UUID monUuid : staged.plannedPokemonUuids) {
                                if (monUuid == null) continue;

                                int slot = -1;
                                Pokemon found = null;
                                // Searches the six party slots by UUID; a staged Pokémon that is
                                // no longer in the party is skipped without a message.
                                for (int j = 0; j < 6; j++) {
                                    Pokemon mon = party.get(j);
                                    if (mon != null && monUuid.equals(mon.getUUID())) {
                                        slot = j;
                                        found = mon;
                                        break;
                                    }
                                }
                                if (found == null) continue;

                                // The party is recounted before each removal so the last Pokémon
                                // never leaves. For example, if both members of a two-Pokémon
                                // party are staged, the first is deposited and the second is
                                // refused.
                                long alive = Arrays.stream(party.getAll()).filter(Objects::nonNull).count();
                                if (alive <= 1) {
                                    s.player.displayClientMessage(ColorTranslator.withPrefix("&#F00000:#DC281EYou cannot deposit your only Pokémon."), false);
                                    continue;
                                }

                                StoragePosition pos = found.getPosition();
                                // Clears the Pokémon's own storage position when it has one, and
                                // otherwise a position built from the slot where it was found.
                                if (pos != null) {
                                    party.set(pos, null);
                                } else {
                                    party.set(new StoragePosition(0, slot), null);
                                }
                                removed.add(found);

                                // Refreshes the party cache, marks it changed and pushes it to the
                                // client; a failure in that push is ignored so the deposit still
                                // goes ahead.
                                party.updatePartyCache();
                                party.setHasChanged(true);
                                try { party.updatePlayer(); } catch (Throwable ignored) {}

                                // The Pokémon is kept in escrow as NBT, serialized with the
                                // player's registry access.
                                CompoundTag tag = new CompoundTag();
                                found.writeToNBT(tag, sp.registryAccess());
                                esc.pokemonDeposited.add(tag);
                                removedCount++;
                            }

                            // Without money, a quest none of whose staged Pokémon could be
                            // deposited has no reward: the fee is refunded and nothing is saved.
                            if (removedCount == 0 && !hasMoney) {
                                s.player.displayClientMessage(ColorTranslator.withPrefix("&#F00000:#DC281E✖ You must set at least one reward (money or Pokémon)."), false);
                                EconomyCompat.deposit(s.player, totalRequired);
                                return;
                            }
                            // Reached when at least one Pokémon was deposited or money was already
                            // locked.
                            esc.fundsVerified = true;
                            q.escrow = esc;
                            TrainerQuests.getPlayerRepo().save(q);
                            TrainerQuests.getPlayerRepo().flush();

                            String costMsg = rewardFinal > 0
                                    ? " (Cost: " + (rewardFinal + postFee) + cfg.currencySymbol + ")"
                                    : " (Cost: " + postFee + cfg.currencySymbol + ")";

                            s.player.displayClientMessage(ColorTranslator.withPrefix("&#12c2e9:#c471ed✔ Player quest created: &#f7971e:#ffd200 " + q.name + costMsg + (removedCount > 0 ? " (Deposited " + removedCount + " Pokémon)" : "")), false);

                            WebhookEvents.playerQuestPosted(sp, q, postFee, rewardFinal, esc.pokemonDeposited);

                            // The session closes only after a successful save, so a failed
                            // finalization leaves the wizard open.
                            close(s.playerId);

                        } catch (Throwable t) {
                            // Refunds the full amount computed earlier and adds each Pokémon
                            // removed so far back to the party.
                            TrainerQuests.getLogger().error("Finalization failed while removing Pokémon", t);
                            s.player.displayClientMessage(ColorTranslator.withPrefix("Failed to lock Pokémon reward."), false);
                            EconomyCompat.deposit(s.player, totalRequired);
                            for (Pokemon mon : removed) party.add(mon);
                        }
                    });
                }, sp.getServer());
                return;
            }

            // Money-only path: the withdrawal above already succeeded, so the escrow is marked as
            // funded.
            esc.fundsVerified = true;
        }

        // Shared ending for money-only posts and for calls with performEscrow false.
        q.escrow = esc;
        TrainerQuests.getPlayerRepo().save(q);
        TrainerQuests.getPlayerRepo().flush();

        if (s.player instanceof ServerPlayer spNoMon) {
            WebhookEvents.playerQuestPosted(spNoMon, q, cfg.postFlat, q.rewards.currency, Collections.emptyList());
        }

        String costFinalMsg = q.rewards.currency > 0
                ? " (Cost: " + (q.rewards.currency + cfg.postFlat) + cfg.currencySymbol + ")"
                : " (Cost: " + cfg.postFlat + cfg.currencySymbol + ")";

        s.player.displayClientMessage(ColorTranslator.withPrefix("&#12c2e9:#c471ed✔ Player quest created: &#f7971e:#ffd200" + q.name + costFinalMsg), false);
        close(s.playerId);
    }

    /**
     * Drops any namespace before a colon and removes hyphens, underscores and spaces, so
     * "Pixelmon:Mr Mime" becomes "mrmime".
     */
    private static String normalizeSpecies(String in) {
        String s = in.toLowerCase(Locale.ROOT).trim();
        int colon = s.indexOf(':');
        if (colon >= 0) s = s.substring(colon + 1);
        s = s.replace("-", "").replace("_", "").replace(" ", "");
        return s;
    }
    /**
     * Returns the default instead of throwing on text that isn't a number or is out of range.
     */
    private static int parseIntOr(String s, int def) { try { return Integer.parseInt(s); } catch (Exception e) { return def; } }
    private static long parseLongOr(String s, long def) { try { return Long.parseLong(s); } catch (Exception e) { return def; } }
    /**
     * When min is greater than max, the outer Math.max makes min win.
     */
    private static int clampInt(int v, int min, int max) { return Math.max(min, Math.min(max, v)); }
    private static long clampLong(long v, long min, long max) { return Math.max(min, Math.min(max, v)); }
    /**
     * Maps the values in order to hp, atk, def, spa, spd and spe, and ignores anything after the
     * sixth. An entry that fails to parse leaves that stat unchanged, so "31,abc,20" sets hp to 31
     * and def to 20, each clamped to min and max.
     */
    private static void setSix(Map<String,Integer> map, String csv, int min, int max) {
        String[] parts = csv.split(",");
        String[] keys = new String[]{"hp","atk","def","spa","spd","spe"};
        for (int i = 0; i < Math.min(6, parts.length); i++) {
            try { int val = clampInt(Integer.parseInt(parts[i].trim()), min, max); map.put(keys[i], val); } catch (Exception ignored) {}
        }
    }
}
