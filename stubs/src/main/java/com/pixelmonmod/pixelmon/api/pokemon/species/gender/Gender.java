// Stand-in for Pixelmon's Gender (the real mod can't be had here).
package com.pixelmonmod.pixelmon.api.pokemon.species.gender;

public enum Gender {
    MALE, FEMALE, NONE
}
