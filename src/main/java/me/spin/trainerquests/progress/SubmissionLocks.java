/*
 * Hands out one lock object per quest UUID, created on first request and kept, so callers can
 * synchronize per quest.
 */
package me.spin.trainerquests.progress;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class SubmissionLocks {

    private static final ConcurrentHashMap<UUID, Object> LOCKS = new ConcurrentHashMap<>();

    private SubmissionLocks() {}

    public static Object forQuest(UUID questId) {
        return LOCKS.computeIfAbsent(questId, k -> new Object());
    }
}
