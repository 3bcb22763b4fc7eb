package me.spin.trainerquests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

/** J6-J10: an op builds Guild quests with /tq admin create, clicks and chat answers. */
class AdminWizardJobsTest {

    static final String FILE = "config/trainerquests/admin_quests.json";

    /** Console lines for a wizard run (Admin has joined and is op): "12" clicks slot 12 (after the menus' click spacing), "12R" right-clicks, others go as they are. */
    static String[] admin(String... steps) {
        List<String> lines = new ArrayList<>(List.of("Admin /tq admin create"));
        for (String s : steps) {
            if (s.matches("\\d+R?")) {
                lines.add("wait 250");
                lines.add("Admin click " + s.replace("R", "") + (s.endsWith("R") ? " right" : ""));
            } else {
                lines.add(s.startsWith("say ") ? "Admin " + s : s);
            }
        }
        return lines.toArray(String[]::new);
    }

    /** The one quest in admin_quests.json. */
    static JsonObject onlyQuest() {
        JsonObject all = JsonParser.parseString(TestHost.read(FILE)).getAsJsonObject();
        assertEquals(1, all.size(), all.toString());
        return all.entrySet().iterator().next().getValue().getAsJsonObject();
    }

    /** J6: species, form, palette, amount, levels, nature, gender, IVs, EVs, OT, ball; saved, webhook, message. */
    @Test
    void adminCreatesPokemonQuest() throws Exception {
        try (TestHost.Webhooks hooks = new TestHost.Webhooks()) {
            TestHost.fresh().close();
            hooks.configure();
            String out;
            try (TestHost host = TestHost.start()) {
                host.run("join Admin", "op Admin");
                out = host.run(admin("10", "say nosuchmon", "say Pikachu", "12", "say alolan", "14", "say shiny",
                        "16", "say 3", "19", "say 5", "21", "say 50", "23", "22", "25", "13",
                        "28", "say 31,20", "30", "say 0,252", "34", "32", "12", "42", "20"));
            }
            assertTrue(out.contains("Unknown species: §fnosuchmon"), out);
            assertTrue(out.contains("Admin quest created: §fUnnamed Quest"), out);
            JsonObject c = onlyQuest().getAsJsonObject("constraints");
            assertEquals("pikachu", c.get("species").getAsString());
            assertEquals("alolan", c.get("form").getAsString());
            assertEquals("shiny", c.get("palette").getAsString());
            assertEquals(3, c.get("count").getAsInt());
            assertEquals(5, c.get("levelMin").getAsInt());
            assertEquals(50, c.get("levelMax").getAsInt());
            assertEquals("timid", c.get("nature").getAsString());
            assertEquals("female", c.get("gender").getAsString());
            assertEquals(20, c.getAsJsonObject("ivMin").get("atk").getAsInt());
            assertEquals(252, c.getAsJsonObject("evMin").get("atk").getAsInt());
            assertTrue(c.get("requireOriginalTrainer").getAsBoolean());
            assertEquals("ultra_ball", c.get("pokeBall").getAsString());
            String hook = hooks.received("admin_post");
            assertTrue(hook.contains("Guild posted a new quest: Unnamed Quest"), hook);
            assertTrue(hook.contains("Species: pikachu\\nCount: 3\\nPalette: shiny\\nForm: alolan\\nLevel: 5 - 50\\nNature: timid\\nGender: female"), hook);
            assertTrue(hook.contains("sprites/pokemon/shiny/25.png"), hook);
        }
    }

    /** J7: defeat-Pokémon quest for a list of species and a count. */
    @Test
    void adminCreatesDefeatPokemonQuest() {
        try (TestHost host = TestHost.fresh()) {
            host.run("join Admin", "op Admin");
            String out = host.run(admin("16", "11", "15", "say pikachu, missingno", "say Pikachu, eevee",
                    "say 4", "16", "say Cull", "40", "20"));
            assertTrue(out.contains("Unknown species: §fmissingno"), out);
            assertTrue(out.contains("Admin quest created: §fCull"), out);
        }
        JsonObject b = onlyQuest().getAsJsonObject("battle");
        assertEquals("DEFEAT_POKEMON", b.get("kind").getAsString());
        assertFalse(b.get("anySpecies").getAsBoolean());
        assertEquals("[\"pikachu\",\"eevee\"]", b.get("speciesAnyOf").toString());
        assertEquals(4, b.get("count").getAsInt());
    }

    /** J8: defeat-player quest for a named player and a number of wins; webhooks switched off globally send nothing. */
    @Test
    void adminCreatesDefeatPlayerQuest() throws Exception {
        try (TestHost.Webhooks hooks = new TestHost.Webhooks()) {
            TestHost.fresh().close();
            hooks.configure();
            String yml = "config/trainerquests/webhook.yml";
            TestHost.write(yml, TestHost.read(yml).replace("enabled: true\nevents:", "enabled: false\nevents:"));
            try (TestHost host = TestHost.start()) {
                host.run("join Admin", "op Admin", "join Bob");
                String out = host.run(admin("16", "15", "15", "say Nobody", "say Bob", "say 3", "40", "20"));
                assertTrue(out.contains("Unknown player: §fNobody"), out);
                assertTrue(out.contains("Target player set to §fBob"), out);
                assertTrue(out.contains("Admin quest created"), out);
            }
            assertEquals("", hooks.received("admin_post"));
        }
        JsonObject b = onlyQuest().getAsJsonObject("battle");
        assertEquals("DEFEAT_PLAYER", b.get("kind").getAsString());
        assertEquals("Bob", b.get("targetPlayerName").getAsString());
        assertFalse(b.get("anyPlayer").getAsBoolean());
        assertEquals(3, b.get("playerWinCount").getAsInt());
    }

    /** J9: rewards and settings; the reward lines typed in chat show on the Guild board. */
    @Test
    void adminSetsRewardsAndSettings() {
        String board;
        try (TestHost host = TestHost.fresh()) {
            host.run("join Admin", "op Admin", "join Steve", "op Steve", "Admin pokegive pikachu", "Admin pokegive eevee lvl:20");
            host.run(admin("10", "say pikachu", "38", "10", "say 100", "10", "say 50", "12", "11",
                    "14", "say give @p minecraft:diamond 1", "16", "say Pika Hunt", "20", "say Bring one",
                    "22", "say 150 coins", "22", "say An eevee", "24", "say 40", "30", "say 5",
                    "32", "say 1", "34", "28", "say 500", "20"));
            board = host.run("Steve /tq", "wait 250", "Steve click 20", "Steve screen");
        }
        JsonObject q = onlyQuest();
        JsonObject r = q.getAsJsonObject("rewards");
        assertEquals(150, r.get("currency").getAsLong());
        assertEquals(1, r.getAsJsonArray("pokemon").size());
        byte[] nbt = Base64.getDecoder().decode(r.getAsJsonArray("pokemon").get(0).getAsString());
        assertTrue(new String(nbt, StandardCharsets.ISO_8859_1).contains("Eevee"));
        assertEquals("[\"give @p minecraft:diamond 1\"]", r.get("commands").toString());
        assertEquals("Pika Hunt", q.get("name").getAsString());
        assertEquals("Bring one", q.get("description").getAsString());
        assertEquals("150 coins\nAn eevee", q.get("rewardDescription").getAsString());
        assertEquals(40, q.get("rewardXp").getAsInt());
        assertEquals(5, q.get("maxClaimants").getAsInt());
        assertEquals(1, q.get("minRankId").getAsInt());
        assertTrue(q.get("repeatable").getAsBoolean());
        assertEquals(168 * 3_600_000L, q.get("expiresAtEpochMs").getAsLong() - q.get("createdAtEpochMs").getAsLong());
        assertTrue(board.contains("Pika Hunt") && board.contains("* 150 coins") && board.contains("* An eevee"), board);
    }

    /** J10: Discard on the setup page and Cancel on the confirmation save nothing and end the wizard. */
    @Test
    void adminDiscardsWizard() {
        try (TestHost host = TestHost.fresh()) {
            host.run("join Admin", "op Admin");
            String out = host.run(admin("10", "say pikachu", "44", "Admin screen", "say hello"));
            assertTrue(out.contains("Creation canceled."), out);
            assertTrue(out.contains("Admin has no menu open"), out);
            assertTrue(out.contains("[to Admin] <Admin> hello"), out);
            out = host.run(admin("16", "11", "11", "say 2", "40", "24", "say bye"));
            assertTrue(out.contains("Creation canceled."), out);
            assertTrue(out.contains("[to Admin] <Admin> bye"), out);
        }
        assertEquals("{}", TestHost.read(FILE).replaceAll("\\s", ""));
    }
}
