/*
 * Runs a server-side 9x6 chest menu that walks a player through building a player-posted quest:
 * capture constraints, then rewards (money or party Pokémon), then name and duration, then a
 * confirmation screen. Each redraw clears the grid and both click-handler maps, paints a purple
 * border, puts a capture summary in slot 4, and then draws the widgets for the session's current
 * stage. Click handlers mostly change session.stage and call rebuild() again. Text values are
 * entered through chat: the handler tells the session which key to expect and closes the menu with
 * a flag that suppresses the refund in removed(). Per-player escrow lives in a static UUID-keyed
 * map, and any close without that flag refunds the escrow's deposited Pokémon and locked currency
 * and drops the map entry.
 */
package me.spin.trainerquests.gui;

import com.pixelmonmod.pixelmon.api.pokemon.Nature;
import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.pokemon.PokemonFactory;
import com.pixelmonmod.pixelmon.api.pokemon.species.Species;
import com.pixelmonmod.pixelmon.api.pokemon.species.gender.Gender;
import com.pixelmonmod.pixelmon.api.registries.PixelmonGrowths;
import com.pixelmonmod.pixelmon.api.registries.PixelmonSpecies;
import com.pixelmonmod.pixelmon.api.storage.PlayerPartyStorage;
import com.pixelmonmod.pixelmon.api.storage.StorageProxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import me.spin.trainerquests.TrainerQuests;
import me.spin.trainerquests.config.TrainerQuestsConfig;
import me.spin.trainerquests.model.ConstraintSet;
import me.spin.trainerquests.model.EscrowDraft;
import me.spin.trainerquests.model.EscrowState;
import me.spin.trainerquests.player.PlayerWizardManager;
import me.spin.trainerquests.player.PlayerWizardSession;
import me.spin.trainerquests.player.PlayerWizardStage;
import me.spin.trainerquests.util.ColorTranslator;
import me.spin.trainerquests.util.EconomyCompat;
import me.spin.trainerquests.util.PixelmonCompat;
import me.spin.trainerquests.util.QuestValidators;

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

/**
 * Only display slots are added here, with no player inventory, so slot ids 0..53 match container
 * indices one to one and the actions maps can be keyed by the raw slot id passed to clicked().
 */
public class PlayerWizardMenu extends AbstractContainerMenu {
    public static final int ROWS = 6;
    public static final int COLS = 9;

    /**
     * Index 4 is the middle of the top border row, so the summary item overwrites the border glass
     * that rebuild() paints first.
     */
    public static final int SPRITE_STATE_SLOT = 4;

    /**
     * Holds every icon shown; its size of 54 matches the GENERIC_9x6 menu type passed to the super
     * constructor.
     */
    private final SimpleContainer container = new SimpleContainer(ROWS * COLS);

    /**
     * Left-click handlers by slot index. rebuild() clears this map, so handlers from a previous
     * stage cannot fire on the new screen.
     */
    private final Map<Integer, Runnable> actions = new HashMap<>();
    /**
     * Right-click handlers, checked first when button is 1. No screen here registers one, so a
     * right click falls through to the left handler.
     */
    private final Map<Integer, Runnable> rightActions = new HashMap<>();

    private final Player player;
    /**
     * Shared with the chat-input flow and reused across menu instances, so wizard state outlives
     * each close and reopen; only the escrow-refund flag lives on the menu.
     */
    private final PlayerWizardSession session;

    /**
     * Set just before a close that must keep the escrow (chat input, successful posting).
     * removed() reads it and resets it, so it covers only that one close.
     */
    private boolean skipRefundOnThisClose = false;

    /**
     * Lays out the 6x9 grid at the vanilla chest spacing of 18 pixels from (8,18); for example
     * slot 10 (row 1, column 1) lands at x = 8 + 18 = 26 and y = 18 + 18 = 36.
     */
    private void initGridSlots() {
        final int startX = 8, startY = 18, spacing = 18;
        int slot = 0;
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                int x = startX + c * spacing, y = startY + r * spacing;
                addSlot(new DisplaySlot(this.container, slot++, x, y));
            }
        }
    }

    /**
     * Slot that refuses both placing and picking up, so the standard slot logic can never move
     * items in or out of the display.
     */
    private static final class DisplaySlot extends Slot {
        public DisplaySlot(Container container, int index, int x, int y) {
            super(container, index, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return false;
        }

        @Override
        public boolean mayPickup(Player player) {
            return false;
        }
    }


    /**
     * Runs on both client and server; the slots are added on both sides so the slot counts match,
     * but only the server fills them.
     */
    public PlayerWizardMenu(int id, Inventory inv, PlayerWizardSession session) {
        super(MenuType.GENERIC_9x6, id);
        this.player = inv.player;
        this.session = session;

        initGridSlots();

        // Content is built server-side only, and the client receives it through the menu's normal
        // sync.
        if (!player.level().isClientSide()) {
            if (this.session == null) {
                // A missing session cannot be drawn, so the menu is closed at once and the return
                // skips rebuild().
                player.closeContainer();
                return;
            }
            rebuild();
        }
    }

    /**
     * Opens a fresh menu bound to the given session. Non-server players are silently ignored,
     * because only ServerPlayer can open a menu provider.
     */
    public static void openCurrent(PlayerWizardSession s) {
        if (!(s.player instanceof ServerPlayer sp)) return;
        sp.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new PlayerWizardMenu(id, inv, s),
                ColorTranslator.translateToComponent("&#12c2e9:#c471edCreate Player Quest — Capture")
        ));
    }

    /**
     * Static per-player escrow store keyed by UUID, holding at most one EscrowState per player. It
     * outlives individual menus, so a chat round-trip that closes and reopens the menu keeps the
     * escrow.
     */
    public static final class QuestEscrowTemp {
        public static final Map<UUID, EscrowState> MAP = new HashMap<>();
        public static void put(UUID who, EscrowState esc) { MAP.put(who, esc); }
        public static EscrowState get(UUID who) { return MAP.get(who); }
        /**
         * Package-private removal, used by removed() after a refund has been scheduled.
         */
        static EscrowState pop(UUID who) { return MAP.remove(who); }
    }

    /**
     * Returns the player's escrow entry, creating and registering an empty one owned by this
     * player on first use, so callers never see null.
     */
    private EscrowState escrow() {
        EscrowState e = QuestEscrowTemp.get(player.getUUID());
        if (e == null) {
            e = new EscrowState();
            e.ownerUuid = player.getUUID();
            QuestEscrowTemp.put(player.getUUID(), e);
        }
        return e;
    }

    /**
     * Pays back only a positive locked amount and then zeroes it, so a second refund of the same
     * state deposits nothing.
     */
    private void refundEscrowCurrency(ServerPlayer sp, EscrowState esc) {
        if (esc.currencyLocked > 0L) {
            EconomyCompat.deposit(sp, esc.currencyLocked);
            esc.currencyLocked = 0L;
        }
    }

    /**
     * Rebuilds each stored Pokémon from its NBT and returns it, trying the party first and
     * PixelmonCompat.givePokemon when add fails or throws. The party lookup completes on the
     * server executor, and the work is then queued again with execute(), so it runs as a later
     * server-thread task. The lambda captures esc itself, so removing the map entry right after
     * this call does not affect the refund.
     */
    private void refundEscrowPokemon(ServerPlayer sp, EscrowState esc) {
        try {
            if (esc.pokemonDeposited.isEmpty()) return;

            StorageProxy.getParty(sp).thenAcceptAsync((PlayerPartyStorage party) -> {
                sp.getServer().execute(() -> {
                    try {
                        for (CompoundTag tag : esc.pokemonDeposited) {
                            // Null or empty tags are skipped rather than handed to the factory.
                            if (tag == null || tag.isEmpty()) continue;

                            Pokemon pkm = PokemonFactory.create(tag, sp.registryAccess());
                            if (pkm == null) {
                                TrainerQuests.getLogger()
                                        .warn("Invalid Pokémon NBT in escrow refund for player {}", sp.getGameProfile().getName());
                                continue;
                            }

                            boolean added = false;
                            // An exception from add counts the same as a refused add, so the
                            // Pokémon is handed to the fallback.
                            try { added = party.add(pkm); } catch (Throwable ignored) {}
                            if (!added) {
                                try {
                                    PixelmonCompat.givePokemon(sp, pkm);
                                } catch (Throwable t2) {
                                    TrainerQuests.getLogger()
                                            .error("Failed to refund Pokémon via givePokemon", t2);
                                }
                            }
                        }
                        // The list is cleared only after the whole loop completes. If the loop
                        // throws, the tags stay in the list and the error is logged below.
                        esc.pokemonDeposited.clear();
                    } catch (Throwable t) {
                        TrainerQuests.getLogger().error("Escrow refund (Pokémon) failed inside accept", t);
                    }
                });
            }, sp.getServer());

        } catch (Throwable t) {
            // Catches failures raised synchronously while starting the party lookup; failures
            // inside the scheduled task are caught by the inner handler.
            TrainerQuests.getLogger().error("Escrow refund (Pokémon) failed", t);
        }
    }

    private static String fmtCurrency(long v) {
        return EconomyCompat.format(v);
    }

    /**
     * Null-safe reward check: true when either a positive currency amount or at least one Pokémon
     * is planned.
     */
    private boolean hasAnyReward() {
        EscrowDraft esc = session.draft.escrowDraft;
        return esc != null && (esc.plannedCurrency > 0L || !esc.plannedPokemon.isEmpty());
    }

    /**
     * Posting needs a non-blank name, a duration of zero (the default) or more hours and at least
     * one reward. Unlike hasAnyReward, this expects escrowDraft to be present.
     */
    private boolean isReadyToConfirm() {
        boolean haveName = session.draft.name != null && !session.draft.name.isBlank();
        boolean haveDuration = session.draft.durationHours >= 0;
        boolean haveReward = (session.draft.escrowDraft.plannedCurrency > 0) ||
                !session.draft.escrowDraft.plannedPokemon.isEmpty();
        return haveName && haveDuration && haveReward;
    }

    private void set(int slot, ItemStack stack, Runnable left) { set(slot, stack, left, null); }
    /**
     * Slots outside 0..53 are ignored silently. A null handler leaves any existing handler for
     * that slot in place, which is why rebuild() clears the maps before drawing.
     */
    private void set(int slot, ItemStack stack, Runnable left, Runnable right) {
        if (slot >= 0 && slot < container.getContainerSize()) {
            container.setItem(slot, stack);
            if (left != null) actions.put(slot, left);
            if (right != null) rightActions.put(slot, right);
        }
    }

    /**
     * Works on a copy, so the caller's stack is unchanged. An empty or null lore list leaves
     * whatever lore the base stack already had.
     */
    private static ItemStack withTitleAndLore(ItemStack base, String title, List<String> loreLines) {
        ItemStack st = base.copy();
        st.set(DataComponents.CUSTOM_NAME, ColorTranslator.translateToComponent(title));
        if (loreLines != null && !loreLines.isEmpty()) {
            List<Component> lore = loreLines.stream()
                    .map(ColorTranslator::translateToComponent).collect(Collectors.toList());
            st.set(DataComponents.LORE, new ItemLore(lore));
        }
        return st;
    }

    private static ItemStack icon(Item item, String title, List<String> loreLines) {
        return withTitleAndLore(new ItemStack(item), title, loreLines);
    }

    /**
     * Paper with a name only and no lore, used for plain status text.
     */
    private static ItemStack label(String text) {
        ItemStack st = new ItemStack(Items.PAPER);
        st.set(DataComponents.CUSTOM_NAME, ColorTranslator.translateToComponent(text));
        return st;
    }

    /**
     * Like label() but on a barrier item, used for "waiting for chat" states.
     */
    private static ItemStack barrierLabel(String text) {
        ItemStack st = new ItemStack(Items.BARRIER);
        st.set(DataComponents.CUSTOM_NAME, ColorTranslator.translateToComponent(text));
        return st;
    }

    /**
     * Lowercases the input and splits at the first colon, defaulting the namespace to minecraft;
     * for example "Pixelmon:Pixelmon_Sprite" gives pixelmon:pixelmon_sprite, and "stone" gives
     * minecraft:stone.
     */
    private static ResourceLocation rl(String raw) {
        String[] p = raw.toLowerCase(Locale.ROOT).split(":", 2);
        String ns = p.length > 1 ? p[0] : "minecraft", path = p.length > 1 ? p[1] : p[0];
        return ResourceLocation.fromNamespaceAndPath(ns, path);
    }


    /**
     * Draws in a fixed order: clear everything, paint the border, place the summary at slot 4,
     * then add the stage widgets. The stage widgets may replace border slots such as 45 and 49
     * with navigation buttons. broadcastChanges() at the end pushes the new contents to the
     * client.
     */
    private void rebuild() {
        if (player.level().isClientSide() || session == null) return;

        actions.clear(); rightActions.clear(); container.clearContent();

        ItemStack glass = new ItemStack(Items.PURPLE_STAINED_GLASS_PANE);
        // A formatting code with no text, so hovering a pane shows an empty name.
        glass.set(DataComponents.CUSTOM_NAME, ColorTranslator.translateToComponent("§8"));
        // Border cells are row 0, row 5, column 0 and column 8; for example slot 9 (row 1, column
        // 0) gets glass, while slot 10 is left for widgets.
        for (int i = 0; i < ROWS * COLS; i++) {
            int r = i / COLS, c = i % COLS;
            if (r == 0 || r == ROWS - 1 || c == 0 || c == COLS - 1) container.setItem(i, glass.copy());
        }

        placeSpriteWithSummary();

        // Each stage draws its own widgets. The chat-waiting stages show a handler-less label plus
        // the Back and Close buttons.
        switch (session.stage) {
            case CAPTURE_SPECIES_INPUT -> {
                set(13, icon(Items.EMERALD, "&#36d1dc:#5b86e5:b Set Species",
                                List.of("§7Click to enter a species id/name",
                                        "§8Type §f'cancel'§8 in chat to abort")),
                        () -> {
                            session.stage = PlayerWizardStage.CAPTURE_SPECIES_INPUT;
                            // The session is told which chat key to expect before the menu closes,
                            // and closeForChat() marks that close so the escrow is not refunded.
                            session.expectChat("cap_species");
                            player.displayClientMessage(ColorTranslator.withPrefix("&#22c1c3:#fdbb2dType species id. Type 'cancel' to abort."), false);
                            closeForChat();
                        });
                navBackClose();
            }
            case CAPTURE_SETUP -> buildCaptureSetup();
            // While IV or EV input is pending, the centre shows a barrier with no handler; only
            // Back and Close react.
            case CAPTURE_IV_INPUT, CAPTURE_EV_INPUT -> { set(13, barrierLabel("&#CF4E4E:#8F0303:b Waiting for chat input…"), null); navBackClose(); }
            case CAPTURE_NATURE_SELECT -> buildNatureSelect();
            case CAPTURE_GENDER_SELECT -> buildGenderSelect();
            case REWARD_MODE_SELECT -> buildRewardSelect();
            case REWARD_MONEY_INPUT -> { set(13, barrierLabel("&#CF4E4E:#8F0303:b Waiting for chat: money amount (type 'cancel' to stop)"), null); navBackClose(); }
            case REWARD_POKEMON_SELECT -> buildPokemonSelect();
            // Name and duration are edited from the reward screen, so these stages only point the
            // player back there.
            case NAME_INPUT, DURATION_INPUT -> {
                set(13, label("§7Use the Reward screen to set name/duration."), null);
                navBackClose();
            }
            case CONFIRMATION -> buildFinalize();
        }
        broadcastChanges();
    }

    /**
     * Builds the slot-4 summary. When the species resolves, it shows a Pixelmon sprite item whose
     * custom data carries dex number, form, gender, palette and growth. Otherwise it shows paper
     * with the same lore, and any exception gives a paper stack reading "Preview unavailable".
     */
    private void placeSpriteWithSummary() {
        try {
            ConstraintSet cap = session.draft.capture;
            // Null or blank species is treated as "no species chosen", and the lore shows "Any".
            String speciesId = (cap.species == null || cap.species.isBlank()) ? null : cap.species;

            List<String> lore = new ArrayList<>();
            lore.add("&#12c2e9:#c471ed:b Capture Summary");
            lore.add("§7Species: §f" + (speciesId == null ? "Any" : speciesId));
            // Zero or negative counts display as 1; for example count -3 gives max(1, -3) = 1, and
            // count 5 stays 5.
            lore.add("§7Amount: §f" + Math.max(1, cap.count == 0 ? 1 : cap.count));
            // Missing level bounds display as the full 1..100 range.
            lore.add("§7Level: §f" + (cap.levelMin == null ? 1 : cap.levelMin) + " - " + (cap.levelMax == null ? 100 : cap.levelMax));
            lore.add("§7Nature: §f" + (cap.nature == null ? "Any" : cap.nature));
            lore.add("§7Gender: §f" + (cap.gender == null ? "Any" : cap.gender));
            // Form and palette lines appear only for a real value, not for blank or "any".
            if (cap.form != null && !cap.form.isBlank() && !"any".equalsIgnoreCase(cap.form))
                lore.add("§7Form: §f" + cap.form);
            if (cap.palette != null && !cap.palette.isBlank() && !"any".equalsIgnoreCase(cap.palette))
                lore.add("§7Palette: §f" + cap.palette);
            if (cap.ivMin != null && !cap.ivMin.isEmpty()) lore.add("§7IV≥ §f" + fmtSix(cap.ivMin));
            if (cap.evMin != null && !cap.evMin.isEmpty()) lore.add("§7EV≥ §f" + fmtSix(cap.evMin));

            if (speciesId != null) {
                // An unknown species name yields an empty Optional, which falls through to the
                // paper preview below.
                Optional<Species> opt = PixelmonSpecies.fromName(speciesId).getValue();
                if (opt.isPresent()) {
                    Species sp = opt.get();
                    Item spriteItem = BuiltInRegistries.ITEM.get(rl("pixelmon:pixelmon_sprite"));
                    if (spriteItem != null) {
                        String form = normalizeForm(cap.form, sp);
                        String palette = normalizePalette(cap.palette);
                        Gender gender = toGenderEnum(cap.gender);

                        ItemStack sprite = new ItemStack(spriteItem);
                        sprite.set(DataComponents.CUSTOM_NAME, ColorTranslator.translateToComponent("§f" + sp.getName()));
                        CompoundTag px = new CompoundTag();
                        // The dex number is narrowed to short, the type stored under the "ndex"
                        // key.
                        px.putShort("ndex", (short) sp.getDex());
                        px.putString("form", form);
                        px.putString("gender", gender.toString());
                        px.putString("palette", palette);
                        px.putString("growth", PixelmonGrowths.ORDINARY.toString());
                        sprite.set(DataComponents.CUSTOM_DATA, CustomData.of(px));
                        // The copy keeps the custom data set above and adds the summary lore under
                        // the species name.
                        sprite = withTitleAndLore(sprite, "§f" + sp.getName(), lore);
                        set(SPRITE_STATE_SLOT, sprite, null);
                        return;
                    }
                }
            }
            ItemStack stack = withTitleAndLore(new ItemStack(Items.PAPER), "§7* Preview", lore);
            set(SPRITE_STATE_SLOT, stack, null);
        } catch (Throwable t) {
            ItemStack stack = withTitleAndLore(new ItemStack(Items.PAPER), "§7* Preview",
                    List.of("§7(Preview unavailable)"));
            set(SPRITE_STATE_SLOT, stack, null);
        }
    }

    /**
     * Null, blank, "any" and "none" all map to the species' default form name; any other value is
     * kept as trimmed, so " alolan " becomes "alolan".
     */
    private static String normalizeForm(String formFromDraft, Species sp) {
        if (formFromDraft == null) return sp.getDefaultForm().getName();
        String f = formFromDraft.trim();
        if (f.isEmpty() || "any".equalsIgnoreCase(f) || "none".equalsIgnoreCase(f)) return sp.getDefaultForm().getName();
        return f;
    }

    /**
     * Null, blank, "any" and "base" all map to "none"; any other value is returned trimmed.
     */
    private static String normalizePalette(String paletteFromDraft) {
        if (paletteFromDraft == null) return "none";
        String p = paletteFromDraft.trim();
        if (p.isEmpty() || "any".equalsIgnoreCase(p) || "base".equalsIgnoreCase(p)) return "none";
        return p;
    }

    /**
     * Used only for the preview sprite, so every value that is not a concrete gender still has to
     * produce one. The match ignores case, so "FEMALE" gives FEMALE and "genderless" gives NONE.
     */
    private static Gender toGenderEnum(String genderFromDraft) {
        if (genderFromDraft == null) return Gender.MALE; // fallback
        return switch (genderFromDraft.toLowerCase(Locale.ROOT)) {
            case "male" -> Gender.MALE;
            case "female" -> Gender.FEMALE;
            case "genderless" -> Gender.NONE;
            case "any" -> Gender.MALE; // keep fallback for preview
            default -> Gender.MALE;
        };
    }

    /**
     * Missing stats print as 0 in a fixed hp, atk, def, spa, spd, spe order; for example {atk=20}
     * gives "hp:0,atk:20,def:0,spa:0,spd:0,spe:0".
     */
    private static String fmtSix(Map<String, Integer> m) {
        int hp = m.getOrDefault("hp", 0), atk = m.getOrDefault("atk", 0), def = m.getOrDefault("def", 0);
        int spa = m.getOrDefault("spa", 0), spd = m.getOrDefault("spd", 0), spe = m.getOrDefault("spe", 0);
        return "hp:" + hp + ",atk:" + atk + ",def:" + def + ",spa:" + spa + ",spd:" + spd + ",spe:" + spe;
    }

    /**
     * Draws the capture editor: species, amount, form and palette in row 1; level bounds, nature
     * and gender in row 2; IV and EV minimums in row 3; and Next at slot 40. Each icon shows the
     * current value, or the default shown when the draft field is null.
     */
    private void buildCaptureSetup() {
        var c = session.draft.capture;
        String species = (c.species == null || c.species.isBlank()) ? "any" : c.species;
        // Same rule as the summary: 0 or negative counts display as 1.
        int amount = Math.max(1, c.count == 0 ? 1 : c.count);
        String lvlMin = c.levelMin == null ? "1" : Integer.toString(c.levelMin);
        String lvlMax = c.levelMax == null ? "100" : Integer.toString(c.levelMax);
        String nature = c.nature == null ? "any" : c.nature;
        String gender = c.gender == null ? "any" : c.gender;
        String form = c.form == null ? "any" : c.form;
        String palette = c.palette == null ? "any" : c.palette;

        set(10, icon(Items.EMERALD, "&#36d1dc:#5b86e5:b Set Species", List.of(
                "§7Current: §f" + species, "&#22c1c3:#fdbb2dClick to type a species id/name",
                "§7Type §f'any'§7 to allow any species",
                "§8Type §f'cancel'§8 in chat to abort")), () -> {
            // Species, IV and EV set a matching input stage before closing. The amount, form,
            // palette and level handlers leave the stage at CAPTURE_SETUP.
            session.stage = PlayerWizardStage.CAPTURE_SPECIES_INPUT;
            session.expectChat("cap_species");
            player.displayClientMessage(ColorTranslator.withPrefix("&#22c1c3:#fdbb2dType species id (or 'any'). Type 'cancel' to abort."), false);
            closeForChat();
        });

        set(12, icon(Items.NAME_TAG, "§aAmount: §f" + amount, List.of(
                "§7L-Click: set via chat", "§8Type 'cancel' in chat to abort")), () -> {
            // The key given here is how the chat side tells which field the next message is for.
            session.expectChat("cap_amount");
            player.displayClientMessage(ColorTranslator.withPrefix("&#22c1c3:#fdbb2dType amount (int). Type 'cancel' to abort."), false);
            closeForChat();
        });

        set(14, icon(Items.PAPER, "§aForm: §f" + form, List.of(
                "§7L-Click: set via chat", "§8'none' = base form")), () -> {
            session.expectChat("cap_form");
            player.displayClientMessage(ColorTranslator.withPrefix("&#22c1c3:#fdbb2dType form id (or 'none'). Type 'cancel' to abort."), false);
            closeForChat();
        });

        set(16, icon(Items.GLOW_BERRIES, "§aPalette: §f" + palette, List.of(
                "§7L-Click: set via chat", "§8blank = any")), () -> {
            session.expectChat("cap_palette");
            player.displayClientMessage(ColorTranslator.withPrefix("&#22c1c3:#fdbb2dType palette id (or blank). Type 'cancel' to abort."), false);
            closeForChat();
        });

        set(19, icon(Items.EXPERIENCE_BOTTLE, "§aMin Level: §f" + lvlMin, List.of("§7L-Click: set via chat")), () -> {
            session.expectChat("cap_lvl_min");
            player.displayClientMessage(ColorTranslator.withPrefix("&#22c1c3:#fdbb2dType min level (1..100). Type 'cancel' to abort."), false);
            closeForChat();
        });

        set(21, icon(Items.EXPERIENCE_BOTTLE, "§aMax Level: §f" + lvlMax, List.of("§7L-Click: set via chat")), () -> {
            session.expectChat("cap_lvl_max");
            player.displayClientMessage(ColorTranslator.withPrefix("&#22c1c3:#fdbb2dType max level (1..100). Type 'cancel' to abort."), false);
            closeForChat();
        });

        set(23, icon(Items.APPLE, "§aNature: §f" + nature, List.of("§7Click to choose from all natures")), () -> { session.stage = PlayerWizardStage.CAPTURE_NATURE_SELECT; rebuild(); });
        set(25, icon(Items.FEATHER, "§aGender: §f" + gender, List.of("§7Click to choose (filtered by species)")), () -> { session.stage = PlayerWizardStage.CAPTURE_GENDER_SELECT; rebuild(); });

        set(28, icon(Items.NETHER_STAR, "§aIV ≥", List.of("§7hp,atk,def,spa,spd,spe (0..31)", "§7L-Click: set via chat")), () -> {
            // Moving to the IV input stage means a redraw while chat is pending shows the waiting
            // barrier instead of the editor.
            session.stage = PlayerWizardStage.CAPTURE_IV_INPUT;
            session.expectChat("cap_iv_min");
            player.displayClientMessage(ColorTranslator.withPrefix("&#22c1c3:#fdbb2dType IV mins as hp,atk,def,spa,spd,spe. Type 'cancel' to abort."), false);
            closeForChat();
        });

        set(30, icon(Items.BLAZE_POWDER, "§aEV ≥", List.of("§7hp,atk,def,spa,spd,spe (0..252)", "§7L-Click: set via chat")), () -> {
            session.stage = PlayerWizardStage.CAPTURE_EV_INPUT;
            session.expectChat("cap_ev_min");
            player.displayClientMessage(ColorTranslator.withPrefix("&#22c1c3:#fdbb2dType EV mins as hp,atk,def,spa,spd,spe. Type 'cancel' to abort."), false);
            closeForChat();
        });

        set(40, icon(Items.GOLD_INGOT, "&#f7971e:#ffd200:b Next: Rewards", List.of("§7Choose money or a Pokémon")), () -> { session.stage = PlayerWizardStage.REWARD_MODE_SELECT; rebuild(); });

        navBackClose();
    }

    /**
     * Shows one paper icon per Nature constant, titled with a capitalised name (HARDY becomes
     * "Hardy"). Clicking one stores the lowercase constant name in the draft and returns to the
     * setup screen.
     */
    private void buildNatureSelect() {
        int slot = 10;
        for (Nature n : Nature.values()) {
            String disp = n.name().charAt(0) + n.name().substring(1).toLowerCase();
            set(slot, icon(Items.PAPER, "§a" + disp, List.of()), () -> { session.draft.capture.nature = n.name().toLowerCase(); session.stage = PlayerWizardStage.CAPTURE_SETUP; rebuild(); });
            // step over the border columns to the next row's interior
            slot++; if (slot % COLS == 0) slot += 2; if (slot >= container.getContainerSize()) break;
        }
        navBackClose();
        set(49, icon(Items.BOOK, "§7Any Nature", List.of("§8Click to allow any")), () -> { session.draft.capture.nature = null; session.stage = PlayerWizardStage.CAPTURE_SETUP; rebuild(); });
    }

    /**
     * Limits gender choices to those the species' default form allows. Without a species, or if
     * the lookup fails, all three are offered, and "Any" at slot 15 is always offered.
     */
    private void buildGenderSelect() {
        String speciesId = session.draft.capture.species;
        boolean allowMale = true, allowFemale = true, allowGenderless = true;
        try {
            if (speciesId != null && !speciesId.isBlank()) {
                Optional<Species> opt = PixelmonSpecies.fromName(speciesId).getValue();
                if (opt.isPresent()) {
                    Species sp = opt.get();
                    List<Gender> poss = sp.getDefaultForm().getPossibleGenders();
                    allowMale = poss.contains(Gender.MALE);
                    allowFemale = poss.contains(Gender.FEMALE);
                    allowGenderless = poss.contains(Gender.NONE);
                }
            }
        } catch (Throwable ignored) {}

        if (allowMale) set(11, icon(Items.LIGHT_BLUE_DYE, "§aMale", List.of()), () -> { session.draft.capture.gender = "male"; session.stage = PlayerWizardStage.CAPTURE_SETUP; rebuild(); });
        if (allowFemale) set(13, icon(Items.PINK_DYE, "§dFemale", List.of()), () -> { session.draft.capture.gender = "female"; session.stage = PlayerWizardStage.CAPTURE_SETUP; rebuild(); });
        set(15, icon(Items.GRAY_DYE, "§7Any", List.of()), () -> { session.draft.capture.gender = null; session.stage = PlayerWizardStage.CAPTURE_SETUP; rebuild(); });
        if (allowGenderless) set(31, icon(Items.GRAY_DYE, "§7Genderless", List.of()), () -> { session.draft.capture.gender = "genderless"; session.stage = PlayerWizardStage.CAPTURE_SETUP; rebuild(); });

        navBackClose();
    }

    /**
     * This screen is drawn even for a complete draft, so Back from confirmation can still change
     * the rewards, name and duration; "Next: Confirm" leads on.
     */
    public void buildRewardSelect() {
        // A negative planned amount displays as 0.
        long planned = Math.max(0, session.draft.escrowDraft.plannedCurrency);
        long balance;
        try {
            // The balance is only displayed here; a lookup failure shows 0 instead of stopping the
            // screen.
            balance = EconomyCompat.getMoney(player);
        } catch (Throwable t) {
            balance = 0L;
        }

        List<String> moneyLore = new ArrayList<>();
        moneyLore.add("§7Planned: §f" + EconomyCompat.format(planned));
        moneyLore.add("§7Your balance: §f" + EconomyCompat.format(balance));
        moneyLore.add("§8Click to type in chat");

        set(12, icon(Items.GOLD_INGOT, "§aMoney Reward", moneyLore), () -> {
            session.stage = PlayerWizardStage.REWARD_MONEY_INPUT;
            session.expectChat("reward_money");
            player.displayClientMessage(ColorTranslator.withPrefix("&#22c1c3:#fdbb2dType money amount to plan (≤ your balance). Type 'cancel' to abort."), false);
            closeForChat();
        });

        List<String> pokemonLore = new ArrayList<>();
        pokemonLore.add("§7Planned Pokémon: §f" + session.draft.escrowDraft.plannedPokemon.size());
        pokemonLore.add("§8Click to pick from party");

        set(14, icon(Items.NETHER_STAR, "§aPokémon Reward", pokemonLore), () -> {
            session.stage = PlayerWizardStage.REWARD_POKEMON_SELECT;
            rebuild();
        });

        String name = (session.draft.name == null || session.draft.name.isBlank()) ? "(not set)" : session.draft.name;
        set(30, icon(Items.PAPER, "§aSet Quest Name", List.of("§7Current: §f" + name, "§8Click to type in chat")), () -> {
            session.stage = PlayerWizardStage.NAME_INPUT;
            session.expectChat("name");
            player.displayClientMessage(ColorTranslator.withPrefix("&#22c1c3:#fdbb2dType quest name. Type 'cancel' to abort."), false);
            closeForChat();
        });

        // Zero and negative durations both show "(default)".
        long hrs = Math.max(0, session.draft.durationHours);
        set(32, icon(Items.CLOCK, "§aSet Duration (hours)", List.of("§7Current: §f" + (hrs == 0 ? "(default)" : hrs), "§8Click to type in chat")), () -> {
            session.stage = PlayerWizardStage.DURATION_INPUT;
            session.expectChat("duration_hours");
            player.displayClientMessage(ColorTranslator.withPrefix("&#22c1c3:#fdbb2dType quest duration in hours (int). 0 = default. Type 'cancel' to abort."), false);
            closeForChat();
        });

        set(40, icon(Items.WRITABLE_BOOK, "§6Next: Confirm", List.of("§7Review & create")), () -> {
            session.stage = PlayerWizardStage.CONFIRMATION;
            rebuild();
        });

        navBackClose();
    }

    /**
     * Paints a loading label and broadcasts at once, so the player sees it while the party loads
     * asynchronously. The result is applied on the server thread by replacing the handlers and
     * filling slots 10..15 with the six party positions.
     */
    private void buildPokemonSelect() {
        set(22, label("§7Loading your party…"), null);
        navBackClose();
        broadcastChanges();

        if (!(player instanceof ServerPlayer sp)) {
            set(22, label("&#ff512f:#dd2476Server player required."), null);
            navBackClose(); broadcastChanges(); return;
        }

        StorageProxy.getParty(sp)
                .whenCompleteAsync((party, err) -> {
                    MinecraftServer server = sp.getServer();
                    if (server == null) return;
                    server.execute(() -> {
                        // A screen the player moved on to before the party loaded keeps its own
                        // icons and handlers.
                        if (session.stage != PlayerWizardStage.REWARD_POKEMON_SELECT) return;
                        // Only the handler maps are cleared. Border, summary and navigation icons
                        // stay, and the loading label is replaced below.
                        this.actions.clear();
                        this.rightActions.clear();

                        if (err != null || party == null) {
                            TrainerQuests.getLogger().error("Failed to load party for {}: {}", sp.getGameProfile().getName(), (err != null ? err.getMessage() : "unknown"));
                            set(22, label("&#ff512f:#dd2476Could not load your party"), null);
                            navBackClose(); broadcastChanges(); return;
                        }

                        // Counts occupied party positions at load time; a party of one or none
                        // cannot offer a deposit.
                        long aliveAtLoad = Arrays.stream(party.getAll())
                                .filter(Objects::nonNull)
                                .count();
                        if (aliveAtLoad <= 1) {
                            set(22, label("&#ff512f:#dd2476You only have one Pokémon — cannot deposit."), null);
                            navBackClose(); broadcastChanges(); return;
                        }

                        var draft = session.draft.escrowDraft;
                        // Stamps the draft escrow with this player as owner before any Pokémon is
                        // added to it.
                        draft.ownerUuid = player.getUUID();
                        // The party replaces the loading label.
                        set(22, ItemStack.EMPTY, null);

                        // Party index i maps to the i-th interior slot, so positions 0..5 land in
                        // slots 10..15.
                        var slots = interiorSlots();
                        int ui = 0, shown = 0;
                        for (int i = 0; i < 6 && ui < slots.size(); i++) {
                            Pokemon mon = safePartyGet(party, i);
                            int uiSlot = slots.get(ui++);

                            if (mon == null) {
                                set(uiSlot, icon(Items.LIGHT_GRAY_DYE, "§8◯ Empty Slot", List.of("§7No Pokémon in this slot")), null);
                                continue;
                            }
                            shown++;

                            // The UUID is captured for the duplicate check, which stops the same
                            // Pokémon being planned twice.
                            final UUID monUuid = mon.getUUID();
                            ItemStack sprite = makePartyPokemonSprite(mon);
                            set(uiSlot, sprite, () -> {
                                try {
                                    // Counted again at click time from the same party object,
                                    // because the party may have changed since loading. Pokémon
                                    // already planned do not count, so the last one stays.
                                    long aliveNow = Arrays.stream(party.getAll())
                                            .filter(m -> m != null && !draft.plannedPokemonUuids.contains(m.getUUID()))
                                            .count();
                                    if (aliveNow <= 1) {
                                        player.displayClientMessage(
                                                ColorTranslator.withPrefix("§cYou cannot deposit your only Pokémon."), false);
                                        return;
                                    }

                                    if (draft.plannedPokemonUuids.contains(monUuid)) {
                                        player.displayClientMessage(
                                                ColorTranslator.withPrefix("§7That Pokémon is already planned as a reward."), false);
                                        return;
                                    }

                                    // A null serialisation becomes an empty tag, which the code
                                    // below then tries to fill with species and dex.
                                    CompoundTag tag = PixelmonCompat.serializePokemon(mon);
                                    if (tag == null) tag = new CompoundTag();

                                    String speciesInTag = tag.getString("Species");
                                    if (speciesInTag == null || speciesInTag.isEmpty()) {
                                        String name = mon.getSpecies() != null ? mon.getSpecies().getName() : "";
                                        if (!name.isEmpty()) tag.putString("Species", name);
                                        try {
                                            if (mon.getSpecies() != null) tag.putShort("ndex", (short) mon.getSpecies().getDex());
                                        } catch (Throwable ignored) {}
                                    }

                                    // The tag and the UUID are appended together, so the two lists
                                    // grow in step.
                                    draft.plannedPokemon.add(tag);
                                    draft.plannedPokemonUuids.add(monUuid);

                                    player.displayClientMessage(
                                            ColorTranslator.withPrefix("&#11998e:#38ef7d✔ Pokémon planned as reward."), false);
                                    // After a successful pick, the player goes back to the reward
                                    // screen, which shows the new planned count.
                                    session.stage = PlayerWizardStage.REWARD_MODE_SELECT;
                                    rebuild();
                                } catch (Throwable t) {
                                    TrainerQuests.getLogger().error("Party snapshot failed", t);
                                    player.displayClientMessage(
                                            ColorTranslator.withPrefix("§c✖ Failed to plan Pokémon."), false);
                                }
                            });
                        }
                        // Covers a party whose get() calls all returned null.
                        if (shown == 0) {
                            set(22, label("&#ff512f:#dd2476No Pokémon in party."), null);
                        }
                        navBackClose(); broadcastChanges();
                    });
                }, sp.getServer());
    }

    /**
     * Row-major list of the 28 cells inside the border, rows 1..4 and columns 1..7: 10..16,
     * 19..25, 28..34, 37..43.
     */
    private static List<Integer> interiorSlots() {
        List<Integer> list = new ArrayList<>();
        for (int r = 1; r < 5; r++) for (int c = 1; c < 8; c++) list.add(r * COLS + c);
        return list;
    }

    /**
     * Shows a review book and the Confirm and Cancel buttons. Total cost is the planned money plus
     * the posting fee, with negative fees treated as 0; for example 500 planned and a postFlat of
     * 50 gives 550. Affordability is worked out once when the screen is drawn, and the Confirm
     * handler uses that stored value.
     */
    private void buildFinalize() {
        long moneyPlanned = session.draft.escrowDraft.plannedCurrency;
        int mons = session.draft.escrowDraft.plannedPokemon.size();

        List<String> sumLore = new ArrayList<>();
        sumLore.add("§7Money planned: §f" + EconomyCompat.format(moneyPlanned));
        sumLore.add("§7Pokémon planned: §f" + mons);
        sumLore.add("§7Name: §f" + (session.draft.name == null || session.draft.name.isBlank() ? "(not set)" : session.draft.name));
        sumLore.add("§7Duration (hrs): §f" + (session.draft.durationHours <= 0 ? "(default)" : session.draft.durationHours));
        set(13, icon(Items.BOOK, "§bReview", sumLore), null);

        TrainerQuestsConfig cfg = TrainerQuests.getConfig();

        long postFee = Math.max(0L, cfg.postFlat);
        long totalCost = moneyPlanned + postFee;

        List<String> confirmLore = new ArrayList<>();
        confirmLore.add("§7This will lock your rewards and charge:");
        if (moneyPlanned > 0L) confirmLore.add(" §f• Reward: §e" + EconomyCompat.format(moneyPlanned));
        if (postFee > 0L)      confirmLore.add(" §f• Posting Fee: §c" + EconomyCompat.format(postFee));
        confirmLore.add(" ");
        confirmLore.add("§7Total Cost: §a" + EconomyCompat.format(totalCost));
        boolean canAfford = EconomyCompat.canAfford(player, totalCost);
        if (!canAfford) {
            confirmLore.add(" ");
            confirmLore.add("§c✖ You do not have enough " + cfg.currencySymbol + " to cover this cost.");
        }

        set(20, icon(Items.LIME_DYE, "§aConfirm Quest for " + EconomyCompat.format(totalCost), confirmLore), () -> {
            // Missing fields send the player back to the reward screen, where the name, duration
            // and reward buttons are.
            if (!isReadyToConfirm()) {
                player.displayClientMessage(
                        ColorTranslator.withPrefix("§cMissing fields. Set a name, duration, and at least one reward."),
                        false
                );
                session.stage = PlayerWizardStage.REWARD_MODE_SELECT;
                rebuild();
                return;
            }
            if (!canAfford) {
                player.displayClientMessage(ColorTranslator.withPrefix("§cYou cannot afford to post this quest."), false);
                return;
            }
            try {
                // The keep-escrow flag is set only after posting returns normally. If posting
                // throws, the flag stays false and the menu stays open so the player can retry or
                // close.
                PlayerWizardManager.finalizeAndPost(session, true);
                skipRefundOnThisClose = true;
                player.closeContainer();
            } catch (Throwable t) {
                TrainerQuests.getLogger().error("Player quest finalize failed", t);
                player.displayClientMessage(ColorTranslator.withPrefix("§cFailed to create quest. See server log."), false);
            }
        });

        set(24, icon(Items.RED_DYE, "§cCancel", List.of("§7Cancel without committing rewards")), () -> {
            // Cancel clears the planned rewards and ends the managed session. The following close
            // is not flagged, so removed() refunds any escrow entry for this player.
            session.draft.escrowDraft.clear();
            player.displayClientMessage(ColorTranslator.withPrefix("&#ff512f:#dd2476Cancelled."), false);
            PlayerWizardManager.close(player.getUUID());
            player.closeContainer();
        });

        navBackClose();
    }

    /**
     * Any exception reading a party position counts as an empty position.
     */
    private static Pokemon safePartyGet(PlayerPartyStorage party, int i) {
        try { return party.get(i); } catch (Throwable ignored) { return null; }
    }
    /**
     * Tries QuestValidators.readLevel first, then the Pokémon's own level, and returns 0 when
     * everything fails.
     */
    private static int safeLevel(Pokemon p) {
        try { Integer lv = QuestValidators.readLevel(p); if (lv != null) return lv; } catch (Throwable ignored) {}
        try { return p.getPokemonLevel(); }
        catch (Throwable ignored) { try { return p.getPokemonLevel(); } catch (Throwable ignored2) {} }
        return 0;
    }

    /**
     * Builds a party icon the same way as the summary sprite, but from a real Pokémon: its form,
     * palette and gender go into the custom data, and its level and nature go into the lore. If
     * the sprite item is missing, or anything throws, it falls back to a paper icon named after
     * the species.
     */
    private ItemStack makePartyPokemonSprite(Pokemon pokemon) {
        try {
            Item spriteItem = BuiltInRegistries.ITEM.get(rl("pixelmon:pixelmon_sprite"));
            if (spriteItem == null) {
                return icon(Items.PAPER, "§f" + pokemon.getSpecies().getName(),
                        List.of("§7Level: §f" + safeLevel(pokemon), "§eClick to deposit this Pokémon"));
            }
            Species species = pokemon.getSpecies();
            String form = species.getDefaultForm().getName(), palette = "none";
            // Unreadable or blank form and palette values keep the defaults, the species' default
            // form and "none".
            try { String f = QuestValidators.readFormId(pokemon, form), p = QuestValidators.readPaletteId(pokemon, "none"); if (f != null && !f.isBlank()) form = f; if (p != null && !p.isBlank()) palette = p; } catch (Throwable ignored) {}
            String gender = Gender.MALE.toString();
            // If the gender cannot be read, the sprite keeps the MALE fallback set on the line
            // above.
            try { gender = pokemon.getGender().name(); } catch (Throwable ignored) {}
            ItemStack sprite = new ItemStack(spriteItem);
            sprite.set(DataComponents.CUSTOM_NAME, ColorTranslator.translateToComponent("§b⚔ §f" + species.getName()));
            var tag = new CompoundTag();
            tag.putShort("ndex", (short) species.getDex());
            tag.putString("form", form);
            tag.putString("gender", gender);
            tag.putString("palette", palette);
            tag.putString("growth", PixelmonGrowths.ORDINARY.toString());
            sprite.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            List<Component> lore = new ArrayList<>();
            lore.add(ColorTranslator.translateToComponent("§7Level: §f" + safeLevel(pokemon)));
            try { String nat = QuestValidators.readNatureId(pokemon, "Unknown"); lore.add(ColorTranslator.translateToComponent("§7Nature: §f" + nat)); } catch (Throwable ignored) {}
            lore.add(ColorTranslator.translateToComponent(""));
            lore.add(ColorTranslator.translateToComponent("§eClick to deposit this Pokémon"));
            sprite.set(DataComponents.LORE, new ItemLore(lore));
            return sprite;
        } catch (Throwable t) {
            return icon(Items.PAPER, "§f" + pokemon.getSpecies().getName(), List.of("§eClick to deposit this Pokémon"));
        }
    }

    /**
     * Adds Back at slot 45 and Close at slot 49. Back picks its target from the stage at click
     * time: reward stages and confirmation return to the reward screen, and every other stage
     * returns to capture setup. Close is not flagged, so it refunds through removed().
     */
    private void navBackClose() {
        set(45, icon(Items.ARROW, "§7Back", List.of()), () -> {
            switch (session.stage) {
                case CONFIRMATION,
                     REWARD_MODE_SELECT, REWARD_MONEY_INPUT, REWARD_POKEMON_SELECT -> {
                    session.stage = PlayerWizardStage.REWARD_MODE_SELECT; rebuild();
                }
                case CAPTURE_IV_INPUT, CAPTURE_EV_INPUT, CAPTURE_NATURE_SELECT, CAPTURE_GENDER_SELECT -> {
                    session.stage = PlayerWizardStage.CAPTURE_SETUP; rebuild();
                }
                default -> { session.stage = PlayerWizardStage.CAPTURE_SETUP; rebuild(); }
            }
        });
        set(49, icon(Items.BARRIER, "§7Close", List.of()), () -> player.closeContainer());
    }

    /**
     * Runs only on the server and ignores negative slot ids, such as clicks outside the window.
     * The click type is not checked, and super is never called, so vanilla item movement never
     * happens. Exceptions are logged and the menu stays open.
     */
    @Override public void clicked(int slotId, int button, ClickType clickType, Player p) {
        if (p.level().isClientSide()) return;
        if (slotId < 0) return;
        try {
            // A right click uses its own handler when one exists; otherwise it continues to the
            // left handler below.
            if (button == 1 && rightActions.containsKey(slotId)) { rightActions.get(slotId).run(); broadcastChanges(); return; }
            if (!actions.containsKey(slotId)) return;
            actions.get(slotId).run();
            broadcastChanges();
        } catch (Exception e) {
            TrainerQuests.getLogger().error("PlayerWizard click failed", e);
        }
    }
    /**
     * Shift-click moves nothing, because every slot is display-only.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
    /**
     * The menu stays open regardless of distance or position; only explicit closes end it.
     */
    @Override public boolean stillValid(Player p) {
        return true;
    }

    /**
     * Marks this close as a chat handoff before closing, because removed() runs during
     * closeContainer() and must see the flag.
     */
    private void closeForChat() {
        skipRefundOnThisClose = true;
        player.closeContainer();
    }

    /**
     * Runs on every close. Unless the close was marked to keep the escrow, deposited Pokémon and
     * locked currency are sent back and the player's escrow entry is removed. The refund holds its
     * own reference, so removing the map entry right away does not stop it.
     */
    @Override
    public void removed(Player p) {
        super.removed(p);
        // Refunds happen only server-side; the client copy of the menu has no escrow to return.
        if (p.level().isClientSide()) return;

        // The flag is reset before returning, so it protects only this one close.
        if (skipRefundOnThisClose) { skipRefundOnThisClose = false; return; }

        if (p instanceof ServerPlayer sp) {
            EscrowState esc = QuestEscrowTemp.get(p.getUUID());
            if (esc != null) {
                // The Pokémon refund is queued for a later server task, while the currency deposit
                // happens immediately.
                refundEscrowPokemon(sp, esc);
                refundEscrowCurrency(sp, esc);
                // The entry is dropped after both refunds have been started; the queued Pokémon
                // task keeps its own reference to esc.
                QuestEscrowTemp.pop(p.getUUID());
                p.displayClientMessage(ColorTranslator.withPrefix("§7Wizard closed — escrow refunded."), false);
            }
        }
    }
}
