/*
 * Server-side chest menu that lists the viewer's own posted quests as display-only cards, fourteen
 * per page, and lets the viewer cancel a quest or take back its escrow. Each click arrives through
 * clicked, which runs the Runnable stored for that slot in the actions map. rebuild empties that
 * map and the backing container, reloads the viewer's quests from the player repository and
 * redraws cards and footer controls, so each state change ends in a rebuild. Clicking a card swaps
 * in an action row on slots 36–44, whose two destructive buttons need a second click on the same
 * quest and action within ten seconds. The confirmed task re-reads the quest, returns currency and
 * then Pokémon, and deletes the quest only when no escrow is left; a busy flag stops a second such
 * task from starting while one runs.
 */
package me.spin.trainerquests.gui;

import com.pixelmonmod.api.registry.RegistryValue;
import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.pokemon.PokemonFactory;
import com.pixelmonmod.pixelmon.api.pokemon.item.pokeball.PokeBall;
import com.pixelmonmod.pixelmon.api.pokemon.item.pokeball.PokeBallRegistry;
import com.pixelmonmod.pixelmon.api.pokemon.species.Species;
import com.pixelmonmod.pixelmon.api.pokemon.species.gender.Gender;
import com.pixelmonmod.pixelmon.api.registries.PixelmonGrowths;
import com.pixelmonmod.pixelmon.api.registries.PixelmonSpecies;
import com.pixelmonmod.pixelmon.api.storage.PCStorage;
import com.pixelmonmod.pixelmon.api.storage.StorageProxy;

import java.lang.reflect.Field;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import me.spin.trainerquests.TrainerQuests;
import me.spin.trainerquests.model.Quest;
import me.spin.trainerquests.storage.QuestRepository;
import me.spin.trainerquests.util.ColorTranslator;
import me.spin.trainerquests.util.EconomyCompat;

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
 * Player "My Posted Quests" — manage with double-confirmation for destructive actions.
 *
 * Panels:
 *  - Header info
 *  - Quest list (paged)
 *  - Filters + pagination controls
 *  - Actions for selected quest: Cancel (REDSTONE_BLOCK), Withdraw Escrow (ENDER_CHEST), copy id
 *
 * All mutations run on the server thread; repository IO is synchronous but guarded.
 * Destructive actions (Cancel / Withdraw) require a second click within 10 seconds.
 */
public class PlayerMyQuestsMenu extends AbstractContainerMenu {

    // Layout
    private static final int ROWS = 6;
    private static final int COLS  = 9;
    private static final int TOTAL_SLOTS = ROWS * COLS;

    /**
     * Rows 1–4 by columns 1–7 of the 9x6 grid, so 28 indices in reading order (10–16, 19–25,
     * 28–34, 37–43); the outer ring is left for the header, footer and action buttons.
     */
    private static final List<Integer> QUEST_CARD_SLOTS = interiorSlots();

    // Footer controls
    private static final int TITLE_SLOT  = 4;
    /**
     * Footer slots 45–53 sit in the bottom row; 46, 47, 51 and 52 get glass, and 50 only if still
     * empty after NEXT_SLOT is drawn.
     */
    private static final int FILTER_SLOT = 45;
    private static final int PREV_SLOT   = 48;
    private static final int REFRESH_SLOT= 49;
    private static final int NEXT_SLOT   = 50;
    private static final int CLOSE_SLOT  = 53;

    // display-only backing container
    private final SimpleContainer container = new SimpleContainer(TOTAL_SLOTS);
    /**
     * Slot index to left-click handler; a slot with no entry ignores clicks. rebuild and the card
     * overlay both clear it before adding handlers, so stale handlers from a previous view never
     * fire.
     */
    private final Map<Integer, Runnable> actions = new HashMap<>();

    private final ServerPlayer viewer;

    // State
    private int page = 0;
    /**
     * min(28, 14) = 14, so only the first 14 interior slots (10–16 and 19–25) ever hold cards and
     * the remaining 14 get glass.
     */
    private static final int PAGE_SIZE = Math.min(QUEST_CARD_SLOTS.size(), 14);
    /**
     * The filter button flips this and includePaused together, so the two flags always hold the
     * same value and the filter has only two states.
     */
    private boolean showExpired     = false;
    private boolean includePaused   = false;

    // Anti-spam / tiny debounce
    private long nextClickAllowedAtMs = 0L;
    /**
     * Set by compareAndSet before a cancel or withdraw task is queued and cleared in that task's
     * finally block, so a second confirmed action is dropped while one is running.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);

    // Double-confirm state
    private UUID confirmQuestId = null;
    /**
     * Armed by the first click on a destructive button; the second click must match the same quest
     * id and action before confirmExpiresAt.
     */
    private ConfirmAction confirmAction = null;
    private long confirmExpiresAt = 0L;
    private static final long CONFIRM_TTL_MS = 10_000L;

    /**
     * Slots only show items: placing is refused here, and clicked never calls the superclass, so
     * stacks are not picked up or moved either.
     */
    private static final class DisplaySlot extends Slot {
        public DisplaySlot(Container c, int i, int x, int y) { super(c, i, x, y); }
        @Override public boolean mayPlace(ItemStack s) { return false; } // strictly read-only
    }

    public PlayerMyQuestsMenu(int id, Inventory inv) {
        super(MenuType.GENERIC_9x6, id);
        this.viewer = (ServerPlayer) inv.player;

        // Display-only slots
        int startX = 8, startY = 18, spacing = 18;
        // Slots are added in container order 0–53 and no player-inventory slots follow, so a
        // slotId given to clicked equals the container index used as the key in actions. Slot 10
        // (row 1, column 1), for example, sits at x = 8 + 18 = 26, y = 18 + 18 = 36.
        int idx = 0;
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                this.addSlot(new DisplaySlot(container, idx++, startX + c * spacing, startY + r * spacing));
            }
        }

        // Fills the grid during construction, so the first frame sent to the client already shows
        // the list.
        rebuild();
    }

    /** Public entry point. */
    public static void open(ServerPlayer player) {
        // The provider builds a new menu, and with it fresh page, filter and confirmation state,
        // each time the screen is opened.
        player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new PlayerMyQuestsMenu(id, inv),
                Component.literal("§6⚔ TrainerQuests §7— §bMy Posted Quests")
        ));
    }

    // ---------------- Build UI ----------------
    private void rebuild() {
        // Wipes both the handlers and the items first, so anything the previous view placed,
        // including the action overlay, disappears unless it is drawn again below.
        actions.clear();
        container.clearContent();

        // Header
        set(TITLE_SLOT, MenuUtils.icon(Items.BOOK, "§6★ §eYour Posted Quests",
                List.of("§7View, manage, and safeguard your posts", "§8Click cards for actions; use controls below")), null);

        // Load list
        List<Quest> quests = loadMyQuestsSafe(viewer.getUUID(), showExpired, includePaused);
        // Soonest expiry first, so quests about to run out appear on page 1.
        quests.sort(Comparator.comparingLong(q -> q.expiresAtEpochMs));

        // Pagination
        int total   = quests.size();
        // ceil(total / 14) − 1 with a floor of 0: 30 quests give ceil(2.14) − 1 = 2 (three pages),
        // 14 give 0, and 0 quests give ceil(0) − 1 = −1, clamped to 0 so an empty list still has
        // page 0.
        int maxPage = (int) Math.max(0, Math.ceil(total / (double) PAGE_SIZE) - 1);
        // Pulls page back into range when the list has shrunk, for example after a filter toggle
        // or a deletion left the viewer past the last page.
        page = Math.max(0, Math.min(page, maxPage));
        int from = page * PAGE_SIZE;
        int to   = Math.min(from + PAGE_SIZE, total);

        // Render quest cards
        int ui = 0;
        // Each card's handler captures only the quest id, so a click acts on whatever the
        // repository holds at that moment, not on this snapshot.
        for (int i = from; i < to && ui < QUEST_CARD_SLOTS.size(); i++, ui++) {
            Quest q = quests.get(i);
            set(QUEST_CARD_SLOTS.get(ui), buildQuestCard(q), () -> handleQuestCardClick(q.id));
        }
        // Fill remaining interior with glass
        while (ui < QUEST_CARD_SLOTS.size()) {
            set(QUEST_CARD_SLOTS.get(ui++), MenuUtils.icon(Items.GRAY_STAINED_GLASS_PANE, "§8▊", Collections.emptyList()), null);
        }

        // Footer controls
        List<String> filtLore = new ArrayList<>();
        filtLore.add("§7Filters:");
        // "Active only" reads ON while expired quests are hidden, that is while showExpired is
        // false.
        filtLore.add("§f• Active only: " + (showExpired  ? "§cOFF" : "§aON"));
        filtLore.add("§f• Include paused: " + (includePaused ? "§aON"  : "§cOFF"));
        filtLore.add("§8Click to toggle filters");
        set(FILTER_SLOT, MenuUtils.icon(Items.HOPPER, "§bFilters", filtLore), this::toggleFilters);

        set(PREV_SLOT, MenuUtils.icon(Items.ARROW, page > 0 ? "§a◄ Prev" : "§7◄ Prev", List.of("§7Page " + (page+1) + " / " + Math.max(1, maxPage+1))),
                () -> { if (page > 0) { page--; rebuild(); } });

        set(REFRESH_SLOT, MenuUtils.icon(Items.COMPASS, "§e↻ Refresh", List.of("§7Reload the list and stats")), this::safeRefresh);

        set(NEXT_SLOT, MenuUtils.icon(Items.ARROW, page < maxPage ? "§aNext ►" : "§7Next ►", List.of("§7Page " + (page+1) + " / " + Math.max(1, maxPage+1))),
                () -> { if (page < maxPage) { page++; rebuild(); } });

        set(CLOSE_SLOT, MenuUtils.icon(Items.BARRIER, "§c✖ Close", List.of("§7Return to previous screen")), () -> viewer.closeContainer());

        // Deco row
        for (int s : new int[]{ 46, 47, 50, 51, 52 })
            if (get(s).isEmpty()) set(s, MenuUtils.icon(Items.BLACK_STAINED_GLASS_PANE, "§0▊", Collections.emptyList()), null);

        // Pushes the rebuilt container contents to the viewer's client.
        broadcastChanges();
    }

    private ItemStack buildQuestCard(Quest q) {
        Item base = switch (q.type) {
            case ITEM    -> Items.CHEST;
            case BATTLE  -> Items.IRON_SWORD;
            // Looks the sprite item up by id and uses a name tag when the lookup returns null.
            case POKEMON -> (BuiltInRegistries.ITEM.get(rl("pixelmon:pixelmon_sprite")) != null
                    ? BuiltInRegistries.ITEM.get(rl("pixelmon:pixelmon_sprite"))
                    : Items.NAME_TAG);
            default      -> Items.PAPER;
        };

        // A null or blank quest name shows as "Unnamed Quest".
        String title = "§f" + (q.name != null && !q.name.isBlank() ? q.name : "Unnamed Quest");

        List<Component> lore = new ArrayList<>();
        lore.add(ColorTranslator.translateToComponent("&#12c2e9:#c471ed:b Quest"));
        lore.add(Component.literal("§7Type: §f" + q.type));
        lore.add(Component.literal("§7Status: " + formatStatus(effectiveStatus(q))));
        lore.add(Component.literal("§7Expires: §f" + fmtTime(q.expiresAtEpochMs)));
        // This line uses isCompleted, so a completed quest whose expiry has passed shows as
        // completed here even though effectiveStatus reports it as POSTED.
        lore.add(Component.literal("§7Status: " + (isCompleted(q) ? "§b★ Completed" : formatStatus(effectiveStatus(q)))));
        // Constraints brief (compact)
        addConstraintsBrief(q, lore);

        // Remaining submissions (cap read via reflection)
        try {
            // The cap is read from a field declared on the quest's own class, with −1 when it is
            // absent or not a number; any value of 0 or less is shown as unlimited. With a cap of
            // 5 and 2 submissions, 3 remain; with 7 submissions, the max clamps it to 0.
            int maxClaimants = (int) getLongField(q, "maxClaimants", -1);
            if (maxClaimants > 0) {
                int used = q.counters != null ? q.counters.submissions : 0;
                int remaining = Math.max(0, maxClaimants - used);
                lore.add(ColorTranslator.translateToComponent("&#FDBB2D:#22C1C3:b Remaining submissions: &#57C785:#57C785" + remaining));
            } else {
                lore.add(ColorTranslator.translateToComponent("&#FDBB2D:#22C1C3:b Remaining submissions: &#57C785:#57C785∞ (unlimited)"));
            }
        } catch (Throwable ignored) { }

        lore.add(Component.literal(""));
        lore.add(ColorTranslator.translateToComponent("&#FFD700:b Actions"));
        lore.add(Component.literal("§7• §eLeft-Click: §fOpen Actions"));
        lore.add(Component.literal("§7• §8Actions are double-confirmed"));

        ItemStack it = new ItemStack(base);

        // The species sprite data is only written when the sprite item was found, not on the
        // name-tag fallback.
        if (q.type == Quest.Type.POKEMON && base != Items.NAME_TAG) {
            applyOptionalSpeciesSprite(q, it);
        }
        it.set(DataComponents.CUSTOM_NAME, Component.literal(title));
        it.set(DataComponents.LORE, new ItemLore(lore));
        return it;
    }

    // ---- Reflective helpers ----
    private void addConstraintsBrief(Quest q, List<Component> lore) {
        try {
            // Constraint values are read through public fields by name; a field that is missing or
            // of the wrong type gives null and its line is skipped, so quests with other
            // constraint classes still render.
            Object c = q.constraints; if (c == null) return;
            String species = getStringField(c, "species");
            String form    = getStringField(c, "form");
            String palette = getStringField(c, "palette");
            Integer count  = getIntFieldOrNull(c, "count");
            Boolean requireOT = getBoolFieldOrNull(c, "requireOriginalTrainer");

            if (q.type == Quest.Type.POKEMON) {
                // A missing or blank species shows as "Any".
                lore.add(Component.literal("§7Species: §f" + fmtAny(species, "Any")));
                if (form != null && !form.isBlank())    lore.add(Component.literal("§7Form: §f" + fmtBase(form)));
                if (palette != null && !palette.isBlank()) lore.add(Component.literal("§7Palette: §f" + fmtBase(palette)));
            }
            // A count of 1 is not shown, only counts above one.
            if (count != null && count > 1) lore.add(Component.literal("§7Per-submission count: §f" + count));
            if (requireOT != null && requireOT) lore.add(Component.literal("§7OT Required: §aYes"));
        } catch (Throwable ignored) { }
    }

    private void applyOptionalSpeciesSprite(Quest q, ItemStack it) {
        try {
            String speciesId = getStringField(q.constraints, "species");
            if (speciesId == null || speciesId.isBlank()) return;
            Optional<Species> opt = PixelmonSpecies.fromName(speciesId).getValue();
            if (opt.isEmpty()) return;
            var sp = opt.get();
            var tag = new CompoundTag();
            // Writes the species' dex number, form, gender, palette and growth into the stack's
            // custom data; nothing is written when the constraints name no species or the name
            // does not resolve.
            tag.putShort("ndex", (short) sp.getDex());
            String formName = getStringField(q.constraints, "form");
            // Uses the species' default form when the constraint gives none, and "none" as the
            // palette likewise.
            tag.putString("form", formName != null ? formName : sp.getDefaultForm().getName());
            tag.putString("gender", Gender.MALE.toString());
            String palette = getStringField(q.constraints, "palette");
            tag.putString("palette", palette != null ? palette : "none");
            tag.putString("growth", PixelmonGrowths.ORDINARY.toString());
            it.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        } catch (Throwable ignored) { }
    }

    // ---------------- Click handling (my quests) ----------------
    private void handleQuestCardClick(UUID questId) {
        // Runs only on the server side and within the 200 ms click debounce.
        if (!serverReady()) return;
        if (!clickAllowed()) return;

        var server = viewer.getServer();
        server.execute(() -> {
            // Re-reads the quest so a quest deleted or changed since the list was drawn is caught,
            // and checks that the viewer posted it.
            Quest q = getQuestById(questId);
            if (q == null || !Objects.equals(q.posterUuid, viewer.getUUID())) {
                toast("&#ff4e50:#f9d423✖ Quest not found or not owned by you");
                safeRefresh();
                return;
            }

            // From here until the next rebuild only the overlay's buttons (36, 40, 44) respond;
            // the cards and footer controls stay visible but have no handler.
            actions.clear();

            // Copy Quest ID (safe)
            set(36, MenuUtils.icon(Items.PAPER, "§bCopy Quest ID", List.of("§7Click to print the ID in chat")), () -> {
                viewer.displayClientMessage(ColorTranslator.withPrefix("§7Quest ID: §f" + q.id), false);
                clearActionOverlay();
                rebuild();
            });

            // Withdraw Escrow (double-confirm)
            boolean completed = isCompleted(q);
            // Past its expiry time but not completed; a completed quest is reported as completed
            // instead, even when its time is also up.
            boolean expired   = System.currentTimeMillis() >= q.expiresAtEpochMs && !completed;
            boolean disable   = completed || expired;

            // Both destructive buttons appear only for quests that are neither completed nor
            // expired; otherwise slot 40 becomes an inert barrier and 44 keeps its previous item.
            if (!disable) {
                set(40, MenuUtils.icon(Items.ENDER_CHEST, "§aWithdraw Remaining Escrow",
                        List.of("§7Return remaining Pokémon/currency to you",
                                "§8Double-click within 10s to confirm")), () ->
                        confirmOrExecute(q, ConfirmAction.WITHDRAW_ESCROW, this::withdrawEscrowSafe));
                set(44, MenuUtils.icon(Items.REDSTONE_BLOCK, "§cCancel Quest", List.of(
                        "§7Close the quest to new submissions",
                        "§8Escrow is returned",
                        "§8Double-click within 10s to confirm")), () ->
                        confirmOrExecute(q, ConfirmAction.CANCEL_QUEST, this::cancelQuestSafe));
            } else {
                set(40, MenuUtils.icon(Items.BARRIER, completed ? "§7Completed — No Actions" : "§7Expired — No Actions",
                        List.of("§8This quest can no longer be modified")), null);
            }

            // Deco in action row
            set(37, MenuUtils.icon(Items.LIGHT_BLUE_STAINED_GLASS_PANE, "§b▊", List.of()), null);
            set(38, MenuUtils.icon(Items.LIGHT_BLUE_STAINED_GLASS_PANE, "§b▊", List.of()), null);
            set(39, MenuUtils.icon(Items.LIGHT_BLUE_STAINED_GLASS_PANE, "§b▊", List.of()), null);
            set(41, MenuUtils.icon(Items.LIGHT_BLUE_STAINED_GLASS_PANE, "§b▊", List.of()), null);
            set(42, MenuUtils.icon(Items.LIGHT_BLUE_STAINED_GLASS_PANE, "§b▊", List.of()), null);
            set(43, MenuUtils.icon(Items.LIGHT_BLUE_STAINED_GLASS_PANE, "§b▊", List.of()), null);

            broadcastChanges();
        });
    }

    private void clearActionOverlay() {
        // Only the items are replaced; handlers already in actions for these slots remain, and
        // each caller follows with rebuild, which clears the map.
        for (int s : new int[]{ 36, 37, 38, 39, 40, 41, 42, 43, 44 }) set(s, ItemStack.EMPTY, null);
        broadcastChanges();
    }

    // -------------- Confirm helpers --------------
    private void confirmOrExecute(Quest q, ConfirmAction action, Consumer<Quest> exec) {
        long now = System.currentTimeMillis();
        // Example: a click on Cancel for a quest at time 1000 arms it until 11000; a second Cancel
        // on the same quest at 5000 runs it. A click at 12000, or a Withdraw click in between,
        // arms again instead, because the id, the action or the window no longer matches.
        if (confirmQuestId != null && confirmQuestId.equals(q.id)
                && confirmAction == action && now < confirmExpiresAt) {
            // second click within window -> execute
            confirmQuestId = null; confirmAction = null; confirmExpiresAt = 0;
            exec.accept(q);
        } else {
            // arm confirmation
            confirmQuestId = q.id; confirmAction = action; confirmExpiresAt = now + CONFIRM_TTL_MS;
            String msg = switch (action) {
                case CANCEL_QUEST      -> "&#f7971e:#ffd200⚠ Click again within 10s to confirm CANCEL.";
                case WITHDRAW_ESCROW   -> "&#f7971e:#ffd200⚠ Click again within 10s to confirm ESCROW WITHDRAW.";
            };
            toast(msg);
        }
    }

    private void cancelQuestSafe(Quest q) {
        var server = viewer.getServer();
        if (server == null) return;
        // Another cancel or withdraw is already running: this request is dropped without a
        // message.
        if (!busy.compareAndSet(false, true)) return;
        server.execute(() -> {
            try {
                // The quest captured when the overlay was drawn may be stale, so ownership is
                // checked again on the quest as now stored.
                Quest fresh = getQuestById(q.id);
                if (fresh == null || !Objects.equals(fresh.posterUuid, viewer.getUUID())) {
                    toast("&#ff4e50:#f9d423✖ Quest no longer exists or not yours");
                    return;
                }
                // refund escrow first
                withdrawEscrowImpl(fresh);
                // Keep the quest while escrow could not be fully returned
                if (hasEscrowLeft(fresh)) {
                    // Reached when the PC was full or unreachable, or a restore failed; the quest
                    // stays so the remaining escrow is still recorded.
                    toast("&#f7971e:#ffd200⚠ Some escrow could not be returned; quest kept.");
                    clearActionOverlay();
                    rebuild();
                    return;
                }
                // Delete the quest
                TrainerQuests.getPlayerRepo().delete(fresh.id);
                TrainerQuests.getPlayerRepo().flush();
                toast("&#00b09b:#96c93d✓ Quest cancelled and removed");
                clearActionOverlay();
                rebuild();
            } catch (Throwable t) {
                TrainerQuests.getLogger().error("Cancel quest failed", t);
                toast("&#ff4e50:#f9d423✖ Failed to cancel quest");
            } finally {
                // Runs on every path, including the early returns inside the try, so the flag is
                // never left set.
                busy.set(false);
            }
        });
    }

    private void withdrawEscrowSafe(Quest q) {
        var server = viewer.getServer();
        if (server == null) return;
        if (!busy.compareAndSet(false, true)) return;
        server.execute(() -> {
            try {
                Quest fresh = getQuestById(q.id);
                if (fresh == null || !Objects.equals(fresh.posterUuid, viewer.getUUID())) {
                    toast("&#ff4e50:#f9d423✖ Quest no longer exists or not yours");
                    return;
                }
                // Nothing to return: just refresh the view
                long cur = (fresh.escrow != null ? Math.max(0, fresh.escrow.currencyHeld) + Math.max(0, fresh.escrow.currencyLocked) : 0L);
                int mons = (fresh.escrow != null && fresh.escrow.pokemonDeposited != null) ? fresh.escrow.pokemonDeposited.size() : 0;
                // Nothing to return leaves the quest in place; only the cancel button deletes a
                // quest that has no escrow.
                if (cur <= 0 && mons <= 0) {
                    toast("&#f7971e:#ffd200⚠ No escrow to withdraw.");
                    clearActionOverlay();
                    rebuild();
                    return;
                }
                // Returns the number of Pokémon placed in the PC; the currency refund is reported
                // by its own message.
                int returned = withdrawEscrowImpl(fresh);
                // Keep the quest while escrow could not be fully returned
                if (hasEscrowLeft(fresh)) {
                    toast("&#f7971e:#ffd200⚠ Some escrow could not be returned; quest kept.");
                    clearActionOverlay();
                    rebuild();
                    return;
                }
                // After refund, remove the quest
                TrainerQuests.getPlayerRepo().delete(fresh.id);
                TrainerQuests.getPlayerRepo().flush();
                toast("&#00b09b:#96c93d✓ Escrow returned and quest removed (Pokémon: " + returned + ")");
                clearActionOverlay();
                rebuild();
            } catch (Throwable t) {
                TrainerQuests.getLogger().error("Withdraw escrow failed", t);
                toast("&#ff4e50:#f9d423✖ Failed to withdraw escrow");
            } finally {
                busy.set(false);
            }
        });
    }

    private static boolean hasEscrowLeft(Quest q) {
        // Checks the raw amounts, so a negative balance counts as nothing left.
        if (q.escrow == null) return false;
        return q.escrow.currencyHeld > 0 || q.escrow.currencyLocked > 0
                || (q.escrow.pokemonDeposited != null && !q.escrow.pokemonDeposited.isEmpty());
    }

    /**
     * Currency and Pokémon are handled in separate try blocks, so a failed currency refund is
     * logged and the Pokémon are still attempted. Each part saves and flushes the quest right
     * after changing it, and the caller decides from the escrow left on the quest whether to
     * delete it.
     */
    private int withdrawEscrowImpl(Quest q) {
        int returnedMons = 0;

        // Currency
        try {
            if (q.escrow != null) {
                long held = Math.max(0, q.escrow.currencyHeld);
                long locked = Math.max(0, q.escrow.currencyLocked);
                long total = held + locked;
                if (total > 0) {
                    // The balance is zeroed only after the deposit call returns; if it throws, the
                    // outer catch logs it and the amounts stay in escrow.
                    EconomyCompat.deposit(viewer, total);
                    q.escrow.currencyHeld = 0;
                    q.escrow.currencyLocked = 0;
                    try {
                        TrainerQuests.getPlayerRepo().save(q);
                        TrainerQuests.getPlayerRepo().flush();
                    } catch (Throwable te) {
                        TrainerQuests.getLogger().warn("Persist after currency refund failed for quest {}", q.id, te);
                    }
                    toast("&#00b09b:#96c93d✓ Refunded " + total + " to you.");
                }
            }
        } catch (Throwable t) {
            TrainerQuests.getLogger().warn("Escrow currency return failed for quest {}", q.id, t);
        }

        // Pokémon
        try {
            if (q.escrow == null || q.escrow.pokemonDeposited == null || q.escrow.pokemonDeposited.isEmpty()) {
                return returnedMons;
            }
            PCStorage pc = StorageProxy.getPCForPlayerNow(viewer.getUUID());
            if (pc == null) {
                toast("&#f7971e:#ffd200⚠ Could not access your PC — try again later");
                return returnedMons;
            }
            // Iterates over a copy and collects the returned tags, so the escrow list is not
            // changed while being walked.
            List<CompoundTag> copy = new ArrayList<>(q.escrow.pokemonDeposited);
            List<CompoundTag> removed = new ArrayList<>();
            for (CompoundTag tag : copy) {
                try {
                    Pokemon poke = PokemonFactory.create(tag, viewer.level().registryAccess());
                    // A tag that builds no Pokémon is skipped and stays in escrow.
                    if (poke == null) continue;
                    // A restored Pokémon with no ball gets the standard Poké Ball before it is
                    // stored.
                    ensureValidBall(poke);
                    // Stops at the first refused add, taken to mean a full PC, and leaves that
                    // Pokémon and every later one in escrow.
                    if (pc.add(poke)) { removed.add(tag); returnedMons++; }
                    else { toast("&#f7971e:#ffd200⚠ Your PC is full; some Pokémon remain in escrow."); break; }
                } catch (Throwable t) {
                    TrainerQuests.getLogger().error("Escrow Pokémon restore failed", t);
                }
            }
            if (!removed.isEmpty()) {
                // Removes only the tags that reached the PC; skipped or failed ones remain
                // deposited.
                q.escrow.pokemonDeposited.removeAll(removed);
                try {
                    TrainerQuests.getPlayerRepo().save(q);
                    TrainerQuests.getPlayerRepo().flush();
                } catch (Throwable te) {
                    TrainerQuests.getLogger().warn("Persist after Pokémon refund failed for quest {}", q.id, te);
                }
            }
        } catch (Throwable t) {
            TrainerQuests.getLogger().warn("Escrow Pokémon return failed for quest {}", q.id, t);
        }
        return returnedMons;
    }

    private void toggleFilters() {
        if (!clickAllowed()) return;
        // Cycle quick presets: Active-only ↔ All
        // also toggle pause inclusion.
        showExpired = !showExpired;
        // Both flags start false and always flip together, so one click switches between
        // active-only and everything.
        includePaused = !includePaused;
        rebuild();
    }

    private void safeRefresh() {
        if (!clickAllowed()) return;
        rebuild();
    }

    // ---------------- Utilities ----------------
    private boolean serverReady() {
        return viewer != null && viewer.getServer() != null && !viewer.level().isClientSide();
    }

    private boolean clickAllowed() {
        long now = System.currentTimeMillis();
        if (now < nextClickAllowedAtMs) return false;
        // Each accepted click blocks further debounced clicks for 200 ms; clicks inside that
        // window are dropped, not queued.
        nextClickAllowedAtMs = now + 200;
        return true;
    }

    private void toast(String msgGradient) {
        viewer.displayClientMessage(ColorTranslator.withPrefix(msgGradient), false);
    }

    /**
     * Any repository error is logged and gives an empty list, so the menu shows an empty page
     * instead of failing to open.
     */
    private List<Quest> loadMyQuestsSafe(UUID poster, boolean includeExpired, boolean includePaused) {
        List<Quest> out = new ArrayList<>();
        try {
            QuestRepository repo = TrainerQuests.getPlayerRepo();

            // Only my posts; expired ones only when the filter includes them. No quest status
            // is a paused one, so includePaused has nothing to leave out.
            Collection<Quest> pool = repo.list(q -> q != null && Objects.equals(q.posterUuid, poster), Integer.MAX_VALUE, 0);

            for (Quest q : pool) {
                if (q == null) continue;
                // Uses effectiveStatus, so a quest past its expiry that is completed still shows
                // with expired quests hidden.
                if (!includeExpired && effectiveStatus(q) == Quest.Status.EXPIRED) continue;
                out.add(q);
            }
        } catch (Throwable t) {
            TrainerQuests.getLogger().error("Failed to load ALL player quests for {}", poster, t);
        }
        return out;
    }

    private Quest getQuestById(UUID id) {
        try {
            return TrainerQuests.getPlayerRepo().get(id).orElse(null);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Out-of-range slots are ignored; a null handler places the item only and leaves any existing
     * entry for that slot in actions.
     */
    private void set(int slot, ItemStack stack, Runnable onLeftClick) {
        if (slot < 0 || slot >= container.getContainerSize()) return;
        container.setItem(slot, stack);
        if (onLeftClick != null) actions.put(slot, onLeftClick);
    }

    private ItemStack get(int slot) {
        if (slot < 0 || slot >= container.getContainerSize()) return ItemStack.EMPTY;
        return container.getItem(slot);
    }

    private static List<Integer> interiorSlots() {
        List<Integer> list = new ArrayList<>();
        for (int r = 1; r < ROWS - 1; r++) {
            for (int c = 1; c < COLS - 1; c++) {
                // Row-major index r * 9 + c, for example row 1, column 1 gives 10.
                list.add(r * COLS + c);
            }
        }
        return list;
    }

    /**
     * Lower-cases the id and splits at the first colon; "pixelmon:pixelmon_sprite" gives namespace
     * "pixelmon", and a bare "stone" gets the "minecraft" namespace.
     */
    private static ResourceLocation rl(String raw) {
        String[] parts = raw.toLowerCase(Locale.ROOT).split(":", 2);
        String ns = parts.length > 1 ? parts[0] : "minecraft";
        String path = parts.length > 1 ? parts[1] : parts[0];
        return ResourceLocation.fromNamespaceAndPath(ns, path);
    }

    private static String formatStatus(Quest.Status s) {
        if (s == null) return "§7Unknown";
        return switch (s) {
            case POSTED -> "§a✓ Active";
            case EXPIRED -> "§c✖ Expired";
            // Any status other than POSTED or EXPIRED shows its enum name in gray.
            default -> "§7" + s.toString();
        };
    }

    /**
     * A null quest counts as EXPIRED. Once the expiry time has passed a quest is EXPIRED unless it
     * is completed, which keeps it POSTED; before that the stored status is used, with POSTED for
     * null.
     */
    private Quest.Status effectiveStatus(Quest q) {
        if (q == null) return Quest.Status.EXPIRED;
        long now = System.currentTimeMillis();
        if (now >= q.expiresAtEpochMs) {
            // Time is up: completed quests stay POSTED; otherwise EXPIRED
            return isCompleted(q) ? Quest.Status.POSTED : Quest.Status.EXPIRED;
        }
        // Not expired: use the stored status, else treat as Active
        return (q.status != null ? q.status : Quest.Status.POSTED);
    }

    private static String fmtTime(long epochMs) {
        try {
            // Formats in the server's default time zone, not the viewer's; a failure to format
            // gives "Invalid".
            var fmt = DateTimeFormatter.ofPattern("MMM dd, yyyy HH:mm").withZone(ZoneId.systemDefault());
            return fmt.format(Instant.ofEpochMilli(epochMs));
        } catch (Throwable t) { return "Invalid"; }
    }

    private static String fmtAny(String v, String fb) { return (v == null || v.isBlank()) ? fb : v; }
    private static String fmtBase(String v) {
        if (v == null || v.isBlank()) return "Base";
        // Only "base" and "none" in any case are normalised, so "BASE" shows as "Base"; other
        // values are shown as stored.
        if ("base".equalsIgnoreCase(v) || "none".equalsIgnoreCase(v))
            return v.substring(0, 1).toUpperCase(Locale.ROOT) + v.substring(1).toLowerCase(Locale.ROOT);
        return v;
    }

    // --- tiny reflection helpers ---
    private static long getLongField(Object obj, String fieldName, long def) {
        try {
            // Uses getDeclaredField with setAccessible, so it reaches a private field but only one
            // declared on the object's own runtime class; any failure, including a null object,
            // gives def.
            Field f = obj.getClass().getDeclaredField(fieldName);
            f.setAccessible(true);
            Object v = f.get(obj);
            if (v instanceof Number n) return n.longValue();
            return def;
        } catch (Throwable e) { return def; }
    }

    private static String getStringField(Object obj, String fieldName) {
        try {
            // Uses getField, which finds public fields only, inherited ones included; a missing
            // field or a null object gives null.
            Field f = obj.getClass().getField(fieldName);
            Object v = f.get(obj);
            return v != null ? v.toString() : null;
        } catch (Throwable e) { return null; }
    }
    private static Integer getIntFieldOrNull(Object obj, String field) {
        try { Field f = obj.getClass().getField(field); Object v = f.get(obj); return (v instanceof Number n) ? n.intValue() : null; }
        catch (Throwable e) { return null; }
    }
    private static Boolean getBoolFieldOrNull(Object obj, String field) {
        try { Field f = obj.getClass().getField(field); Object v = f.get(obj); return (v instanceof Boolean b) ? b : null; }
        catch (Throwable e) { return null; }
    }

    private static void ensureValidBall(Pokemon poke) {
        try {
            if (poke.getBall() == null) {
                RegistryValue<PokeBall> reg = PokeBallRegistry.POKE_BALL;
                // Only fills in a ball when the Pokémon has none; any error leaves it unchanged.
                if (reg != null && reg.getValue() != null) poke.setBall(PokeBallRegistry.POKE_BALL.get());
            }
        } catch (Throwable ignored) { }
    }

    // Completed if hit claimant cap, or non-repeatable and already submitted.
    private static boolean isCompleted(Quest q) {
        if (q == null) return false;
        int used = (q.counters != null ? q.counters.submissions : 0);
        // The cap comes from the same declared-field read as the card, so −1 means none was found.
        int cap  = (int) getLongField(q, "maxClaimants", -1L);
        // A cap of 3 with 3 submissions is completed. With a cap of −1, a repeatable quest never
        // completes, and a non-repeatable one completes after its first submission (as
        // PlayerSubmitMenu expires it).
        return (cap > 0 && used >= cap) || (!q.repeatable && cap <= 0 && used > 0);
    }

    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player p) {
        // Handlers change shared menu state and the repository, so only the server-side menu runs
        // them.
        if (p.level().isClientSide()) return;
        try {
            // Slots without a handler, and negative ids such as clicks outside the window, do
            // nothing.
            if (slotId >= 0 && actions.containsKey(slotId)) {
                actions.get(slotId).run();
                broadcastChanges();
            }
        } catch (Exception e) {
            TrainerQuests.getLogger().error("MyQuests click failed", e);
            toast("&#ff4e50:#f9d423✖ Action failed");
        }
    }

    /**
     * Shift-clicking moves nothing.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
    /**
     * Always true, so the menu stays open until the viewer closes it or Close is clicked.
     */
    @Override public boolean stillValid(Player p) { return true; }

    // ---------------- Confirm Action ----------------
    private enum ConfirmAction { CANCEL_QUEST, WITHDRAW_ESCROW }
}
