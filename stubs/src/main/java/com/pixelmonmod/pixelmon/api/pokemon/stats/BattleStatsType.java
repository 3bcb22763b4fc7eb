// Stand-in for Pixelmon's BattleStatsType (the real mod can't be had here): the six permanent stats, in IV/EV order.
package com.pixelmonmod.pixelmon.api.pokemon.stats;

public enum BattleStatsType {
    HP, ATTACK, DEFENSE, SPECIAL_ATTACK, SPECIAL_DEFENSE, SPEED
}
