package me.spin.trainerquests.util;

import com.pixelmonmod.pixelmon.api.economy.BankAccount;
import com.pixelmonmod.pixelmon.api.economy.BankAccountProxy;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import me.spin.trainerquests.TrainerQuests;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * EconomyCompat - compatibility layer for Pixelmon's banking economy.
 * <p>
 * Uses the {@link BankAccountProxy} API, while providing fallbacks (emerald item currency)
 * and offline deposit support.
 */

public final class EconomyCompat {
	private EconomyCompat() {
	}
	
	// ------------------------------- Fallback currency -------------------------------
	
	/**
	 * The fallback item to use when Pixelmon economy is unavailable
	 */
	private static volatile Item FALLBACK_ITEM = Items.EMERALD;
	
	/**
	 * Sets the currency item to use when Pixelmon economy is unavailable.
	 */
	public static void setFallbackCurrencyItem(Item item) {
		FALLBACK_ITEM = Objects.requireNonNull(item);
	}
	
	/**
	 * Gets the currently configured fallback currency item.
	 */
	public static Item getFallbackCurrencyItem() {
		return FALLBACK_ITEM;
	}
	
	// ----------------------------------------------------------------------------------
	// Pixelmon economy access
	// ----------------------------------------------------------------------------------
	private static final Duration ACCOUNT_JOIN_TIMEOUT = Duration.ofSeconds(1);
	
	/**
	 * Checks whether any Pixelmon economy implementation is available.
	 */
	public static boolean hasEconomy() {
		try {
			return BankAccountProxy.hasImplementation();
		} catch (Throwable t) {
			return false;
		}
	}
	
	// Get a bank account for a player
	private static BankAccount getAccountNow(Player p) {
		// Only a ServerPlayer can hold a Pixelmon bank account. Any other Player, including null,
		// yields null, and callers then use the item currency.
		if (!(p instanceof ServerPlayer sp)) return null;
		try {
			BankAccount acc = BankAccountProxy.getBankAccountNow(sp);
			if (acc != null) return acc;
			CompletableFuture<? extends BankAccount> fut = BankAccountProxy.getBankAccount(sp);
			if (fut == null) return null;
			try {
				// Blocks the calling thread for up to one second while the account loads. A
				// timeout, interruption or failed future is logged at debug level and returns null
				// instead of throwing.
				return fut.get(ACCOUNT_JOIN_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS);
			} catch (Exception e) {
				TrainerQuests.getLogger().debug("[TQ] Pixelmon bank join timeout for {}", sp.getGameProfile().getName());
				return null;
			}
		} catch (Throwable t) {
			TrainerQuests.getLogger().warn("[TQ] Pixelmon bank lookup failed: {}", t.toString());
			return null;
		}
	}
	
	// Clamps and converts amounts
	private static BigDecimal bd(long amount) {
		// Zero and negative amounts become 0, so the bank is never asked to add or take a negative
		// value.
		if (amount <= 0) return BigDecimal.ZERO;
		return BigDecimal.valueOf(amount);
	}
	
	private static long floorPositive(BigDecimal bd) {
		if (bd == null) return 0L;
		try {
			// Negative balances read as 0 and fractions are dropped, so 12.99 becomes 12. Any
			// conversion failure also reads as 0.
			return bd.max(BigDecimal.ZERO).setScale(0, java.math.RoundingMode.DOWN).longValue();
		} catch (Throwable t) {
			return 0L;
		}
	}
	
	/**
	 * Returns a player's balance
	 */
	public static long getBalance(Player p) {
		return getMoney(p);
	}
	
	/**
	 * Returns a player's balance, from the Pixelmon bank or the fallback currency
	 */
	public static long getMoney(Player p) {
		if (hasEconomy()) {
			BankAccount acc = getAccountNow(p);
			if (acc != null) {
				try {
					return floorPositive(acc.getBalance());
				} catch (Throwable t) {
					TrainerQuests.getLogger().warn("[TQ] Pixelmon getBalance failed: {}", t.toString());
				}
			}
		}
		return countFallback(p);
	}
	
	/**
	 * Checks if a player has enough money to afford an amount.
	 */
	public static boolean canAfford(Player p, long amount) {
		if (amount <= 0) return true;
		if (hasEconomy()) {
			BankAccount acc = getAccountNow(p);
			if (acc != null) {
				try {
					return acc.hasBalance(bd(amount));
				} catch (Throwable t) {
					TrainerQuests.getLogger().warn("[TQ] Pixelmon hasBalance failed: {}", t.toString());
				}
			}
		}
		// Reached when there is no bank account or hasBalance threw. getMoney looks up the bank
		// balance again before it counts items.
		return getMoney(p) >= amount;
	}
	
	/**
	 * Attempts to withdraw the given amount from the player's account.
	 */
	public static boolean withdraw(Player p, long amount) {
		if (amount <= 0) return true;
		if (hasEconomy()) {
			BankAccount acc = getAccountNow(p);
			if (acc != null) {
				try {
					var ok = acc.take(bd(amount));
					// The new balance is pushed to the player only after a successful take. A
					// refused take returns false without trying the item currency; only an
					// exception falls back to it.
					if (ok) acc.updatePlayer();
					return ok;
				} catch (Throwable t) {
					TrainerQuests.getLogger().warn("[TQ] Pixelmon withdraw failed, using fallback: {}", t.toString());
				}
			}
		}
		return withdrawFallback(p, amount);
	}
	
	/**
	 * Deposits the given amount into the player's account.
	 */
	public static void deposit(Player p, long amount) {
		if (amount <= 0) return;
		if (hasEconomy()) {
			BankAccount acc = getAccountNow(p);
			if (acc != null) {
				try {
					acc.add(bd(amount));
					acc.updatePlayer();
					return;
				} catch (Throwable t) {
					TrainerQuests.getLogger().warn("[TQ] Pixelmon deposit failed, using fallback: {}", t.toString());
				}
			}
		}
		depositFallback(p, amount);
	}
	
	/**
	 * Transfers an amount from one player to another.
	 */
	public static boolean transfer(Player from, Player to, long amount) {
		if (amount <= 0) return true;
		if (from == null || to == null) return false;
		
		// Pre-check: sender must have funds
		if (!canAfford(from, amount)) return false;
		
		// Try to debit sender
		if (!withdraw(from, amount)) return false;
		
		// Try to credit receiver; if it fails, refund sender
		try {
			// deposit catches bank errors itself and falls back to items, so this catch only sees
			// failures that escape that path.
			deposit(to, amount);
			return true;
		} catch (Throwable t) {
			// Best-effort refund to sender
			try {
				deposit(from, amount);
			} catch (Throwable ignored) {
			}
			return false;
		}
	}
	
	/**
	 * String representation of currency amount
	 */
	public static String format(long amount) {
		// Negative amounts print as 0. Grouping follows the default locale, e.g. 1234567 gives
		// "1,234,567".
		return String.format("%,d", Math.max(0, amount));
	}
	
	// Fallback economy methods using inventory-based currency
	public static long countFallback(Player p) {
		long sum = 0;
		for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
			var is = p.getInventory().getItem(i);
			if (!is.isEmpty() && is.getItem() == FALLBACK_ITEM) sum += is.getCount();
		}
		return sum;
	}
	
	public static boolean withdrawFallback(Player p, long amount) {
		// Removes 'amount' items, or none (returning false) when the player holds fewer.
		if (countFallback(p) < amount) return false;
		long left = amount;
		for (int i = 0; i < p.getInventory().getContainerSize() && left > 0; i++) {
			var is = p.getInventory().getItem(i);
			if (is.isEmpty() || is.getItem() != FALLBACK_ITEM) continue;
			// take never exceeds the stack's count, so the cast to int cannot overflow.
			int take = (int) Math.min(is.getCount(), left);
			is.shrink(take);
			left -= take;
		}
		return left == 0;
	}
	
	public static void depositFallback(Player p, long amount) {
		// Gives the currency in stacks of up to 64
		while (amount > 0) {
			// Gives the amount in chunks of at most 64, e.g. 150 gives 64, 64 and 22.
			int give = (int) Math.min(64, amount);
			p.getInventory().placeItemBackInInventory(new ItemStack(FALLBACK_ITEM, give));
			amount -= give;
		}
	}
	
	/**
	 * Deposits an amount to a player who may be offline.
	 */
	public static void depositOffline(UUID playerId, long amount) {
		if (amount <= 0) return;
		try {
			MinecraftServer server = TrainerQuests.getServer();
			if (server != null) {
				// An online player goes through deposit, which includes updatePlayer and the item
				// fallback.
				ServerPlayer sp = server.getPlayerList().getPlayer(playerId);
				if (sp != null) {
					deposit(sp, amount);
					return;
				}
			}
			if (hasEconomy()) {
				try {
					CompletableFuture<? extends BankAccount> fut = BankAccountProxy.getBankAccount(playerId);
					if (fut != null) {
						BankAccount acc = fut.get(ACCOUNT_JOIN_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS);
						if (acc != null) {
							// The offline bank path does not call updatePlayer and has no item
							// fallback. If this fails, only the warning below is logged.
							acc.add(bd(amount));
							return;
						}
					}
				} catch (Exception e) {
					// Intentionally quiet: bank join may fail if offline or no API
				}
			}
			TrainerQuests.getLogger().warn("[EconomyCompat] Could not deposit {} to {} (offline, no bank API). Consider implementing an offline ledger.", amount, playerId);
		} catch (Throwable t) {
			TrainerQuests.getLogger().error("[EconomyCompat] Failed to deposit " + amount + " to " + playerId, t);
		}
	}
}
