/*
 * Shows a read-only 6×9 chest menu that summarises one quest's rewards: the quest's name, ID,
 * type, expiry, its currency and the Pokémon held in its escrow. `open` creates the menu for a
 * server player. On the server, the constructor adds 54 locked display slots, copies the quest's
 * data into fields through `loadQuestData`, then calls `rebuild`. `rebuild` lays gray glass over
 * every slot and then overwrites the fixed slots: 4 for the overview book, 22 for currency and 31
 * onward for Pokémon icons. A click runs an action only for a slot that `set` registered one for.
 */
package me.spin.trainerquests.gui;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.pokemon.PokemonFactory;
import com.pixelmonmod.pixelmon.api.pokemon.stats.BattleStatsType;
import com.pixelmonmod.pixelmon.battles.attacks.Attack;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import me.spin.trainerquests.TrainerQuests;
import me.spin.trainerquests.model.Quest;
import me.spin.trainerquests.storage.QuestRepository;
import me.spin.trainerquests.util.ColorTranslator;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

/**
 * Player-facing rewards summary for a quest.
 *
 * Layout (6 rows, 9 cols):
 *   Slot 4 : overview book (id/name/type/expiry)
 *   Slot 22: currency chip (if > 0)
 *   Slot 31+: Pokémon reward icons (every second slot)
 *   Empty areas filled with gray glass to categorize the GUI.
 */
public class QuestRewardsMenu extends AbstractContainerMenu {

    /**
     * ROWS × COLS gives 54 slots, which matches the GENERIC_9x6 menu type passed to the
     * superclass.
     */
    public static final int ROWS = 6;
    public static final int COLS = 9;

    /**
     * Backs every display slot, so a slot's container index equals its slot id.
     */
    private final SimpleContainer container = new SimpleContainer(ROWS * COLS);
    /**
     * Maps a slot index to its click action, and is cleared on each rebuild so no stale actions
     * survive.
     */
    private final Map<Integer, Runnable> actions = new HashMap<>();

    private final Player player;
    private final UUID questId;

    /**
     * These defaults remain when the repository or quest is missing, so the book then shows an
     * empty name, expiry "Never", type pokemon and zero rewards.
     */
    private long currency = 0;
    /**
     * Holds the raw escrow tags, which become Pokemon objects only while their icons are built.
     */
    private List<CompoundTag> mons = List.of();
    private String questName = "";
    private long expiresAt = 0L;
    private Quest.Type questType = Quest.Type.POKEMON;

    /** Non-interactive slot used only for display. */
    private static final class DisplaySlot extends Slot {
        public DisplaySlot(Container container, int index, int x, int y) {
            super(container, index, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Refusing placement stops players from putting their own items into the display grid.
            return false;
        }
        @Override
        public boolean mayPickup(Player player) {
            // Refusing pickup keeps every reward icon and glass pane in place.
            return false;
        }
    }

    public QuestRewardsMenu(int id, Inventory inv, UUID questId) {
        super(MenuType.GENERIC_9x6, id);
        this.player = inv.player;
        this.questId = questId;

        // `idx` increases in row-major order, so the slot at row r and column c has index r*9+c.
        // For example, row 2, column 4 is slot 22.
        int idx = 0;
        // Each slot sits at (8+18c, 18+18r) pixels. Slot 22 therefore lands at (80, 54).
        int startX = 8;
        int startY = 18;
        int spacing = 18;

        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                addSlot(new DisplaySlot(container, idx++, startX + c * spacing, startY + r * spacing));
            }
        }

        // Only the server reads the repository. The client copy starts empty and shows whatever
        // slot contents the server synchronises.
        if (!player.level().isClientSide()) {
            loadQuestData();
            rebuild();
        }
    }

    // Public entry
    public static void open(ServerPlayer sp, UUID questId) {
        // The factory builds a new menu with the window id it is given, so each open gets its own
        // state.
        sp.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new QuestRewardsMenu(id, inv, questId),
                ColorTranslator.translateToComponent("&#FDBB2D:#22C1C3:b Quest Rewards")
        ));
    }

    // Rendering
    private void loadQuestData() {
        // A null repository or a missing quest returns early and leaves the field defaults
        // untouched.
        QuestRepository repo = TrainerQuests.getPlayerRepo();
        if (repo == null) return;
        Optional<Quest> opt = repo.get(questId);
        if (opt.isEmpty()) return;

        Quest q = opt.get();
        // `safe` turns null into an empty string and strips line breaks that would split the lore
        // line.
        this.questName = safe(q.name);
        this.expiresAt = q.expiresAtEpochMs;
        this.questType = q.type;

        if (q.rewards != null) {
            // Negative currency is clamped to 0, so `buildCurrency` then leaves slot 22 as glass.
            this.currency = Math.max(0, q.rewards.currency);
        }
        if (q.escrow != null && q.escrow.pokemonDeposited != null) {
            // The escrow list is copied into a new ArrayList, so the menu iterates its own list.
            this.mons = new ArrayList<>(q.escrow.pokemonDeposited);
        } else {
            this.mons = List.of();
        }
    }

    private void rebuild() {
        // Both the content and the actions are cleared first and glass goes in before the real
        // items, so the later `set` calls overwrite only the slots they target. `broadcastChanges`
        // then pushes the result to the client.
        actions.clear();
        container.clearContent();
        fillWithGlass();
        buildOverview();
        buildCurrency();
        buildPokemonRewards();
        broadcastChanges();
    }

    private void buildOverview() {
        List<Component> lore = new ArrayList<>();
        lore.add(c("§7Name: §f" + questName));
        lore.add(c("§7ID: §b" + questId));
        // Lowercases the enum constant name, so POKEMON shows as "pokemon".
        lore.add(c("§7Type: §f" + questType.name().toLowerCase()));
        lore.add(c("§7Expires: §c" + fmtTs(expiresAt)));
        lore.add(c(""));
        lore.add(c("§6Rewards:"));
        lore.add(c("§7Currency: §a" + currency));
        lore.add(c("§7Pokémon: §b" + mons.size()));

        set(4, withTitleAndLore(new ItemStack(Items.BOOK), "§6✦ Quest Rewards", lore), null);
    }

    private void buildCurrency() {
        // Zero currency, including negative values clamped by `loadQuestData`, skips the chip
        // entirely.
        if (currency <= 0) return;
        // Put currency chip in row 3 (index 18–26), centered slot = 22
        List<Component> lore = new ArrayList<>();
        lore.add(c("§7Total: §a" + currency));
        lore.add(c("§8Given upon completion."));
        set(22, withTitleAndLore(new ItemStack(Items.GOLD_INGOT), "§e✦ Currency Reward", lore), null);
    }

    private void buildPokemonRewards() {
        // With no escrowed Pokémon, slot 31 gets a paper label instead of icons.
        if (mons.isEmpty()) {
            // a small hint if there are no pokémon
            set(31, label("§cNo Pokémon rewards"), null);
            return;
        }

        // Without a server there is no registry access, so every tag is skipped by the `continue`
        // below and no placeholder appears.
        var server = player.getServer();
        RegistryAccess.Frozen registryAccess = server != null ? server.registryAccess() : null;

        // Icons start at slot 31; slots past the end of the container are ignored
        int slot = 31;
        // Slots run 31, 33, …, 53. `set` ignores indices of 54 or more, so at most 12 icons show
        // and any further tags are dropped silently.
        for (CompoundTag tag : mons) {
            try {
                Pokemon p = (registryAccess != null)
                        ? PokemonFactory.create(tag, registryAccess)
                        : null;
                // A null Pokemon is skipped without advancing `slot`, so it leaves no gap.
                if (p == null) continue;

                ItemStack icon = rewardPokemonItem(p);
                set(slot, icon, null);

                slot += 2; // alternate slots to reduce clutter
            } catch (Throwable t) {
                // Mark invalid records with a placeholder
                set(slot, label("§cInvalid Pokémon"), null);
                // A failed record still uses up a slot, so placeholders and icons keep the
                // every-second-slot spacing.
                slot += 2;
            }
        }
    }

    private ItemStack rewardPokemonItem(Pokemon p) {
        // Use the Pixelmon sprite item if available
        ResourceLocation id = ResourceLocation.parse("pixelmon:pixelmon_sprite");
        Item spriteItem = BuiltInRegistries.ITEM.get(id);
        // Falls back to paper when the registry lookup yields null.
        ItemStack stack = (spriteItem != null) ? new ItemStack(spriteItem) : new ItemStack(Items.PAPER);

        // Write Pixelmon sprite metadata using 1.21 DATA apis through a temp CompoundTag
        try {
            // Sprite fields are collected in a temporary tag and stored as the CUSTOM_DATA
            // component. If any getter throws, the stack keeps no custom data.
            CompoundTag px = new CompoundTag();

            // species identity
            px.putShort("ndex", (short) p.getSpecies().getDex());
            // A null form is written as "base" and a null palette as "none".
            px.putString("form", p.getForm() != null ? p.getForm().getName() : "base");
            px.putString("gender", p.getGender().name());
            px.putString("palette", p.getPalette() != null ? p.getPalette().getName() : "none");

            // growth
            px.putString("growth", p.getGrowth().toString());

            // put that as the item's CUSTOM_DATA component value
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(px));
        } catch (Throwable ignored) { /* keep generic item if something changes */ }

        // Friendly display name + rich lore
        List<Component> lore = new ArrayList<>();
        lore.add(c("§6✦ Basic Info"));
        lore.add(c("§7Species: §f" + p.getSpecies().getLocalizedName()));
        lore.add(c("§7Level: §f" + safeLevel(p)));
        // `safeStr` shows "Unknown" if the getter chain throws, for example on a null nature.
        lore.add(c("§7Nature: §f" + safeStr(() -> p.getNature().getSerializedName())));
        lore.add(c("§7Gender: §f" + safeStr(() -> p.getGender().name().toLowerCase())));
        lore.add(c("§7Shiny: §f" + (p.isShiny() ? "Yes" : "No")));

        lore.add(c(""));
        lore.add(c("§b✦ Training"));
        lore.add(c("§7Ability: §f" + safeStr(() -> p.getAbility().getLocalizedName())));
        // `fmt6` takes stats in the order HP, Attack, Defense, Sp. Atk, Sp. Def, Speed, which
        // matches its labels.
        lore.add(c("§7IVs: §f" + fmt6(
                p.getIVs().getStat(BattleStatsType.HP),
                p.getIVs().getStat(BattleStatsType.ATTACK),
                p.getIVs().getStat(BattleStatsType.DEFENSE),
                p.getIVs().getStat(BattleStatsType.SPECIAL_ATTACK),
                p.getIVs().getStat(BattleStatsType.SPECIAL_DEFENSE),
                p.getIVs().getStat(BattleStatsType.SPEED)
        )));
        lore.add(c("§7EVs: §f" + fmt6(
                p.getEVs().getStat(BattleStatsType.HP),
                p.getEVs().getStat(BattleStatsType.ATTACK),
                p.getEVs().getStat(BattleStatsType.DEFENSE),
                p.getEVs().getStat(BattleStatsType.SPECIAL_ATTACK),
                p.getEVs().getStat(BattleStatsType.SPECIAL_DEFENSE),
                p.getEVs().getStat(BattleStatsType.SPEED)
        )));
        lore.add(c("§7Friendship: §f" + p.getFriendship()));

        // moveset
        try {
            List<String> moves = new ArrayList<>();
            // Null move slots and moves without an actual move are skipped. If none remain, no
            // Moves line is added.
            for (int i = 0; i < p.getMoveset().size(); i++) {
                Attack atk = p.getMoveset().get(i);
                if (atk != null && atk.getActualMove() != null) {
                    moves.add(atk.getActualMove().getTranslatedName().getString());
                }
            }
            if (!moves.isEmpty()) {
                // The separator restores white after each gray comma, giving for example "Tackle,
                // Growl" with gray commas.
                lore.add(c("§7Moves: §f" + String.join("§7, §f", moves)));
            }
        } catch (Throwable ignored) {}

        // meta
        lore.add(c(""));
        lore.add(c("§d✦ Meta"));
        // Form and palette lines appear only when those objects are non-null.
        if (p.getForm() != null) lore.add(c("§7Form: §f" + p.getForm().getName()));
        if (p.getPalette() != null) lore.add(c("§7Palette: §f" + p.getPalette().getName()));
        try {
            if (p.getBall() != null) {
                lore.add(c("§7Ball: §f" + p.getBall().getTranslatedName().getString()));
            }
        } catch (Throwable ignored) {}

        // OT info
        try {
            String otName = p.getOriginalTrainer();
            UUID otId = p.getOriginalTrainerUUID();
            // The OT line appears if either value is known. A UUID without a name shows as
            // "Unknown (uuid)".
            if (otName != null || otId != null) {
                lore.add(c("§7OT: §f" + (otName != null ? otName : "Unknown") +
                        (otId != null ? " §7(" + otId + ")" : "")));
            }
        } catch (Throwable ignored) {}

        // The custom name replaces the item's default name and is built by `fancyName`.
        stack.set(DataComponents.CUSTOM_NAME, c("§b⚔ " + fancyName(p)));
        stack.set(DataComponents.LORE, new ItemLore(lore));
        return stack;
    }

    private void fillWithGlass() {
        for (int i = 0; i < ROWS * COLS; i++) {
            // Only empty slots get glass. Because `rebuild` clears the container first, all 54
            // slots are filled here.
            if (container.getItem(i).isEmpty()) {
                ItemStack glass = new ItemStack(Items.GRAY_STAINED_GLASS_PANE);
                // The name holds only a color code, which replaces the pane's default item name.
                glass.set(DataComponents.CUSTOM_NAME, c("§8"));
                container.setItem(i, glass);
            }
        }
    }

    private static Component c(String text) {
        return ColorTranslator.translateToComponent(text);
    }

    /** Formats six stat values (HP, ATK, DEF, SPA, SPD, SPE) for item lore. */
    private static String fmt6(int hp, int atk, int def, int spa, int spd, int spe) {
        return String.format("HP:%d Atk:%d Def:%d SpA:%d SpD:%d Spe:%d", hp, atk, def, spa, spd, spe);
    }

    private int safeLevel(Pokemon p) {
        // A failing level lookup shows level 0 instead of aborting the icon.
        try { return p.getPokemonLevel(); } catch (Throwable t) { return 0; }
    }

    /**
     * Carriage returns and newlines become spaces before trimming. For example, "Catch\nfive "
     * becomes "Catch five".
     */
    private static String safe(String s) { return s == null ? "" : s.replaceAll("[\\r\\n]", " ").trim(); }

    private static String safeStr(Supplier<String> f) {
        try { return f.get(); } catch (Throwable t) { return "Unknown"; }
    }

    private static String fmtTs(long epochMs) {
        // Zero or negative timestamps mean the quest has no expiry.
        if (epochMs <= 0) return "Never";
        // Converts using the server's default time zone. LocalDateTime.toString gives an ISO-8601
        // form with no zone suffix.
        LocalDateTime dt = Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault()).toLocalDateTime();
        return dt.toString();
    }

    // Item helpers (1.21 DATA)
    private ItemStack label(String text) {
        ItemStack paper = new ItemStack(Items.PAPER);
        paper.set(DataComponents.CUSTOM_NAME, c(text));
        return paper;
    }

    private ItemStack withTitleAndLore(ItemStack stack, String title, List<Component> loreLines) {
        stack.set(DataComponents.CUSTOM_NAME, c(title));
        // Null or empty lore leaves the stack's lore component unchanged.
        if (loreLines != null && !loreLines.isEmpty()) {
            stack.set(DataComponents.LORE, new ItemLore(loreLines));
        }
        return stack;
    }

    private void set(int slot, ItemStack stack, Runnable action) {
        // Out-of-range indices are ignored, which is what caps the Pokémon icons at slot 53.
        if (slot < 0 || slot >= container.getContainerSize()) return;
        container.setItem(slot, stack);
        if (action != null) actions.put(slot, action);
    }

    // Interactions
    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player p) {
        // Only the server runs actions. Because `super.clicked` is never called, clicks never move
        // items.
        if (p.level().isClientSide()) return;
        // No click actions; display only (players can still view lore).
        if (slotId >= 0) {
            // Negative slot ids, such as clicks outside the grid, are excluded above. Slots
            // without an entry in the map do nothing.
            Runnable r = actions.get(slotId);
            if (r != null) {
                // A failing action is logged rather than rethrown, so the menu stays open.
                try { r.run(); broadcastChanges(); } catch (Throwable t) {
                    TrainerQuests.getLogger().error("QuestRewardsMenu click failed", t);
                }
            }
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

    @Override
    public boolean stillValid(Player p) { return true; }

    private String fancyName(Pokemon p) {
        // Builds names such as "★ Pikachu (alolan) [x]". The star appears only when shiny, and a
        // form or palette with an empty name is omitted.
        String name = p.getSpecies().getLocalizedName();
        boolean shiny = false;
        try { shiny = p.isShiny(); } catch (Throwable ignored) {}

        String form = "";
        try { if (p.getForm() != null && !p.getForm().getName().isEmpty()) form = " (" + p.getForm().getName() + ")"; } catch (Throwable ignored) {}
        String pal = "";
        try { if (p.getPalette() != null && !p.getPalette().getName().isEmpty()) pal = " [" + p.getPalette().getName() + "]"; } catch (Throwable ignored) {}

        return (shiny ? "§e★ " : "") + name + form + pal;
    }
}
