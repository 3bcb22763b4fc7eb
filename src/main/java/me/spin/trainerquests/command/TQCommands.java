/*
 * Adds /tq ack, which marks every notification of the calling player as read in NotificationStore
 * and then saves the store.
 */
package me.spin.trainerquests.command;

import com.mojang.brigadier.CommandDispatcher;

import me.spin.trainerquests.TrainerQuests;
import me.spin.trainerquests.progress.NotificationStore;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Adds /tq ack (mark all notifications as read for this player).
 */
public final class TQCommands {

    public static void register(CommandDispatcher<CommandSourceStack> disp) {
        disp.register(
                Commands.literal("tq")
                        .then(Commands.literal("ack")
                                .executes(ctx -> {
                                    CommandSourceStack src = ctx.getSource();
                                    // getPlayer returns null for non-player sources, which get
                                    // return 0 and no message.
                                    ServerPlayer sp = src.getPlayer();
                                    if (sp == null) return 0;
                                    NotificationStore.get().markAllRead(sp.getUUID());
                                    // onServerStopping does not save NotificationStore, so this
                                    // explicit save is what persists the read state.
                                    NotificationStore.get().save();
                                    sp.displayClientMessage(Component.literal("§a✓ Acknowledged TrainerQuests notifications."), false);
                                    return 1;
                                })
                        )
        );
        TrainerQuests.getLogger().info("[TrainerQuests] /tq ack registered");
    }
}
