/*
 * Boots the mod through TestHost and checks what reaches disk. A fresh start writes the default
 * config and quest files. player_submissions.json appears only once the host is closed. A currency
 * symbol edited between two boots shows up in the player quest wizard's messages.
 */
package me.spin.trainerquests;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class StartStopTest {

    /** J1: the mod loads, writes its default files and saves on stop. */
    @Test
    void firstStartWritesDefaultFilesAndStopSaves() {
        try (TestHost host = TestHost.fresh()) {
            for (String f : new String[] {"config.yml", "blacklist.yml", "webhook.yml", "ranks.yml",
                    "admin_quests.json", "player_quests.json"}) {
                assertTrue(Files.exists(TestHost.DIR.resolve("config/trainerquests/" + f)), f);
            }
            assertTrue(TestHost.read("config/trainerquests/config.yml").contains("currency_symbol: $"));
            assertTrue(TestHost.read("config/trainerquests/blacklist.yml").contains("species: [rayquaza, charizard]"));
            assertTrue(TestHost.read("config/trainerquests/ranks.yml").contains("bOrichalcum"));
            assertTrue(TestHost.read("config/trainerquests/webhook.yml").contains("complete_player:"));
            // player_submissions.json is absent while the server runs and present after close at
            // 107, so stopping is what writes it.
            assertFalse(Files.exists(TestHost.DIR.resolve("config/trainerquests/player_submissions.json")));
        }
        assertTrue(Files.exists(TestHost.DIR.resolve("config/trainerquests/player_submissions.json")));
    }

    /** Issue 6: a currency_symbol changed in config.yml shows in the player wizard's money prompts after a restart. */
    @Test
    void changedCurrencySymbolShowsInPlayerWizardAfterRestart() {
        // A first boot and stop writes the default config.yml, so there is a file to edit before
        // the second boot reads it.
        TestHost.fresh().close();
        String cfg = TestHost.read("config/trainerquests/config.yml");
        TestHost.write("config/trainerquests/config.yml", cfg.replace("currency_symbol: $", "currency_symbol: ₽"));
        try (TestHost host = TestHost.start()) {
            // Steve is made op and given 1000, then walks the wizard through inventory clicks and
            // chat answers, with waits between steps.
            String out = host.run("join Steve", "op Steve", "Steve money 1000", "Steve /tq create",
                    "Steve click 13", "Steve say pikachu", "wait 250", "Steve click 40", "wait 250",
                    "Steve click 12", "Steve say 100", "wait 250", "Steve click 30", "Steve say My Quest",
                    "wait 250", "Steve click 32", "Steve say 5", "wait 250", "Steve click 40", "wait 250", "Steve click 20",
                    "Steve bal");
            // A reward of 100 plus a fee of 50 costs 150, so 1000 − 150 leaves the balance of 850
            // checked at 124, printed without the symbol.
            assertTrue(out.contains("Posting fee of 50₽ applied. Your quest reward is 100₽."), out);
            assertTrue(out.contains("Player quest created: My Quest (Cost: 150₽)"), out);
            assertTrue(out.contains("Steve's balance: 850"), out);
        }
    }
}
