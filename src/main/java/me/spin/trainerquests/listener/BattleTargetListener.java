/*
 * Turns a player killed by another player into progress on posted DEFEAT_PLAYER battle quests.
 * Each matching quest, open to any victim or naming this victim's UUID, gets one more win for the
 * killer in PlayerQuestProgressStore. Reaching the required wins raises and saves the quest's
 * submission count, pays the reward, records the completion and clears that win count. One kill
 * can advance several quests in the same loop.
 */
package me.spin.trainerquests.listener;

import java.util.List;
import java.util.UUID;

import me.spin.trainerquests.TrainerQuests;
import me.spin.trainerquests.gui.PartySubmitMenu;
import me.spin.trainerquests.model.BattleRequirement;
import me.spin.trainerquests.model.Quest;
import me.spin.trainerquests.progress.PlayerQuestProgressStore;
import me.spin.trainerquests.util.ColorTranslator;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/** Awards progress when a DEFEAT_PLAYER quest target is killed by another player. */
@EventBusSubscriber(modid = "trainerquests")
public final class BattleTargetListener {

    @SubscribeEvent
    public static void onPlayerDefeated(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer defeated)) return;

        DamageSource src = event.getSource();
        // Deaths with no responsible entity, or one that is not a server player (a mob, a fall),
        // are ignored.
        if (!(src.getEntity() instanceof ServerPlayer killer)) return;

        // Find quests targeting this defeated player
        List<Quest> quests = TrainerQuests.getAdminRepo().list(
                q -> q != null
                        && q.type == Quest.Type.BATTLE
                        && q.status == Quest.Status.POSTED
        , Integer.MAX_VALUE, 0);

        for (Quest q : quests) {
            if (q.battle == null) continue;
            if (q.battle.kind != BattleRequirement.Kind.DEFEAT_PLAYER) continue;
            // A quest open to any player counts every kill; otherwise only the named target's.
            if (!q.battle.anyPlayer) {
                UUID target = q.battle.targetPlayerUuid;
                // A targeted quest with no stored UUID can never match, so it is skipped rather
                // than treated as open to anyone.
                if (target == null) continue;

                if (!defeated.getUUID().equals(target)) continue;
            }

            // Count progress only for this quest
            int have = PlayerQuestProgressStore.getPlayerBattleProgress(killer.getUUID(), q.id);
            // Required wins never drop below one: a playerWinCount of 0 or -3 gives need = 1.
            int need = Math.max(1, q.battle.playerWinCount);
            // Progress already at or above the goal is not raised further or announced again.
            if (have >= need) continue;

            int now = PlayerQuestProgressStore.incrementPlayerBattleProgress(killer.getUUID(), q.id);
            killer.displayClientMessage(
                    ColorTranslator.withPrefix("&#43C6AC:#F8FFAE✔ You defeated quest target &#F0C27B:#4B1248" +
                            defeated.getName().getString() + " &#22C1C3:#FDBB2D(" + now + "/" + need + ")"),
                    false
            );

            // Completion runs on the kill that makes now reach need, e.g. the third kill when need
            // is 3. The quest is saved and flushed before the reward is handed out.
            if (now >= need) {
                // Mark a completed submission count and pay out
                q.counters.submissions += 1;
                TrainerQuests.getAdminRepo().save(q);
                TrainerQuests.getAdminRepo().flush();

                PartySubmitMenu.giveQuestReward(killer, q);
                PlayerQuestProgressStore.recordCompletion(killer.getUUID(), q);
                PlayerQuestProgressStore.clearPlayerBattleProgress(killer.getUUID(), q.id);

                killer.displayClientMessage(
                        ColorTranslator.withPrefix("&#8E2DE2:#4A00E0Quest Completed! &#F7971E:#FFD200" + q.name),
                        false
                );
            }
        }
    }
}
