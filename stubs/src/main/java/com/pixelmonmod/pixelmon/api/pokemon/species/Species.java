// Stand-in for Pixelmon's Species (the real mod can't be had here): name, dex number, forms and a few defaults.
package com.pixelmonmod.pixelmon.api.pokemon.species;

import com.pixelmonmod.pixelmon.api.pokemon.species.gender.Gender;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** A plain class on purpose: no static values() and no static String lookups (AdminWizardManager reflects on those). */
public class Species {
    private static final Set<String> BASE_NAMES = Set.of("", "base", "none", "default", "normal", "standard");

    private final String name;
    private final int dex;
    private final String ability;
    private final List<String> moves;
    private final List<Form> forms = new ArrayList<>();

    public Species(String name, int dex, boolean genderless, String ability, List<String> moves, List<String> extraForms) {
        this.name = name;
        this.dex = dex;
        this.ability = ability;
        this.moves = List.copyOf(moves);
        List<Gender> genders = genderless ? List.of(Gender.NONE) : List.of(Gender.MALE, Gender.FEMALE);
        forms.add(new Form(this, "", genders));
        for (String f : extraForms) forms.add(new Form(this, f, genders));
    }

    /** Display name, e.g. "Pikachu"; lower-cased it is the species id. */
    public String getName() { return name; }

    public String getLocalizedName() { return name; }

    public int getDex() { return dex; }

    public Form getDefaultForm() { return forms.get(0); }

    /** The form with that name (case-insensitive; base/none/default/normal/standard/"" mean the ordinary one), or null. */
    public Form getForm(String formName) {
        if (formName == null || BASE_NAMES.contains(formName.toLowerCase())) return getDefaultForm();
        for (Form f : forms) if (f.getName().equalsIgnoreCase(formName)) return f;
        return null;
    }

    public String getDefaultAbility() { return ability; }

    public List<String> getDefaultMoves() { return moves; }

    @Override public String toString() { return name; }
}
