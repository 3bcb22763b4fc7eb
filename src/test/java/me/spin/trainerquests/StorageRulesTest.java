/*
 * Tests three stores outside a running server. EscrowStore is reached by reflection through a
 * fresh class loader per Escrow, so each instance starts from only the files the last one left.
 * JsonQuestRepository must round-trip Pokémon NBT and read older or unreadable entries.
 * SqliteQuestRepository is saved to, reopened, listed and deleted from. All files live under the
 * JUnit temp directory.
 */
package me.spin.trainerquests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pixelmonmod.api.pokemon.PokemonSpecificationProxy;

import me.spin.trainerquests.model.Quest;
import me.spin.trainerquests.storage.JsonQuestRepository;
import me.spin.trainerquests.storage.SqliteQuestRepository;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;

/** The stores the admin jobs rest on: escrow files, the quest JSON with Pokémon NBT, and the SQLite repository (J33). */
class StorageRulesTest {

    /**
     * JUnit gives each test a new empty directory here.
     */
    @TempDir
    Path dir;

    /** EscrowStore in a class loader of its own (its state is static), reading and writing under DIR/config. */
    static final class Escrow {
        /**
         * This is the EscrowStore class of this instance's own loader, distinct from that of every
         * other Escrow, so no static state carries over.
         */
        final Class<?> store;

        Escrow(Path dir) throws Exception {
            ClassLoader loader = TestHost.isolatedLoader();
            // The game directory is set in the same loader before EscrowStore loads, so the
            // store's files resolve under dir.
            Class.forName("net.neoforged.fml.loading.FMLPaths", true, loader).getMethod("setGameDir", Path.class).invoke(null, dir);
            store = Class.forName("me.spin.trainerquests.progress.EscrowStore", true, loader);
            // The cast passes one null argument; a bare null would be taken as a null varargs
            // array, and args.length would then throw.
            call("init", (Object) null);
        }

        /**
         * Picks the first public method with this name and argument count without comparing
         * parameter types. Methods are invoked as static, and reflection unboxes boxed arguments
         * such as the 1 given to popFirst.
         */
        Object call(String name, Object... args) throws Exception {
            for (Method m : store.getMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) return m.invoke(null, args);
            }
            throw new NoSuchMethodException(name);
        }
    }

    @Test
    void escrowCountsOrderAndClearsSurviveAReloadFromFiles() throws Exception {
        UUID quest = UUID.randomUUID(), other = UUID.randomUUID(), player = UUID.randomUUID();
        UUID m1 = UUID.randomUUID(), m2 = UUID.randomUUID(), m3 = UUID.randomUUID(), m4 = UUID.randomUUID();

        Escrow first = new Escrow(dir);
        for (UUID m : List.of(m1, m2, m3)) first.call("add", quest, player, m);
        first.call("add", other, player, m4);
        // popFirst returns the earliest added, m1, which leaves m2 and m3.
        assertEquals(List.of(m1), first.call("popFirst", quest, player, 1));
        first.call("clearPlayerForQuest", other, player);

        // The first instance never calls saveAll, so the second sees these changes only if each
        // add, pop and clear reached the files on its own.
        Escrow second = new Escrow(dir);
        // 3 added − 1 popped = 2.
        assertEquals(2, second.call("getCount", quest, player));
        assertEquals(Set.of(m2, m3), second.call("listMonsForQuest", quest, player));
        assertEquals(0, second.call("getCount", other, player));
        assertEquals(Set.of(player), second.call("listPlayersForQuest", quest));
        // Insertion order survives the reload: m2 now comes first.
        assertEquals(List.of(m2), second.call("popFirst", quest, player, 1));
        second.call("clearQuest", quest);
        second.call("saveAll");

        // After clearQuest and saveAll, a third load finds nothing for the quest.
        Escrow third = new Escrow(dir);
        assertEquals(0, third.call("getCount", quest, player));
        assertEquals(Set.of(), third.call("listMonsForQuest", quest, player));
    }

    static CompoundTag pokemon(String spec) {
        // The Pokémon is written as NBT with an empty registry access.
        return PokemonSpecificationProxy.create(spec).get().create().writeToNBT(new CompoundTag(), RegistryAccess.EMPTY);
    }

    @Test
    void jsonRepositoryKeepsPokemonNbtAndReadsLegacyOrBadValues() throws Exception {
        String file = dir.resolve("quests.json").toString();
        CompoundTag reward = pokemon("pikachu lvl:12 nature:timid"), held = pokemon("eevee lvl:30 shiny");
        Quest q = Quest.newPosted(UUID.randomUUID(), Quest.Type.POKEMON, 1L, 0L);
        q.rewards.addPokemon(reward);
        q.escrow.pokemonDeposited.add(held);
        JsonQuestRepository repo = new JsonQuestRepository(file);
        repo.save(q);
        // The file is flushed before a new repository reads it at 219.
        repo.flush();

        Quest back = new JsonQuestRepository(file).get(q.id).orElseThrow();
        // Comparing whole CompoundTags shows that every NBT entry came back, not just the species.
        assertEquals(List.of(reward), back.rewards.pokemon);
        assertEquals(List.of(held), back.escrow.pokemonDeposited);

        // An older file with SNBT objects, and a value that is no NBT at all.
        String id = UUID.randomUUID().toString();
        // The file maps a quest id to its quest object. The reward is given as a plain JSON object
        // and the deposit as a string that is not valid NBT data.
        Files.writeString(Path.of(file), "{\"" + id + "\":{\"id\":\"" + id + "\",\"rewards\":{\"pokemon\":[{\"species\":\"pikachu\",\"level\":7}]},"
                + "\"escrow\":{\"pokemonDeposited\":[\"not-base64!\"]}}}");
        Quest legacy = new JsonQuestRepository(file).get(UUID.fromString(id)).orElseThrow();
        // The JSON object's fields become tag entries, with species as a string and level as an
        // int.
        assertEquals("pikachu", legacy.rewards.pokemon.get(0).getString("species"));
        assertEquals(7, legacy.rewards.pokemon.get(0).getInt("level"));
        // The unreadable value loads as an empty tag instead of failing the whole quest.
        assertTrue(legacy.escrow.pokemonDeposited.get(0).isEmpty());
    }

    /** J33 */
    @Test
    void sqliteRepositoryStoresReadsListsAndDeletesQuests() {
        // JDBC finds its drivers through the context class loader, which a TestHost boot leaves set to its own.
        Thread.currentThread().setContextClassLoader(StorageRulesTest.class.getClassLoader());
        // The db folder is not created by the test; the repository is given a path under it as it
        // is.
        String file = dir.resolve("db/quests.sqlite").toString();
        SqliteQuestRepository repo = new SqliteQuestRepository(file);
        Quest a = Quest.newPosted(UUID.randomUUID(), Quest.Type.POKEMON, 1L, 0L);
        a.name = "Pikachu Hunt";
        a.constraints.species = "pikachu";
        a.rewards.currency = 250;
        CompoundTag mon = new CompoundTag();
        mon.putString("Species", "pikachu");
        a.rewards.pokemon.add(mon);
        Quest b = Quest.newPosted(UUID.randomUUID(), Quest.Type.BATTLE, 2L, 0L);
        // b is closed so that the POSTED filter at 261 leaves only a.
        b.status = Quest.Status.CLOSED;
        repo.save(a);
        repo.save(b);
        a.name = "Pikachu Hunt II";
        // Saving a again under the same id replaces the row, so the reopened store holds 2 quests
        // with the new name.
        repo.save(a);

        SqliteQuestRepository reopened = new SqliteQuestRepository(file);
        assertEquals(2, reopened.size());
        Quest got = reopened.get(a.id).orElseThrow();
        assertEquals("Pikachu Hunt II", got.name);
        assertEquals("pikachu", got.constraints.species);
        assertEquals(250, got.rewards.currency);
        assertEquals(List.of(mon), got.rewards.pokemon);
        // The arguments are a filter, a limit of 10 and an offset of 0.
        assertEquals(List.of(a.id), reopened.list(q -> q.status == Quest.Status.POSTED, 10, 0).stream().map(q -> q.id).toList());
        assertEquals(1, reopened.list(null, 0, 0).size());

        reopened.delete(a.id);
        assertTrue(reopened.get(a.id).isEmpty());
        // The delete is on disk: a third repository over the file counts 1.
        assertEquals(1, new SqliteQuestRepository(file).size());
        // A quest built with the no-argument constructor instead of newPosted is refused by save.
        assertThrows(IllegalArgumentException.class, () -> reopened.save(new Quest()));
    }
}
