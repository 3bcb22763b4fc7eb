/*
 * Holds a player's editable quest settings and turns them into a posted POKEMON quest. toQuest
 * works out expiry from a capped duration, normalizes the capture constraints in place, clamps the
 * per-stat IV and EV minimums, and attaches that same ConstraintSet to the quest. Because the set
 * is shared by reference, later edits to the draft also change the returned quest.
 */
package me.spin.trainerquests.player;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import me.spin.trainerquests.model.ConstraintSet;
import me.spin.trainerquests.model.EscrowDraft;
import me.spin.trainerquests.model.Quest;

/** Player-side draft builder. */
public final class PlayerQuestDraft {
    public enum RewardMode { MONEY, POKEMON }

    public String name = "Player Quest";
    public String description = "";

    public final ConstraintSet capture = new ConstraintSet();

    /**
     * Zero or negative means toQuest falls back to its defaultHours argument.
     */
    public long durationHours = 0;

    public final EscrowDraft escrowDraft = new EscrowDraft();

    public int rewardXp = 0;

    public RewardMode rewardMode = RewardMode.MONEY;
    public long rewardMoney = 0;

    public int clampCountMax = 50;
    public int clampMinLevel = 1;
    public int clampMaxLevel = 100;
    public int clampIvMinPerStat = 31;
    public int clampEvMinPerStat = 252;

    public Quest toQuest(UUID poster, long nowMs, long defaultHours, long maxHours) {
        long hours = durationHours > 0 ? durationHours : defaultHours;
        // Example: durationHours 0, default 24 and max 12 gives 12 hours, so expiresMs is nowMs
        // plus 43,200,000.
        hours = Math.min(hours, maxHours);
        long expiresMs = nowMs + TimeUnit.HOURS.toMillis(hours);

        Quest q = Quest.newPosted(poster, Quest.Type.POKEMON, nowMs, expiresMs);
        q.name = name;
        q.description = description == null ? "" : description;

        // Normalize constraints in place
        if (capture.count <= 0) capture.count = 1;
        // Example: count 0 becomes 1, and count 80 becomes 50 with the default cap.
        if (capture.count > clampCountMax) capture.count = clampCountMax;

        if (capture.levelMin != null) capture.levelMin = Math.max(clampMinLevel, Math.min(clampMaxLevel, capture.levelMin));
        if (capture.levelMax != null) capture.levelMax = Math.max(clampMinLevel, Math.min(clampMaxLevel, capture.levelMax));
        // Swaps only after both bounds are clamped; for example, min 120 and max 5 become 100 and
        // 5, then swap to 5..100.
        if (capture.levelMin != null && capture.levelMax != null && capture.levelMin > capture.levelMax) {
            int t = capture.levelMin; capture.levelMin = capture.levelMax; capture.levelMax = t;
        }

        // Clamp IV/EV minimums per stat
        clampSix(capture.ivMin, 0, clampIvMinPerStat);
        clampSix(capture.evMin, 0, clampEvMinPerStat);

        // Not copied: the quest and this draft now share one ConstraintSet.
        q.constraints = capture;

        // Reward
        q.item = null;
        q.battle = null;
        q.rewardXp = Math.max(0, rewardXp);
        q.flags.allowTransferredOT = true;

        return q;
    }

    private static void clampSix(Map<String,Integer> map, int lo, int hi) {
        if (map == null) return;
        // Only these six keys are clamped; other keys are left untouched, and absent keys stay
        // absent.
        for (String k : new String[]{"hp","atk","def","spa","spd","spe"}) {
            Integer v = map.get(k);
            if (v != null) map.put(k, Math.max(lo, Math.min(hi, v)));
        }
    }
}
