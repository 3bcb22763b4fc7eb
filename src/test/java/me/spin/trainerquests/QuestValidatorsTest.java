/*
 * Tests QuestValidators.matchesPokemon against Pokémon built from Pixelmon spec strings. Each test
 * sets constraints on a new POKEMON quest through check, builds the Pokémon with mon, and compares
 * the result's reason with "ok" or an exact refusal text. The expected texts put the Pokémon's
 * value first and the required value second, as in "(bulbasaur vs pikachu)". Constraint values
 * match whatever their letter case, as "Pikachu", "Shiny" and "Timid" show.
 */
package me.spin.trainerquests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pixelmonmod.api.pokemon.PokemonSpecificationProxy;
import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;

import java.util.function.Consumer;

import me.spin.trainerquests.model.ConstraintSet;
import me.spin.trainerquests.model.Quest;
import me.spin.trainerquests.util.QuestValidators;

import org.junit.jupiter.api.Test;

/** What a Guild or player Pokémon quest accepts (QuestValidators.matchesPokemon): match and mismatch per constraint. */
class QuestValidatorsTest {

    private static Pokemon mon(String spec) {
        // Each test puts into the spec every value that the constraint under test reads, such as
        // level, nature, gender, IVs or EVs.
        return PokemonSpecificationProxy.create(spec).get().create();
    }

    /** "ok", or the reason the Pokémon is refused. */
    private static String check(Consumer<ConstraintSet> constraints, String spec) {
        // A null owner and zero for both longs still let matchesPokemon reach "ok", so only the
        // type matters in these tests.
        Quest q = Quest.newPosted(null, Quest.Type.POKEMON, 0L, 0L);
        // The lambda changes the quest's own ConstraintSet in place, so its assignments are what
        // matchesPokemon reads.
        constraints.accept(q.constraints);
        return QuestValidators.matchesPokemon(q, mon(spec)).reason;
    }

    @Test
    void speciesAndForm() {
        assertEquals("ok", check(c -> c.species = "Pikachu", "pikachu"));
        assertEquals("Species mismatch (bulbasaur vs pikachu)", check(c -> c.species = "pikachu", "bulbasaur"));
        // "any" as the species accepts a different species.
        assertEquals("ok", check(c -> c.species = "any", "bulbasaur"));
        assertEquals("ok", check(c -> { c.species = "rattata"; c.form = "Alolan"; }, "rattata form:alolan"));
        // A "normal" form constraint accepts a spec that names no form.
        assertEquals("ok", check(c -> { c.species = "rattata"; c.form = "normal"; }, "rattata"));
        assertEquals("Form mismatch (alolan vs base)", check(c -> { c.species = "rattata"; c.form = "base"; }, "rattata form:alolan"));
        // Only the prefix is checked here, so the name reported for the plain form is left open.
        assertTrue(check(c -> { c.species = "rattata"; c.form = "alolan"; }, "rattata").startsWith("Form mismatch"));
    }

    @Test
    void palette() {
        assertEquals("ok", check(c -> c.palette = "Shiny", "pikachu palette:shiny"));
        // A Pokémon whose spec gives no palette is reported as "none".
        assertEquals("Palette mismatch (none vs shiny)", check(c -> c.palette = "shiny", "pikachu"));
    }

    @Test
    void levelRangeIsInclusive() {
        Consumer<ConstraintSet> range = c -> { c.levelMin = 10; c.levelMax = 30; };
        // Both bounds are inclusive: 10 and 30 pass, while 9 and 31 are refused with actual and
        // bound in the text.
        assertEquals("ok", check(range, "pikachu lvl:10"));
        assertEquals("ok", check(range, "pikachu lvl:30"));
        assertEquals("Level too low (9 < 10)", check(range, "pikachu lvl:9"));
        assertEquals("Level too high (31 > 30)", check(range, "pikachu lvl:31"));
    }

    @Test
    void natureAndGender() {
        assertEquals("ok", check(c -> { c.nature = "Timid"; c.gender = "Male"; }, "pikachu nature:timid gender:male"));
        assertEquals("Nature mismatch (bold vs timid)", check(c -> c.nature = "timid", "pikachu nature:bold"));
        assertEquals("Gender mismatch (male vs female)", check(c -> c.gender = "female", "pikachu gender:male"));
    }

    @Test
    void ivAndEvMinimums() {
        Consumer<ConstraintSet> mins = c -> { c.ivMin.put("spa", 20); c.evMin.put("spe", 100); };
        // The fourth slot of ivs is spa and the sixth slot of evs is spe, as the passing and
        // failing values 20/19 and 100/99 show.
        assertEquals("ok", check(mins, "pikachu ivs:0/0/0/20/0/0 evs:0/0/0/0/0/100"));
        // Each failing case breaks exactly one minimum, so the message names that one. Here EVs of
        // 252 pass, and in the next case all IVs of 31 pass.
        assertEquals("IV spa too low (19 < 20)", check(mins, "pikachu ivs:0/0/0/19/0/0 evs:0/0/0/0/0/252"));
        assertEquals("EV spe too low (99 < 100)", check(mins, "pikachu ivs:31/31/31/31/31/31 evs:0/0/0/0/0/99"));
        // A minimum above the game's maximum asks for the maximum.
        assertEquals("ok", check(c -> c.ivMin.put("hp", 40), "pikachu ivs:31/0/0/0/0/0"));
    }

    @Test
    void onlyPokemonQuestsMatch() {
        Quest q = Quest.newPosted(null, Quest.Type.BATTLE, 0L, 0L);
        // A BATTLE quest is refused before any constraint is looked at.
        assertEquals("Not a Pokémon quest.", QuestValidators.matchesPokemon(q, mon("pikachu")).reason);
    }
}
