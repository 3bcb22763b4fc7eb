/*
 * Runs guild-quest scenarios end to end on a TestHost. Each test builds quest entries with quest,
 * writes them into admin_quests.json and boots the host. Players are then driven through chat
 * commands, menu clicks and waits, and the test asserts on the console transcript, the stored
 * files and, where a webhook receiver is used, the bodies it got. boot first does a throwaway
 * start, then writes the quests and starts again. submit and lines build the command sequences
 * passed to host.run.
 */
package me.spin.trainerquests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Guild quests (J11-J15), seeded by writing admin_quests.json as the mod writes it. */
class GuildQuestJobsTest {

    /**
     * A wait command placed between clicks in the sequences below.
     */
    private static final String W = "wait 250";
    /**
     * JSON members for a Pokémon quest that only asks for a pikachu; tests append further members
     * after it, each with a leading comma.
     */
    private static final String PIKA = "\"type\":\"POKEMON\",\"constraints\":{\"species\":\"pikachu\"}";

    /** One quest entry: created ageMs ago, expiring in expiresInMs; more = further JSON members. */
    private static String quest(String name, long ageMs, long expiresInMs, String more) {
        // Each entry is keyed by its own random id, which is repeated in the id field; the cancel
        // step in the paging test slices this key back out of the returned string.
        String id = UUID.randomUUID().toString();
        // Times are epoch milliseconds relative to now. A negative expiresInMs makes a quest that
        // has already expired, and a larger ageMs makes it older, which the paging test uses to
        // put Q00 first.
        long now = System.currentTimeMillis();
        return "\"" + id + "\":{\"id\":\"" + id + "\",\"status\":\"POSTED\",\"name\":\"" + name
                + "\",\"createdAtEpochMs\":" + (now - ageMs) + ",\"expiresAtEpochMs\":" + (now + expiresInMs) + "," + more + "}";
    }

    private static String quest(String name, long ageMs, String more) {
        // The default expiry is 86,400,000 ms, one day after now.
        return quest(name, ageMs, 86_400_000L, more);
    }

    /** A first start with these quests on file (the first boot writes the defaults, then the quests go in). */
    private static TestHost boot(TestHost.Webhooks hooks, String... quests) {
        // fresh() gives a clean run directory; closing it at once leaves the files that first
        // start wrote.
        TestHost.fresh().close();
        // The webhook config is written before the real start so that boot reads it.
        if (hooks != null) hooks.configure();
        // The quests are joined into one JSON object, so an empty array gives '{}'.
        TestHost.write("config/trainerquests/admin_quests.json", "{" + String.join(",", quests) + "}");
        return TestHost.start();
    }

    /** Opens the Guild board, clicks the quest in slot questSlot, then party slot partySlot. */
    private static String[] submit(int questSlot, int partySlot) {
        // Click 20 opens Guild Quests from the main menu. questSlot picks the quest, and partySlot
        // the Pokémon on the next screen, where party slot 0 shows at 30, slot 1 at 31 and so on.
        return new String[] {"Steve /tq", "Steve click 20", W, "Steve click " + questSlot, W, "Steve click " + partySlot, W};
    }

    private static String[] lines(Object... parts) {
        List<String> out = new ArrayList<>();
        // Flattens single commands and String[] sequences from submit into one argument list for
        // host.run; any other type fails the cast.
        for (Object p : parts) {
            if (p instanceof String[] a) out.addAll(List.of(a)); else out.add((String) p);
        }
        return out.toArray(String[]::new);
    }

    /** J11: the board lists 28 quests a page, pages on, and tells a non-Pokémon quest in chat. */
    @Test
    void guildBoardPagesAndTellsDetailsInChat() {
        // Thirty quests at 28 a page need a second page holding two; ageMs grows with i, and Q00
        // is shown first.
        String[] quests = new String[30];
        for (int i = 0; i < 30; i++) quests[i] = quest(String.format("Q%02d", i), i * 1000L, "\"type\":\"MISC\"");
        try (TestHost host = boot(null, quests)) {
            String first = host.run("join Steve", "op Steve", "Steve /tq", "Steve click 20", "Steve screen");
            // Slots 10 to 43 hold 28 quests as 4 rows of 7 (10-16, 19-25, 28-34, 37-43), so the
            // slots between rows are not quest slots.
            assertTrue(first.contains("10: minecraft:book x1 \"Q00\"") && first.contains("43: minecraft:book x1 \"Q27\""), first);
            assertFalse(first.contains("Q28"), first);
            assertTrue(first.contains("51: minecraft:arrow x1 \"§bNext Page\""), first);

            String second = host.run(W, "Steve click 51", "Steve screen");
            assertTrue(second.contains("10: minecraft:book x1 \"Q28\"") && second.contains("11: minecraft:book x1 \"Q29\""), second);
            assertTrue(second.contains("47: minecraft:arrow x1 \"§bPrevious Page\""), second);

            String details = host.run(W, "Steve click 11");
            assertTrue(details.contains("[to Steve] §b[Quest] §fQ29 §7(misc)"), details);
            assertTrue(details.contains("[to Steve] §7• §fExpires: "), details);

            String back = host.run(W, "Steve click 47", "Steve screen");
            assertTrue(back.contains("10: minecraft:book x1 \"Q00\""), back);

            // Q00 is cancelled while the board is open: the icon in slot 11 still tells Q01.
            String shifted = host.run("join Admin", "op Admin", "Admin /tq admin cancel " + quests[0].substring(1, 37), W, "Steve click 11");
            assertTrue(shifted.contains("[to Steve] §b[Quest] §fQ01 §7(misc)"), shifted);
        }
    }

    /** J12: a matching party Pokémon completes the quest and pays XP (daily bonus), money, items, a Pokémon and a command; complete_admin is posted. */
    @Test
    void submittingPartyPokemonPaysEveryRewardAndPostsCompleteAdmin() throws Exception {
        // A level 12 pikachu in a poke_ball, with Steve as owner, meets every constraint here:
        // levels 10 to 30, own Original Trainer and poke_ball.
        String q = quest("Catch Pika", 0, "\"type\":\"POKEMON\",\"rewardXp\":100,"
                + "\"constraints\":{\"species\":\"pikachu\",\"levelMin\":10,\"levelMax\":30,\"requireOriginalTrainer\":true,\"pokeBall\":\"poke_ball\"},"
                + "\"rewards\":{\"currency\":100,\"items\":[{\"itemId\":\"minecraft:diamond\",\"amount\":2}],"
                + "\"commands\":[\"say {player} finished {quest}\"],\"pokemon\":[{\"Species\":\"eevee\",\"Level\":10}]}");
        try (TestHost.Webhooks hooks = new TestHost.Webhooks(); TestHost host = boot(hooks, q)) {
            // Bulbasaur is in party slot 0 and pikachu in slot 1, so submit(10, 30) offers the
            // bulbasaur and gets the species mismatch; the later click 31 submits the pikachu.
            String out = host.run(lines("join Steve", "op Steve", "Steve pokegive bulbasaur lvl:20",
                    "Steve pokegive pikachu lvl:12 ball:poke_ball", submit(10, 30), "Steve /tq", "Steve click 20", W,
                    "Steve click 10", W, "Steve click 31", W, "Steve party", "Steve pc", "Steve inv", "Steve bal"));
            assertTrue(out.contains("⚠ Species mismatch (bulbasaur vs pikachu)"), out);
            // 125 XP is the reward of 100 plus a daily bonus of 25. The command reward fills in
            // {player} and {quest} before it runs.
            for (String s : new String[] {"✓ Submitted Pikachu", "★ Daily Bonus! Extra 25 XP!", "✓ Gained 125 XP",
                    "✓ You received 100 coins", "✓ You received 1 Pokémon as a reward!",
                    "[to Steve] [Server] Steve finished Catch Pika", "box 0 slot 0: Eevee lvl 10",
                    "minecraft:diamond x2", "Steve's balance: 100"}) {
                assertTrue(out.contains(s), s + "\n" + out);
            }
            // No party slot 1 line may show a Pikachu, since the submitted one is taken from the
            // party.
            assertFalse(out.contains("slot 1: Pikachu"), "the submitted Pikachu is gone\n" + out);
            String hook = hooks.received("complete_admin");
            // The body names the quest, shows The Guild as poster and counts one Pokémon reward.
            assertTrue(hook.contains("Catch Pika") && hook.contains("\"Posted By\",\"value\":\"**The Guild**\"") && hook.contains("\"name\":\"Pokémon\",\"value\":\"1\""), hook);
            // Iron starts at 100 XP, so 125 XP shows as 25 of the 200 needed for Silver.
            assertTrue(host.run("Steve /tq rank").contains("XP: 25/200 towards Silver"));
        }
    }

    /** J12 with a webhook receiver that takes the connection and never answers: the submission still ends. */
    @Test
    void silentWebhookReceiverDoesNotHoldTheServer() throws Exception {
        // Port 0 picks a free port on loopback with a backlog of 5. The operating system can
        // complete connections into the backlog, but the test never accepts or answers them.
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        TestHost.fresh().close();
        // Points the complete_admin event at the silent socket, so posting that completion opens a
        // connection that never gets a reply.
        TestHost.write("config/trainerquests/webhook.yml", "enabled: true\nevents:\n  complete_admin:\n    enabled: true\n"
                + "    url: http://127.0.0.1:" + silent.getLocalPort() + "/complete_admin\n");
        TestHost.write("config/trainerquests/admin_quests.json", "{" + quest("Catch Pika", 0, PIKA) + "}");
        // The socket sits in the resource list so it is closed with the host, after the run.
        try (TestHost host = TestHost.start(); silent) {
            // Fails the test if the run takes over 30 seconds, which is how a post blocking the
            // submission would show.
            String out = assertTimeoutPreemptively(Duration.ofSeconds(30),
                    () -> host.run(lines("join Steve", "op Steve", "Steve pokegive pikachu", "Steve pokegive bulbasaur", submit(10, 30))));
            assertTrue(out.contains("✓ Submitted Pikachu"), out);
        }
    }

    /** J12 refusals: expired, cap reached, rank too low, Original Trainer, ball, only Pokémon, not repeatable. */
    @Test
    void eachSubmissionCheckRefusesWithItsMessage() {
        // Ages grow in the order listed, so the quests sit in slots 10 to 15: Expired, Capped,
        // Ranked, OT, Ball and Once.
        try (TestHost host = boot(null,
                quest("Expired", 1000, -1000, PIKA),
                quest("Capped", 2000, PIKA + ",\"maxClaimants\":1,\"counters\":{\"submissions\":1}"),
                quest("Ranked", 3000, PIKA + ",\"minRankId\":3"),
                quest("OT", 4000, "\"type\":\"POKEMON\",\"constraints\":{\"species\":\"pikachu\",\"requireOriginalTrainer\":true}"),
                quest("Ball", 5000, "\"type\":\"POKEMON\",\"constraints\":{\"species\":\"pikachu\",\"pokeBall\":\"ultra_ball\"}"),
                quest("Once", 6000, PIKA))) {
            // The only party Pokémon is a pikachu owned by Alex, so submitting it to Once is
            // refused for leaving the party empty.
            String only = host.run(lines("join Steve", "op Steve", "join Alex", "Steve pokegive pikachu ot:Alex",
                    submit(15, 30)));
            assertTrue(only.contains("✖ You cannot submit your only Pokémon"), only);
            // Two pikachu owned by Steve fill party slots 1 and 2. The Alex-owned pikachu at 30 is
            // offered only to the OT quest. The last two submissions to slot 15 show one
            // completion, then the not-repeatable refusal.
            String out = host.run(lines("Steve pokegive pikachu", "Steve pokegive pikachu",
                    submit(10, 31), submit(11, 31), submit(12, 31), submit(13, 30), submit(14, 31), submit(15, 31), submit(15, 32)));
            String[] expected = {"✖ This quest has expired and can no longer be completed.",
                    "✖ Quest submission cap reached. No more players can complete it.",
                    "✖ You need rank Gold or higher to submit.",
                    "⚠ This quest requires the Pokémon’s Original Trainer to be you.",
                    "⚠ This quest requires the Pokémon to be in a ultra_ball.",
                    "✓ Submitted Pikachu",
                    "✖ You’ve already completed this quest. It is not repeatable."};
            // Searching on from the previous match checks that the messages come in this order,
            // not only that each appears.
            int at = 0;
            for (String s : expected) {
                at = out.indexOf(s, at);
                assertTrue(at >= 0, s + "\n" + out);
            }
        }
    }

    /** J13: with amount 3 the first two submissions wait in the PC (escrow file); the third completes and consumes them. */
    @Test
    void bundleQuestHoldsSubmissionsInPcEscrowUntilComplete() {
        // count 3 makes a bundle. The bulbasaur holds party slot 0, and the three pikachu are in
        // party slots 1 to 3, shown at 31 to 33, which the test clicks in turn.
        try (TestHost host = boot(null, quest("Three Pika", 0,
                "\"type\":\"POKEMON\",\"constraints\":{\"species\":\"pikachu\",\"count\":3},\"rewards\":{\"currency\":50}"))) {
            String held = host.run(lines("join Steve", "op Steve", "Steve pokegive bulbasaur", "Steve pokegive pikachu",
                    "Steve pokegive pikachu", "Steve pokegive pikachu", submit(10, 31), submit(10, 32), "Steve pc"));
            assertTrue(held.contains("⚠ Stored 1/3 Pokémon.") && held.contains("⚠ Stored 2/3 Pokémon."), held);
            // The second held pikachu sits in box 0 slot 1 of the PC.
            assertTrue(held.contains("box 0 slot 1: Pikachu"), held);
            String uuid = TestHost.uuid("Steve");
            String escrow = TestHost.read("config/trainerquests/escrow/" + uuid + ".json");
            // Splitting on n quoted UUIDs gives n + 1 pieces. The quest id is one of them, so
            // pieces minus 2 counts the held Pokémon; for example, 3 UUIDs give 4 pieces and 4 - 2
            // is 2.
            assertEquals(2, escrow.split("\"[0-9a-f-]{36}\"", -1).length - 2, escrow); // quest id + 2 Pokémon

            String done = host.run(lines(submit(10, 33), "Steve pc", "Steve party", "Steve bal"));
            assertTrue(done.contains("✓ Submitted Pikachu") && done.contains("✓ You received 50 coins"), done);
            // Completing removes both held pikachu from the PC as well as the party one, leaving
            // only the bulbasaur.
            assertTrue(done.contains("Steve's PC is empty") && !done.contains("Pikachu lvl"), done);
            assertTrue(done.contains("slot 0: Bulbasaur"), done);
        }
    }

    /** J13 (issue 17, 4 and 17): a full PC hands the submitted Pokémon back; a bundle short of an escrowed Pokémon deletes none. */
    @Test
    void bundleQuestLosesNoPokemonWhenThePcIsFullOrShort() throws Exception {
        String q = quest("Three Pika", 0, "\"type\":\"POKEMON\",\"constraints\":{\"species\":\"pikachu\",\"count\":3}");
        try (TestHost host = boot(null, q)) {
            host.run("join Steve", "op Steve", "Steve pokegive bulbasaur", "Steve pokegive pikachu",
                    "Steve pokegive pikachu", "Steve pokegive pikachu");
            // The field is static, so setInt takes null as its target; the change is made after
            // Steve has joined, and his later escrow still succeeds.
            hostClass("com.pixelmonmod.pixelmon.api.storage.PCStorage").getField("defaultBoxCount").setInt(null, 0); // Alex's PC has no room
            String full = host.run("join Alex", "op Alex", "Alex pokegive bulbasaur", "Alex pokegive pikachu", "Alex /tq", "Alex click 20", W,
                    "Alex click 10", W, "Alex click 31", W, "Alex party");
            // The failed escrow leaves the pikachu in Alex's party slot 1.
            assertTrue(full.contains("✖ Could not escrow Pokémon into PC") && full.contains("slot 1: Pikachu"), full);

            // Steve sends two of his three pikachu into escrow as usual.
            host.run(lines(submit(10, 31), submit(10, 32)));
            Class<?> storage = hostClass("com.pixelmonmod.pixelmon.api.storage.StorageProxy");
            // Steve's PC is looked up by his UUID through the host's storage class, using
            // reflection because these classes come from the host's loader.
            Object pc = storage.getMethod("getPCForPlayerNow", UUID.class).invoke(null, UUID.fromString(TestHost.uuid("Steve")));
            pc.getClass().getMethod("set", int.class, int.class, hostClass("com.pixelmonmod.pixelmon.api.pokemon.Pokemon"))
                    .invoke(pc, 0, 0, null); // the first escrowed Pikachu leaves the PC
            // The third pikachu should complete the bundle, but one held Pokémon is gone.
            String shortBundle = host.run(lines(submit(10, 33), "Steve pc"));
            assertTrue(shortBundle.contains("✖ Submission error: some escrowed Pokémon were missing."), shortBundle);
            // Two pikachu are still in the PC after the refusal, so the failed completion deleted
            // none.
            assertTrue(shortBundle.contains("box 0 slot 0: Pikachu") && shortBundle.contains("box 0 slot 1: Pikachu"), shortBundle);
        }
    }

    /** A class of the running host (TestHost makes its class loader the thread's context loader). */
    private static Class<?> hostClass(String name) throws Exception {
        // Looks the name up with the thread's context loader and runs its static initialisers.
        return Class.forName(name, true, Thread.currentThread().getContextClassLoader());
    }

    /** J14: beaten wild Pokémon of the listed species count; the quest is claimed from the board once enough are beaten. */
    @Test
    void beatingWildPokemonThenClaimingDefeatQuest() {
        // Only magikarp and eevee count, and two must be beaten.
        try (TestHost host = boot(null, quest("Beat Two", 0, "\"type\":\"BATTLE\",\"rewardXp\":10,\"rewards\":{\"currency\":30},"
                + "\"battle\":{\"kind\":\"DEFEAT_POKEMON\",\"anySpecies\":false,\"speciesAnyOf\":[\"magikarp\",\"eevee\"],\"count\":2}"))) {
            // pikachu is not listed and nosuchmon is no species, so only the magikarp counts,
            // giving 1 of 2.
            String early = host.run("join Steve", "op Steve", "Steve beat magikarp", "Steve beat pikachu", "Steve beat nosuchmon",
                    "Steve /tq", "Steve click 20", W, "Steve click 10");
            assertTrue(early.contains("⚠ You’ve only defeated 1/2 required Pokémon."), early);
            // Beating 'Eevee' brings the count to 2, so the claim completes; a further click after
            // the claim reports 0 of 2 again.
            String done = host.run("Steve beat Eevee lvl:20", W, "Steve click 10", "Steve bal", W, "Steve click 10");
            assertTrue(done.contains("✓ Quest completed!") && done.contains("✓ You received 30 coins"), done);
            assertTrue(done.contains("Steve's balance: 30"), done);
            assertTrue(done.contains("⚠ You’ve only defeated 0/2 required Pokémon."), "progress is used up\n" + done);
        }
    }

    /** J15 (issue 8, 2): a defeat-player quest made in the wizard with 3 wins counts kills per killer and completes on the third; an Any Player quest counts every kill. */
    @Test
    void killingTargetThreeTimesCompletesDefeatPlayerQuest() {
        // Any Hunt counts a kill of any player and needs 4.
        try (TestHost host = boot(null, quest("Any Hunt", 0, "\"type\":\"BATTLE\",\"battle\":{\"kind\":\"DEFEAT_PLAYER\","
                + "\"anyPlayer\":true,\"playerWinCount\":4},\"rewards\":{\"currency\":5}"))) {
            // The chat answers after the wizard clicks give the target Alex, 3 wins, a reward of
            // 70 and the name Hunt Alex.
            String made = host.run("join Admin", "op Admin", "join Alex", "join Bob", "join Steve", "op Steve", "Admin /tq admin create",
                    "Admin click 16", W, "Admin click 15", W, "Admin click 15", "Admin say Alex", "Admin say 3", W,
                    "Admin click 10", "Admin say 70", W, "Admin click 16", "Admin say Hunt Alex", W, "Admin click 40", W, "Admin click 20");
            assertTrue(made.contains("Admin quest created: §fHunt Alex"), made);
            // Steve kills Bob once and Alex twice, and Bob kills Alex once. Hunt Alex counts per
            // killer, so Steve is at 2 of 3 and Bob at 1 of 3, while Any Hunt has 3 of Steve's
            // kills.
            String out = host.run("Steve /tq", "Steve click 20", "Steve screen", "Steve close",
                    "Steve kill Bob", "Steve kill Alex", "Steve kill Alex", "Bob kill Alex", "Steve bal");
            assertTrue(out.contains("Defeat player Alex (3 win(s))"), out);
            assertTrue(out.contains("[to Steve] [TrainerQuests] ✔ You defeated quest target Alex (2/3)"), out);
            assertTrue(out.contains("[to Bob] [TrainerQuests] ✔ You defeated quest target Alex (1/3)"), out);
            assertTrue(out.contains("[to Steve] [TrainerQuests] ✔ You defeated quest target Bob (1/4)"), out);
            assertFalse(out.contains("Quest Completed!"), out);
            // Neither quest has completed yet, so no coins have been paid.
            assertTrue(out.contains("Steve's balance: 0"), out);

            String third = host.run("Steve kill Alex", "Steve bal");
            // Steve's third kill of Alex brings Hunt Alex to 3 of 3 and Any Hunt to 4 kills, so
            // both complete: 70 + 5 coins gives a balance of 75.
            assertTrue(third.contains("(3/3)") && third.contains("Quest Completed! Hunt Alex"), third);
            assertTrue(third.contains("✓ You received 70 coins") && third.contains("Quest Completed! Any Hunt"), third);
            assertTrue(third.contains("Steve's balance: 75"), third);
        }
    }

    /** The daily XP bonus: rounded up, once a day, and not at all when daily_reward is off. */
    @Test
    void dailyXpBonusOncePerDayAndOnlyWhenEnabled() {
        // repeatable lets the same quest be claimed twice in one run; any species with count 1
        // makes each beaten Pokémon enough for a claim.
        String q = quest("Beat Any", 0, "\"type\":\"BATTLE\",\"rewardXp\":10,\"repeatable\":true,"
                + "\"battle\":{\"kind\":\"DEFEAT_POKEMON\",\"anySpecies\":true,\"count\":1}");
        try (TestHost host = boot(null, q)) {
            String out = host.run("join Steve", "op Steve", "Steve beat magikarp", "Steve /tq", "Steve click 20", W, "Steve click 10");
            // The bonus on 10 XP is 2.5 rounded up to 3, for 13 in total; this matches the 25 on
            // 100 in the earlier test.
            assertTrue(out.contains("★ Daily Bonus! Extra 3 XP!") && out.contains("✓ Gained 13 XP"), out);
            String again = host.run("Steve beat magikarp", W, "Steve click 10");
            // The second claim on the same day gets no bonus.
            assertTrue(again.contains("✓ Gained 10 XP") && !again.contains("Daily Bonus"), again);
        }
        String uuid = TestHost.uuid("Steve");
        String progress = "config/trainerquests/player_progress/" + uuid + ".json";
        // Setting lastCompletionTime to 0 makes the bonus due again, so its absence after the
        // restart can only come from daily_reward being false.
        TestHost.write(progress, TestHost.read(progress).replaceAll("\"lastCompletionTime\": \\d+", "\"lastCompletionTime\": 0"));
        String cfg = "config/trainerquests/config.yml";
        // This edits the config.yml written at the earlier boot; the replace only takes effect if
        // the exact text 'daily_reward: true' is present.
        TestHost.write(cfg, TestHost.read(cfg).replace("daily_reward: true", "daily_reward: false"));
        try (TestHost host = TestHost.start()) {
            String off = host.run("join Steve", "op Steve", "Steve beat magikarp", "Steve /tq", "Steve click 20", W, "Steve click 10");
            assertTrue(off.contains("✓ Gained 10 XP") && !off.contains("Daily Bonus"), off);
        }
    }
}
