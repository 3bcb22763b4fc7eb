/*
 * Collects what a quest pays out: currency, item stacks merged by id, command strings, titles,
 * cosmetics and Pokémon NBT tags.
 */
package me.spin.trainerquests.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;

public class RewardBundle {
    public long currency = 0L;

    public static final class RewardItem {
        public String itemId; public int amount;
        public RewardItem() {}
        public RewardItem(String id, int amt) { this.itemId = id; this.amount = amt; }
    }

    public final List<RewardItem> items = new ArrayList<>();
    public final List<String> commands = new ArrayList<>();
    public final List<String> titles = new ArrayList<>();
    public final List<String> cosmetics = new ArrayList<>();
    public final List<CompoundTag> pokemon = new ArrayList<>();

    /**
     * Null or blank ids and non-positive amounts are ignored. A repeated id adds to the existing
     * entry, summed as a long and capped at Integer.MAX_VALUE, so 2,000,000,000 plus 500,000,000
     * stores 2,147,483,647.
     */
    public void addItem(String id, int amount) {
        if (id == null || id.isBlank() || amount <= 0) return;
        for (RewardItem ri : items) {
            if (Objects.equals(ri.itemId, id)) {
                long sum = (long) ri.amount + amount;
                ri.amount = (int) Math.min(Integer.MAX_VALUE, Math.max(0, sum));
                return;
            }
        }
        items.add(new RewardItem(id, amount));
    }

    /**
     * Commands are stored trimmed, and null or whitespace-only input is dropped.
     */
    public void addCommand(String cmd) {
        if (cmd == null) return;
        String c = cmd.trim();
        if (!c.isEmpty()) commands.add(c);
    }

    /**
     * Null or empty tags are ignored; otherwise a copy is stored, so later edits to the caller's
     * tag do not change the reward.
     */
    public void addPokemon(CompoundTag tag) {
        if (tag == null || tag.isEmpty()) return;
        pokemon.add(tag.copy());
    }
}
