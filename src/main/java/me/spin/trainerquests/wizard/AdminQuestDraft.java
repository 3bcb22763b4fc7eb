/*
 * Collects an admin's choices for a new quest and, through toQuest, turns them into a posted Quest
 * with a capped expiry. Only the requirement object matching type is attached: the others are
 * nulled or replaced with an empty ConstraintSet, and the rewards are merged into the quest's own
 * bundle.
 */
package me.spin.trainerquests.wizard;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import me.spin.trainerquests.model.BattleRequirement;
import me.spin.trainerquests.model.ConstraintSet;
import me.spin.trainerquests.model.ItemRequirement;
import me.spin.trainerquests.model.ItemStackSpec;
import me.spin.trainerquests.model.Quest;
import me.spin.trainerquests.model.RewardBundle;

/** Admin quest draft; simple POJO that is turned into a Quest via toQuest. */
public final class AdminQuestDraft {
    public Quest.Type type = Quest.Type.POKEMON;
    public UUID targetPlayerUuid;
    public String targetPlayerName;
    public String name = "Unnamed Quest";

    /**
     * Any value of zero or below makes toQuest use the caller's default hours.
     */
    public long durationHours; // 0 => default

    public int rewardXp = 0;

    public String description = "";
    public final List<String> rewardDescLines = new ArrayList<>();

    public final ConstraintSet pokemon = new ConstraintSet();
    public final ItemRequirement item = new ItemRequirement();
    public final BattleRequirement battle = new BattleRequirement();

    public final RewardBundle rewards = new RewardBundle();
    public final List<ItemStackSpec> rewardItemsPending = new ArrayList<>();

    public int maxClaimants = 0;

    // minimum player rank id, -1 by default
    public int minRankId = -1;

    public boolean repeatable = false;

    /**
     * Example: durationHours 0, defaultHours 24 and maxHours 168 give 24 hours, so expiresMs is
     * nowMs + 86,400,000; a durationHours of 500 is cut to 168. The draft's requirement objects
     * are attached by reference, not copied.
     */
    public Quest toQuest(UUID poster, long nowMs, long defaultHours, long maxHours) {
        long hours = (durationHours > 0) ? durationHours : defaultHours;
        hours = Math.min(hours, maxHours);
        long expiresMs = nowMs + TimeUnit.HOURS.toMillis(hours);

        Quest q = Quest.newPosted(poster, type, nowMs, expiresMs);
        q.name = name;

        q.rewardXp = rewardXp;

        q.description = description == null ? "" : description;
        // An empty list yields an empty string.
        q.rewardDescription = String.join("\n", rewardDescLines);

        switch (type) {
            case POKEMON -> {
                q.constraints = pokemon;
                q.item = null; q.battle = null;
            }
            case ITEM -> {
                q.item = item; q.constraints = new ConstraintSet(); q.battle = null;
            }
            case BATTLE -> {
                q.battle = battle; q.item = null; q.constraints = new ConstraintSet();
                if (targetPlayerUuid != null) {
                    // q.battle is the draft's own battle object, so these writes also change the
                    // draft; with no target, the battle's existing settings stay as they are.
                    q.battle.targetPlayerUuid = targetPlayerUuid;
                    q.battle.targetPlayerName = targetPlayerName;
                    q.battle.anyPlayer = false;
                }
            }
            // Any other type keeps the requirement fields as Quest.newPosted left them.
            default -> {
            }
        }

        // Currency is copied as a value, while the lists are appended to the quest's existing
        // lists and share their elements.
        q.rewards.currency = rewards.currency;
        q.rewards.items.addAll(rewards.items);
        q.rewards.commands.addAll(rewards.commands);
        q.rewards.titles.addAll(rewards.titles);
        q.rewards.cosmetics.addAll(rewards.cosmetics);
        q.rewards.pokemon.addAll(rewards.pokemon);

        q.maxClaimants = maxClaimants;

        // rank gating (stored on quest)
        q.minRankId = minRankId;

        q.repeatable = repeatable;
        return q;
    }
}
