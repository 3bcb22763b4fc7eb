/*
 * Contract for storing quests by UUID with filtered, paged listing and flush; listActiveForPlayer
 * is built on list alone.
 */
package me.spin.trainerquests.storage;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import me.spin.trainerquests.model.Quest;

public interface QuestRepository {
    void save(Quest quest);
    Optional<Quest> get(UUID id);
    List<Quest> list(Predicate<Quest> filter, int limit, int offset);
    void delete(UUID id);
    int size();
    void flush();

    default List<Quest> listActiveForPlayer(UUID playerId) {
        return list(q -> {
            if (q.isExpired()) return false;
            // A cap of zero or less means unlimited; a cap of 3 with 3 submissions excludes the
            // quest.
            if (q.maxClaimants > 0 && q.counters.submissions >= q.maxClaimants) return false;
            return true;
        }, Integer.MAX_VALUE, 0);
    }
}
