/*
 * Lists the traits a caught Pokémon must have for a capture objective, including species, form,
 * level range, nature, gender, per-stat IV and EV minimums, and trainer ownership.
 */
package me.spin.trainerquests.model;

import java.util.HashMap;
import java.util.Map;

public class ConstraintSet {
    public String species = null;
    public String palette = null;
    public String form = null;
    public int count = 1;

    public String pokeBall;

    public Integer levelMin = null;
    public Integer levelMax = null;

    public boolean anyNature = true;
    public String nature = null;

    public boolean anyGender = true;
    public String gender = null;

    public final Map<String, Integer> ivMin = new HashMap<>();
    public final Map<String, Integer> evMin = new HashMap<>();
    public Integer totalIvMin;
    public Integer perfectIvCountMin;

    public boolean requireOriginalTrainer = false;

    /**
     * Seeds all six stat keys in both maps with 0, the lowest value the chat input allows, so
     * every stat has an entry before any edit.
     */
    public ConstraintSet() {
        for (String k : new String[]{"hp","atk","def","spa","spd","spe"}) {
            ivMin.put(k, 0);
            evMin.put(k, 0);
        }
    }
}
