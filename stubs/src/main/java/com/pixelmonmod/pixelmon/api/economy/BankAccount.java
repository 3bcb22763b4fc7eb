// Stand-in for Pixelmon's BankAccount (the real mod can't be had here): one player's money, saved on every change.
package com.pixelmonmod.pixelmon.api.economy;

import java.math.BigDecimal;
import java.util.UUID;

public class BankAccount {
    private BigDecimal balance = BigDecimal.ZERO;
    final Runnable onChange;

    BankAccount(UUID owner, BigDecimal balance, Runnable onChange) {
        this.balance = balance;
        this.onChange = onChange;
    }

    public BigDecimal getBalance() { return balance; }

    public void setBalance(BigDecimal amount) {
        balance = amount;
        onChange.run();
    }

    public boolean hasBalance(BigDecimal amount) { return balance.compareTo(amount) >= 0; }

    /** False (and nothing taken) for a negative amount or one above the balance. */
    public boolean take(BigDecimal amount) {
        if (amount.signum() < 0 || !hasBalance(amount)) return false;
        setBalance(balance.subtract(amount));
        return true;
    }

    /** False (and nothing added) for a negative amount. */
    public boolean add(BigDecimal amount) {
        if (amount.signum() < 0) return false;
        setBalance(balance.add(amount));
        return true;
    }

    /** Pixelmon sends the balance to the client here; there is no client. */
    public void updatePlayer() {}

    @Override public String toString() { return balance.toPlainString(); }
}
