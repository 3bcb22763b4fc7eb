/*
 * Feeds an admin's chat messages into the quest-creation wizard while their AdminWizardSession is
 * waiting for typed input. The session's wait key selects which draft field the trimmed message
 * fills. Numbers are parsed with a fallback and clamped, and species and player names are checked
 * before being stored. Most branches then clear the wait and set the next wizard stage, but a few
 * start a new wait and prompt in chat, so the GUI is reopened through AdminWizardMenu only once no
 * input is pending. Every message handled past the key check is cancelled, so it never reaches
 * public chat.
 */
package me.spin.trainerquests.listener;

import com.mojang.authlib.GameProfile;

import java.util.Map;
import java.util.Optional;

import me.spin.trainerquests.TrainerQuests;
import me.spin.trainerquests.gui.AdminWizardMenu;
import me.spin.trainerquests.rank.RankManager;
import me.spin.trainerquests.util.PixelmonCompat;
import me.spin.trainerquests.wizard.AdminWizardManager;
import me.spin.trainerquests.wizard.AdminWizardSession;
import me.spin.trainerquests.wizard.WizardStage;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;

@EventBusSubscriber(modid = "trainerquests")
public final class ChatCaptureListener {

    @SubscribeEvent
    public static void onChat(ServerChatEvent event) {
        ServerPlayer sp = event.getPlayer();
        AdminWizardSession s = AdminWizardManager.get(sp.getUUID());
        // Players without an open wizard session, or whose session is not waiting for input, chat
        // normally.
        if (s == null) return;
        if (!s.awaitingChat()) return; // only intercept if we expect input

        // Leading and trailing spaces are removed, so " 12 " parses as 12 and a blank message
        // becomes empty.
        String msg = event.getRawText().trim();

        // By default, after capturing chat input, we reopen the current step GUI.
        // Any branch that *continues* expecting chat input will set this to false.
        boolean reopenAfter = true;

        try {
            String key = s.waitingForChatKey();
            // With no wait key the method returns before the cancel at the end, so the message is
            // sent to chat as usual.
            if (key == null || key.isEmpty()) return;

            switch (key) {
                // === POKEMON WIZARD CHAT CAPTURES =================================
                case "pokemon_species": {
                    // "any" in any letter case clears the species filter instead of naming one.
                    if (msg.equalsIgnoreCase("any")) {
                        s.draft.pokemon.species = null;
                        s.clearChatWait();
                        s.stage = WizardStage.POKEMON_SETUP;
                        break;
                    }

                    // Validate normalized id
                    String id = msg.toLowerCase();
                    if (!PixelmonCompat.isValidSpecies(id)) {
                        sp.displayClientMessage(Component.literal("[TQ] §cUnknown species: §f" + id + "§c. Try again."), false);
                        TrainerQuests.getLogger().warn("[Trainerquests] species validation failed for '{}'", id);
                        // Cancelling and returning leaves the chat wait and stage unchanged, so
                        // the next message is checked against the same key.
                        event.setCanceled(true);
                        return; // keep the same chat-wait active; user can retype
                    }

                    s.draft.pokemon.species = id;
                    s.clearChatWait();
                    s.stage = WizardStage.POKEMON_SETUP;
                    break;
                }
                case "pokemon_amount": {
                    // Non-numbers fall back to 1 and the result is held to 1..1000, so "abc" gives
                    // 1 and "5000" gives 1000.
                    int amt = clampInt(parseIntOr(msg, 1), 1, 1000);
                    s.draft.pokemon.count = amt;
                    s.clearChatWait();
                    s.stage = WizardStage.POKEMON_SETUP;
                    break;
                }
                case "pokemon_palette": {
                    if (msg.equalsIgnoreCase("any") || msg.isEmpty()) {
                        s.draft.pokemon.palette = null;
                    } else {
                        s.draft.pokemon.palette = msg.toLowerCase();
                    }
                    s.clearChatWait();
                    s.stage = WizardStage.POKEMON_SETUP;
                    break;
                }
                case "pokemon_form": {
                    // Besides empty text and "any", "none" also clears the form.
                    if (msg.equalsIgnoreCase("any") || msg.isEmpty() || msg.equalsIgnoreCase("none")) {
                        s.draft.pokemon.form = null;
                    } else {
                        s.draft.pokemon.form = msg.toLowerCase();
                    }
                    s.clearChatWait();
                    s.stage = WizardStage.POKEMON_SETUP;
                    break;
                }
                case "pokemon_level_min": {
                    // An empty message keeps the current minimum. Unparsable text becomes 1 and
                    // values clamp to 1..100, e.g. "150" stores 100.
                    if (!msg.isEmpty()) s.draft.pokemon.levelMin = clampInt(parseIntOr(msg, 1), 1, 100);
                    s.clearChatWait();
                    s.stage = WizardStage.POKEMON_SETUP;
                    break;
                }
                case "pokemon_level_max": {
                    // Here unparsable text falls back to 100, the top of the range.
                    if (!msg.isEmpty()) s.draft.pokemon.levelMax = clampInt(parseIntOr(msg, 100), 1, 100);
                    s.clearChatWait();
                    s.stage = WizardStage.POKEMON_SETUP;
                    break;
                }
                case "pokemon_iv_min": {
                    // IVs clamp to 0..31 per stat here, and EVs to 0..252 below. An empty message
                    // leaves the map as it was.
                    if (!msg.isEmpty()) setSix(s.draft.pokemon.ivMin, msg, 0, 31);
                    s.clearChatWait();
                    s.stage = WizardStage.POKEMON_SETUP;
                    break;
                }
                case "pokemon_ev_min": {
                    if (!msg.isEmpty()) setSix(s.draft.pokemon.evMin, msg, 0, 252);
                    s.clearChatWait();
                    s.stage = WizardStage.POKEMON_SETUP;
                    break;
                }

                // === ITEM WIZARD ==================================================
                case "item_id": {
                    // The item id is stored exactly as typed, with no validation or lowercasing.
                    s.draft.item.itemId = msg;
                    s.clearChatWait();
                    s.stage = WizardStage.ITEM_AMOUNT_PROMPT;
                    // Chain straight into capturing the amount
                    s.expectChat("item_amount");
                    sp.displayClientMessage(Component.literal("§eType the item amount (int)."), false);
                    reopenAfter = false;           // still waiting for chat; don't reopen the GUI
                    break;
                }
                case "item_amount": {
                    // Amounts clamp to 1..6400: "0" gives 1 and "10000" gives 6400.
                    int amt = clampInt(parseIntOr(msg, 1), 1, 6400);
                    s.draft.item.amount = amt;
                    s.clearChatWait();
                    s.stage = WizardStage.ITEM_MATCH_MODE;
                    // MatchMode toggle GUI next; allow reopen
                    break;
                }

                // === BATTLE WIZARD ===============================================
                case "battle_species": {
                    // The previous list is cleared first, so each message replaces the whole list
                    // rather than adding to it. A retry after an invalid name starts from an empty
                    // list again.
                    s.draft.battle.speciesAnyOf.clear();
                    s.draft.battle.anySpecies = false;

                    boolean allValid = true;
                    // Blank tokens, as in "pikachu,,eevee" or a trailing comma, are skipped. Valid
                    // names before and after an invalid one are still added.
                    for (String tok : msg.split(",")) {
                        String id = tok.trim().toLowerCase();
                        if (id.isEmpty()) continue;
                        if (!PixelmonCompat.isValidSpecies(id)) {
                            sp.displayClientMessage(Component.literal("[TQ] §cUnknown species: §f" + id + "§c. Try again."), false);
                            TrainerQuests.getLogger().warn("[Trainerquests] battle species validation failed for '{}'", id);
                            event.setCanceled(true);
                            allValid = false;
                        } else {
                            s.draft.battle.speciesAnyOf.add(id);
                        }
                    }

                    // The event was already cancelled in the loop, and returning here skips the
                    // GUI reopen.
                    if (!allValid) {
                        // Keep waiting; user re-enters full list (or corrects invalid entries)
                        return;
                    }

                    s.clearChatWait();
                    s.stage = WizardStage.BATTLE_POKEMON_COUNT_INPUT;
                    // Chain straight into capturing the count
                    s.expectChat("battle_pokemon_count");
                    sp.displayClientMessage(Component.literal("§eType the number of Pokémon to defeat (int)."), false);
                    reopenAfter = false;
                    break;
                }
                case "battle_pokemon_count": {
                    // Same fallback and 1..1000 range as the Pokémon amount. The wizard then moves
                    // to the battle reward menu.
                    s.draft.battle.count = clampInt(parseIntOr(msg, 1), 1, 1000);
                    s.clearChatWait();
                    s.stage = WizardStage.REWARD_MENU_BATTLE;
                    break;
                }
                case "battle_player_name": {
                    String target = msg.trim();
                    MinecraftServer server = sp.getServer();
                    // Without a server there is no profile cache to resolve the name, so the wait
                    // stays open for another try.
                    if (server == null) {
                        sp.displayClientMessage(Component.literal("§c✖ Server unavailable."), false);
                        event.setCanceled(true);
                        return;
                    }

                    // GameProfileCache#get returns Optional<GameProfile>
                    GameProfileCache cache = server.getProfileCache();
                    // A missing cache is treated like an unknown name. The lookup only finds
                    // players held in the server's profile cache.
                    Optional<GameProfile> profile =
                            (cache != null) ? cache.get(target) : Optional.empty();

                    if (profile.isEmpty()) {
                        sp.displayClientMessage(Component.literal("§c✖ Unknown player: §f" + target + "§c (must have joined before)."), false);
                        event.setCanceled(true);
                        return;
                    }

                    GameProfile gp = profile.get(); // canonical name + UUID
                    // The name and UUID come from the cached profile rather than the typed text.
                    // The UUID is what kill matching in BattleTargetListener compares against.
                    s.draft.battle.targetPlayerName = gp.getName();
                    s.draft.battle.targetPlayerUuid = gp.getId();
                    s.draft.battle.anyPlayer = false; // enforce specific target

                    sp.displayClientMessage(Component.literal("§a✔ Target player set to §f" + gp.getName()), false);

                    // Advance to counting PvP wins
                    s.clearChatWait();
                    s.stage = WizardStage.BATTLE_PLAYER_COUNT_INPUT;
                    s.expectChat("battle_player_count");
                    sp.displayClientMessage(Component.literal("§eType required wins vs that player (int)."), false);
                    reopenAfter = false; // we are already waiting for the counter, don't reopen
                    break;
                }
                case "battle_player_count": {
                    s.draft.battle.playerWinCount = clampInt(parseIntOr(msg, 1), 1, 1000);
                    s.clearChatWait();
                    s.stage = WizardStage.REWARD_MENU_BATTLE;
                    break;
                }

                // === GENERAL / REWARDS ===========================================
                case "quest_desc": {
                    // The description and the name below take the trimmed message as is, so an
                    // empty message stores an empty string. Neither sets a stage, so the current
                    // step is reopened.
                    s.draft.description = msg;
                    s.clearChatWait();
                    break;
                }
                case "reward_desc": {
                    // Each accepted message appends one reward line. Empty input adds nothing but
                    // still ends the prompt.
                    if (!msg.isEmpty()) s.draft.rewardDescLines.add(msg);
                    s.clearChatWait(); // Reopen main (prompt ends after one line)
                    break;
                }
                case "reward_currency": {
                    // Adds to the running total instead of replacing it. Each entry is clamped to
                    // 0..9,000,000,000 before adding, so unparsable input adds nothing.
                    s.draft.rewards.currency += clampLong(parseLongOr(msg, 0), 0, 9_000_000_000L);
                    s.clearChatWait(); // Reopen main
                    break;
                }
                case "reward_item": {
                    // Splitting happens at the first comma only: "minecraft:diamond, 5" gives id
                    // "minecraft:diamond" and amount 5. Without a comma the amount is 1.
                    String[] p = msg.split(",", 2);
                    if (p.length >= 1) {
                        String id = p[0].trim();
                        int amt = p.length > 1 ? clampInt(parseIntOr(p[1].trim(), 1), 1, 6400) : 1;
                        s.draft.rewards.addItem(id, amt);
                    }
                    s.clearChatWait(); // Reopen main
                    break;
                }
                case "reward_command": {
                    // The command text is stored as typed. Empty input adds nothing.
                    if (!msg.isEmpty()) s.draft.rewards.addCommand(msg);
                    s.clearChatWait(); // Reopen main
                    break;
                }

                case "quest_name": {
                    s.draft.name = msg;
                    s.clearChatWait();
                    break;
                }
                case "duration_hours": {
                    // Hours clamp to 0..336, fourteen days: "500" stores 336, and unparsable or
                    // negative input stores 0. This branch moves the wizard to CONFIRMATION.
                    s.draft.durationHours = clampLong(parseLongOr(msg, 0), 0, 24L * 14L);
                    s.clearChatWait();
                    s.stage = WizardStage.CONFIRMATION;
                    break;
                }
                case "max_claimants": {
                    // Negative input clamps to 0, which the message shows as unlimited, e.g. "-5"
                    // stores 0.
                    int val = clampInt(parseIntOr(msg, 0), 0, Integer.MAX_VALUE);
                    s.draft.maxClaimants = val;
                    sp.displayClientMessage(Component.literal("§a✔ Max submissions set to §f" + (val == 0 ? "∞ (unlimited)" : val)), false);
                    s.clearChatWait();
                    break;
                }
                case "min_rank": {
                    // The -1 fallback marks unparsable text, so it fails the same check as a
                    // negative or unknown id, and the wait stays open.
                    int id = parseIntOr(msg, -1);
                    if (id < 0 || RankManager.getById(id) == null) {
                        sp.displayClientMessage(Component.literal("§c✖ Invalid rank id: " + msg), false);
                        event.setCanceled(true);
                        return;
                    }
                    s.draft.minRankId = id;
                    sp.displayClientMessage(Component.literal("§a✔ Minimum rank set to ID §f" + id), false);
                    s.clearChatWait();
                    break;
                }
                case "repeatable": {
                    // Only "true" or "yes", in any letter case, enable it. Any other answer,
                    // including "y", sets false.
                    boolean repeat = msg.equalsIgnoreCase("true") || msg.equalsIgnoreCase("yes");
                    s.draft.repeatable = repeat;
                    sp.displayClientMessage(Component.literal("§a✔ Repeatable set to §f" + repeat), false);
                    s.clearChatWait();
                    break;
                }
                case "reward_xp": {
                    // XP is held to 0..1,000,000, and unparsable input gives 0.
                    int xp = clampInt(parseIntOr(msg, 0), 0, 1_000_000);
                    s.draft.rewardXp = xp;
                    sp.displayClientMessage(Component.literal("§a✔ XP reward set to §f" + xp), false);
                    s.clearChatWait();
                    break;
                }
                default: {
                    // unknown key; just ignore
                    break;
                }
            }
        } catch (Exception ex) {
            // Any exception from a branch is logged and cancels the message. The player is told to
            // retry, and the method returns before the GUI reopen.
            TrainerQuests.getLogger().error("Chat parse failed", ex);
            event.setCanceled(true);
            event.getPlayer().displayClientMessage(Component.literal("[TQ] §cInvalid input. Try again."), false);
            return;
        }

        // Reopen the main GUI for the current step *only if we are not expecting more chat*.
        if (reopenAfter && !s.awaitingChat()) {
            // openCurrent shows the screen for whatever stage the branch set, e.g. ITEM_MATCH_MODE
            // after an item amount.
            AdminWizardMenu.openCurrent(s);
        }

        // Every path that reaches here, an unknown key included, hides the message from public
        // chat.
        event.setCanceled(true); // consume the chat message
    }

    // --- helpers ---
    private static int parseIntOr(String s, int def) { try { return Integer.parseInt(s); } catch (Exception e) { return def; } }
    /**
     * Like parseIntOr, any parse failure returns the fallback, including null or a number outside
     * the long range.
     */
    private static long parseLongOr(String s, long def) { try { return Long.parseLong(s); } catch (Exception e) { return def; } }
    /**
     * Clamps by taking the smaller of v and max, then the larger of that and min. clampInt(5000,
     * 1, 1000) gives 1000 and clampInt(-3, 1, 1000) gives 1.
     */
    private static int clampInt(int v, int min, int max) { return Math.max(min, Math.min(max, v)); }
    private static long clampLong(long v, long min, long max) { return Math.max(min, Math.min(max, v)); }
    /**
     * Writes the first six comma-separated values to hp, atk, def, spa, spd and spe in order.
     * Extra values are ignored, and a value that fails to parse leaves that stat's entry as it
     * was. For 0..31, "40, x, 10" sets hp=31 and def=10 and leaves atk untouched.
     */
    private static void setSix(Map<String,Integer> m, String csv, int min, int max) {
        String[] p = csv.split(","); String[] keys = {"hp","atk","def","spa","spd","spe"};
        for (int i=0;i<Math.min(6,p.length);i++){ try{ int val = clampInt(Integer.parseInt(p[i].trim()), min, max); m.put(keys[i], val);}catch(Exception ignored){} }
    }
}
