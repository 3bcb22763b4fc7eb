/*
 * Handles chat typed by a player whose quest-wizard session is waiting for input, and stops that
 * text from being broadcast. The session's waiting key picks which field of the draft quest the
 * text fills. Numbers are parsed and clamped, species are checked against Pixelmon and the
 * blacklist, and money is checked against the player's balance. When a value is accepted, the wait
 * is cleared, the session stage moves back to the relevant setup screen and the wizard menu is
 * reopened. When a value is rejected, the wait stays active, so the player's next message is
 * parsed again for the same field.
 */
package me.spin.trainerquests.listener;

import java.util.Map;

import me.spin.trainerquests.TrainerQuests;
import me.spin.trainerquests.config.BlacklistConfig;
import me.spin.trainerquests.gui.PlayerWizardMenu;
import me.spin.trainerquests.player.PlayerWizardManager;
import me.spin.trainerquests.player.PlayerWizardSession;
import me.spin.trainerquests.player.PlayerWizardStage;
import me.spin.trainerquests.util.ColorTranslator;
import me.spin.trainerquests.util.EconomyCompat;
import me.spin.trainerquests.util.PixelmonCompat;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;

@EventBusSubscriber(modid = "trainerquests")
public final class PlayerChatCaptureListener {
    @SubscribeEvent
    public static void onChat(ServerChatEvent event) {
        ServerPlayer sp = event.getPlayer();
        PlayerWizardSession s = PlayerWizardManager.get(sp.getUUID());
        // Only players whose session is waiting for typed input are handled here; all other chat
        // passes through untouched.
        if (s == null || !s.awaitingChat()) return;

        String msg = event.getRawText().trim();
        // A bare "cancel", in any case, drops the current prompt and returns to the menu without
        // changing the draft.
        if (msg.equalsIgnoreCase("cancel")) {
            s.clearChatWait();
            sp.displayClientMessage(ColorTranslator.withPrefix("&#ff512f:#dd2476Cancelled input."), false);
            event.setCanceled(true);
            PlayerWizardMenu.openCurrent(s);
            return;
        }

        boolean reopen = true;
        try {
            String key = s.waitingForChatKey();
            // With no prompt key, the method returns before cancelling the event, so the message
            // goes out as ordinary chat.
            if (key == null || key.isEmpty()) return;

            switch (key) {
                case "name" -> {
                    s.draft.name = msg;
                    s.clearChatWait();
                    s.stage = PlayerWizardStage.REWARD_MODE_SELECT;
                }
                case "duration_hours" -> {
                    // Text that is not a number becomes 0, and the result is held to 0..336 hours
                    // (14 days); for example, "500" stores 336.
                    long hours = clampLong(parseLongOr(msg, 0), 0, 24 * 14);
                    s.draft.durationHours = hours;
                    s.clearChatWait();
                    s.stage = PlayerWizardStage.REWARD_MODE_SELECT;
                }
                case "cap_species" -> {
                    if (msg.equalsIgnoreCase("any")) {
                        s.draft.capture.species = null;
                    } else {
                        // The name is lowercased before both the species check and the blacklist
                        // lookup, so "Pikachu" and "pikachu" are treated alike.
                        String id = msg.toLowerCase();
                        if (!PixelmonCompat.isValidSpecies(id)) {
                            sp.displayClientMessage(ColorTranslator.withPrefix("§cUnknown species: §f" + id + "§c. Try again."), false);
                            event.setCanceled(true);
                            return;
                        }
                        // The blacklist is fetched through loadOrCreate on every species entry
                        // rather than kept in this class.
                        BlacklistConfig blacklist = BlacklistConfig.loadOrCreate();
                        if (blacklist.getSpecies().contains(id)) {
                            sp.displayClientMessage(ColorTranslator.withPrefix("§cThat species is blacklisted and cannot be used in quests."), false);
                            event.setCanceled(true);
                            return;
                        }
                        s.draft.capture.species = id;
                    }
                    s.clearChatWait();
                    s.stage = PlayerWizardStage.CAPTURE_SETUP;
                }
                case "cap_amount" -> {
                    // Non-numeric input falls back to 1, and values are held to 1..1000, so "0"
                    // stores 1.
                    s.draft.capture.count = clampInt(parseIntOr(msg, 1), 1, 1000);
                    s.clearChatWait();
                    s.stage = PlayerWizardStage.CAPTURE_SETUP;
                }
                case "cap_form" -> {
                    // "none" or an empty message clears the form restriction; any other text is
                    // stored lowercased.
                    s.draft.capture.form = (msg.equalsIgnoreCase("none") || msg.isBlank()) ? null : msg.toLowerCase();
                    s.clearChatWait();
                    s.stage = PlayerWizardStage.CAPTURE_SETUP;
                }
                case "cap_palette" -> {
                    s.draft.capture.palette = (msg.isBlank()) ? null : msg.toLowerCase();
                    s.clearChatWait();
                    s.stage = PlayerWizardStage.CAPTURE_SETUP;
                }
                case "cap_lvl_min" -> {
                    // Unparsable input defaults to 1 for the minimum and to 100 for the maximum
                    // below; each bound is clamped to 1..100 on its own.
                    s.draft.capture.levelMin = clampInt(parseIntOr(msg, 1), 1, 100);
                    s.clearChatWait();
                    s.stage = PlayerWizardStage.CAPTURE_SETUP;
                }
                case "cap_lvl_max" -> {
                    s.draft.capture.levelMax = clampInt(parseIntOr(msg, 100), 1, 100);
                    s.clearChatWait();
                    s.stage = PlayerWizardStage.CAPTURE_SETUP;
                }
                case "cap_iv_min" -> {
                    // Takes comma-separated values in hp,atk,def,spa,spd,spe order. "31,x,20" sets
                    // hp=31, leaves atk unchanged and sets def=20.
                    setSix(s.draft.capture.ivMin, msg, 0, 31);
                    s.clearChatWait();
                    s.stage = PlayerWizardStage.CAPTURE_SETUP;
                }
                case "cap_ev_min" -> {
                    // Uses the same comma format as the IVs, with each value clamped to 0..252.
                    setSix(s.draft.capture.evMin, msg, 0, 252);
                    s.clearChatWait();
                    s.stage = PlayerWizardStage.CAPTURE_SETUP;
                }
                case "reward_money" -> {
                    String raw = msg.trim();
                    if (raw.equalsIgnoreCase("cancel")) {
                        s.clearChatWait();
                        s.stage = PlayerWizardStage.REWARD_MODE_SELECT;
                        PlayerWizardMenu.openCurrent(s);
                        event.setCanceled(true);
                        return;
                    }
                    long amount;
                    try {
                        // Negative amounts become 0 and fall into the clearing branch below.
                        amount = Math.max(0L, Long.parseLong(raw));
                    } catch (NumberFormatException nfe) {
                        sp.displayClientMessage(ColorTranslator.withPrefix("§cInvalid number. Try again, or type 'cancel'."), false);
                        event.setCanceled(true);
                        return;
                    }
                    // Zero resets both the draft's money reward and the escrow draft's planned
                    // currency, so the two stay in step.
                    if (amount <= 0L) {
                        s.draft.rewardMoney = 0L;
                        if (s.draft.escrowDraft != null) s.draft.escrowDraft.plannedCurrency = 0L;
                        sp.displayClientMessage(ColorTranslator.withPrefix("§7Money reward cleared."), false);
                        s.clearChatWait();
                        s.stage = PlayerWizardStage.REWARD_MODE_SELECT;
                        PlayerWizardMenu.openCurrent(s);
                        event.setCanceled(true);
                        return;
                    }
                    // On insufficient funds the wait stays active and the balance is shown, so the
                    // player can type a smaller amount.
                    if (!EconomyCompat.canAfford(sp, amount)) {
                        long bal = EconomyCompat.getMoney(sp);
                        sp.displayClientMessage(ColorTranslator.withPrefix("§cNot enough funds. You have §f" + EconomyCompat.format(bal) + "§c."), false);
                        event.setCanceled(true);
                        return;
                    }
                    s.draft.rewardMoney = amount;
                    if (s.draft.escrowDraft != null) s.draft.escrowDraft.plannedCurrency = amount;
                    sp.displayClientMessage(ColorTranslator.withPrefix("§aMoney reward set to §f" + amount), false);
                    s.clearChatWait();
                    s.stage = PlayerWizardStage.REWARD_MODE_SELECT;
                    PlayerWizardMenu.openCurrent(s);
                    event.setCanceled(true);
                }
                default -> { }
            }
        } catch (Exception ex) {
            TrainerQuests.getLogger().error("Player chat parse failed", ex);
            sp.displayClientMessage(ColorTranslator.withPrefix("§cInvalid input. Try again or type 'cancel'."), false);
            event.setCanceled(true);
            return;
        }

        // Cancelling keeps typed wizard input out of public chat. The menu reopens only once the
        // wait has been cleared; an unknown key in the default branch leaves the player still
        // waiting, with no menu shown.
        event.setCanceled(true);
        if (!s.awaitingChat() && reopen) PlayerWizardMenu.openCurrent(s);
    }

    /**
     * These helpers return the default on any exception, including null input; the clamps return
     * min when v is below it and max when v is above it.
     */
    private static int parseIntOr(String s, int def){ try { return Integer.parseInt(s); } catch(Exception e){ return def; } }
    private static long parseLongOr(String s, long def){ try { return Long.parseLong(s); } catch(Exception e){ return def; } }
    private static int clampInt(int v, int min, int max){ return Math.max(min, Math.min(max, v)); }
    private static long clampLong(long v, long min, long max){ return Math.max(min, Math.min(max, v)); }

    /**
     * Splits on commas and maps each position to hp, atk, def, spa, spd and spe in turn. Parts
     * after the sixth are ignored, and an entry that fails to parse leaves that stat's current
     * value. With max 31, "40, 5" stores hp=31 and atk=5, because each part is trimmed first.
     */
    private static void setSix(Map<String,Integer> map, String csv, int min, int max) {
        String[] parts = csv.split(",");
        String[] keys = new String[]{"hp","atk","def","spa","spd","spe"};
        for (int i=0;i<Math.min(6, parts.length);i++){
            try { int val = clampInt(Integer.parseInt(parts[i].trim()), min, max); map.put(keys[i], val); } catch(Exception ignored){}
        }
    }
}
