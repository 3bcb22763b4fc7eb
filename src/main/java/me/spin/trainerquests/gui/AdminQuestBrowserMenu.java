/*
 * Shows every quest whose status is POSTED in a locked 54-slot chest screen, newest first, 28 per
 * page, and reacts to clicks on the quest icons. The constructor lays out the grid and the
 * player's inventory. Then reloadData fills the sorted cached list, and rebuild paints the purple
 * border, one page of quest icons and the bottom-row buttons, recording one Runnable per clickable
 * slot in actions. clicked runs that Runnable on the server and then calls broadcastChanges, which
 * re-reads the repository each time. Icon lore reads several optional quest fields by reflection
 * and falls back to defaults when a field is absent.
 */
package me.spin.trainerquests.gui;

import com.pixelmonmod.pixelmon.api.pokemon.species.Species;
import com.pixelmonmod.pixelmon.api.pokemon.species.gender.Gender;
import com.pixelmonmod.pixelmon.api.registries.PixelmonGrowths;
import com.pixelmonmod.pixelmon.api.registries.PixelmonSpecies;

import java.lang.reflect.Field;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import me.spin.trainerquests.TrainerQuests;
import me.spin.trainerquests.model.BattleRequirement;
import me.spin.trainerquests.model.ConstraintSet;
import me.spin.trainerquests.model.Quest;
import me.spin.trainerquests.progress.PlayerQuestProgressStore;
import me.spin.trainerquests.progress.PlayerSubmissionStore;
import me.spin.trainerquests.rank.Rank;
import me.spin.trainerquests.rank.RankManager;
import me.spin.trainerquests.storage.QuestRepository;
import me.spin.trainerquests.util.ColorTranslator;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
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

/** 6x9 GUI showing all POSTED quests. Paged. */
public class AdminQuestBrowserMenu extends AbstractContainerMenu {
    public static final int ROWS = 6;
    public static final int COLS = 9;
    private static final int PAGE_SIZE = 28; // inner rows 1..4 * 7 columns

    /**
     * Backs the 54 locked top slots; rebuild clears and refills it on every page change.
     */
    private final SimpleContainer container;
    /**
     * The player this menu was opened for. Chat messages, the close button and progress lookups
     * all use this player, not the Player passed to clicked.
     */
    private final ServerPlayer viewer;
    /**
     * Maps a container slot index to its click handler. It is emptied at the start of each
     * rebuild, so only slots painted on the current page react.
     */
    private final Map<Integer, Runnable> actions = new HashMap<>();

    /**
     * POSTED quests, newest first. reloadData replaces the whole list, and broadcastChanges calls
     * it on the server, so order and content can shift between a rebuild and a click.
     */
    private List<Quest> cached = new ArrayList<>();
    /**
     * Zero-based page index, which reloadData clamps to the last page that exists.
     */
    private int page = 0;

    public AdminQuestBrowserMenu(int id, Inventory inv, ServerPlayer player) {
        // GENERIC_9x6 matches the 54 slots added below, so the client draws a six-row chest
        // screen.
        super(getMenuType(), id);
        this.viewer = player;
        this.container = new SimpleContainer(ROWS * COLS);
        // Slots sit on an 18-pixel grid starting at (8, 18). Slot k lands at row k / 9, column k %
        // 9, so each container index equals its menu slot index 0..53.
        int startX = 8, startY = 18, spacing = 18;
        int slot = 0;
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                int x = startX + c * spacing;
                int y = startY + r * spacing;
                this.addSlot(new LockedSlot(this.container, slot++, x, y));
            }
        }
        // Player inventory slots are added after the 54 top slots, so they take menu indices
        // 54..89.
        addPlayerInventory(inv);
        // Data must be loaded first, because rebuild reads cached and page to draw the first page.
        reloadData();
        rebuild();
    }

    private static MenuType<?> getMenuType() {
        return MenuType.GENERIC_9x6;
    }

    /**
     * A top-grid slot that accepts nothing and yields nothing, so normal slot handling can neither
     * take nor replace the icons.
     */
    private static final class LockedSlot extends Slot {
        public LockedSlot(Container container, int index, int x, int y) { super(container, index, x, y); }
        @Override public boolean mayPlace(ItemStack stack) { return false; }
        @Override public boolean mayPickup(Player player) { return false; }
        @Override public void onTake(Player player, ItemStack stack) {}
    }

    /**
     * Adds the 27 main inventory slots (inventory indices 9..35) in three rows from y=140, then
     * the 9 hotbar slots (indices 0..8) 58 pixels lower, at y=198.
     */
    private void addPlayerInventory(Inventory inv) {
        int invY = 140;
        for (int r = 0; r < 3; r++) for (int c = 0; c < 9; c++) {
            int index = c + r * 9 + 9; int x = 8 + c * 18; int y = invY + r * 18;
            this.addSlot(new Slot(inv, index, x, y));
        }
        int hotbarY = invY + 58;
        for (int c = 0; c < 9; c++) {
            int x = 8 + c * 18; this.addSlot(new Slot(inv, c, x, hotbarY));
        }
    }

    /**
     * Only a ServerPlayer gets the menu; any other Player is ignored. The factory captures sp, so
     * the menu always binds to that server player.
     */
    public static void open(Player player) {
        if (player instanceof ServerPlayer sp) {
            MenuProvider provider = new SimpleMenuProvider(
                    (id, inv, p) -> new AdminQuestBrowserMenu(id, inv, sp),
                    ColorTranslator.translateToComponent("&#61F4DE:#6E78FF:b Guild Quests")
            );
            sp.openMenu(provider);
        }
    }

    private void reloadData() {
        QuestRepository repo = TrainerQuests.getAdminRepo();
        // Null entries are dropped along with quests that are not POSTED.
        Predicate<Quest> filter = q -> q != null && q.status == Quest.Status.POSTED;
        // Integer.MAX_VALUE as the limit, with offset 0, asks for every match in a single list.
        cached = repo.list(filter, Integer.MAX_VALUE, 0);
        cached.sort(Comparator.comparingLong((Quest q) -> q.createdAtEpochMs).reversed());
        // Clamps page to 0..maxPage. For 29 quests, maxPage = 28 / 28 = 1. For 0 quests, (0 - 1) /
        // 28 is 0 under Java's truncating division, so an empty list still has page 0.
        if (page < 0) page = 0; int maxPage = Math.max(0, (cached.size()-1)/PAGE_SIZE); if (page > maxPage) page = maxPage;
    }

    private void rebuild() {
        // Clearing actions and contents first means no handler or icon from the previous page
        // survives.
        actions.clear();
        container.clearContent();

        ItemStack glass = new ItemStack(Items.PURPLE_STAINED_GLASS_PANE);
        // A formatting code with no text, so hovering a pane shows an empty-looking name.
        glass.set(DataComponents.CUSTOM_NAME, Component.literal("§8"));
        for (int i = 0; i < ROWS * COLS; i++) {
            int row = i / COLS; int col = i % COLS;
            // The border is row 0, row 5, column 0 and column 8; the inner 4×7 block is left for
            // quests.
            if (row == 0 || row == ROWS - 1 || col == 0 || col == 8) container.setItem(i, glass.copy());
        }

        // Page p shows cached indices p*28 up to min(p*28 + 28, size). With 29 quests, page 1
        // shows only index 28.
        int start = page * PAGE_SIZE; int end = Math.min(start + PAGE_SIZE, cached.size());
        int slotIndex = 0;
        for (int i = start; i < end; i++) {
            Quest q = cached.get(i);
            ItemStack icon = questIcon(q);
            // Maps the running index into the inner block. For example, slotIndex 9 gives row 2,
            // column 3, which is container slot 2*9 + 3 = 21.
            final int row = (slotIndex / 7) + 1, col = (slotIndex % 7) + 1; final int actualSlot = row * COLS + col;
            // The handler captures the quest id rather than the Quest object, so onQuestClicked
            // looks the quest up in the freshest cached list.
            final UUID qid = q.id; set(actualSlot, icon, () -> onQuestClicked(qid)); slotIndex++;
        }

        // Controls go in the bottom row, which starts at slot 45: previous at 47, close at 49,
        // next at 51. hasNext is true when this page stopped before the end of cached.
        boolean hasPrev = page > 0; boolean hasNext = end < cached.size(); final int baseRow = 5*COLS;
        set(baseRow + 2, MenuUtils.icon(hasPrev ? Items.ARROW : Items.GRAY_DYE, hasPrev ? "§bPrevious Page" : "§8Previous Page", List.of()), hasPrev ? this::prevPage : null);
        set(baseRow + 4, MenuUtils.icon(Items.BARRIER, "§cClose", List.of()), viewer::closeContainer);
        set(baseRow + 6, MenuUtils.icon(hasNext ? Items.ARROW : Items.GRAY_DYE, hasNext ? "§bNext Page" : "§8Next Page", List.of()), hasNext ? this::nextPage : null);

        // Pushes the refilled container to the client; the override below also reloads cached on
        // the server first.
        broadcastChanges();
    }

    /**
     * Handlers for the page arrows: each changes page and repaints through rebuild. prevPage never
     * drops below 0.
     */
    private void nextPage() { page++; rebuild(); }
    private void prevPage() { page = Math.max(0, page - 1); rebuild(); }

    /**
     * These three overrides stop drag-spreading, double-click collecting and shift-move transfers
     * from touching any slot.
     */
    @Override public boolean canDragTo(Slot slot) { return false; }
    @Override public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) { return false; }
    @Override protected boolean moveItemStackTo(ItemStack stack, int startIndex, int endIndex, boolean reverse) { return false; }

    /**
     * Empties the carried stack on the server and sends the client a slot packet holding an empty
     * stack.
     */
    private void clearCursor() {
        this.setCarried(ItemStack.EMPTY);
        viewer.connection.send(new ClientboundContainerSetSlotPacket(-1, 1, 0, ItemStack.EMPTY));
    }

    private void onQuestClicked(UUID questId) {
        // cached is re-read on every broadcast, so the icon's quest is found by id, not by position.
        Quest q = cached.stream().filter(c -> questId.equals(c.id)).findFirst().orElse(null);
        // A quest that has left the POSTED list since the page was drawn is ignored silently.
        if (q == null) return;

        // POKEMON quests are passed to PartySubmitMenu by quest id, and nothing else happens here.
        if (q.type == Quest.Type.POKEMON) {
            PartySubmitMenu.open(viewer, q.id);
            return;
        }

        if (q.type == Quest.Type.BATTLE && q.battle != null &&
                q.battle.kind == BattleRequirement.Kind.DEFEAT_POKEMON) {

            // Compares the defeats recorded for this player and quest against the quest's count.
            // For example, 3 of 5 prints "3/5" and returns without changing anything.
            int progress = PlayerQuestProgressStore.getBattleProgress(viewer.getUUID(), q.id);
            int required = q.battle.count;
            if (progress < required) {
                viewer.displayClientMessage(ColorTranslator.withPrefix(
                        "&#730303:#FF0000⚠ &#F4F725:#F4F725You’ve only defeated &#730303:#730303 "
                                + progress + "/" + required + " &#F4F725:#F4F725required Pokémon."), false);
                return;
            }

            // Completion runs in this order: bump the quest's global submission counter, bump and
            // save the per-player submission count, save and flush the quest, give the reward,
            // record the completion, then clear this player's battle progress for the quest.
            q.counters.submissions++;
            PlayerSubmissionStore.get().increment(q.id, viewer.getUUID());
            PlayerSubmissionStore.get().save();
            TrainerQuests.getAdminRepo().save(q);
            TrainerQuests.getAdminRepo().flush();
            PartySubmitMenu.giveQuestReward(viewer, q);
            PlayerQuestProgressStore.recordCompletion(viewer.getUUID(), q);
            PlayerQuestProgressStore.clearBattleProgress(viewer.getUUID(), q.id);

            viewer.displayClientMessage(ColorTranslator.withPrefix(
                    "&#8EFF47:#00941E✓ Quest completed!"), false);
            return;
        }

        // All remaining cases print a header with the name and lowercase type, followed by
        // questDetailLines. That includes BATTLE quests whose battle is null or not
        // DEFEAT_POKEMON.
        viewer.displayClientMessage(Component.literal("§b[Quest] §f" + safe(q.name) + " §7(" + q.type.name().toLowerCase() + ")"), false);
        for (String line : questDetailLines(q)) {
            viewer.displayClientMessage(Component.literal(line), false);
        }
    }

    /**
     * Picks the icon item by quest type, then builds lore in a fixed order: description,
     * requirements, original-trainer flag, remaining submissions, minimum rank, repeatable, XP,
     * rewards and meta. The stack's name is set last.
     */
    private ItemStack questIcon(Quest q) {
        final ItemStack stack;
        // A specific target player is shown by their head
        if (q.type == Quest.Type.BATTLE && q.battle != null && q.battle.kind == BattleRequirement.Kind.DEFEAT_PLAYER
                && !q.battle.anyPlayer && q.battle.targetPlayerName != null && !q.battle.targetPlayerName.isBlank()
                && q.battle.targetPlayerUuid != null) {
            stack = playerHeadFor(q.battle.targetPlayerName, q.battle.targetPlayerUuid);
        } else if (q.type == Quest.Type.POKEMON) {
            stack = pokemonSpriteOrFallback(q);
        } else {
            stack = baseIconFor(q.type);
        }

        List<Component> lore = new ArrayList<>();
        // Read by reflection; at most 6 non-blank description lines are shown.
        String desc = getStringField(q, "description");
        if (desc != null && !desc.isBlank()) {
            lore.add(ColorTranslator.translateToComponent("&#FDBB2D:#22C1C3:b — Description —"));
            for (String ln : splitMultiline(desc, 6)) lore.add(ColorTranslator.translateToComponent("&#D9D9D9:#FFFFFF " + ln));
        }

        lore.add(ColorTranslator.translateToComponent("&#FDBB2D:#22C1C3:b — Requirements —"));
        // Requirement components are flattened to plain text with getString and re-colored in one
        // gradient, so their own styling is replaced.
        lore.addAll(requirementsBlock(q).stream().map(c -> ColorTranslator.translateToComponent("&#A1FFCE:#FAFFD1 " + c.getString())).toList());

        // Show whether original trainer is required
        try {
            // Each optional lore section sits in its own catch-all, so a failure in one leaves the
            // rest of the lore intact. A null constraints set shows FALSE.
            if (q.constraints != null && q.constraints.requireOriginalTrainer) {
                lore.add(ColorTranslator.translateToComponent(
                        "&#FDBB2D:#22C1C3:b Requires Original Trainer: &#288C00:#0FF702 TRUE"));
            } else {
                lore.add(ColorTranslator.translateToComponent(
                        "&#FDBB2D:#22C1C3:b Requires Original Trainer: &#8A0101:#F70000 FALSE"));
            }
        } catch (Throwable ignored) {}

        // Display REMAINING submissions (total - used)
        try {
            // maxClaimants defaults to -1 when absent, and any value ≤ 0 shows as unlimited. With
            // 5 allowed and 7 used, max(0, 5 - 7) shows 0.
            int maxSubs = (int) getLongField(q, "maxClaimants", -1L);
            if (maxSubs > 0) {
                int used = (q.counters != null ? q.counters.submissions : 0);
                int remaining = Math.max(0, maxSubs - used);
                lore.add(ColorTranslator.translateToComponent(
                        "&#FDBB2D:#22C1C3:b Remaining Submissions: &#57C785:#57C785" + remaining));
            } else {
                lore.add(ColorTranslator.translateToComponent(
                        "&#FDBB2D:#22C1C3:b Remaining Submissions: &#57C785:#57C785∞ (unlimited)"));
            }
        } catch (Throwable ignored) {}

        // Show Minimum Rank (if set)
        try {
            // An absent field (-1) shows "any"; a set id that RankManager does not resolve shows
            // "none".
            int minRankId = (int) getLongField(q, "minRankId", -1L);
            if (minRankId >= 0) {
                Rank rank = RankManager.getById(minRankId);
                if (rank != null) {
                    lore.add(ColorTranslator.translateToComponent(
                            "&#FDBB2D:#22C1C3:b Min Rank: " + rank.name));
                } else {
                    lore.add(ColorTranslator.translateToComponent(
                            "&#FDBB2D:#22C1C3:b Min Rank: none"));
                }
            } else {
                lore.add(ColorTranslator.translateToComponent(
                        "&#FDBB2D:#22C1C3:b Min Rank: any"));
            }
        } catch (Throwable ignored) {}

        // Show Repeatable status
        try {
            // A missing or non-boolean field counts as not repeatable.
            boolean repeatable = getBooleanField(q, "repeatable", false);
            String rep = repeatable ? "&#288C00:#0FF702 TRUE" : "&#8A0101:#F70000 FALSE";
            lore.add(ColorTranslator.translateToComponent("&#FDBB2D:#22C1C3:b Repeatable: " + rep));
        } catch (Throwable ignored) {}

        // XP reward (read via reflection)
        try {
            // The XP line appears only for a positive value.
            int rewardXp = (int) getLongField(q, "rewardXp", 0L);
            if (rewardXp > 0) {
                lore.add(ColorTranslator.translateToComponent(
                        "&#FDBB2D:#22C1C3:b XP Reward: &#57C785:#57C785" + rewardXp));
            }
        } catch (Throwable ignored) {}

        // Rewards come from rewardDescLines or its string fallbacks; the whole section is omitted
        // when none are found.
        List<String> rewardLines = getRewardDescLinesReflect(q);
        if (!rewardLines.isEmpty()) {
            lore.add(ColorTranslator.translateToComponent("&#FDBB2D:#22C1C3:b — Rewards —"));
            for (String ln : rewardLines) {
                lore.add(ColorTranslator.translateToComponent("&#F7971E:#FFD200 * " + ln));
            }
        }

        // Meta
        lore.add(ColorTranslator.translateToComponent("&#FDBB2D:#22C1C3:b — Meta —"));
        lore.add(ColorTranslator.translateToComponent("&#FDBB2D:#22C1C3:b Type: &#EEAECA:#94BBE9" + q.type.name().toLowerCase()));
        lore.add(ColorTranslator.translateToComponent("&#FDBB2D:#22C1C3:b Status: &#EEAECA:#94BBE9" + q.status.name().toLowerCase()));
        // fmtTs formats in the server's default time zone.
        lore.add(ColorTranslator.translateToComponent("&#FDBB2D:#22C1C3:b Expires: &#F70000:#8A0101" + fmtTs(q.expiresAtEpochMs)));

        // Set after the icon helpers, so it overwrites the white-text name that the head and
        // sprite helpers applied.
        stack.set(DataComponents.CUSTOM_NAME, ColorTranslator.translateToComponent("&#FDBB2D:#22C1C3:b " + safe(q.name)));
        stack.set(DataComponents.LORE, new ItemLore(lore));
        return stack;
    }

    /**
     * As a switch expression with no default, it must name every Quest.Type constant, so every
     * type maps to a vanilla item.
     */
    private ItemStack baseIconFor(Quest.Type t) {
        return new ItemStack(switch (t) {
            case POKEMON -> Items.SPYGLASS;
            case ITEM -> Items.CHEST;
            case BATTLE -> Items.IRON_SWORD;
            case BREED -> Items.HAY_BLOCK;
            case EGG -> Items.TURTLE_EGG;
            case FISH -> Items.FISHING_ROD;
            case MISC -> Items.BOOK;
        });
    }

    /**
     * Falls back to a book when no species is set, and to paper when the species name is unknown,
     * the sprite item is not found, or anything throws.
     */
    private ItemStack pokemonSpriteOrFallback(Quest q) {
        try {
            String speciesId = (q.constraints != null && q.constraints.species != null)
                    ? q.constraints.species.trim().toLowerCase(Locale.ROOT)
                    : "";

            // No species: plain book icon
            if (speciesId.isBlank()) {
                ItemStack st = new ItemStack(Items.BOOK);
                return named(st, "§f" + safe(q.name));
            }

            // The species is looked up by the trimmed, lowercased name taken from the constraints.
            Optional<Species> opt = PixelmonSpecies.fromName(speciesId).getValue();
            if (opt.isEmpty()) {
                ItemStack st = new ItemStack(Items.PAPER);
                return named(st, "§f" + safe(q.name));
            }

            Species sp = opt.get();
            // The sprite item is looked up by the id pixelmon:pixelmon_sprite through rl.
            Item spriteItem = BuiltInRegistries.ITEM.get(rl("pixelmon:pixelmon_sprite"));
            if (spriteItem == null) {
                ItemStack st = new ItemStack(Items.PAPER);
                return named(st, "§f" + safe(q.name));
            }

            // A blank form or "none" falls back to the species' default form name; a blank palette
            // falls back to "none".
            String form = (q.constraints != null && q.constraints.form != null && !q.constraints.form.isBlank()
                    && !"none".equalsIgnoreCase(q.constraints.form))
                    ? q.constraints.form
                    : sp.getDefaultForm().getName();
            String palette = (q.constraints != null && q.constraints.palette != null && !q.constraints.palette.isBlank())
                    ? q.constraints.palette
                    : "none";

            ItemStack sprite = new ItemStack(spriteItem);
            named(sprite, "§f" + safe(q.name));

            // Sprite data goes into custom data: the dex number as a short, the form, the palette,
            // and a fixed male gender and ordinary growth.
            CompoundTag px = new CompoundTag();
            px.putShort("ndex", (short) sp.getDex());
            px.putString("form", form);
            px.putString("gender", Gender.MALE.toString());
            px.putString("palette", palette);
            px.putString("growth", PixelmonGrowths.ORDINARY.toString());
            sprite.set(DataComponents.CUSTOM_DATA, CustomData.of(px));
            return sprite;

        } catch (Throwable t) {
            ItemStack st = new ItemStack(Items.PAPER);
            return named(st, "§f" + safe(q.name));
        }
    }

    /**
     * Mutates and returns the same stack, so callers may ignore the return value.
     */
    private static ItemStack named(ItemStack st, String name) {
        st.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        return st;
    }

    /**
     * Builds requirement lines for each quest type. If any step throws, the lines built so far are
     * kept and a single fallback line is appended.
     */
    private List<Component> requirementsBlock(Quest q) {
        List<Component> out = new ArrayList<>();
        try {
            switch (q.type) {
                case POKEMON -> {
                    ConstraintSet c = q.constraints;
                    String species = (c == null || isBlank(c.species)) ? "any" : c.species;
                    // With no constraints, or a count ≤ 0, the amount displays as 1.
                    int count = (c == null || c.count <= 0) ? 1 : c.count;

                    out.add(ColorTranslator.translateToComponent(
                            "&#FDBB2D:#22C1C3:b Species: &#FFFFFF:#D9D9D9 " + species));
                    out.add(ColorTranslator.translateToComponent(
                            "&#FDBB2D:#22C1C3:b Form: &#FFFFFF:#D9D9D9 " + readable(c == null ? null : c.form)));
                    out.add(ColorTranslator.translateToComponent(
                            "&#FDBB2D:#22C1C3:b Palette: &#FFFFFF:#D9D9D9 " + readable(c == null ? null : c.palette)));
                    out.add(ColorTranslator.translateToComponent(
                            "&#FDBB2D:#22C1C3:b Amount: &#FFFFFF:#D9D9D9 " + count));

                    String lvl = "any";
                    // A level range is shown only when a bound is set. The minimum defaults to 1
                    // and is raised to at least 1; the maximum defaults to 100 and is raised to at
                    // least the minimum. levelMin 30 with levelMax 20 shows 30–30, and only
                    // levelMax 50 shows 1–50.
                    if (c != null && (c.levelMin != null || c.levelMax != null)) {
                        int lo = c.levelMin == null ? 1 : Math.max(1, c.levelMin);
                        int hi = c.levelMax == null ? 100 : Math.max(lo, c.levelMax);
                        lvl = lo + "–" + hi;
                    }
                    out.add(ColorTranslator.translateToComponent(
                            "&#FDBB2D:#22C1C3:b Level: &#FFFFFF:#D9D9D9 " + lvl));

                    String nature = (c == null || isBlank(c.nature)) ? "any" : c.nature;
                    String gender = (c == null || isBlank(c.gender)) ? "any" : c.gender;
                    out.add(ColorTranslator.translateToComponent(
                            "&#FDBB2D:#22C1C3:b Nature: &#FFFFFF:#D9D9D9 " + nature));
                    out.add(ColorTranslator.translateToComponent(
                            "&#FDBB2D:#22C1C3:b Gender: &#FFFFFF:#D9D9D9 " + gender));

                    // Poké Ball requirement display
                    try {
                        if (q.constraints != null && q.constraints.pokeBall != null && !q.constraints.pokeBall.isBlank()) {
                            String requiredBall = q.constraints.pokeBall;
                            // Title-cases the ball id, so ULTRA or ultra become Ultra. The blank
                            // check above keeps substring(0, 1) in range.
                            String displayName = requiredBall.substring(0, 1).toUpperCase(Locale.ROOT)
                                    + requiredBall.substring(1).toLowerCase(Locale.ROOT);
                            out.add(ColorTranslator.translateToComponent(
                                    "&#FDBB2D:#22C1C3:b Required Poké Ball: &#57C785:#57C785" + displayName));
                        }
                    } catch (Throwable ignored) {}

                    // IV values clamp to 0..31 and EV values to 0..252; stats that are missing
                    // show as "-".
                    out.add(ColorTranslator.translateToComponent(
                            "&#FDBB2D:#22C1C3:b IV ≥ &#FFFFFF:#D9D9D9 " + sixStatsLine(c == null ? null : c.ivMin, 0, 31, "-")));
                    out.add(ColorTranslator.translateToComponent(
                            "&#FDBB2D:#22C1C3:b EV ≥ &#FFFFFF:#D9D9D9 " + sixStatsLine(c == null ? null : c.evMin, 0, 252, "-")));
                }
                case ITEM -> {
                    if (q.item == null) out.add(ColorTranslator.translateToComponent("&#FDBB2D:#22C1C3:b Turn in items"));
                    else {
                        // An amount below 1 displays as 1, and matchExactNbt adds a suffix.
                        int amt = Math.max(1, q.item.amount);
                        String id = q.item.itemId == null ? "unknown" : q.item.itemId;
                        out.add(ColorTranslator.translateToComponent(
                                "&#FDBB2D:#22C1C3:b Turn in: &#FFFFFF:#D9D9D9 " + amt + "× " + id + (q.item.matchExactNbt ? " (exact NBT)" : "")));
                    }
                }
                case BATTLE -> {
                    if (q.battle == null) out.add(ColorTranslator.translateToComponent("&#FDBB2D:#22C1C3:b Battle: &#FFFFFF:#D9D9D9 unspecified"));
                    else switch (q.battle.kind) {
                        case DEFEAT_POKEMON -> {
                            // anySpecies takes priority over a species list; an empty or null list
                            // falls through to the plain count line.
                            int c = Math.max(1, q.battle.count);
                            if (q.battle.anySpecies) out.add(ColorTranslator.translateToComponent("&#FDBB2D:#22C1C3:b Defeat &#FFFFFF:#D9D9D9 " + c + " Pokémon (any)"));
                            else if (q.battle.speciesAnyOf != null && !q.battle.speciesAnyOf.isEmpty()) out.add(ColorTranslator.translateToComponent("&#FDBB2D:#22C1C3:b Defeat &#FFFFFF:#D9D9D9 " + c + " of: " + String.join(", ", q.battle.speciesAnyOf)));
                            else out.add(ColorTranslator.translateToComponent("&#FDBB2D:#22C1C3:b Defeat &#FFFFFF:#D9D9D9 " + c + " Pokémon"));
                        }
                        case DEFEAT_PLAYER -> {
                            // The named target is shown only when anyPlayer is false and the name
                            // is non-blank; win counts below 1 display as 1.
                            int wins = Math.max(1, q.battle.playerWinCount);
                            if (!q.battle.anyPlayer && q.battle.targetPlayerName != null && !q.battle.targetPlayerName.isBlank())
                                out.add(ColorTranslator.translateToComponent("&#FDBB2D:#22C1C3:b Defeat player &#FFFFFF:#D9D9D9 " + q.battle.targetPlayerName + " (" + wins + " win(s))"));
                            else out.add(ColorTranslator.translateToComponent("&#FDBB2D:#22C1C3:b Defeat players (" + wins + " win(s))"));
                        }
                    }
                }
                case BREED -> out.add(ColorTranslator.translateToComponent("&#FDBB2D:#22C1C3:b Breed Pokémon"));
                case EGG -> out.add(ColorTranslator.translateToComponent("&#FDBB2D:#22C1C3:b Obtain eggs"));
                case FISH -> out.add(ColorTranslator.translateToComponent("&#FDBB2D:#22C1C3:b Catch fish"));
                case MISC -> out.add(ColorTranslator.translateToComponent("&#FDBB2D:#22C1C3:b Misc objective"));
            }
        } catch (Throwable t) {
            out.add(ColorTranslator.translateToComponent("&#FDBB2D:#22C1C3:b (Unable to render requirements)"));
        }
        return out;
    }

    /**
     * Chat summary used by onQuestClicked: both timestamps, one requirement line for POKEMON, ITEM
     * and BATTLE quests (none for other types), and at most three reward lines.
     */
    private List<String> questDetailLines(Quest q) {
        List<String> out = new ArrayList<>();
        out.add("§7• §fCreated: §b" + fmtTs(q.createdAtEpochMs));
        out.add("§7• §fExpires: §b" + fmtTs(q.expiresAtEpochMs));
        try {
            switch (q.type) {
                case POKEMON -> {
                    ConstraintSet c = q.constraints;
                    String species = (c == null || isBlank(c.species)) ? "any" : c.species;
                    int count = (c == null || c.count <= 0) ? 1 : c.count;
                    out.add("§7• §fReq: §bCapture " + count + " " + species);
                }
                case ITEM -> {
                    if (q.item == null) out.add("§7• §fReq: §bTurn in items");
                    else out.add("§7• §fReq: §b" + Math.max(1, q.item.amount) + "× " + (q.item.itemId == null ? "unknown" : q.item.itemId));
                }
                case BATTLE -> {
                    if (q.battle == null) out.add("§7• §fReq: §bBattle");
                    else switch (q.battle.kind) {
                        case DEFEAT_POKEMON -> out.add("§7• §fReq: §bDefeat " + Math.max(1, q.battle.count) + " Pokémon");
                        case DEFEAT_PLAYER -> out.add("§7• §fReq: §bDefeat players (" + Math.max(1, q.battle.playerWinCount) + " wins)");
                    }
                }
            }
        } catch (Throwable ignored) {}

        List<String> rewardLines = getRewardDescLinesReflect(q);
        if (!rewardLines.isEmpty()) {
            out.add("§7• §fRewards:");
            for (int i = 0; i < Math.min(3, rewardLines.size()); i++) out.add("§7   - §b" + rewardLines.get(i));
        }
        return out;
    }

    // Reflectively fetch rewardDescLines from Quest
    private List<String> getRewardDescLinesReflect(Quest q) {
        // Prefers a List field named rewardDescLines, stringifying its non-null entries, and
        // returns that list even when it is empty. If the field is absent, inaccessible or not a
        // List, it tries rewardDescription and then rewardsDescription, each split into at most 8
        // lines.
        try {
            Field f = Quest.class.getDeclaredField("rewardDescLines");
            f.setAccessible(true);
            Object val = f.get(q);
            if (val instanceof List<?> raw) {
                List<String> out = new ArrayList<>();
                for (Object o : raw) if (o != null) out.add(o.toString());
                return out;
            }
        } catch (Throwable ignored) {}
        // Fallbacks if the field is missing or not a list
        String s = getStringField(q, "rewardDescription");
        if (s != null && !s.isBlank()) return splitMultiline(s, 8);
        s = getStringField(q, "rewardsDescription");
        if (s != null && !s.isBlank()) return splitMultiline(s, 8);
        return Collections.emptyList();
    }

    /**
     * getDeclaredField only finds fields declared directly on the runtime class. A missing field,
     * an access failure or a null value returns null.
     */
    private static String getStringField(Object obj, String fieldName) {
        try {
            Field f = obj.getClass().getDeclaredField(fieldName);
            f.setAccessible(true);
            Object v = f.get(obj);
            return (v == null) ? null : v.toString();
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Renders the six stats in the order hp/atk/def/spa/spd/spe. For example, {hp=40, spe=5} with
     * range 0..31 and "-" gives [31/-/-/-/-/5].
     */
    private static String sixStatsLine(Map<String, Integer> m, int min, int max, String blank) {
        if (m == null) m = Collections.emptyMap();
        String[] keys = {"hp","atk","def","spa","spd","spe"};
        StringBuilder sb = new StringBuilder("[");
        for (int i=0;i<keys.length;i++) {
            Integer v = m.get(keys[i]);
            sb.append(v == null ? blank : String.valueOf(clamp(v, min, max)));
            if (i < keys.length-1) sb.append("/");
        }
        sb.append("]"); return sb.toString();
    }

    private static int clamp(int v, int lo, int hi){ return Math.max(lo, Math.min(hi, v)); }

    /**
     * If the text holds a literal backslash followed by n, it splits on that two-character
     * sequence; otherwise it splits on real newlines. Parts are stripped, blanks dropped, and
     * output stops at maxLines, so a\n\nb with literal backslashes yields [a, b].
     */
    private static List<String> splitMultiline(String s, int maxLines) {
        if (s == null) return Collections.emptyList();
        String[] parts = s.contains("\\n") ? s.split("\\\\n") : s.split("\n");
        List<String> out = new ArrayList<>();
        for (String p : parts) { if (p == null) continue; var t = p.strip(); if (!t.isEmpty()) out.add(t); if (out.size() >= maxLines) break; }
        return out;
    }

    /**
     * Null or blank shows "any"; "none", "base" and "default", in any case, all show "base".
     */
    private static String readable(String s){ if (s == null || s.isBlank()) return "any"; if ("none".equalsIgnoreCase(s) || "base".equalsIgnoreCase(s) || "default".equalsIgnoreCase(s)) return "base"; return s; }

    private static boolean isBlank(String s){ return s == null || s.isBlank(); }
    /**
     * Display fallback for quest names that are null or blank.
     */
    private static String safe(String s){ return (s == null || s.isBlank()) ? "Unnamed Quest" : s; }

    /**
     * Lowercases the input and splits it on the first colon; a bare path gets the minecraft
     * namespace. "pixelmon:pixelmon_sprite" yields namespace pixelmon and path pixelmon_sprite.
     */
    private static ResourceLocation rl(String raw) {
        String[] parts = raw.toLowerCase(Locale.ROOT).split(":", 2);
        String ns = parts.length > 1 ? parts[0] : "minecraft";
        String path = parts.length > 1 ? parts[1] : parts[0];
        return ResourceLocation.fromNamespaceAndPath(ns, path);
    }

    /**
     * A shared formatter in the server's default time zone; fmtTs prints the raw millisecond
     * number if formatting throws.
     */
    private static final DateTimeFormatter TS_FMT = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm").withZone(ZoneId.systemDefault());
    private static String fmtTs(long epochMs){ try { return TS_FMT.format(Instant.ofEpochMilli(epochMs)); } catch (Throwable ignored) { return Long.toString(epochMs); } }

    /**
     * Out-of-range slots are skipped. A null handler paints the icon without making it clickable,
     * which is how the disabled page arrows render.
     */
    private void set(int slot, ItemStack stack, Runnable onClick) { if (slot < 0 || slot >= container.getContainerSize()) return; container.setItem(slot, stack); if (onClick != null) actions.put(slot, onClick); }

    /**
     * Acts only on the server and only for slots with a handler. super.clicked is never called, so
     * every other click, including clicks in the player's own inventory, has no effect. A handler
     * exception is logged, and the menu still broadcasts.
     */
    @Override public void clicked(int slotId, int button, ClickType clickType, Player p) {
        if (p.level().isClientSide()) return;
        if (slotId >= 0 && actions.containsKey(slotId)) {
            try { actions.get(slotId).run(); } catch (Exception e) { TrainerQuests.getLogger().error("Quest browser click failed", e); }
            broadcastChanges();
        }
    }

    /**
     * Shift-click transfers produce nothing.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
    /**
     * Always valid, so the menu stays open wherever the player is.
     */
    @Override public boolean stillValid(Player p) { return true; }

    /**
     * On the server, each broadcast re-reads the quest list and re-clamps page before syncing. It
     * does not repaint the slots, so icons stay as rebuild last drew them.
     */
    @Override public void broadcastChanges() { if (!viewer.level().isClientSide()) { reloadData(); } super.broadcastChanges(); }

    /**
     * Returns the field as a long when it holds any Number, otherwise def; the lookup follows the
     * same rules as getStringField.
     */
    private static long getLongField(Object obj, String fieldName, long def) {
        try {
            Field f = obj.getClass().getDeclaredField(fieldName);
            f.setAccessible(true);
            Object v = f.get(obj);
            if (v instanceof Number n) return n.longValue();
        } catch (Throwable ignored) {}
        return def;
    }

    /**
     * Returns def unless the field holds a Boolean.
     */
    private static boolean getBooleanField(Object obj, String fieldName, boolean def) {
        try {
            Field f = obj.getClass().getDeclaredField(fieldName);
            f.setAccessible(true);
            Object v = f.get(obj);
            if (v instanceof Boolean b) return b;
        } catch (Throwable ignored) {}
        return def;
    }

    /** Build a real player head for a target name (best effort). */
    private static ItemStack playerHeadFor(String playerName, UUID uuid) {
        ItemStack skull = new ItemStack(Items.PLAYER_HEAD);
        skull.set(DataComponents.CUSTOM_NAME, Component.literal("§f" + playerName));
        CompoundTag skullOwner = new CompoundTag();
        skullOwner.putString("Name", playerName);
        if (uuid != null) skullOwner.putUUID("Id", uuid);
        // Stores the name and, when given, the UUID as Name and Id inside a SkullOwner compound in
        // the stack's custom data. The compound is filled through an anonymous CompoundTag
        // subclass's initializer.
        skull.set(DataComponents.CUSTOM_DATA, CustomData.of(new CompoundTag() {{ put("SkullOwner", skullOwner); }}));
        return skull;
    }
}
