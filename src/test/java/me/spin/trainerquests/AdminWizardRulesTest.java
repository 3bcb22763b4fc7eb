package me.spin.trainerquests;

import static me.spin.trainerquests.AdminWizardJobsTest.admin;
import static me.spin.trainerquests.AdminWizardJobsTest.onlyQuest;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.util.UUID;

import me.spin.trainerquests.model.Quest;
import me.spin.trainerquests.wizard.AdminQuestDraft;

import org.junit.jupiter.api.Test;

/** The rules the admin wizard jobs rest on: draft to quest, chat answers, pickers, the op gate. */
class AdminWizardRulesTest {

    static final long H = 3_600_000L;

    @Test
    void draftToQuestAppliesDurationDefaultsAndKeepsOnlyItsRequirement() {
        UUID admin = UUID.randomUUID();
        AdminQuestDraft d = new AdminQuestDraft();
        Quest q = d.toQuest(admin, 1000, 24, 168);
        assertEquals(1000 + 24 * H, q.expiresAtEpochMs, "0 hours takes the default");
        assertEquals(Quest.Status.POSTED, q.status);
        assertEquals("Unnamed Quest", q.name);
        assertEquals(-1, q.minRankId);
        assertEquals(0, q.maxClaimants);
        assertFalse(q.repeatable);
        assertEquals("", q.rewardDescription);
        assertTrue(q.battle == null && q.item == null && q.constraints == d.pokemon);

        d.durationHours = 500;
        assertEquals(1000 + 168 * H, d.toQuest(admin, 1000, 24, 168).expiresAtEpochMs, "clamped to the max");
        d.durationHours = 10;
        d.description = null;
        d.rewardDescLines.add("a");
        d.rewardDescLines.add("b");
        d.type = Quest.Type.BATTLE;
        d.targetPlayerUuid = admin;
        d.targetPlayerName = "Admin";
        q = d.toQuest(admin, 1000, 24, 168);
        assertEquals(1000 + 10 * H, q.expiresAtEpochMs);
        assertEquals("", q.description);
        assertEquals("a\nb", q.rewardDescription);
        assertNull(q.item);
        assertNull(q.constraints.species);
        assertEquals(admin, q.battle.targetPlayerUuid);
        assertFalse(q.battle.anyPlayer);
    }

    /** Amounts, levels, IVs/EVs and claimants are clamped; an unknown rank id is refused and asked again. */
    @Test
    void chatAnswersAreClampedOrRefused() {
        String out;
        try (TestHost host = TestHost.fresh()) {
            host.run("join Admin", "op Admin");
            out = host.run(admin("10", "say any", "16", "say 5000", "19", "say 0", "21", "say 150",
                    "28", "say 40,x,5", "30", "say 300", "38", "30", "say -3", "32", "say 99", "say -1", "say 2",
                    "28", "say 500", "Admin screen", "20"));
        }
        assertTrue(out.contains("Invalid rank id: 99") && out.contains("Invalid rank id: -1"), out);
        assertTrue(out.contains("Minimum rank set to ID §f2"), out);
        assertTrue(out.contains("Duration: §f336h"), out);
        JsonObject q = onlyQuest();
        JsonObject c = q.getAsJsonObject("constraints");
        assertFalse(c.has("species"));
        assertEquals(1000, c.get("count").getAsInt());
        assertEquals(1, c.get("levelMin").getAsInt());
        assertEquals(100, c.get("levelMax").getAsInt());
        assertEquals("{\"hp\":31,\"atk\":0,\"def\":5}", ivs(c.getAsJsonObject("ivMin")));
        assertEquals(252, c.getAsJsonObject("evMin").get("hp").getAsInt());
        assertEquals(0, q.get("maxClaimants").getAsInt());
        assertEquals(2, q.get("minRankId").getAsInt());
    }

    private static String ivs(JsonObject m) {
        return "{\"hp\":" + m.get("hp") + ",\"atk\":" + m.get("atk") + ",\"def\":" + m.get("def") + "}";
    }

    /** "Any Nature" (slot 49) and "Any Poké Ball" clear the choice; the ball picker pages forward and back. */
    @Test
    void pickersOfferAnyAndBallPickerPages() {
        try (TestHost host = TestHost.fresh()) {
            host.run("join Admin", "op Admin");
            String nature = host.run(admin("10", "say pikachu", "23", "Admin screen", "49", "Admin screen"));
            assertTrue(nature.contains("49: minecraft:book x1 \"§7Any Nature\""), nature);
            assertTrue(nature.contains("§7Nature: §fAny") && nature.contains("\"§aSet Nature\""), nature);

            String balls = host.run("wait 250", "Admin click 32", "wait 250", "Admin click 12", "Admin screen",
                    "wait 250", "Admin click 32", "wait 250", "Admin click 53", "Admin screen", "wait 250", "Admin click 45",
                    "Admin screen");
            assertTrue(balls.contains("10: pixelmon:feather_ball"), balls);
            assertTrue(balls.contains("10: pixelmon:poke_ball"), balls);
            assertTrue(balls.contains("53: minecraft:arrow x1 \"§7Next Page\""), "back on page 1: " + balls);

            String any = host.run("wait 250", "Admin click 49", "Admin screen");
            assertTrue(balls.contains("Poké Ball: §fultra_ball"), balls);
            assertTrue(any.contains("§7Poké Ball: §fAny"), any);
        }
    }

    /** The wizard is for ops only. */
    @Test
    void nonOpCannotOpenTheWizard() {
        try (TestHost host = TestHost.fresh()) {
            String out = host.run("join Steve", "Steve /tq admin create", "Steve screen");
            assertTrue(out.contains("Steve has no menu open"), out);
            assertFalse(out.contains("Create Quest"), out);
        }
    }
}
