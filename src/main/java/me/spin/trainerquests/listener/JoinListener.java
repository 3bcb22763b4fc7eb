package me.spin.trainerquests.listener;

import java.util.List;
import java.util.UUID;

import me.spin.trainerquests.progress.NotificationStore;
import me.spin.trainerquests.rank.PlayerRankStore;
import me.spin.trainerquests.rank.Rank;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Player login listener that:
 * 1) Ensures player is assigned the default rank
 * 2) Notifies about returned Pokémon notifications
 */
public final class JoinListener {

    /**
     * Instance method with no class annotation; an instance must be registered on the bus.
     */
    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent evt) {
        if (!(evt.getEntity() instanceof ServerPlayer sp)) return;

        UUID playerId = sp.getUUID();

        // Ensure default rank (does nothing if already assigned)
        // Capture the rank beforehand to tell whether it was just assigned
        Rank beforeRank = PlayerRankStore.getRank(playerId);
        // Read before ensureDefaultRank, because afterwards every player would look already
        // ranked.
        boolean wasMigratedOrNew = (beforeRank == null);

        PlayerRankStore.ensureDefaultRank(playerId);

        Rank afterRank = PlayerRankStore.getRank(playerId);
        // If player was just assigned their starting rank, notify them
        if (wasMigratedOrNew) {
            // The message is only sent if a rank exists after the assignment attempt.
            if (afterRank != null) {
                sp.displayClientMessage(
                        Component.literal("\u00a7a\u2713 You have been assigned the default rank: \u00a7f" + afterRank.name),
                        false
                );
            }
        }

        // Check for quest notifications
        List<NotificationStore.Entry> unread = NotificationStore.get().getUnread(playerId);
        if (unread.isEmpty()) return;

        sp.displayClientMessage(
                Component.literal("\u00a76TrainerQuests \u00a77\u2014 You have returned Pok\u00e9mon from a quest!"),
                false
        );

        // Clicking makes the player run "/tq ack".
        MutableComponent click = Component.literal("\u00a7e[Click to acknowledge]")
                .setStyle(Style.EMPTY.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/tq ack")));
        sp.displayClientMessage(click, false);

        // Sums the Pokémon across entries: entries of 2 and 3 print "5 across 2 quest(s)". Nothing
        // here marks the entries read.
        int total = unread.stream().mapToInt(e -> e.pokemonCount).sum();
        sp.displayClientMessage(
                Component.literal("\u00a77Returned Pok\u00e9mon total: \u00a7f" + total + " \u00a77across \u00a7f" + unread.size() + " \u00a77quest(s)."),
                false
        );
    }
}
