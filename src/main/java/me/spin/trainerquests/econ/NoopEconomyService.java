/*
 * Economy that moves no money: every withdrawal reports success, deposits are dropped and every
 * balance reads zero. Only the symbol given to the constructor carries real data.
 */
package me.spin.trainerquests.econ;

import java.util.UUID;

public final class NoopEconomyService implements EconomyService {

    private final String symbol;

    public NoopEconomyService(String symbol) {
        this.symbol = symbol;
    }

    @Override
    public boolean withdraw(UUID player, long amount) {
        return true;
    }

    @Override
    public void deposit(UUID player, long amount) {}

    @Override
    public long balance(UUID player) {
        return 0L;
    }

    @Override
    public String symbol() {
        return this.symbol;
    }
}
