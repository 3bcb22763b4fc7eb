/*
 * Holds one player's wizard state: the player, the current stage, the quest draft and the key of
 * the chat prompt being waited for; a non-null key makes onChat treat the next message as input.
 */
package me.spin.trainerquests.player;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class PlayerWizardSession {
    public final ServerPlayer player;
    public final UUID playerId;

    public PlayerWizardStage stage = PlayerWizardStage.CAPTURE_SPECIES_INPUT;
    public final PlayerQuestDraft draft = new PlayerQuestDraft();

    private String pendingChatKey = null;

    public PlayerWizardSession(ServerPlayer serverPlayer) {
        this.player = serverPlayer;
        this.playerId = serverPlayer.getUUID();
    }

    public void expectChat(String key) { this.pendingChatKey = key; }

    public void clearChatWait() { this.pendingChatKey = null; }
    public boolean awaitingChat() { return pendingChatKey != null; }
    public String waitingForChatKey() { return pendingChatKey; }
}
