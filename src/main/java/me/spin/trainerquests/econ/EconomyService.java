/*
 * Money operations keyed by player UUID, with whole-number long amounts and a currency symbol for
 * display.
 */
package me.spin.trainerquests.econ;

import java.util.UUID;

public interface EconomyService {
    boolean withdraw(UUID player, long amount);
    void deposit(UUID player, long amount);
    long balance(UUID player);
    String symbol();
}
