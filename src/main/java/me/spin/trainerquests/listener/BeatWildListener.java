/*
 * Counts wild Pokémon that a player defeats toward posted DEFEAT_POKEMON battle quests. Each win
 * becomes a lowercase species name. That name is matched against each quest's any-species flag or
 * species list and recorded per player, quest and species in PlayerQuestProgressStore, with one
 * info log line per advanced quest. Two private helpers log the active quest filters and a
 * player's stored battle progress at debug level.
 */
package me.spin.trainerquests.listener;

import com.pixelmonmod.pixelmon.api.events.BeatWildPixelmonEvent;
import com.pixelmonmod.pixelmon.battles.controller.participants.PixelmonWrapper;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import me.spin.trainerquests.TrainerQuests;
import me.spin.trainerquests.model.BattleRequirement;
import me.spin.trainerquests.model.Quest;
import me.spin.trainerquests.progress.PlayerQuestProgressStore;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;

/**
 * Listens for fainted wild Pokémon and increments battle progress
 * for any active DEFEAT_POKEMON quests that count this species.
 */
public final class BeatWildListener {

    private static final boolean DEBUG = false;

    @SubscribeEvent
    public void onBeatWild(BeatWildPixelmonEvent event) {
        final ServerPlayer player = event.player;
        if (player == null) return;

        final UUID playerId = player.getUUID();
        final PixelmonWrapper faintedWrapper = event.wpp.getFaintedPokemon();
        if (faintedWrapper == null) return;

        // Stable species key (e.g., "pikachu")
        final String speciesId;
        try {
            // Locale.ROOT keeps the lowercasing independent of the server's default locale, so the
            // key compares equal to lowercase entries in speciesAnyOf.
            speciesId = faintedWrapper.getSpecies().getName().toLowerCase(Locale.ROOT);
        } catch (Throwable t) {
            // Any failure while reading the species, errors included, is logged with the player's
            // name and ends this event, so no quest is advanced.
            TrainerQuests.getLogger().warn("[TQ] BeatWild: failed to read species for {}",
                    player.getGameProfile().getName(), t);
            return;
        }

        // Pull active DEFEAT_POKEMON quests from the AdminRepo
        final List<Quest> quests = TrainerQuests.getAdminRepo().list(
                (Quest q) -> q.status == Quest.Status.POSTED
                        && q.type == Quest.Type.BATTLE
                        && q.battle != null
                        && q.battle.kind == BattleRequirement.Kind.DEFEAT_POKEMON
        , Integer.MAX_VALUE, 0);

        if (quests.isEmpty()) return;

        boolean matchedAny = false;
        for (Quest quest : quests) {
            // anySpecies matches every defeat; otherwise the species must be in speciesAnyOf, and
            // a null list matches nothing. contains is case-sensitive, so an entry "Pikachu" would
            // not match the key "pikachu".
            final boolean matches =
                    quest.battle.anySpecies ||
                            (quest.battle.speciesAnyOf != null && quest.battle.speciesAnyOf.contains(speciesId));
            if (!matches) continue;

            matchedAny = true;
            // The store returns the updated count, which the log line shows against the goal; a
            // goal count of 0 is shown as 1.
            final int newCount = PlayerQuestProgressStore.incrementBattleProgress(playerId, quest.id, speciesId);

            TrainerQuests.getLogger().info("[TrainerQuests] {} progressed quest {} by defeating {} ({} / {})",
                    player.getGameProfile().getName(), quest.id, speciesId, newCount, Math.max(1, quest.battle.count));
        }
    }

    @SuppressWarnings("unused")
    private static void debugActiveBattleQuests(UUID playerId, List<Quest> quests) {
        for (Quest quest : quests) {
            if (quest.type != Quest.Type.BATTLE || quest.battle == null) continue;
            if (quest.battle.kind != BattleRequirement.Kind.DEFEAT_POKEMON) continue;

            // The filter reads "any-species" when the flag is set, "(none)" for a null or empty
            // list, and otherwise the list joined by commas, e.g. "pikachu,eevee".
            final String filter = quest.battle.anySpecies
                    ? "any-species"
                    : (quest.battle.speciesAnyOf == null || quest.battle.speciesAnyOf.isEmpty()
                    ? "(none)"
                    : String.join(",", quest.battle.speciesAnyOf));

            TrainerQuests.getLogger().debug("[TQ] BattleQuest id={} need={} filter={}",
                    quest.id,
                    Math.max(1, quest.battle.count),
                    filter);
        }
    }

    @SuppressWarnings("unused")
    private static void debugDumpProgress(UUID playerId) {
        // Prints the battleProgress map as key=count pairs separated by two spaces, trimmed at the
        // end. A missing record or an empty map prints (empty).
        PlayerQuestProgressStore.Data data = PlayerQuestProgressStore.get(playerId);

        if (data == null || data.battleProgress == null || data.battleProgress.isEmpty()) {
            TrainerQuests.getLogger().debug("[TQ] ProgressDump {}: (empty)", playerId);
            return;
        }

        StringBuilder sb = new StringBuilder();
        data.battleProgress.forEach((qid, count) -> sb.append(qid).append("=").append(count).append("  "));
        TrainerQuests.getLogger().debug("[TQ] ProgressDump {}: {}", playerId, sb.toString().trim());
    }
}
