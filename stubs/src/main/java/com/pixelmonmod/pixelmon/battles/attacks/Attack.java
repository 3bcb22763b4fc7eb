// Stand-in for Pixelmon's Attack (the real mod can't be had here): a known move and its PP.
package com.pixelmonmod.pixelmon.battles.attacks;

public class Attack {
    private final ImmutableAttack move;
    public int pp;

    public Attack(String moveName, int pp) {
        this.move = new ImmutableAttack(moveName);
        this.pp = pp;
    }

    public ImmutableAttack getActualMove() { return move; }

    @Override public String toString() { return move + " (" + pp + "PP)"; }
}
