package me.spin.trainerquests.wizard;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Per-admin wizard state. It is created with stage TYPE_SELECT and no pending chat key.
 */
public final class AdminWizardSession {
	public final ServerPlayer player;
	public final UUID playerId;

	//used in the wizard screen paginator for the pokeballs
	public int pokeballPage = 0;

	// navigation stage of the GUI flow
	public WizardStage stage = WizardStage.TYPE_SELECT;

	// the quest draft the wizard is filling out
	public final AdminQuestDraft draft = new AdminQuestDraft();

	// what we're currently waiting to read from chat (e.g., "battle_species", "reward_currency")
	public String pendingChatKey = null;

	public AdminWizardSession(ServerPlayer player) {
		this.player = player;
		this.playerId = player.getUUID();
	}


	// Set what we are waiting for (e.g., "battle_species", "reward_currency", etc.)
	public void expectChat(String token) {
		this.pendingChatKey = token;
	}

	// Get what we are currently waiting for
	public String getPendingChatKey() {
		return pendingChatKey;
	}


	// Are we waiting for a typed chat input?
	public boolean isWaitingForChat() {
		return pendingChatKey != null && !pendingChatKey.isEmpty();
	}

	// Clear the waiting flag
	public void clearPendingChat() {
		this.pendingChatKey = null;
	}

	/**
	 * Aliases of the three methods above, with the same behavior.
	 */
	public boolean awaitingChat() { return isWaitingForChat(); }
	public String waitingForChatKey() { return getPendingChatKey(); }
	public void clearChatWait() { clearPendingChat(); }


}
