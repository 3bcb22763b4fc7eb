package me.spin.trainerquests;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** J2-J5, J22, J28-J31, driven through the stand-in console as a player would. */
class CommandJobsTest {

    static void assertHas(String out, String... parts) {
        for (String p : parts) assertTrue(out.contains(p), "missing <" + p + "> in:\n" + out);
    }

    /** J2 (issue 16): /tq opens the main menu for an op; 20 Guild Quests, 24 Quest Board, 49 Close; a non-op is refused. */
    @Test
    void mainMenuOpensBothBoardsAndCloses() {
        try (TestHost host = TestHost.fresh()) {
            assertHas(host.run("join Alex", "Alex /tq", "Alex screen"), "[to Alex] Unknown or incomplete command", "Alex has no menu open");
            String menu = host.run("join Steve", "op Steve", "Steve /tq", "Steve screen");
            assertHas(menu, "title: Main Menu", "20: minecraft:nether_star x1 \"§b§lGuild Quests\"",
                    "24: minecraft:book x1 \"§a§lQuest Board\"", "49: minecraft:barrier x1 \"§cClose\"");
            assertHas(host.run("wait 250", "Steve click 20", "Steve screen"), "title: Guild Quests");
            assertHas(host.run("Steve /tq", "wait 250", "Steve click 24", "Steve screen"), "title: Player Quests", "My Quests");
            assertHas(host.run("Steve /tq", "wait 250", "Steve click 49", "Steve screen"), "Steve has no menu open");
        }
    }

    /** J3: /tq rank shows rank, XP towards the next rank with its bar, and max quests; op only. */
    @Test
    void rankShowsProgressTowardsNextRank() {
        try (TestHost host = TestHost.fresh()) {
            TestHost.write("config/trainerquests/player_ranks/" + TestHost.uuid("Steve") + ".json",
                    "{\"uuid\":\"" + TestHost.uuid("Steve") + "\",\"xp\":150,\"rankId\":1}");
            String out = host.run("join Steve", "join Alex", "op Steve", "Steve /tq rank", "Alex /tq rank");
            assertHas(out, "Your Quest Rank", "◆ Current Rank: Iron", "◆ XP: 50/200 towards Silver",
                    "§7[§b█§b█§b█§b█§b█§8█", "◆ Max Quests: 3", "[to Alex] Unknown or incomplete command");
            assertFalse(out.contains("[to Alex] [TrainerQuests] ⚔"), out);
        }
    }

    /** Writes, before a boot, two unread notices and one read notice for Steve, as the mod stores them. */
    static TestHost bootWithNotices() {
        TestHost.fresh().close();
        TestHost.write("world/trainerquests/notifications.json", "{\"" + TestHost.uuid("Steve") + "\": ["
                + "{\"questId\":\"" + UUID.randomUUID() + "\",\"questName\":\"Bring Pikachu\",\"pokemonCount\":2,\"ts\":1,\"unread\":true},"
                + "{\"questId\":\"" + UUID.randomUUID() + "\",\"questName\":\"Eevee hunt\",\"pokemonCount\":3,\"ts\":2,\"unread\":true},"
                + "{\"questId\":\"" + UUID.randomUUID() + "\",\"questName\":\"Old\",\"pokemonCount\":9,\"ts\":3,\"unread\":false}]}");
        return TestHost.start();
    }

    /** J4: login assigns the default rank and lists unread returned-Pokémon notices with a click to /tq ack. */
    @Test
    void loginAssignsDefaultRankAndListsUnreadNotices() {
        try (TestHost host = bootWithNotices()) {
            String out = host.run("join Steve");
            assertHas(out, "You have returned Pokémon from a quest!", "[Click to acknowledge] {/tq ack}",
                    "Returned Pokémon total: §f5 §7across §f2 §7quest(s).");
            assertHas(TestHost.read("config/trainerquests/player_ranks/" + TestHost.uuid("Steve") + ".json"), "\"rankId\": 0");
            assertFalse(host.run("join Alex").contains("returned Pokémon"));
        }
    }

    /** J5 (issue 6): /tq ack answers "Acknowledged" and the notice is not shown at the next join, after a restart too. */
    @Test
    void ackMarksNoticesReadForNextJoin() {
        try (TestHost host = bootWithNotices()) {
            assertHas(host.run("join Steve", "op Steve", "Steve /tq ack"), "✓ Acknowledged TrainerQuests notifications.");
            assertFalse(host.run("leave Steve", "join Steve").contains("returned Pokémon"));
        }
        assertFalse(TestHost.read("world/trainerquests/notifications.json").contains("\"unread\": true"));
        try (TestHost host = TestHost.start()) {
            assertFalse(host.run("join Steve").contains("returned Pokémon"));
        }
    }

    /** J22 (issue 16): addxp, removexp, setxp, setrank change the stored XP and rank, from an op or the console; bad arguments and an op below level 4 are refused. */
    @Test
    void adminChangesRankXp() {
        try (TestHost host = TestHost.fresh()) {
            String file = "config/trainerquests/player_ranks/" + TestHost.uuid("Alex") + ".json";
            String out = host.run("join Steve", "join Alex", "op Steve", "Steve /tq admin addxp Alex 150",
                    "Steve /tq admin addxp Alex 0", "Steve /tq admin removexp Alex 30");
            assertHas(out, "✓ Added 150 XP to Alex", "Integer must not be less than 1, found 0", "✖ Removed 30 XP from Alex");
            assertHas(TestHost.read(file), "\"xp\": 120", "\"rankId\": 1");
            assertHas(host.run("Steve /tq admin setxp Alex 320"), "⚡ Set XP of Alex to 320");
            assertHas(TestHost.read(file), "\"xp\": 320", "\"rankId\": 2");
            assertHas(host.run("Steve /tq admin setrank Alex 3", "Steve /tq admin setrank Alex 99"),
                    "◆ Set rank of Alex to Gold", "✖ No rank found with id 99");
            assertHas(TestHost.read(file), "\"xp\": 700", "\"rankId\": 3");
            assertHas(host.run("Alex /tq admin addxp Alex 5", "op Alex 3", "Alex /tq admin addxp Alex 5"),
                    "[to Alex] Unknown or incomplete command");
            assertHas(TestHost.read(file), "\"xp\": 700");
            assertHas(host.run("/tq admin addxp Alex 5"), "✓ Added 5 XP to Alex");
            assertHas(TestHost.read(file), "\"xp\": 705");
        }
    }

    /** J28: /tq admin reload takes a changed ranks.yml into use. */
    @Test
    void adminReloadReadsChangedRanks() {
        try (TestHost host = TestHost.fresh()) {
            assertHas(host.run("join Steve", "op Steve", "Steve /tq admin addxp Steve 60", "Steve /tq rank"),
                    "◆ Current Rank: Copper", "◆ XP: 60/100 towards Iron");
            TestHost.write("config/trainerquests/ranks.yml", "ranks:\n"
                    + "  - {id: 0, name: Novice, xp_required: 0, max_quests: 1}\n"
                    + "  - {id: 1, name: Scout, xp_required: 50, max_quests: 4}\n");
            assertHas(host.run("Steve /tq admin reload", "Steve /tq rank"), "✓ Reloaded ranks.yml",
                    "◆ Current Rank: Scout", "◆ XP: 60 (Max Rank Achieved)", "◆ Max Quests: 4");
        }
    }

    /** J29: /tq blacklist add, remove and reload edit blacklist.yml; unknown and absent species are refused. */
    @Test
    void blacklistAddRemoveReload() throws Exception {
        try (TestHost host = TestHost.fresh()) {
            String out = host.run("join Steve", "op Steve", "Steve /tq blacklist add pikachu", "Steve /tq blacklist add Eevee",
                    "Steve /tq blacklist add pikachu", "Steve /tq blacklist add notamon",
                    "Steve /tq blacklist remove charizard", "Steve /tq blacklist remove mew");
            assertHas(out, "Added pikachu to blacklist.", "Added eevee to blacklist.", "pikachu is already blacklisted.",
                    "Invalid species: §fnotamon", "Removed charizard from blacklist.", "mew is not in the blacklist.");
            assertHas(TestHost.read("config/trainerquests/blacklist.yml"), "species: [rayquaza, pikachu, eevee]");
            Files.delete(TestHost.DIR.resolve("config/trainerquests/blacklist.yml"));
            assertHas(host.run("Steve /tq blacklist reload"), "Blacklist reloaded from disk.");
            assertHas(TestHost.read("config/trainerquests/blacklist.yml"), "species: [rayquaza, charizard]");
        }
    }

    /** J30: /tq webhook reload takes a changed webhook.yml into use (a completion then posts to it). */
    @Test
    void webhookReloadPointsEventsAtNewUrl() throws Exception {
        TestHost.fresh().close();
        String id = UUID.randomUUID().toString();
        TestHost.write("config/trainerquests/admin_quests.json", "{\"" + id + "\": {\"id\": \"" + id
                + "\", \"type\": \"BATTLE\", \"status\": \"POSTED\", \"name\": \"Hunt Alex\", \"expiresAtEpochMs\": 0,"
                + " \"battle\": {\"kind\": \"DEFEAT_PLAYER\", \"anyPlayer\": false, \"playerWinCount\": 1,"
                + " \"targetPlayerUuid\": \"" + TestHost.uuid("Alex") + "\"}}}");
        try (TestHost host = TestHost.start(); TestHost.Webhooks hooks = new TestHost.Webhooks()) {
            host.run("join Steve", "join Alex", "op Steve");
            hooks.configure();
            assertHas(host.run("Steve /tq webhook reload"), "Reloaded webhook.yml successfully.");
            assertHas(host.run("Steve kill Alex"), "Quest Completed!");
            assertHas(hooks.received("complete_admin"), "Hunt Alex");
        }
    }

    /** J31 (issue 16): /tq userinfo NAME shows another player's rank and stats, an offline player's by the UUID the profile cache holds (online mode); a missing name is refused. */
    @Test
    void userinfoShowsAnotherPlayersStats() {
        TestHost.fresh().close();
        String a = "069a79f4-44e9-4726-a5be-fca90e38aaf5";
        TestHost.write("usercache.json", "[{\"name\":\"Alex\",\"uuid\":\"" + a + "\"}]");
        TestHost.write("config/trainerquests/player_ranks/" + a + ".json", "{\"uuid\":\"" + a + "\",\"xp\":320,\"rankId\":2}");
        TestHost.write("config/trainerquests/player_progress/" + a + ".json", "{\"totalAttempts\":4,\"totalCompletions\":2}");
        try (TestHost host = TestHost.start()) {
            String out = host.run("join Steve", "op Steve", "Steve /tq userinfo Alex", "Steve /tq userinfo");
            assertHas(out, "◆ Player: Alex", "◆ Rank: Silver", "◆ Attempts: 4", "◆ Completions: 2",
                    "◆ Last Completion: Never", "Unknown or incomplete command");
            assertHas(host.run("Steve /tq userinfo Nobody"), "Could not resolve user: Nobody");
        }
    }
}
