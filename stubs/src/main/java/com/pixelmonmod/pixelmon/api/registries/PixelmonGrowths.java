// Stand-in for Pixelmon's growth registry (the real mod can't be had here).
package com.pixelmonmod.pixelmon.api.registries;

import com.pixelmonmod.pixelmon.api.pokemon.Growth;

public class PixelmonGrowths {
    public static final Growth ORDINARY = Growth.ORDINARY;

    private PixelmonGrowths() {}
}
