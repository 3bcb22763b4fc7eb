/*
 * Checks the rules for posting player quests in two ways. It calls PlayerQuestDraft.toQuest
 * directly with fixed times and hour limits, and it runs scripted wizard sessions on a host. The
 * host tests assert the refusal messages, and also check that the balance and the quests file stay
 * unchanged when a post is refused. Two tests reuse the seeding helpers of PlayerQuestJobsTest and
 * AdminEscrowJobsTest, writing files between closing a fresh host and starting the next.
 */
package me.spin.trainerquests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import me.spin.trainerquests.model.Quest;
import me.spin.trainerquests.player.PlayerQuestDraft;

import org.junit.jupiter.api.Test;

/** The rules player-quest posting rests on: duration, cost, blacklist and the rank's quest limit. */
class PlayerQuestRulesTest {

    /**
     * One hour in milliseconds, for comparing expiry times.
     */
    static final long HOUR = 3_600_000L;

    /** PlayerQuestDraft.toQuest: 0 hours takes the default, longer than the max is cut to it; constraints clamped. */
    @Test
    void draftBecomesQuestWithDefaultOrCappedDuration() {
        UUID poster = UUID.randomUUID();
        PlayerQuestDraft draft = new PlayerQuestDraft();
        // The last two arguments act as default and maximum hours: an untouched draft expires at
        // 1000 + 24 hours, and its count defaults to 1.
        Quest q = draft.toQuest(poster, 1_000L, 24, 168);
        assertEquals(1_000L + 24 * HOUR, q.expiresAtEpochMs);
        assertEquals(Quest.Status.POSTED, q.status);
        assertEquals(poster, q.posterUuid);
        assertEquals(1, q.constraints.count);

        // Out-of-range values are clamped: 500 hours is cut to the 168 maximum and count 80 to 50,
        // while levelMin 120 and levelMax 5 come out as 5 and 100.
        draft.durationHours = 500;
        draft.capture.count = 80;
        draft.capture.levelMin = 120;
        draft.capture.levelMax = 5;
        q = draft.toQuest(poster, 0L, 24, 168);
        // A start time of 0 makes the expiry equal the duration: 168 * 3,600,000 = 604,800,000.
        assertEquals(168 * HOUR, q.expiresAtEpochMs);
        assertEquals(50, q.constraints.count);
        assertEquals(5, q.constraints.levelMin);
        assertEquals(100, q.constraints.levelMax);

        // 48 lies between the default and the maximum, so it is kept as given.
        draft.durationHours = 48;
        assertEquals(48 * HOUR, draft.toQuest(poster, 0L, 24, 168).expiresAtEpochMs);
    }

    /** The reward alone must be in the bank to plan it; posting needs reward + fee (50); nothing is taken on refusal. */
    @Test
    void postingNeedsRewardPlusFee() {
        try (TestHost host = TestHost.fresh()) {
            // Steve has 100. The reward answer 150 is refused for lack of funds and then 80 is
            // accepted, so posting needs 80 + 50 = 130.
            String out = host.run("join Steve", "op Steve", "Steve money 100", "Steve /tq create", "Steve click 13",
                    "Steve say eevee", "wait 250", "Steve click 40", "wait 250", "Steve click 12", "Steve say 150",
                    "Steve say 80", "wait 250", "Steve click 32", "Steve say 5", "wait 250", "Steve click 40", "wait 250",
                    "Steve click 20", "Steve bal");
            assertTrue(out.contains("Not enough funds. You have §f100"), out);
            assertTrue(out.contains("You cannot afford to post this quest."), out);
            assertTrue(out.contains("Steve's balance: 100"), out);
            assertFalse(TestHost.read("config/trainerquests/player_quests.json").contains("posterUuid"));

            // Adding 30 brings the balance to exactly 130, which posting takes in full, leaving 0.
            out = host.run("Steve money 30", "wait 250", "Steve click 45", "wait 250", "Steve click 40", "wait 250",
                    "Steve click 20", "Steve bal");
            assertTrue(out.contains("Player quest created: Player Quest (Cost: 130$)"), out);
            assertTrue(out.contains("Steve's balance: 0"), out);
        }
    }

    /** Issue 16: a Pokémon-only reward whose Pokémon left the party before posting (given to a Guild quest) posts nothing; the fee comes back. */
    @Test
    void pokemonRewardThatLeftThePartyPostsNothing() {
        TestHost.fresh().close();
        // Seeds a Guild quest that wants an Eevee, so Steve can give away the Eevee he planned as
        // his reward before posting.
        TestHost.write("config/trainerquests/admin_quests.json", "{" + AdminEscrowJobsTest.quest(AdminEscrowJobsTest.EEVEE,
                "Eevee Wanted", "eevee", 1, AdminEscrowJobsTest.day()) + "}");
        try (TestHost host = TestHost.start()) {
            // Steve plans a party Pokémon as the only reward, submits his Eevee to the Guild
            // quest, then returns to the wizard and tries to post; nothing is saved, and the
            // balance shows no fee kept.
            String out = host.run("join Steve", "op Steve", "Steve money 500", "Steve pokegive pikachu", "Steve pokegive eevee",
                    "Steve /tq create", "Steve click 13", "Steve say bulbasaur", "wait 250", "Steve click 40", "wait 250",
                    "Steve click 14", "wait 250", "Steve click 11", "wait 250", "Steve click 30",
                    "Steve /tq", "wait 250", "Steve click 20", "wait 250", "Steve click 10", "wait 250", "Steve click 31", "Steve close",
                    "Steve say Lost", "wait 250", "Steve click 32", "Steve say 5", "wait 250", "Steve click 40", "wait 250",
                    "Steve click 20", "Steve bal");
            assertTrue(out.contains("✓ Submitted Eevee"), out);
            assertTrue(out.contains("✖ You must set at least one reward (money or Pokémon)."), out);
            assertTrue(out.contains("Steve's balance: 600"), out);
            assertFalse(TestHost.read("config/trainerquests/player_quests.json").contains("posterUuid"));
        }
    }

    /** A blacklisted species is refused whatever its case; blacklist.yml is read again at each answer. */
    @Test
    void blacklistedSpeciesIsRefused() {
        try (TestHost host = TestHost.fresh()) {
            // Rayquaza is refused even though this test has written no blacklist file yet.
            String out = host.run("join Steve", "op Steve", "Steve /tq create", "Steve click 13", "Steve say Rayquaza");
            assertTrue(out.contains("That species is blacklisted and cannot be used in quests."), out);
            // Rewrites the blacklist in mid-session; pikachu is then refused and rayquaza accepted
            // as the species.
            TestHost.write("config/trainerquests/blacklist.yml", "species: [pikachu]\n");
            out = host.run("Steve say pikachu", "Steve say rayquaza", "Steve screen");
            assertTrue(out.contains("That species is blacklisted"), out);
            assertTrue(out.contains("Species: §frayquaza"), out);
        }
    }

    /** The rank's max_quests (Copper: 2) refuses a third active quest before anything is taken. */
    @Test
    void rankQuestLimitRefusesAnotherPost() {
        TestHost.fresh().close();
        // Two POSTED quests by Steve fill the Copper limit of 2 before the host starts.
        PlayerQuestJobsTest.seed(PlayerQuestJobsTest.quest(PlayerQuestJobsTest.id(1), "Steve", "A", "pikachu", 1, 10, false, 0),
                PlayerQuestJobsTest.quest(PlayerQuestJobsTest.id(2), "Steve", "B", "pikachu", 1, 10, false, 0));
        try (TestHost host = TestHost.start()) {
            String out = host.run("join Steve", "op Steve", "Steve money 500", "Steve /tq create", "Steve click 13",
                    "Steve say eevee", "wait 250", "Steve click 40", "wait 250", "Steve click 12", "Steve say 100",
                    "wait 250", "Steve click 32", "Steve say 5", "wait 250", "Steve click 40", "wait 250", "Steve click 20",
                    "Steve bal");
            assertTrue(out.contains("You’ve reached your max of 2 active quests for your rank"), out);
            // The unchanged balance of 500 shows the refusal came before any charge.
            assertTrue(out.contains("Steve's balance: 500"), out);
        }
    }
}
