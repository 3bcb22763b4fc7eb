/*
 * Represents one quest record: its poster, objective type, the matching constraint, item or battle
 * requirement, rewards, escrow, access limits, behaviour flags and usage counters. newPosted fills
 * only identity, type, status and timestamps, and every other field keeps its declared default.
 * isExpired folds status and deadline into one check, so callers need not compare times
 * themselves.
 */
package me.spin.trainerquests.model;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class Quest {
    public enum Type { POKEMON, ITEM, BATTLE, BREED, EGG, FISH, MISC }
    public enum Status { DRAFT, POSTED, CLOSED, EXPIRED }

    public UUID id;
    public UUID posterUuid;
    public Type type;
    public Status status;
    public String name = "Unnamed Quest";
    public int rewardXp = 0;
    public String description = "";
    public String rewardDescription = "";
    public long createdAtEpochMs;
    public long expiresAtEpochMs;
    public ConstraintSet constraints = new ConstraintSet();
    public ItemRequirement item;
    public BattleRequirement battle;
    public UUID targetPlayerUuid;
    public String targetPlayerName;
    public RewardBundle rewards = new RewardBundle();
    public EscrowState escrow = new EscrowState();
    public int maxClaimants = 0;
    public int minRankId = -1;
    public boolean repeatable = false;
    public boolean allowMultipleWinners = false;
    public List<String> regionWhitelist = new ArrayList<>();
    public List<String> worldWhitelist = new ArrayList<>();
    public Flags flags = new Flags();
    public Counters counters = new Counters();

    public static final class Flags {
        public boolean freshCaughtOnly = false;
        public boolean allowMinted = false;
        public boolean allowHyperTrained = false;
        public boolean allowTransferredOT = true;
        public boolean requireExactMoves = false;
        public boolean requireExactEVs = false;
        public boolean allowAlpha = true;
        public boolean allowGmax = true;
    }

    public static final class Counters {
        public int views;
        public int accepts;
        public int submissions;
        public int passes;
    }

    /**
     * Assigns a fresh random id and POSTED status; expiresMs is stored as given, so 0 or less
     * yields a quest that never expires by time.
     */
    public static Quest newPosted(UUID poster, Type type, long nowMs, long expiresMs) {
        Quest q = new Quest();
        q.id = UUID.randomUUID();
        q.posterUuid = poster;
        q.type = type;
        q.status = Status.POSTED;
        q.createdAtEpochMs = nowMs;
        q.expiresAtEpochMs = expiresMs;
        return q;
    }

    /**
     * A CLOSED or EXPIRED status counts as expired before any deadline check. A deadline of 0 or
     * less means none, and otherwise the wall clock is compared inclusively: with expiresAtEpochMs
     * at 1000, a current time of 1000 already counts as expired.
     */
    public boolean isExpired() {
        if (status == Status.EXPIRED || status == Status.CLOSED) return true;
        if (expiresAtEpochMs <= 0) return false;
        long now = System.currentTimeMillis();
        return now >= expiresAtEpochMs;
    }
}
