/*
 * Calls RankManager, TrainerQuestsConfig, BlacklistConfig and WebhooksConfig directly against the
 * config folder under the test run directory. One test checks how XP maps to the current rank, the
 * next rank and max quests. The others check that each YAML file is written with defaults when
 * missing, merged with defaults when keys are absent, and ignored in favour of in-memory defaults,
 * without being rewritten, when it cannot be parsed. clean deletes the four files before each
 * test, so every test starts from the missing-file case.
 */
package me.spin.trainerquests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import me.spin.trainerquests.config.BlacklistConfig;
import me.spin.trainerquests.config.TrainerQuestsConfig;
import me.spin.trainerquests.rank.RankManager;
import me.spin.trainerquests.webhook.WebhooksConfig;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Rules the rank and config jobs rest on, called directly on the mod's classes (files under target/test-run). */
class ConfigAndRankRulesTest {

    /**
     * This is the same folder the host uses, so files written through TestHost.write land where
     * the loaders look.
     */
    static final Path DIR = TestHost.DIR.resolve("config/trainerquests");

    @BeforeEach
    void clean() throws IOException {
        // Without this, a file left by an earlier test would skip the write-defaults path that the
        // first asserts of each test depend on.
        for (String f : List.of("config.yml", "blacklist.yml", "webhook.yml", "ranks.yml")) Files.deleteIfExists(DIR.resolve(f));
    }

    /** Default ranks: XP → current rank (thresholds inclusive), next rank (null at max) and max quests. */
    @Test
    void xpMapsToRankNextRankAndMaxQuests() {
        RankManager.init(DIR);
        // The default rank names carry colour codes, so name() cuts them down to the text after
        // the last ':b' before comparing.
        assertEquals("Copper", name(RankManager.getCurrentRank(0).name));
        assertEquals("Copper", name(RankManager.getCurrentRank(99).name));
        // Thresholds are inclusive: 99 XP is still Copper, and exactly 100 reaches Iron.
        assertEquals("Iron", name(RankManager.getCurrentRank(100).name));
        assertEquals(3, RankManager.getCurrentRank(100).maxQuests);
        assertEquals("Silver", name(RankManager.getCurrentRank(699).name));
        // At 300 XP the current rank is Silver, so the next rank is Gold.
        assertEquals("Gold", name(RankManager.getNextRank(300).name));
        assertEquals(6, RankManager.getCurrentRank(6000).id);
        assertEquals(8, RankManager.getCurrentRank(6000).maxQuests);
        // 6000 XP is past the top rank, id 6, so there is no next rank and getNextRank returns
        // null.
        assertNull(RankManager.getNextRank(6000));
        // The default ranks end at id 6, so id 7 finds nothing.
        assertNull(RankManager.getById(7));

        // ranks are ordered by id; a missing max_quests means 1; XP below every threshold takes the first rank
        TestHost.write("config/trainerquests/ranks.yml", "ranks:\n  - {id: 1, name: B, xp_required: 10}\n"
                + "  - {id: 0, name: A, xp_required: 5, max_quests: 2}\n");
        // reload reads ranks.yml again from the folder given to init above, picking up the
        // two-rank file just written.
        RankManager.reload();
        // The file lists B first, but ordering by id makes A the first rank; 0 XP is below A's
        // threshold of 5 and still gets A.
        assertEquals("A", RankManager.getCurrentRank(0).name);
        assertEquals("B", RankManager.getCurrentRank(10).name);
        // B has no max_quests in the file, so it falls back to 1.
        assertEquals(1, RankManager.getCurrentRank(10).maxQuests);
        // At 9 XP the player is still on A, so the next rank is B, whose threshold is 10.
        assertEquals("B", RankManager.getNextRank(9).name);
    }

    private static String name(String coded) {
        // Keeps the text after the last ':b' marker; for example, a coded name ending in ':bIron'
        // gives 'Iron'.
        return coded.substring(coded.lastIndexOf(":b") + 2);
    }

    /** config.yml: missing → defaults written; missing keys keep defaults; broken → defaults in memory, file untouched. */
    @Test
    void mainConfigFallsBackToDefaults() throws IOException {
        TrainerQuestsConfig def = TrainerQuestsConfig.loadOrCreate();
        assertEquals("$", def.currencySymbol);
        // The first call finds no file and writes the defaults, which include post_flat: 50.
        assertTrue(Files.readString(DIR.resolve("config.yml")).contains("post_flat: 50"));

        TestHost.write("config/trainerquests/config.yml", "currency_symbol: PD\npost_flat: 7\n");
        TrainerQuestsConfig part = TrainerQuestsConfig.loadOrCreate();
        assertEquals("PD", part.currencySymbol);
        assertEquals(7L, part.postFlat);
        // The partial file has no duration key, so the default of 24 hours stays.
        assertEquals(24L, part.questDurationHoursDefault);

        String broken = "currency_symbol: [unclosed\n";
        TestHost.write("config/trainerquests/config.yml", broken);
        // YAML that cannot be parsed gives the defaults in memory.
        TrainerQuestsConfig fallback = TrainerQuestsConfig.loadOrCreate();
        assertEquals("$", fallback.currencySymbol);
        assertEquals(50L, fallback.postFlat);
        // The broken text is read back unchanged, which shows the loader did not overwrite the
        // file with defaults.
        assertEquals(broken, TestHost.read("config/trainerquests/config.yml"));
    }

    /** blacklist.yml: missing → [rayquaza, charizard] written; entries lower-cased; broken → defaults in memory, file untouched. */
    @Test
    void blacklistFallsBackToDefaults() {
        assertEquals(List.of("rayquaza", "charizard"), BlacklistConfig.loadOrCreate().getSpecies());
        assertTrue(TestHost.read("config/trainerquests/blacklist.yml").contains("rayquaza"));

        TestHost.write("config/trainerquests/blacklist.yml", "species: [Pikachu, EEVEE]\n");
        // Entries are lower-cased on load, so 'Pikachu' and 'EEVEE' come back as 'pikachu' and
        // 'eevee'.
        assertEquals(List.of("pikachu", "eevee"), BlacklistConfig.loadOrCreate().getSpecies());

        String broken = "species: [pikachu\n";
        TestHost.write("config/trainerquests/blacklist.yml", broken);
        assertEquals(List.of("rayquaza", "charizard"), BlacklistConfig.loadOrCreate().getSpecies());
        // As with config.yml, the unparseable file stays on disk exactly as written.
        assertEquals(broken, TestHost.read("config/trainerquests/blacklist.yml"));
    }

    /** webhook.yml: missing → defaults written; events read from the file; broken → defaults in memory, file untouched. */
    @Test
    void webhooksConfigFallsBackToDefaults() {
        WebhooksConfig def = WebhooksConfig.loadOrCreate();
        assertEquals("", def.adminPost.url);
        // With no file, the defaults are written, including an admin_post entry whose url is
        // empty.
        assertTrue(TestHost.read("config/trainerquests/webhook.yml").contains("admin_post:"));

        TestHost.write("config/trainerquests/webhook.yml",
                "enabled: false\nevents:\n  player_post: {enabled: false, url: 'http://127.0.0.1:1/p'}\n");
        WebhooksConfig read = WebhooksConfig.loadOrCreate();
        assertEquals(false, read.enabled);
        assertEquals(false, read.playerPost.enabled);
        assertEquals("http://127.0.0.1:1/p", read.playerPost.url);
        // admin_post is absent from this file, so it keeps its default enabled=true, while
        // player_post takes the file's values.
        assertEquals(true, read.adminPost.enabled);

        String broken = "events: {admin_post: [\n";
        TestHost.write("config/trainerquests/webhook.yml", broken);
        WebhooksConfig fallback = WebhooksConfig.loadOrCreate();
        // The broken file makes the global switch fall back to true, even though the previous file
        // had set it to false.
        assertEquals(true, fallback.enabled);
        assertEquals("", fallback.adminPost.url);
        assertEquals(broken, TestHost.read("config/trainerquests/webhook.yml"));
    }
}
