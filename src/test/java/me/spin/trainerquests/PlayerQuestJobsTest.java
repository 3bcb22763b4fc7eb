/*
 * Drives the player-quest flow end to end. Each test either starts from a fresh host or seeds
 * player_quests.json with hand-built quest entries. It then feeds the host scripted command
 * strings (joins, money and Pokémon grants, menu clicks by slot number, chat answers, waits) and
 * checks the text the host returns. The helpers build JSON quest entries, write them to the quests
 * file, pick one menu slot's line out of a screen dump, and read an embed field from a captured
 * webhook body. Seeding happens after TestHost.fresh().close() and before TestHost.start(), so the
 * file is in place when the host starts.
 */
package me.spin.trainerquests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The player-quest jobs J16-J21, driven through the stand-in console as a player would. */
class PlayerQuestJobsTest {

    /**
     * Path of the file the tests seed before a host starts and read back afterward to check what
     * was saved.
     */
    static final String QUESTS = "config/trainerquests/player_quests.json";
    /** An Eevee (Lv 5) as the mod stores it in escrow: base64 of its NBT. */
    static final String EEVEE = "CgAACAAHU3BlY2llcwAFRWV2ZWUCAARuZGV4AIULAARVVUlEAAAABEn9uCVc0UDdhkV0TlDZT04IAARGb3JtAAAIAAdwYWxldHRlAARub25lAwAFTGV2ZWwAAAAFAwAGTmF0dXJlAAAAAAgABkdlbmRlcgAGRkVNQUxFAQAFU2hpbnkACAAKQ2F1Z2h0QmFsbAAJcG9rZV9iYWxsCAAGR3Jvd3RoAAhPUkRJTkFSWQMACkZyaWVuZHNoaXAAAABGCAAHQWJpbGl0eQAIUnVuIEF3YXkDAARJVkhQAAAAAgMABEVWSFAAAAAAAwAISVZBdHRhY2sAAAAfAwAIRVZBdHRhY2sAAAAAAwAJSVZEZWZlbnNlAAAAFwMACUVWRGVmZW5zZQAAAAADAAdJVlNwQXR0AAAAGgMAD0VWU3BlY2lhbEF0dGFjawAAAAADAAdJVlNwRGVmAAAAFwMAEEVWU3BlY2lhbERlZmVuc2UAAAAAAwAHSVZTcGVlZAAAAAwDAAdFVlNwZWVkAAAAAAkAB01vdmVzZXQKAAAAAggABk1vdmVJRAAGVGFja2xlAwAGTW92ZVBQAAAAFAAIAAZNb3ZlSUQADFF1aWNrIEF0dGFjawMABk1vdmVQUAAAABQACAAPT3JpZ2luYWxUcmFpbmVyAAVTdGV2ZQsAE09yaWdpbmFsVHJhaW5lclVVSUQAAAAEVifdmOa+PCG4qOkjRBg2QQA=";

    /** One quest entry in the form the mod writes; ageMs orders the board (newest first). */
    static String quest(String id, String poster, String name, String species, int count,
                        long currency, boolean withEevee, long ageMs) {
        // Both timestamps are shifted back by ageMs, so a larger ageMs makes an older quest while
        // the lifetime stays one day (86,400,000 ms); for example, ageMs 1000 gives created = now
        // - 1000 and expires = now + 86,399,000. A negative ageMs moves the creation time after
        // now.
        long now = System.currentTimeMillis();
        // Builds a key:value pair rather than a whole object, so seed can join several pairs
        // inside one pair of braces. The poster's UUID serves as both posterUuid and escrow owner,
        // currencyLocked equals the currency reward, and the deposited list is either empty or
        // holds the one EEVEE entry. Values are concatenated without escaping, so names must not
        // contain quotes.
        return "\"" + id + "\":{\"id\":\"" + id + "\",\"posterUuid\":\"" + TestHost.uuid(poster) + "\",\"type\":\"POKEMON\","
                + "\"status\":\"POSTED\",\"name\":\"" + name + "\",\"createdAtEpochMs\":" + (now - ageMs)
                + ",\"expiresAtEpochMs\":" + (now + 86_400_000L - ageMs) + ",\"constraints\":{\"species\":\""
                + species + "\",\"count\":" + count + ",\"anyNature\":true,\"anyGender\":true},"
                + "\"rewards\":{\"currency\":" + currency + "},\"escrow\":{\"ownerUuid\":\"" + TestHost.uuid(poster)
                + "\",\"currencyLocked\":" + currency + ",\"pokemonDeposited\":[" + (withEevee ? "\"" + EEVEE + "\"" : "")
                + "],\"fundsVerified\":true}}";
    }

    static void seed(String... quests) {
        // Overwrites the quests file with all entries joined into one JSON object; with no
        // arguments it writes an empty object.
        TestHost.write(QUESTS, "{" + String.join(",", quests) + "}");
    }

    static String id(int n) {
        // Zero-pads n to twelve digits, so id(7) ends in 000000000007; the fixed width keeps one
        // id's text from appearing inside another's when tests search the file.
        return String.format("00000000-0000-0000-0000-%012d", n);
    }

    /** Lines of an open screen that name an item in the given slot. */
    static String slot(String screen, int slot) {
        // Matching on the "N: " prefix keeps slot 1 from matching lines for slot 10 or 12; only
        // the first matching line is returned.
        for (String line : screen.split("\n")) if (line.startsWith(slot + ": ")) return line;
        // Returning an empty string rather than null lets callers chain contains() and lets
        // assertEquals("", ...) confirm that a slot is empty.
        return "";
    }

    /** The value of the embed field NAME in a webhook body. */
    static String field(String body, String name) {
        // Drops everything up to the first space before parsing, so the received text carries a
        // prefix ahead of the JSON; then reads the fields array of the first embed, throwing if
        // there is no embeds array or it is empty.
        JsonArray fields = JsonParser.parseString(body.substring(body.indexOf(' ') + 1)).getAsJsonObject()
                .getAsJsonArray("embeds").get(0).getAsJsonObject().getAsJsonArray("fields");
        for (JsonElement f : fields) {
            if (f.getAsJsonObject().get("name").getAsString().equals(name)) return f.getAsJsonObject().get("value").getAsString();
        }
        // Null when no field has that name: assertEquals callers then fail, and contains() callers
        // throw.
        return null;
    }

    /**
     * J16 with issue 8 (3) and 8 (5): a capture quest posted with money and a party Pokémon. Issue 17 (19, 26, 30):
     * the last party Pokémon can't be planned too, Back on confirmation reaches the reward screen, 0 hours = default.
     */
    @Test
    void playerPostsCaptureQuestWithMoneyAndPokemonReward() throws Exception {
        // Resets to a fresh state first, then configures the webhook receiver before
        // TestHost.start(), so the configuration is in place when the host starts.
        TestHost.fresh().close();
        try (TestHost.Webhooks hooks = new TestHost.Webhooks()) {
            hooks.configure();
            try (TestHost host = TestHost.start()) {
                // Two party Pokémon are given so that one can be planned as a reward while another
                // remains; the answers set species bulbasaur and count 2 before a nature is
                // chosen.
                host.run("join Steve", "op Steve", "Steve money 1000", "Steve pokegive pikachu", "Steve pokegive eevee",
                        "Steve /tq create", "Steve click 13", "Steve say bulbasaur", "wait 250",
                        "Steve click 12", "Steve say 2", "wait 250", "Steve click 23", "wait 250", "Steve click 10");
                assertTrue(slot(host.run("Steve screen"), 23).contains("Nature: §fhardy"));
                host.run("wait 250", "Steve click 23", "wait 250", "Steve click 49");
                assertTrue(slot(host.run("Steve screen"), 23).contains("Nature: §fany"), "Any Nature clears the choice");

                // Sets the 200 reward and plans party Pokémon as rewards, trying a second time; it
                // also sets the name and a 48-hour duration, then goes back from the confirmation
                // screen.
                String out = host.run("wait 250", "Steve click 40", "wait 250", "Steve click 12", "Steve say 200",
                        "wait 250", "Steve click 14", "wait 250", "Steve click 11", "wait 250", "Steve click 14", "wait 250",
                        "Steve click 10", "wait 250", "Steve click 45", "wait 250", "Steve click 30", "Steve say Bulb Hunt",
                        "wait 250", "Steve click 32", "Steve say 48", "wait 250", "Steve click 40", "wait 250", "Steve click 45",
                        "Steve screen");
                // split with limit -1 keeps trailing empty pieces, so pieces minus one counts
                // occurrences exactly; the message appears once because the second attempt would
                // have emptied the party.
                assertEquals(1, out.split("Pokémon planned as reward", -1).length - 1, out);
                assertTrue(out.contains("You cannot deposit your only Pokémon."), out);
                assertTrue(slot(out, 32).contains("Set Duration"), "Back on confirmation shows the reward screen: " + out);

                // Entering 0 hours at Set Duration is checked below to give the 24-hour default.
                out = host.run("wait 250", "Steve click 32", "Steve say 0", "wait 250", "Steve click 40", "wait 250",
                        "Steve click 20", "Steve bal", "Steve party");
                // The 200 reward plus the 50 posting fee gives the 250 cost, so 1000 - 250 leaves
                // 750.
                assertTrue(out.contains("Posting fee of 50$ applied. Your quest reward is 200$."), out);
                assertTrue(out.contains("✔ Player quest created: Bulb Hunt (Cost: 250$) (Deposited 1 Pokémon)"), out);
                assertTrue(out.contains("Steve's balance: 750"), out);
                assertFalse(out.contains("Eevee"), "the reward Pokémon left the party");

                String file = TestHost.read(QUESTS);
                assertTrue(file.contains("\"currencyLocked\": 200") && file.contains("\"count\": 2"), file);
                // Only one quest has been posted in this test, so the first entry of the saved
                // object is that quest.
                var posted = JsonParser.parseString(file).getAsJsonObject().entrySet().iterator().next().getValue().getAsJsonObject();
                // 24 * 3,600,000 = 86,400,000 ms between creation and expiry.
                assertEquals(24 * 3_600_000L, posted.get("expiresAtEpochMs").getAsLong() - posted.get("createdAtEpochMs").getAsLong());
                // No nature key is saved once Any Nature has cleared the earlier choice.
                assertFalse(file.contains("\"nature\""), file);
                assertEquals(1, JsonParser.parseString(file).getAsJsonObject().entrySet().iterator().next().getValue()
                        .getAsJsonObject().getAsJsonObject("escrow").getAsJsonArray("pokemonDeposited").size(), file);

                // Reads the body captured for the player_post event; field() then looks inside its
                // first embed.
                String hook = hooks.received("player_post");
                assertEquals("200$", field(hook, "💰 Currency Reward"), hook);
                assertEquals("50$", field(hook, "Posting Fee"), hook);
                assertTrue(field(hook, "🎁 Pokémon Reward").contains("Eevee"), hook);
            }
        }
    }

    /** J17: Cancel, Close and "cancel" in chat leave the player's money and party alone. */
    @Test
    void abandoningTheWizardTakesNothing() {
        // The fresh host itself is used in try-with-resources, because nothing has to be seeded
        // first.
        try (TestHost host = TestHost.fresh()) {
            host.run("join Steve", "op Steve", "Steve money 500", "Steve pokegive pikachu", "Steve pokegive eevee");
            // Typing cancel at the species prompt ends that input. The script then goes on through
            // the wizard and leaves it, after which an ordinary chat line must appear as chat
            // instead of being taken as an answer.
            String out = host.run("Steve /tq create", "Steve click 13", "Steve say cancel", "wait 250",
                    "Steve click 13", "Steve say eevee", "wait 250", "Steve click 40", "wait 250",
                    "Steve click 12", "Steve say 100", "wait 250", "Steve click 14", "wait 250", "Steve click 10", "wait 250",
                    "Steve click 32", "Steve say 5", "wait 250", "Steve click 40", "wait 250", "Steve click 24", "Steve say hello");
            assertTrue(out.contains("Cancelled input."), out);
            assertTrue(out.contains("[TrainerQuests] Cancelled."), out);
            assertTrue(out.contains("<Steve> hello"), "chat is no longer captured: " + out);

            // A second run leaves the wizard after setting a 100 reward; the unchanged balance of
            // 500, both Pokémon still present and no saved entry show that nothing was taken.
            out = host.run("Steve /tq create", "Steve click 13", "Steve say eevee", "wait 250", "Steve click 40",
                    "wait 250", "Steve click 12", "Steve say 100", "wait 250", "Steve click 49", "Steve bal", "Steve party");
            assertTrue(out.contains("Steve's balance: 500"), out);
            assertTrue(out.contains("Pikachu") && out.contains("Eevee"), out);
            // Every seeded or saved quest entry carries posterUuid, so its absence means no quest
            // was written.
            assertFalse(TestHost.read(QUESTS).contains("posterUuid"));
        }
    }

    /** J18: the Quest Board lists posted player quests, 28 a page, newest first. */
    @Test
    void questBoardListsPlayerQuestsAndPages() {
        List<String> quests = new ArrayList<>();
        // ageMs of i seconds makes Quest 0 the newest and Quest 29 the oldest, so newest-first
        // order follows the index.
        for (int i = 0; i < 30; i++) quests.add(quest(id(i), "Steve", "Quest " + i, "pikachu", 1, 10, false, i * 1000L));
        TestHost.fresh().close();
        // Seeded between closing the fresh host and starting the next one.
        seed(quests.toArray(String[]::new));
        try (TestHost host = TestHost.start()) {
            String first = host.run("join Steve", "join Alex", "op Alex", "join Bob", "op Bob", "Alex /tq", "wait 250", "Alex click 24", "Alex screen");
            assertTrue(first.contains("title: Player Quests"), first);
            // The first page's 28 entries run from Quest 0 in slot 10 to Quest 27 in slot 43.
            assertTrue(slot(first, 10).contains("\"Quest 0\"") && slot(first, 43).contains("\"Quest 27\""), first);
            assertTrue(first.contains("Posted by: Steve") && first.contains("10 coins"), first);
            // The next page holds the remaining 30 - 28 = 2 quests in slots 10 and 11, so slot 12
            // is empty.
            String second = host.run("wait 250", "Alex click 51", "Alex screen");
            assertTrue(slot(second, 10).contains("\"Quest 28\"") && slot(second, 11).contains("\"Quest 29\""), second);
            assertEquals("", slot(second, 12));
            String back = host.run("wait 250", "Alex click 47", "Alex screen");
            assertTrue(slot(back, 10).contains("\"Quest 0\""), back);

            // Quest 0 is finished by Bob while Alex's board is open: the icon in slot 11 still opens Quest 1.
            String shifted = host.run("Bob pokegive pikachu", "Bob pokegive magikarp", "Bob /tq", "wait 250", "Bob click 24",
                    "wait 250", "Bob click 10", "wait 250", "Bob click 30", "Alex click 11", "Alex screen");
            // Bob's submission completes Quest 0 while Alex's page is still drawn, yet Alex's
            // click on slot 11 must open the quest shown there, Quest 1, named in slot 4 of the
            // opened screen.
            assertTrue(shifted.contains("✓ Submitted Pikachu"), shifted);
            assertTrue(slot(shifted, 4).contains("Quest 1\""), shifted);
        }
    }

    /** J19 with issues 7 (2) and 8 (4): amount 3 completes on the third submission and pays the escrow. */
    @Test
    void amountThreeQuestCompletesOnTheThirdSubmissionAndPays() throws Exception {
        TestHost.fresh().close();
        // Count 3, a 200 reward and one Eevee in escrow; it is the only quest, so it sits in the
        // first board slot.
        seed(quest(id(1), "Steve", "Three Bulbs", "bulbasaur", 3, 200, true, 0));
        try (TestHost.Webhooks hooks = new TestHost.Webhooks()) {
            hooks.configure();
            try (TestHost host = TestHost.start()) {
                // Three Bulbasaur cover the count of three, and the Magikarp gives a Pokémon that
                // does not match the species.
                host.run("join Alex", "op Alex", "Alex pokegive bulbasaur", "Alex pokegive bulbasaur", "Alex pokegive bulbasaur",
                        "Alex pokegive magikarp");
                String out = host.run("Alex /tq", "wait 250", "Alex click 24", "wait 250", "Alex click 10", "wait 250",
                        "Alex click 33", "wait 250", "Alex click 30", "wait 250", "Alex click 31");
                assertTrue(out.contains("Species mismatch"), out);
                // Each of the first two matching submissions is stored toward the count without
                // completing the quest.
                assertTrue(out.contains("Stored 1/3") && out.contains("Stored 2/3"), out);
                assertFalse(out.contains("Submitted"), out);
                // An empty string means no completion webhook has arrived yet.
                assertEquals("", hooks.received("complete_player"));

                // The third Bulbasaur makes 3/3. Alex, starting from 0, receives the 200 locked,
                // and the escrowed Eevee lands in his PC.
                out = host.run("wait 250", "Alex click 32", "Alex bal", "Alex party", "Alex pc");
                assertTrue(out.contains("✓ Submitted Bulbasaur") && out.contains("✓ You received 200 coins"), out);
                assertTrue(out.contains("Alex's balance: 200"), out);
                assertTrue(out.contains("box 0 slot 0: Eevee") && !out.contains("Bulbasaur lvl"), out);
                // The completed quest stays in the file with status EXPIRED.
                assertTrue(TestHost.read(QUESTS).contains("\"status\": \"EXPIRED\""));
                String hook = hooks.received("complete_player");
                // Posted By carries Steve's UUID, matched against the exact embed JSON text.
                assertTrue(hook.contains("Three Bulbs") && hook.contains("\"Posted By\",\"value\":\"**" + TestHost.uuid("Steve") + "**\""), hook);
            }
        }
    }

    /** J19 (issue 17, 18): with no room in the PC the submitted Pokémon goes back to the party. */
    @Test
    void bundleSubmissionWithFullPcKeepsThePokemon() throws Exception {
        TestHost.fresh().close();
        seed(quest(id(1), "Steve", "Two Bulbs", "bulbasaur", 2, 100, false, 0));
        try (TestHost host = TestHost.start()) {
            // Sets the static PCStorage.defaultBoxCount to 0 through reflection and the context
            // class loader, after the host has started, so the PC has no box to store the
            // submission in.
            Class.forName("com.pixelmonmod.pixelmon.api.storage.PCStorage", true, Thread.currentThread().getContextClassLoader())
                    .getField("defaultBoxCount").setInt(null, 0); // the PC has no room
            String out = host.run("join Alex", "op Alex", "Alex pokegive bulbasaur", "Alex pokegive magikarp", "Alex /tq", "wait 250",
                    "Alex click 24", "wait 250", "Alex click 10", "wait 250", "Alex click 30", "Alex party");
            // The failure message together with Bulbasaur still in party slot 0 shows the Pokémon
            // was kept.
            assertTrue(out.contains("✖ Could not escrow Pokémon into PC") && out.contains("slot 0: Bulbasaur"), out);
        }
    }

    /** J19 (issue 17, 25): a quest that is not repeatable but allows two completions stays posted after the first. */
    @Test
    void questWithCapOfTwoTakesTwoPlayers() {
        TestHost.fresh().close();
        // Inserts maxClaimants:2 just before the status key, the only change from the standard
        // entry.
        seed(quest(id(1), "Steve", "Two Pikas", "pikachu", 1, 50, false, 0).replace("\"status\"", "\"maxClaimants\":2,\"status\""));
        try (TestHost host = TestHost.start()) {
            String alex = host.run("join Alex", "op Alex", "Alex pokegive pikachu", "Alex pokegive magikarp", "Alex /tq", "wait 250",
                    "Alex click 24", "wait 250", "Alex click 10", "wait 250", "Alex click 30");
            assertTrue(alex.contains("✓ Submitted Pikachu"), alex);
            // After the first of two allowed completions, the quest stays POSTED.
            assertTrue(TestHost.read(QUESTS).contains("\"status\": \"POSTED\""), TestHost.read(QUESTS));
            String bob = host.run("join Bob", "op Bob", "Bob pokegive pikachu", "Bob pokegive magikarp", "Bob /tq", "wait 250",
                    "Bob click 24", "wait 250", "Bob click 10", "wait 250", "Bob click 30");
            assertTrue(bob.contains("✓ Submitted Pikachu") && bob.contains("✓ You received 50 coins"), bob);
            // The second completion reaches the cap, so the quest ends as EXPIRED and Bob is paid
            // the 50.
            assertTrue(TestHost.read(QUESTS).contains("\"status\": \"EXPIRED\""), TestHost.read(QUESTS));
        }
    }

    /** J19, amount 1: one matching Pokémon completes the quest at once. */
    @Test
    void amountOneQuestCompletesAtOnce() {
        TestHost.fresh().close();
        seed(quest(id(1), "Steve", "One Pika", "pikachu", 1, 50, false, 0));
        try (TestHost host = TestHost.start()) {
            // The Magikarp stays behind after the Pikachu is submitted; the script then reopens
            // the board to check the quest is gone.
            String out = host.run("join Alex", "op Alex", "Alex pokegive pikachu", "Alex pokegive magikarp", "Alex /tq", "wait 250",
                    "Alex click 24", "wait 250", "Alex click 10", "wait 250", "Alex click 30", "Alex bal", "Alex party",
                    "Alex /tq", "wait 250", "Alex click 24", "Alex screen");
            assertTrue(out.contains("✓ Submitted Pikachu") && out.contains("Alex's balance: 50"), out);
            // Pikachu is no longer in party slot 0 after being handed over.
            assertFalse(out.contains("slot 0: Pikachu"), out);
            assertFalse(out.contains("One Pika"), "a completed quest leaves the board: " + out);
        }
    }

    /** J20: View Rewards shows the escrowed currency and Pokémon. */
    @Test
    void viewRewardsShowsTheEscrow() {
        TestHost.fresh().close();
        seed(quest(id(1), "Steve", "Rich Quest", "bulbasaur", 1, 300, true, 0));
        try (TestHost host = TestHost.start()) {
            // Alex needs no money or Pokémon, since viewing the rewards submits nothing.
            String out = host.run("join Alex", "op Alex", "Alex /tq", "wait 250", "Alex click 24", "wait 250", "Alex click 10",
                    "wait 250", "Alex click 48", "Alex screen");
            assertTrue(out.contains("title: §6Quest Rewards"), out);
            // 300 is the seeded currencyLocked, and 1 is the single deposited Eevee.
            assertTrue(out.contains("§7Currency: §a300") && out.contains("§7Pokémon: §b1"), out);
            assertTrue(slot(out, 31).contains("Eevee"), out);
        }
    }

    /** J21: My Quests pages, copies an id, withdraws escrow and cancels (double click), money returned. */
    @Test
    void myQuestsPagesCopiesIdWithdrawsAndCancels() {
        List<String> quests = new ArrayList<>();
        // Negative ageMs puts Mine i at i minutes after now, so higher numbers are newer; the list
        // is still checked to show Mine 0 first.
        for (int i = 0; i < 15; i++) quests.add(quest(id(i), "Steve", "Mine " + i, "pikachu", 1, 100, false, -i * 60_000L));
        // The one quest posted by Alex must not show in Steve's list.
        quests.add(quest(id(99), "Alex", "Not mine", "pikachu", 1, 100, false, 0));
        TestHost.fresh().close();
        seed(quests.toArray(String[]::new));
        try (TestHost host = TestHost.start()) {
            String out = host.run("join Steve", "op Steve", "Steve /tq", "wait 250", "Steve click 24", "wait 250", "Steve click 53",
                    "Steve screen");
            // The first page of My Quests holds 14 entries, from Mine 0 in slot 10 to Mine 13 in
            // slot 25.
            assertTrue(slot(out, 10).contains("Mine 0") && slot(out, 25).contains("Mine 13"), out);
            assertFalse(out.contains("Not mine"), out);
            out = host.run("wait 250", "Steve click 50", "Steve screen");
            // The second page holds only the 15th quest, Mine 14.
            assertTrue(slot(out, 10).contains("Mine 14") && !slot(out, 11).contains("Mine"), out);
            host.run("wait 250", "Steve click 48", "wait 250", "Steve click 45", "wait 250", "Steve click 49");

            // After returning to page one, slot 10 holds Mine 0, whose full id the copy action
            // prints.
            out = host.run("wait 250", "Steve click 10", "wait 250", "Steve click 36");
            assertTrue(out.contains("Quest ID: §f" + id(0)), out);
            // Escrow withdraw needs two clicks on the same button within 10 seconds; the first
            // click only prompts.
            out = host.run("wait 250", "Steve click 11", "wait 250", "Steve click 40", "wait 250", "Steve click 40", "Steve bal");
            assertTrue(out.contains("Click again within 10s to confirm ESCROW WITHDRAW."), out);
            // Refunding the 100 locked to Steve, who starts at 0, gives a balance of 100.
            assertTrue(out.contains("✓ Refunded 100 to you.") && out.contains("Escrow returned and quest removed"), out);
            assertTrue(out.contains("Steve's balance: 100"), out);
            // Slot 11 held Mine 1, so only id(1) is gone from the file and id(0) remains.
            assertTrue(TestHost.read(QUESTS).contains(id(0)) && !TestHost.read(QUESTS).contains(id(1)), "withdrew the clicked quest");

            // Cancel also needs a double click. It returns Mine 0's 100, bringing the balance to
            // 200, and with Mine 0 and Mine 1 both gone, Mine 2 moves up to slot 10.
            out = host.run("wait 250", "Steve click 10", "wait 250", "Steve click 44", "wait 250", "Steve click 44",
                    "Steve bal", "Steve screen");
            assertTrue(out.contains("✓ Quest cancelled and removed") && out.contains("Steve's balance: 200"), out);
            assertTrue(slot(out, 10).contains("Mine 2"), out);
            String file = TestHost.read(QUESTS);
            assertFalse(file.contains(id(0)) || file.contains(id(1)), file);
        }
    }
}
