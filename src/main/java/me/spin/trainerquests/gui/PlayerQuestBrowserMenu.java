/*
 * Shows every posted player quest in a 54-slot chest menu on the server, newest first and 28 per
 * page, in the 7x4 area inside a glass border, with paging, close and a My Quests link along the
 * bottom. The constructor adds display-only slots, loads the quest list and draws the page. Each
 * drawn button stores a Runnable under its slot index. The clicked override runs that Runnable and
 * then calls broadcastChanges, which reloads the list. POKEMON quests get a sprite icon and other
 * types a fixed item, each with lore for poster, requirements, rewards and metadata; clicking a
 * POKEMON quest opens the submit menu.
 */
package me.spin.trainerquests.gui;

import com.mojang.authlib.GameProfile;
import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.pokemon.PokemonFactory;
import com.pixelmonmod.pixelmon.api.pokemon.species.Species;
import com.pixelmonmod.pixelmon.api.pokemon.species.gender.Gender;
import com.pixelmonmod.pixelmon.api.registries.PixelmonGrowths;
import com.pixelmonmod.pixelmon.api.registries.PixelmonSpecies;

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

import me.spin.trainerquests.TrainerQuests;
import me.spin.trainerquests.model.ConstraintSet;
import me.spin.trainerquests.model.Quest;
import me.spin.trainerquests.storage.QuestRepository;
import me.spin.trainerquests.util.ColorTranslator;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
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

public class PlayerQuestBrowserMenu extends AbstractContainerMenu {
    public static final int ROWS = 6, COLS = 9;
    /**
     * rebuild places page entry i at row 1 + i/7 and column 1 + i%7, so changing this size also
     * means changing that layout.
     */
    private static final int PAGE_SIZE = 28; // 4 rows x 7 cols

    /**
     * One cell per DisplaySlot, so a container index is the same number as the menu slot id.
     */
    private final SimpleContainer container = new SimpleContainer(54);
    /**
     * Keyed by container slot index and cleared on every rebuild; a slot with no entry does
     * nothing when clicked.
     */
    private final Map<Integer, Runnable> actions = new HashMap<>();
    private final ServerPlayer viewer;

    /**
     * Replaced by reloadData on construction and again on every broadcastChanges.
     */
    private List<Quest> cached = new ArrayList<>();
    /**
     * Zero-based, and reloadData clamps it into the range 0 to maxPage.
     */
    private int page = 0;

    /**
     * Refuses both placing and pickup, so the icons stay in place; clicks reach the actions
     * through the clicked override instead.
     */
    private static final class DisplaySlot extends Slot {
        public DisplaySlot(Container container, int idx, int x, int y) { super(container, idx, x, y); }
        @Override public boolean mayPlace(ItemStack stack) { return false; }
        @Override public boolean mayPickup(Player player) { return false; }
    }

    public PlayerQuestBrowserMenu(int id, Inventory inv) {
        // GENERIC_9x6 matches the 54 cells. No player inventory slots are added, so ids 0 to 53
        // are container cells only; slot 10 (row 1, column 1) sits at 8+18, 18+18 = (26, 36).
        super(MenuType.GENERIC_9x6, id);
        this.viewer = (ServerPlayer) inv.player;

        int startX = 8, startY = 18, spacing = 18;
        int slot = 0;
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                int x = startX + c * spacing;
                int y = startY + r * spacing;
                addSlot(new DisplaySlot(container, slot++, x, y));
            }
        }
        // Loads before drawing so that cached is filled and page is clamped when rebuild reads
        // them.
        reloadData();
        rebuild();
    }

    // ---- open / refresh
    public static void open(Player player) {
        // A non-server player gets no menu.
        if (!(player instanceof ServerPlayer sp)) return;
        sp.openMenu(new SimpleMenuProvider(
                (id, inv, ignored) -> new PlayerQuestBrowserMenu(id, inv),
                ColorTranslator.translateToComponent("&#392D69:#B57BEE:bPlayer Quests")
        ));
    }

    private void reloadData() {
        QuestRepository repo = TrainerQuests.getPlayerRepo();
        // Keeps only non-null quests whose status is POSTED, then sorts them by creation time,
        // largest first, so the newest quest is on page 0.
        cached = repo.list(q -> q != null && q.status == Quest.Status.POSTED, Integer.MAX_VALUE, 0);
        cached.sort(Comparator.comparingLong((Quest q) -> q.createdAtEpochMs).reversed());
        if (page < 0) page = 0;
        // Integer division gives the last page index: 28 quests gives 27/28 = 0 (one page), 29
        // gives 1, and an empty list gives -1/28 = 0, so page 0 stays valid.
        int maxPage = Math.max(0, (cached.size() - 1) / PAGE_SIZE);
        if (page > maxPage) page = maxPage;
    }

    private void rebuild() {
        actions.clear();
        container.clearContent();

        ItemStack glass = new ItemStack(Items.LIGHT_BLUE_STAINED_GLASS_PANE);
        // The name is only a colour code with no text, so hovering the border shows no visible
        // label.
        glass.set(DataComponents.CUSTOM_NAME, Component.literal("§8"));
        // Covers row 0, row 5, column 0 and column 8, which is 9+9+4+4 = 26 cells and leaves the
        // 28 inner cells for quests.
        for (int i = 0; i < COLS * ROWS; i++) {
            int r = i / COLS, c = i % COLS;
            if (r == 0 || r == ROWS - 1 || c == 0 || c == COLS - 1) container.setItem(i, glass.copy());
        }

        // With 40 quests on page 1, start is 28 and end is 40, so 12 icons are drawn.
        int start = page * PAGE_SIZE;
        int end = Math.min(start + PAGE_SIZE, cached.size());
        int slotIndex = 0;
        for (int i = start; i < end; i++) {
            Quest q = cached.get(i);
            ItemStack icon = questIcon(q);
            // place inside 7x4 inner area
            int row = 1 + (slotIndex / 7), col = 1 + (slotIndex % 7);
            // slotIndex 0 lands in slot 10, slotIndex 7 in slot 19, and slotIndex 27 in slot 43.
            int actualSlot = row * COLS + col;
            // The click action gets the id, not the list index, because cached may be re-read and
            // reordered before the click arrives.
            final UUID qid = q.id;
            set(actualSlot, icon, () -> onQuestClicked(qid));
            slotIndex++;
        }

        // Controls
        boolean hasPrev = page > 0, hasNext = end < cached.size();
        // Slot 45 starts the bottom row. The controls at 47, 49 and 51 overwrite border glass, and
        // a disabled arrow gets a null action, so nothing is registered for it.
        int baseRow = 5 * COLS;
        set(baseRow + 2, MenuUtils.icon(hasPrev ? Items.ARROW : Items.GRAY_DYE, hasPrev ? "§bPrevious Page" : "§8Previous Page", List.of()), hasPrev ? this::prevPage : null);
        set(baseRow + 4, MenuUtils.icon(Items.BARRIER, "§cClose", List.of()), () -> viewer.closeContainer());
        set(baseRow + 6, MenuUtils.icon(hasNext ? Items.ARROW : Items.GRAY_DYE, hasNext ? "§bNext Page" : "§8Next Page", List.of()), hasNext ? this::nextPage : null);

        // Quick link to My Quests
        set(53, MenuUtils.icon(Items.WRITABLE_BOOK, "§aMy Quests", List.of("§7View and manage your active quests.", "§8Opens your personal quest menu")), () -> {
            // The current menu is closed before the other menu is opened.
            viewer.closeContainer();
            PlayerMyQuestsMenu.open(viewer);
        });

        // This override also re-reads cached, so after drawing the list can already differ from
        // the icons.
        broadcastChanges();
    }

    /**
     * Registered only when hasNext was true; reloadData still clamps page on the next broadcast.
     */
    private void nextPage() { page++; rebuild(); }
    private void prevPage() { page = Math.max(0, page - 1); rebuild(); }

    /**
     * The quest id was captured when the icon was drawn and is looked up in the current `cached`,
     * which may have been re-read since; a quest no longer listed does nothing.
     */
    private void onQuestClicked(UUID questId) {
        // Searches the current cached list, so a quest that has since left POSTED, or been
        // removed, is not found.
        Quest q = cached.stream().filter(c -> questId.equals(c.id)).findFirst().orElse(null);
        if (q == null) return;

        // If POKEMON, open submit flow; else show a generic message
        if (q.type == Quest.Type.POKEMON) {
            PlayerSubmitMenu.open(viewer, q.id);
        } else {
            viewer.displayClientMessage(ColorTranslator.withPrefix("§fQuest type not supported yet: §c" + q.type), false);
        }
    }

    // ---- visuals
    private ItemStack questIcon(Quest q) {
        // A POKEMON quest never uses baseIconFor; pokemonSpriteOrFallback chooses a book or paper
        // itself when it fails.
        ItemStack stack = (q.type == Quest.Type.POKEMON) ? pokemonSpriteOrFallback(q) : baseIconFor(q.type);

        // Replaces any name that pokemonSpriteOrFallback set, so every quest icon ends up with the
        // same styled title.
        stack.set(DataComponents.CUSTOM_NAME, ColorTranslator.translateToComponent("&#FDBB2D:#22C1C3:b " + safeName(q.name)));

        List<Component> lore = new ArrayList<>();

        String posterName = resolvePosterName(q.posterUuid.toString());

        lore.add(ColorTranslator.translateToComponent("&#FDBB2D:#22C1C3:b Posted by: &#FFFFFF:#D9D9D9 " + posterName));
        // The species text is used as written; a null or blank species reads as any Pokémon.
        String species = (q.constraints != null && q.constraints.species != null && !q.constraints.species.isBlank())
                ? q.constraints.species : "any Pokémon";
        lore.add(ColorTranslator.translateToComponent("&#FDBB2D:#22C1C3:b " + posterName + " is asking you to capture " + species));

        lore.add(ColorTranslator.translateToComponent("&#FDBB2D:#22C1C3:b — Requirements —"));
        for (String req : requirementsBlock(q)) {
            lore.add(ColorTranslator.translateToComponent("&#A1FFCE:#FAFFD1 " + req));
        }

        List<String> rewards = rewardLines(q);
        // The Rewards header is left out when there is neither currency nor a deposited Pokémon to
        // list.
        if (!rewards.isEmpty()) {
            lore.add(ColorTranslator.translateToComponent("&#FDBB2D:#22C1C3:b — Rewards —"));
            for (String ln : rewards) { lore.add(ColorTranslator.translateToComponent("&#F7971E:#FFD200 * " + ln)); }
        }

        lore.add(ColorTranslator.translateToComponent("&#FDBB2D:#22C1C3:b — Meta —"));
        lore.add(ColorTranslator.translateToComponent("&#FDBB2D:#22C1C3:b Type: &#EEAECA:#94BBE9" + q.type.name().toLowerCase()));
        lore.add(ColorTranslator.translateToComponent("&#FDBB2D:#22C1C3:b Status: &#EEAECA:#94BBE9" + q.status.name().toLowerCase()));
        lore.add(ColorTranslator.translateToComponent("&#FDBB2D:#22C1C3:b Expires: &#F70000:#8A0101" + fmtTs(q.expiresAtEpochMs)));

        stack.set(DataComponents.LORE, new ItemLore(lore));
        return stack;
    }

    /**
     * The switch covers each of the seven Type constants with no default, so adding a Type needs a
     * new case here.
     */
    private ItemStack baseIconFor(Quest.Type t) {
        return switch (t) {
            case POKEMON -> new ItemStack(Items.SPYGLASS);
            case ITEM    -> new ItemStack(Items.CHEST);
            case BATTLE  -> new ItemStack(Items.IRON_SWORD);
            case BREED   -> new ItemStack(Items.HAY_BLOCK);
            case EGG     -> new ItemStack(Items.TURTLE_EGG);
            case FISH    -> new ItemStack(Items.FISHING_ROD);
            case MISC    -> new ItemStack(Items.BOOK);
        };
    }

    /** Sprite stack, or a safe fallback if anything goes wrong. */
    private ItemStack pokemonSpriteOrFallback(Quest q) {
        try {
            // Trimmed and lower-cased before lookup; a null constraint set or species becomes
            // blank.
            String speciesId = q.constraints != null && q.constraints.species != null
                    ? q.constraints.species.trim().toLowerCase(Locale.ROOT) : "";
            // A blank species gives a book, while an unknown species or a missing sprite item
            // gives paper.
            if (speciesId.isBlank()) return named(new ItemStack(Items.BOOK), "§f" + safeName(q.name));

            Optional<Species> opt = PixelmonSpecies.fromName(speciesId).getValue();
            if (opt.isEmpty()) return named(new ItemStack(Items.PAPER), "§f" + safeName(q.name));
            Species sp = opt.get();

            Item spriteItem = BuiltInRegistries.ITEM.get(rl("pixelmon:pixelmon_sprite"));
            if (spriteItem == null) return named(new ItemStack(Items.PAPER), "§f" + safeName(q.name));

            String form = normalizedForm(sp, q.constraints == null ? null : q.constraints.form);
            String palette = normalizedPalette(q.constraints == null ? null : q.constraints.palette);

            ItemStack sprite = new ItemStack(spriteItem);
            named(sprite, "§f" + safeName(q.name));

            // Form and palette follow the constraints, but gender is always MALE and growth always
            // ORDINARY, whatever the quest requires.
            CompoundTag px = new CompoundTag();
            px.putShort("ndex", (short) sp.getDex());
            px.putString("form", form);
            px.putString("gender", Gender.MALE.toString());
            px.putString("palette", palette);
            px.putString("growth", PixelmonGrowths.ORDINARY.toString());

            sprite.set(DataComponents.CUSTOM_DATA, CustomData.of(px));
            return sprite;
        } catch (Throwable t) {
            // Any failure while building the sprite, of any Throwable type, shows paper with the
            // quest name.
            return named(new ItemStack(Items.PAPER), "§f" + safeName(q.name));
        }
    }

    /**
     * Returns the species default form name for null, blank, any, none, base or default, checked
     * after trimming and ignoring case; any other value is returned as given, not the trimmed
     * copy.
     */
    private static String normalizedForm(Species sp, String form) {
        if (form == null || form.isBlank()) return sp.getDefaultForm().getName();
        String f = form.trim().toLowerCase(Locale.ROOT);
        if (f.equals("any") || f.equals("none") || f.equals("base") || f.equals("default"))
            return sp.getDefaultForm().getName();
        return form;
    }

    private static String normalizedPalette(String palette) {
        // Null, blank, any, base or default become none; any other value is returned as given.
        if (palette == null || palette.isBlank()) return "none";
        String p = palette.trim().toLowerCase(Locale.ROOT);
        return (p.equals("any") || p.equals("base") || p.equals("default")) ? "none" : palette;
    }

    /**
     * Changes the given stack and returns that same stack.
     */
    private static ItemStack named(ItemStack st, String name) {
        st.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        return st;
    }

    // ---- quest info helpers
    private List<String> requirementsBlock(Quest q) {
        List<String> out = new ArrayList<>();
        ConstraintSet c = q.constraints;
        // With no constraint set, the Requirements header is still shown but has no lines under
        // it.
        if (c == null) return out;

        out.add("Species: " + anyIfBlank(c.species));
        out.add("Form: " + readable(c.form));
        out.add("Palette: " + readablePalette(c.palette));
        // Missing bounds default to 1 and 100, the minimum is raised to at least 1, and the
        // maximum is never below the minimum: min null and max 50 gives 1–50, while min 60 and max
        // 40 gives 60–60.
        if (c.levelMin != null || c.levelMax != null) {
            int lo = (c.levelMin == null) ? 1 : Math.max(1, c.levelMin);
            int hi = (c.levelMax == null) ? 100 : Math.max(lo, c.levelMax);
            out.add("Level: " + lo + "–" + hi);
        }
        if (c.nature != null && !c.nature.isBlank())   out.add("Nature: " + c.nature);
        if (c.gender != null && !c.gender.isBlank())   out.add("Gender: " + c.gender);
        // IVs are clamped to 0–31 and EVs to 0–252 before they are shown.
        if (c.ivMin != null && !c.ivMin.isEmpty())     out.add("IV ≥ " + sixStatsLine(c.ivMin, 0, 31, "-"));
        if (c.evMin != null && !c.evMin.isEmpty())     out.add("EV ≥ " + sixStatsLine(c.evMin, 0, 252, "-"));
        return out;
    }

    private List<String> rewardLines(Quest q) {
        List<String> lines = new ArrayList<>();

        // Display coin rewards
        if (q.rewards != null && q.rewards.currency > 0)
            lines.add(q.rewards.currency + " coins");

        // Display Pokémon rewards (if any)
        if (q.escrow != null && q.escrow.pokemonDeposited != null && !q.escrow.pokemonDeposited.isEmpty()) {
            List<String> names = new ArrayList<>();
            MinecraftServer server = TrainerQuests.getServer(); // Get server instance
            // With no server, every deposited entry is listed as Unknown Pokémon.
            RegistryAccess.Frozen registryAccess = (server != null) ? server.registryAccess() : null;

            for (CompoundTag tag : q.escrow.pokemonDeposited) {
                // Each tag is handled on its own, so one tag that fails to decode shows as Unknown
                // Pokémon without hiding the rest.
                try {
                    // Use PokemonFactory to create the Pokémon from CompoundTag
                    if (registryAccess != null) {
                        Pokemon poke = PokemonFactory.create(tag, registryAccess);
                        if (poke != null) {
                            // Build a display string with species, form, and palette
                            String display = poke.getSpecies().getLocalizedName();
                            if (poke.getForm() != null && !poke.getForm().getName().isEmpty())
                                display += " (" + poke.getForm().getName() + ")";
                            if (poke.getPalette() != null && !poke.getPalette().getName().isEmpty())
                                display += " [" + poke.getPalette().getName() + "]";
                            names.add(display);
                        } else {
                            names.add("Unknown Pokémon");
                        }
                    } else {
                        names.add("Unknown Pokémon");
                    }
                } catch (Throwable t) {
                    names.add("Unknown Pokémon");
                }
            }
            if (!names.isEmpty())
                lines.add("Pokémon: " + String.join(", ", names));
        }

        return lines;
    }

    /**
     * A UUID string that cannot be parsed gives Unknown. A missing server, or a player absent from
     * the profile cache, gives the raw UUID string.
     */
    private String resolvePosterName(String uuidStr) {
        try {
            UUID uuid = UUID.fromString(uuidStr);
            MinecraftServer server = viewer.getServer();
            if (server == null) return uuidStr;

            Optional<GameProfile> profile = server.getProfileCache().get(uuid);
            return profile.isPresent() ? profile.get().getName() : uuidStr;
        } catch (Exception e) {
            return "Unknown";
        }
    }

    // ---- lifecycle
    private void set(int slot, ItemStack icon, Runnable action) {
        // Indexes outside the 54 cells are ignored, and no action is stored for them.
        if (slot < 0 || slot >= container.getContainerSize()) return;
        container.setItem(slot, icon);
        if (action != null) actions.put(slot, action);
    }

    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player p) {
        // Never calls the superclass, so no item moves. Only a slot with a registered action
        // responds, and negative ids, such as clicks outside the window, are ignored.
        if (!(p instanceof ServerPlayer)) return;
        if (slotId >= 0 && actions.containsKey(slotId)) {
            // A failing action is logged and the menu stays open; the broadcast below still runs.
            try { actions.get(slotId).run(); } catch (Exception e) { TrainerQuests.getLogger().error("PlayerQuestBrowserMenu click failed", e); }
            broadcastChanges();
        }
    }

    /**
     * Shift-clicking moves nothing.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
    /**
     * The menu stays open with no distance or other check.
     */
    @Override public boolean stillValid(Player p) { return true; }

    /**
     * Every broadcast re-reads and re-sorts the quest list without redrawing, so after any click
     * or rebuild `cached` may differ from what the icons show; a click finds its quest by id.
     */
    @Override
    public void broadcastChanges() {
        reloadData();
        super.broadcastChanges();
    }

    // ---- utils
    private static ResourceLocation rl(String raw) {
        // The whole input is lower-cased. pixelmon:pixelmon_sprite splits into namespace pixelmon
        // and path pixelmon_sprite, while a bare stone becomes minecraft:stone.
        String[] p = raw.toLowerCase(Locale.ROOT).split(":", 2);
        String ns = p.length > 1 ? p[0] : "minecraft";
        String path = p.length > 1 ? p[1] : p[0];
        return ResourceLocation.fromNamespaceAndPath(ns, path);
    }

    private static String anyIfBlank(String s) { return (s == null || s.isBlank()) ? "any" : s; }
    /**
     * Null or blank gives any; none, base or default gives base; any other value is shown as
     * given.
     */
    private static String readable(String s) {
        if (s == null || s.isBlank()) return "any";
        if ("none".equalsIgnoreCase(s) || "base".equalsIgnoreCase(s) || "default".equalsIgnoreCase(s)) return "base";
        if ("any".equalsIgnoreCase(s)) return "any";
        return s;
    }
    /**
     * Every keyword (none, base, default, any), as well as null or blank, reads as base, because
     * only a named palette is a real requirement.
     */
    private static String readablePalette(String s) {
        if (s == null || s.isBlank()) return "base";
        if ("none".equalsIgnoreCase(s) || "base".equalsIgnoreCase(s) || "default".equalsIgnoreCase(s) || "any".equalsIgnoreCase(s))
            return "base";
        return s;
    }
    private static String safeName(String s) { return (s == null || s.isBlank()) ? "Unnamed Quest" : s; }

    /**
     * Reads stats in the order hp, atk, def, spa, spd, spe, clamps each to min–max and writes
     * blank for a missing one: an IV map of hp 31 and atk 40 gives [31/31/-/-/-/-].
     */
    private static String sixStatsLine(Map<String, Integer> m, int min, int max, String blank) {
        if (m == null) m = Collections.emptyMap();
        String[] keys = {"hp", "atk", "def", "spa", "spd", "spe"};
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < keys.length; i++) {
            Integer v = m.get(keys[i]);
            sb.append(v == null ? blank : String.valueOf(Math.max(min, Math.min(max, v))));
            if (i < keys.length - 1) sb.append("/");
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Uses the server's default time zone, so the time shown to every player is server-local.
     */
    private static final DateTimeFormatter TS_FMT = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm").withZone(ZoneId.systemDefault());
    private static String fmtTs(long epochMs) {
        // If formatting fails, the raw millisecond value is shown instead.
        try { return TS_FMT.format(Instant.ofEpochMilli(epochMs)); }
        catch (Throwable ignored) { return Long.toString(epochMs); }
    }
}
