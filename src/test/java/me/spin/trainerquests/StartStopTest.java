package me.spin.trainerquests;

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
        }
        assertTrue(Files.exists(TestHost.DIR.resolve("config/trainerquests/player_submissions.json")));
    }
}
