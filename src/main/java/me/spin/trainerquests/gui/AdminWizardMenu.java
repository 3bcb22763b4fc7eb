/*
 * Drives a 6×9 chest menu that steps a user through building a quest draft kept in a per-player
 * wizard session. Which screen is drawn depends on session.stage. rebuild() wipes the slots and
 * both click-handler maps, then lets one stage builder place icons and register left-click and
 * right-click handlers by slot, and clicked() runs those handlers. Free-text values are gathered
 * by flagging the session as waiting for a chat field and closing the menu; openCurrent() later
 * opens a fresh menu that redraws from the session's stage. The session must already be registered
 * with AdminWizardManager under the player's UUID, because the constructor looks it up there
 * rather than taking it as an argument. Party loading for Pokémon rewards runs asynchronously and
 * then returns to the server thread before it touches the menu.
 */
package me.spin.trainerquests.gui;

import com.pixelmonmod.pixelmon.api.pokemon.Nature;
import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.pokemon.item.pokeball.PokeBall;
import com.pixelmonmod.pixelmon.api.pokemon.item.pokeball.PokeBallRegistry;
import com.pixelmonmod.pixelmon.api.pokemon.species.Species;
import com.pixelmonmod.pixelmon.api.pokemon.species.gender.Gender;
import com.pixelmonmod.pixelmon.api.registries.PixelmonGrowths;
import com.pixelmonmod.pixelmon.api.registries.PixelmonSpecies;
import com.pixelmonmod.pixelmon.api.storage.PlayerPartyStorage;
import com.pixelmonmod.pixelmon.api.storage.StorageProxy;
import com.pixelmonmod.pixelmon.items.PokeBallItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import me.spin.trainerquests.TrainerQuests;
import me.spin.trainerquests.model.BattleRequirement;
import me.spin.trainerquests.model.ConstraintSet;
import me.spin.trainerquests.model.Quest;
import me.spin.trainerquests.util.ColorTranslator;
import me.spin.trainerquests.util.PixelmonCompat;
import me.spin.trainerquests.util.QuestValidators;
import me.spin.trainerquests.wizard.AdminWizardManager;
import me.spin.trainerquests.wizard.AdminWizardSession;
import me.spin.trainerquests.wizard.WizardStage;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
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

/**
 * A server-side, display-only container menu. Every slot refuses items, and each interaction is
 * routed through clicked() to the handlers that the current stage builder registered.
 */
public class AdminWizardMenu extends AbstractContainerMenu {
    /**
     * 6 rows × 9 columns gives 54 slots, matching MenuType.GENERIC_9x6. A slot index is row * 9 +
     * col, so slot 49 is row 5, column 4.
     */
    public static final int ROWS = 6;               // double chest
    public static final int COLS = 9;
    /**
     * No stage builder writes to slot 4. The preview that placeSpriteMarker puts here therefore
     * never clashes with a button.
     */
    public static final int SPRITE_STATE_SLOT = 4;  // marker slot index (row 0, col 4)

    /**
     * Backs all 54 DisplaySlots. Its content is cleared at the start of every rebuild().
     */
    private final SimpleContainer container = new SimpleContainer(ROWS * COLS);
    /**
     * Maps a slot index to its left-click handler. Slots with no entry do nothing when clicked.
     */
    private final Map<Integer, Runnable> actions = new HashMap<>();
    /**
     * Right-click handlers. They are consulted only when clicked() receives button 1, and only for
     * slots that have one.
     */
    private final Map<Integer, Runnable> rightActions = new HashMap<>();
    private final ServerPlayer player;
    private final AdminWizardSession session;

    /**
     * A slot that refuses both placing and taking, so the icons in this menu can never be moved in
     * or out by the player.
     */
    private static final class DisplaySlot extends Slot {
        public DisplaySlot(Container c, int i, int x, int y) { super(c, i, x, y); }
        @Override public boolean mayPlace(ItemStack stack) { return false; }
        @Override public boolean mayPickup(Player player)   { return false; }
        @Override public void onTake(Player player, ItemStack stack) {}
    }

    /**
     * Lays out all 54 slots, then loads the player's session from AdminWizardManager and draws the
     * current stage. Each slot sits at x = 8 + col*18 and y = 18 + row*18. For example, slot 13
     * (row 1, col 4) is placed at x 80, y 36.
     */
    public AdminWizardMenu(int id, Inventory inv, ServerPlayer p) {
        super(MenuType.GENERIC_9x6, id);
        this.player = p;
        this.session = AdminWizardManager.get(p.getUUID());

        int startX = 8, startY = 18, spacing = 18;
        int idx = 0;
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                int x = startX + c * spacing;
                int y = startY + r * spacing;
                // idx runs from 0 to 53 in row-major order, so the container index matches the row
                // * COLS + col arithmetic used by every builder.
                this.addSlot(new DisplaySlot(this.container, idx++, x, y));
            }
        }
        // With no session registered, the menu closes before rebuild() runs. rebuild() reads
        // session.stage and could not work without a session. The slots are still added, so the
        // menu keeps a valid layout while it closes.
        if (this.session == null) { p.closeContainer(); return; }
        rebuild();
    }

    /**
     * Opens a brand-new menu for the session's player. It runs directly when already on the server
     * thread and otherwise queues itself with server.execute. It returns without doing anything if
     * the session, its player or the player's server is null.
     */
    public static void openCurrent(AdminWizardSession s) {
        if (s == null || s.player == null) return;
        MinecraftServer server = s.player.getServer();
        if (server == null) return;
        Runnable task = () -> {
            // The factory ignores its own player argument and builds the menu for s.player. That
            // menu then reads whatever session AdminWizardManager holds for that UUID, not s
            // itself.
            MenuProvider provider = new SimpleMenuProvider((id, inv, pl) -> new AdminWizardMenu(id, inv, s.player),
                    Component.literal("TrainerQuests — Create Quest"));
            s.player.openMenu(provider); // open on server thread
        };
        if (server.isSameThread()) task.run();
        else server.execute(task);
    }

    /**
     * Sets the stage before any null check. Unlike openCurrent, it therefore needs a non-null
     * session.
     */
    public static void openTypeSelect(AdminWizardSession s) { s.stage = WizardStage.TYPE_SELECT; openCurrent(s); }

    // ---------- Chat assist ----------
    private void promptChatAndClose(String field, String msg) {
        // Records which chat field the next chat message belongs to, shows the prompt, then closes
        // the menu. Callers that move to a waiting stage set session.stage first, so a reopened
        // menu shows the matching "Waiting for chat" label.
        session.expectChat(field);
        player.displayClientMessage(Component.literal(msg), false);
        player.closeContainer();
    }

    // ----------------------------------------------------
    // Rebuild UI based on stage
    // ----------------------------------------------------
    private void rebuild() {
        // Both handler maps and all items are cleared first. Without this, a handler from the
        // previous screen would survive on any slot the new screen leaves blank.
        actions.clear();
        rightActions.clear();
        container.clearContent();

        // Each stage group has one builder. An unrecognised stage falls back to the type-selection
        // screen.
        switch (session.stage) {
            case TYPE_SELECT -> buildTypeSelect();
            case ITEM_MATCH_MODE,
                 ITEM_ITEM_ID_PROMPT,
                 ITEM_AMOUNT_PROMPT,
                 REWARD_MENU -> buildItemStage();
            case BATTLE_KIND_SELECT,
                 BATTLE_POKEMON_ANY_OR_SPECIES,
                 BATTLE_POKEMON_SPECIES_INPUT,
                 BATTLE_POKEMON_COUNT_INPUT,
                 BATTLE_PLAYER_ANY_OR_SPECIFIC,
                 BATTLE_PLAYER_NAME_INPUT,
                 BATTLE_PLAYER_COUNT_INPUT,
                 REWARD_MENU_BATTLE -> buildBattleStage();
            case POKEMON_SPECIES_INPUT,
                 POKEMON_SETUP,
                 POKEMON_NATURE_SELECT,
                 POKEMON_GENDER_SELECT,
                 POKEMON_IV_INPUT,
                 POKEMON_EV_INPUT,
                 REWARD_MENU_POKEMON,
                 POKEMON_POKEBALL_SELECT -> buildPokemonStage();
            case NAME_INPUT,
                 DURATION_HOURS_INPUT,
                 CONFIRMATION -> buildFinalizeStage();
            // These two stages only wait for chat, so they show a label plus Back and Close.
            case MAX_CLAIMANTS_INPUT, MIN_RANK_INPUT -> {
                set(13, MenuUtils.label("§eWaiting for chat…"), null);
                navBackClose();
            }
            case REWARD_POKEMON_SELECT -> { buildPokemonRewardSelect(); }
            default -> buildTypeSelect();
        }

        // Draw the preview marker on the Pokémon-related stages and the confirmation
        if (session.stage == WizardStage.POKEMON_SPECIES_INPUT
                || session.stage == WizardStage.POKEMON_SETUP
                || session.stage == WizardStage.POKEMON_NATURE_SELECT
                || session.stage == WizardStage.POKEMON_GENDER_SELECT
                || session.stage == WizardStage.POKEMON_IV_INPUT
                || session.stage == WizardStage.POKEMON_EV_INPUT
                || session.stage == WizardStage.REWARD_MENU_POKEMON
                || session.stage == WizardStage.CONFIRMATION) {
            // This runs after the stage builder, but because no builder uses slot 4, the order
            // does not overwrite anything.
            placeSpriteMarker();
        }

        // Sends the rebuilt slot contents to the client in one sync.
        broadcastChanges();
    }

    private void set(int slot, ItemStack stack, Runnable onLeftClick) {
        set(slot, stack, onLeftClick, null);
    }

    /**
     * Indices outside 0..53 are dropped silently. A null handler adds nothing to the maps. A slot
     * with a null handler is inert only because rebuild(), or the party loader, cleared the maps
     * beforehand.
     */
    private void set(int slot, ItemStack stack, Runnable onLeftClick, Runnable onRightClick) {
        if (slot < 0 || slot >= container.getContainerSize()) return;
        container.setItem(slot, stack);
        if (onLeftClick != null)  actions.put(slot, onLeftClick);
        if (onRightClick != null) rightActions.put(slot, onRightClick);
    }

    // ----------------------------------------------------
    // Stage builders
    // ----------------------------------------------------

    private void buildTypeSelect() {
        // Pokémon
        set(10, MenuUtils.icon(Items.EMERALD, "§bPokémon Quest", List.of("Capture constraints")), () -> {
            // Choosing Pokémon goes straight to a chat prompt, so the menu closes instead of
            // redrawing. The stage is set first so the reopened menu shows the species-waiting
            // label.
            session.draft.type = Quest.Type.POKEMON;
            session.stage = WizardStage.POKEMON_SPECIES_INPUT;
            promptChatAndClose("pokemon_species", "§eType the Pokémon species id (e.g., pikachu) or 'any'.");
        });
        // Battle
        set(16, MenuUtils.icon(Items.IRON_SWORD, "§bBattle Quest", List.of("Defeat Pokémon or a player")), () -> {
            // Choosing Battle stays in the open menu and redraws with the battle-kind buttons.
            session.draft.type = Quest.Type.BATTLE;
            session.stage = WizardStage.BATTLE_KIND_SELECT;
            rebuild();
        });
        set(49, MenuUtils.label("§7Close"), () -> player.closeContainer());
    }

    /**
     * Item-quest screens. The match-mode choice sets whether NBT must match and then moves
     * straight on to the item reward menu. The two prompt stages only show a waiting label.
     */
    private void buildItemStage() {
            switch (session.stage) {
                case ITEM_MATCH_MODE -> {
                    set(11, MenuUtils.icon(Items.PAPER, "§aID-Only Match", List.of("Match registry id only")), () -> {
                        // ID-only matching stores false, and the next screen is the item reward
                        // menu.
                        session.draft.item.matchExactNbt = false; session.stage = WizardStage.REWARD_MENU; rebuild();
                    });
                    set(15, MenuUtils.icon(Items.NAME_TAG, "§cExact (NBT) Match", List.of("ID + NBT must match")), () -> {
                        session.draft.item.matchExactNbt = true; session.stage = WizardStage.REWARD_MENU; rebuild();
                    });
                    navBackClose();
                }
                case ITEM_ITEM_ID_PROMPT -> {
                    set(13, MenuUtils.label("§eWaiting for chat: Item ID"), null);
                    navBackClose();
                }
                case ITEM_AMOUNT_PROMPT -> {
                    set(13, MenuUtils.label("§eWaiting for chat: Item Amount (int)"), null);
                    navBackClose();
                }
                case REWARD_MENU -> buildRewardMenu("ITEM");
                default -> navBackClose();
            }
        }

        /**
         * Battle-quest screens. Each choice either redraws in place or closes for a chat prompt
         * after setting the matching waiting stage.
         */
        private void buildBattleStage() {
            switch (session.stage) {
                case BATTLE_KIND_SELECT -> {
                    // Defeat Pokémon
                    set(11, MenuUtils.icon(Items.STONE_SWORD, "§aDefeat Pokémon", List.of()), () -> {
                        // Choosing Defeat Pokémon resets the species filter to "any" with an empty
                        // list and sets the count to 1. The next screen then starts from these
                        // defaults even if an earlier choice left other values.
                        session.draft.battle.kind = BattleRequirement.Kind.DEFEAT_POKEMON;
                        session.draft.battle.anySpecies = true;
                        session.draft.battle.speciesAnyOf.clear();
                        session.draft.battle.count = 1;
                        session.stage = WizardStage.BATTLE_POKEMON_ANY_OR_SPECIES;
                        rebuild();
                    });
                    // Defeat Player
                    set(15, MenuUtils.icon(Items.DIAMOND_SWORD, "§aDefeat Player", List.of()), () -> {
                        // Choosing Defeat Player resets the count to 1, defaults to any player,
                        // and clears any previously stored target name and UUID.
                        session.draft.battle.kind = BattleRequirement.Kind.DEFEAT_PLAYER;
                        session.draft.battle.count = 1;
                        // default to Any Player
                        session.draft.battle.anyPlayer = true;
                        session.draft.targetPlayerName = "";
                        session.draft.targetPlayerUuid = null;
                        session.stage = WizardStage.BATTLE_PLAYER_ANY_OR_SPECIFIC;
                        rebuild();
                    });
                    navBackClose();
                }

                case BATTLE_POKEMON_ANY_OR_SPECIES -> {
                    // Any species
                    set(11, MenuUtils.icon(Items.SPYGLASS, "§aAny Species", List.of("Defeat any Pokémon")), () -> {
                        // "Any species" empties the species list again. A list left from an
                        // earlier "specific" attempt then cannot linger in the draft.
                        session.draft.battle.anySpecies = true;
                        session.draft.battle.speciesAnyOf.clear();
                        session.stage = WizardStage.BATTLE_POKEMON_COUNT_INPUT;
                        promptChatAndClose("battle_pokemon_count", "§eType the number of Pokémon to defeat (int).");
                    });
                    // Specific species
                    set(15, MenuUtils.icon(Items.WRITABLE_BOOK, "§aSpecific Species", List.of("Provide species IDs via chat")), () -> {
                        // Only the flag changes here. The species list itself is filled by the
                        // chat reply for "battle_species".
                        session.draft.battle.anySpecies = false;
                        session.stage = WizardStage.BATTLE_POKEMON_SPECIES_INPUT;
                        promptChatAndClose("battle_species", "§eType species id(s) separated by commas (e.g., pikachu,bulbasaur).");
                    });
                    navBackClose();
                }

                case BATTLE_POKEMON_SPECIES_INPUT -> {
                    set(13, MenuUtils.label("§eWaiting for chat: species ids"), null);
                    navBackClose();
                }

                case BATTLE_POKEMON_COUNT_INPUT -> {
                    set(13, MenuUtils.label("§eWaiting for chat: count"), null);
                    navBackClose();
                }

                case BATTLE_PLAYER_ANY_OR_SPECIFIC -> {
                    // Any player (ask for count -> then rewards)
                    set(11, MenuUtils.icon(Items.PLAYER_HEAD, "§aAny Player", List.of()), () -> {
                        // The target name and UUID are cleared here too. Switching from "specific"
                        // back to "any" then drops the old target.
                        session.draft.battle.anyPlayer = true;
                        session.draft.targetPlayerName = "";
                        session.draft.targetPlayerUuid = null;
                        session.stage = WizardStage.BATTLE_PLAYER_COUNT_INPUT;
                        promptChatAndClose("battle_player_count", "§eType required number of wins (int).");
                    });
                    // Specific player (prompt for name)
                    set(15, MenuUtils.icon(Items.PLAYER_HEAD, "§aSpecific Player", List.of("Provide exact IGN via chat")), () -> {
                        session.draft.battle.anyPlayer = false;
                        session.stage = WizardStage.BATTLE_PLAYER_NAME_INPUT;
                        promptChatAndClose("battle_player_name", "§eType the target player’s exact name.");
                    });
                    navBackClose();
                }

                case BATTLE_PLAYER_NAME_INPUT -> {
                    set(13, MenuUtils.label("§eWaiting for chat: player name"), null);
                    navBackClose();
                }

                case BATTLE_PLAYER_COUNT_INPUT -> {
                    set(13, MenuUtils.label("§eWaiting for chat: wins count"), null);
                    navBackClose();
                }

                case REWARD_MENU_BATTLE -> buildRewardMenu("BATTLE");

                default -> navBackClose();
            }
        }

        /**
         * Pokémon-quest screens: the species prompt, the main setup panel, the nature, gender and
         * Poké Ball pickers, the IV/EV waiting screens and the reward menu.
         */
        private void buildPokemonStage() {
            switch (session.stage) {
                case POKEMON_SPECIES_INPUT -> {
                    set(13, MenuUtils.label("§eWaiting for chat: Pokémon species id or 'any'"), null);
                    navBackClose();
                }

                // The setup panel shows each constraint's current value and links to the screen or
                // chat prompt that edits it. Its prompts keep the stage at POKEMON_SETUP, so the
                // panel comes back after the chat reply.
                case POKEMON_SETUP -> {
                    String species = session.draft.pokemon.species;
                    String form = session.draft.pokemon.form;
                    String palette = session.draft.pokemon.palette;
                    // A stored count of 0 or below is shown as 1. For example, count 0 gives 1 and
                    // count 3 gives 3. The levels default to 1 and 100 when they are unset.
                    int amount = Math.max(1, session.draft.pokemon.count);
                    int lvlMin = session.draft.pokemon.levelMin == null ? 1 : (session.draft.pokemon.levelMin);
                    int lvlMax = session.draft.pokemon.levelMax == null ? 100 : (session.draft.pokemon.levelMax);
                    String nature = session.draft.pokemon.nature == null ? "any" : session.draft.pokemon.nature;
                    String gender = session.draft.pokemon.gender == null ? "any" : session.draft.pokemon.gender;
                    boolean ot = session.draft.pokemon.requireOriginalTrainer;

                    // — IDENTITY
                    set(10, MenuUtils.icon(Items.WRITABLE_BOOK, "§aSet Species", List.of("Chat: pokemon_species")), () ->
                            promptChatAndClose("pokemon_species", "§eType species id (or 'any')."));
                    set(12, MenuUtils.icon(Items.PAPER, "§aSet Form", List.of("Current: " + (form == null ? "any" : form))), () ->
                            promptChatAndClose("pokemon_form", "§eType form id (or 'none')."));
                    set(14, MenuUtils.icon(Items.GLOW_BERRIES, "§aSet Palette", List.of("Current: " + (palette == null ? "any" : palette))), () ->
                            promptChatAndClose("pokemon_palette", "§eType palette id (or 'base')."));

                    // — AMOUNT + LEVELS
                    set(16, MenuUtils.icon(Items.NAME_TAG, "§aSet Amount", List.of("Current: " + amount)), () ->
                            promptChatAndClose("pokemon_amount", "§eType amount (int)."));
                    set(19, MenuUtils.icon(Items.EXPERIENCE_BOTTLE, "§aMin Level", List.of("Current: " + lvlMin)), () ->
                            promptChatAndClose("pokemon_level_min", "§eType min level (1..100)."));
                    set(21, MenuUtils.icon(Items.EXPERIENCE_BOTTLE, "§aMax Level", List.of("Current: " + lvlMax)), () ->
                            promptChatAndClose("pokemon_level_max", "§eType max level (1..100)."));

                    // — NATURE / GENDER
                    set(23, MenuUtils.icon(Items.APPLE, "§aSet Nature", List.of("Current: " + nature)), () -> {
                        // The nature is cleared before the picker opens. Leaving the picker with
                        // Back returns to setup with nature set to any.
                        session.draft.pokemon.nature = null;
                        session.stage = WizardStage.POKEMON_NATURE_SELECT;
                        rebuild();
                    });
                    set(25, MenuUtils.icon(Items.FEATHER, "§aSet Gender", List.of("Current: " + gender)), () -> {
                        // Like nature, the gender is reset to any on entry. Backing out of the
                        // picker keeps it cleared.
                        session.draft.pokemon.gender = null;
                        session.stage = WizardStage.POKEMON_GENDER_SELECT;
                        rebuild();
                    });

                    // — POKÉBALL
                    {
                        // A null ball constraint is shown as "Any". Otherwise the stored ball name
                        // is shown exactly as saved by the picker.
                        String ball = (session.draft.pokemon.pokeBall == null) ? "Any" : session.draft.pokemon.pokeBall;
                        set(32, MenuUtils.icon(
                                        PokeBallRegistry.MASTER_BALL.getOrThrow().getBallItem().getItem(),
                                        "§aSet Poké Ball",
                                        List.of("Current: " + ball, "§7Click to choose required Poké Ball")),
                                () -> {
                                    // The picker page is not reset here. The picker clamps
                                    // whatever page is stored, and Back from the picker resets it
                                    // to 0.
                                    session.stage = WizardStage.POKEMON_POKEBALL_SELECT;
                                    rebuild();
                                });
                    }

                    // — IV / EV MINIMUMS
                    set(28, MenuUtils.icon(Items.NETHER_STAR, "§aSet IV Minimums", List.of("hp,atk,def,spa,spd,spe")), () ->
                            promptChatAndClose("pokemon_iv_min", "§eType IV mins as hp,atk,def,spa,spd,spe (0..31)."));
                    set(30, MenuUtils.icon(Items.BLAZE_POWDER, "§aSet EV Minimums", List.of("hp,atk,def,spa,spd,spe")), () ->
                            promptChatAndClose("pokemon_ev_min", "§eType EV mins as hp,atk,def,spa,spd,spe (0..252)."));

                    // — OT toggle
                    {
                        List<String> otLore = new ArrayList<>();
                        otLore.add("§7Currently: " + (ot ? "§aTRUE" : "§cFALSE"));
                        otLore.add("§8Click to toggle");
                        set(34, MenuUtils.icon(Items.PLAYER_HEAD, "§bOriginal Trainer", otLore), () -> {
                            // Flips the flag and redraws, so the lore immediately shows the new
                            // TRUE/FALSE.
                            session.draft.pokemon.requireOriginalTrainer = !session.draft.pokemon.requireOriginalTrainer;
                            rebuild();
                        });
                    }

                    // — FLOW / ACTIONS
                    set(38, MenuUtils.icon(Items.WRITABLE_BOOK, "§6Next: Rewards", List.of()), () -> {
                        session.stage = WizardStage.REWARD_MENU_POKEMON;
                        rebuild();
                    });
                    set(42, MenuUtils.icon(Items.LIME_DYE, "§aSave / Confirm", List.of("Go to final confirm")), () -> {
                        session.stage = WizardStage.CONFIRMATION;
                        rebuild();
                    });
                    set(44, MenuUtils.icon(Items.RED_DYE, "§cDiscard", List.of("Cancel creation")), () -> {
                        player.displayClientMessage(Component.literal("§7[Trainerquests] Creation canceled."), false);
                        AdminWizardManager.close(player.getUUID());
                        player.closeContainer();
                    });

                    // Back from POKEMON_SETUP falls through to the default branch in navBackClose
                    // and returns to TYPE_SELECT.
                    navBackClose();
                }
                case POKEMON_NATURE_SELECT -> {
                    // Natures fill from slot 10. When slot reaches a multiple of 9 it jumps ahead
                    // by 2. Tracing it: entries go in 10–17, then 18 becomes 20, filling 20–26; 27
                    // becomes 29, filling 29–35; 36 becomes 38, filling 38–44. So the first 29
                    // entries fill slots 10 through 44.
                    int slot = 10;
                    for (Nature n : Nature.values()) {
                        // Capitalises only the first letter. For example, a constant named BOLD is
                        // shown as "Bold".
                        String display = n.name().charAt(0) + n.name().substring(1).toLowerCase(Locale.ROOT);
                        set(slot, MenuUtils.icon(Items.PAPER, "§a" + display, List.of()), () -> {
                            // Stored lowercase, and the setup panel shows it as it is stored.
                            session.draft.pokemon.nature = n.name().toLowerCase(Locale.ROOT);
                            session.stage = WizardStage.POKEMON_SETUP; rebuild();
                        });
                        slot++;
                        if (slot % COLS == 0) slot += 2; // skip edges
                        // This stops once slot passes 53, so no entry goes outside the container.
                        if (slot >= container.getContainerSize()) break;
                    }
                    // navBackClose puts Close at 49 first. The "Any Nature" button set next then
                    // replaces it, together with its handler. An entry that had landed on 49 would
                    // be replaced the same way.
                    navBackClose();
                    set(49, MenuUtils.icon(Items.BOOK, "§7Any Nature", List.of("§8Click to allow any")), () -> {
                        session.draft.pokemon.nature = null; session.stage = WizardStage.POKEMON_SETUP; rebuild();
                    });
                }
                case POKEMON_GENDER_SELECT -> {
                    String speciesId = session.draft.pokemon.species;

                    // Respect species' allowed genders when available
                    boolean hasGender = true;
                    try {
                        Optional<Species> opt = PixelmonSpecies.fromName(speciesId).getValue();
                        if (opt.isPresent()) {
                            Species sp = opt.get();
                            // Species defaults are fine for a GUI gate (variants can differ, but this is a sane check)
                            hasGender = sp.getDefaultForm().getPossibleGenders().size() > 1;
                        }
                    } catch (Throwable ignored) {
                        // If anything goes sideways, we default to allowing all options.
                    }

                    // When the buttons are hidden, only "Any" remains, which stores no gender
                    // constraint.
                    if (hasGender) {
                        // Male
                        set(11, MenuUtils.icon(Items.LIGHT_BLUE_DYE, "§aMale", List.of()), () -> {
                            session.draft.pokemon.gender = "male"; session.stage = WizardStage.POKEMON_SETUP; rebuild();
                        });
                        // Female
                        set(13, MenuUtils.icon(Items.PINK_DYE, "§dFemale", List.of()), () -> {
                            session.draft.pokemon.gender = "female"; session.stage = WizardStage.POKEMON_SETUP; rebuild();
                        });
                    }
                    // Any (clear constraint)
                    set(15, MenuUtils.icon(Items.GRAY_DYE, "§7Any", List.of()), () -> {
                        session.draft.pokemon.gender = null; session.stage = WizardStage.POKEMON_SETUP; rebuild();
                    });
                    navBackClose();
                }
                // IV and EV values come from chat, so these stages only show a waiting label.
                case POKEMON_IV_INPUT, POKEMON_EV_INPUT -> {
                    set(13, MenuUtils.label("§eWaiting for chat input…"), null);
                    navBackClose();
                }
                case REWARD_MENU_POKEMON -> buildRewardMenu("POKEMON");
                case POKEMON_POKEBALL_SELECT -> {
                    // All Poké Balls from the registry, paged
                    List<Integer> slots = interiorSlots(); // page size
                    // The page size is the 28 interior slots, columns 1–7 of rows 1–4.
                    int perPage = slots.size();
                    int rawPage = session.pokeballPage;

                    // Build full list
                    List<PokeBall> allBalls = new ArrayList<>(PokeBallRegistry.getAll());

                    // For example, 30 balls give ceil(30/28) = 2 pages. An empty registry still
                    // yields 1 page, so the clamp below never produces −1.
                    int totalPages = Math.max(1, (int)Math.ceil(allBalls.size() / (double) perPage));
                    if (rawPage < 0) rawPage = 0;
                    if (rawPage >= totalPages) rawPage = totalPages - 1;
                    // The clamped page is written back. A stale or out-of-range page then can't
                    // carry over to later redraws.
                    session.pokeballPage = rawPage;
                    // The lambdas below need an effectively final copy of the page.
                    final int curPage = rawPage;

                    int start = curPage * perPage;
                    // On page index 1 with 30 balls, start = 28 and end = min(30, 56) = 30, so two
                    // balls are shown.
                    int end   = Math.min(allBalls.size(), start + perPage);

                    int ui = 0;
                    for (int i = start; i < end && ui < slots.size(); i++, ui++) {
                        PokeBall def = allBalls.get(i);
                        // The ball's own item is used as the icon. Its name and lore are then
                        // replaced with this menu's text.
                        ItemStack icon = PokeBallItem.of(def);
                        icon.set(DataComponents.CUSTOM_NAME, Component.literal("§a" + def.getTranslatedName().getString()));
                        icon.set(DataComponents.LORE, new ItemLore(List.of(Component.literal("§7Click to select this ball"))));

                        final int slotIndex = slots.get(ui);
                        set(slotIndex, icon, () -> {
                            // Stores the ball's registry name, which is what the setup panel and
                            // preview later display.
                            session.draft.pokemon.pokeBall = def.getName(); // persist exact name
                            session.stage = WizardStage.POKEMON_SETUP;
                            rebuild();
                        });
                    }

                    // Back and Close are drawn before the paging buttons. On any page after the
                    // first, "Previous Page" takes over slot 45 and its handler in place of Back.
                    navBackClose();
                    // Prev/Next if needed
                    if (curPage > 0) {
                        set(45, MenuUtils.icon(Items.ARROW, "§7Previous Page", List.of("§8Go to page " + curPage)), () -> {
                            session.pokeballPage = curPage - 1;
                            rebuild();
                        });
                    }
                    if (curPage < totalPages - 1) {
                        set(53, MenuUtils.icon(Items.ARROW, "§7Next Page", List.of("§8Go to page " + (curPage + 2))), () -> {
                            session.pokeballPage = curPage + 1;
                            rebuild();
                        });
                    }

                    // Center: Allow Any (clear constraint)
                    set(49, MenuUtils.icon(Items.BOOK, "§7Any Poké Ball", List.of("§8Click to allow any")), () -> {
                        session.draft.pokemon.pokeBall = null;
                        session.stage = WizardStage.POKEMON_SETUP;
                        rebuild();
                    });
                }

                default -> { /* no-op */ }
            }
        }

        /**
         * One reward and metadata screen, shared by all quest types. Left clicks mostly open a
         * chat prompt, and right clicks on the preview buttons reset that value and redraw in
         * place.
         */
        private void buildRewardMenu(String src) {
            // Core rewards
            set(10, MenuUtils.icon(Items.GOLD_INGOT, "§aAdd Currency Reward", List.of("Chat: amount")), () ->
                    promptChatAndClose("reward_currency", "§eType currency amount (long)."));
            set(12, MenuUtils.icon(PokeBallRegistry.POKE_BALL.getOrThrow().getBallItem().getItem(), "§aAdd Pokémon Reward", List.of("Deposit Pokémon into escrow")), () -> {
                // Moves to the party picker in place, without closing, so the picker can load the
                // party.
                session.stage = WizardStage.REWARD_POKEMON_SELECT; rebuild();
            });
            set(14, MenuUtils.icon(Items.COMMAND_BLOCK, "§aAdd Console Command", List.of("Chat: command")), () ->
                    promptChatAndClose("reward_command", "§eType a console command to run on completion (without /)."));

            // Quest name
            set(16, MenuUtils.icon(Items.PAPER, "§aSet Quest Name", List.of("Chat: name")), () ->
                    promptChatAndClose("quest_name", "§eType the quest display name."));

            // ACTION BUTTON: duration (hours)
            set(28, MenuUtils.icon(Items.CLOCK, "§aSet Duration (hours)", List.of("Chat: integer hours")), () ->
                    promptChatAndClose("duration_hours", "§eType quest duration in hours (int). Use 0 for default."));

            // PREVIEW BUTTONS (single-line)
            List<String> descLore = new ArrayList<>();
            // A null description is treated as empty, so the lore shows "(Empty)".
            String desc = session.draft.description == null ? "" : session.draft.description;
            // trimTo keeps the result at 80 characters or fewer. For example, a 100-character
            // description becomes its first 79 characters plus "…".
            descLore.add(desc.isBlank() ? "§7(Empty)" : "§7" + trimTo(desc, 80));
            descLore.add("§8L-Click: set via chat");
            descLore.add("§8R-Click: clear");
            ItemStack descIcon = MenuUtils.icon(Items.BOOK, "§bQuest Description", descLore);
            set(20, descIcon, () ->
                    promptChatAndClose("quest_desc", "§eType the quest description (single message)."), () -> {
                // A right click clears only the description and redraws, so the lore immediately
                // reads "(Empty)".
                session.draft.description = ""; rebuild(); });

            // Reward Description (lines)
            List<String> rewardDescLore = new ArrayList<>();
            // One lore line is shown per stored reward line, each cut to 50 characters.
            if (session.draft.rewardDescLines.isEmpty()) rewardDescLore.add("§7(Empty)");
            else for (String line : session.draft.rewardDescLines) rewardDescLore.add("§7" + trimTo(line, 50));
            rewardDescLore.add("§8L-Click: add via chat");
            rewardDescLore.add("§8R-Click: clear all");
            ItemStack rewardDescIcon = MenuUtils.icon(Items.WRITABLE_BOOK, "§bReward Description", rewardDescLore);
            set(22, rewardDescIcon, () ->
                    promptChatAndClose("reward_desc", "§eType a reward description line."), () -> { session.draft.rewardDescLines.clear(); rebuild(); });

            // XP REWARD PREVIEW
            List<String> xpLore = new ArrayList<>();
            xpLore.add("§7Currently:" + session.draft.rewardXp);
            xpLore.add("§8L-Click: set via chat");
            xpLore.add("§8R-Click: reset to 0");
            ItemStack xpIcon = MenuUtils.icon(Items.EXPERIENCE_BOTTLE, "§bXP Reward", xpLore);
            set(24, xpIcon, () ->
                    promptChatAndClose("reward_xp", "§bType the XP reward amount (int > 0)."), () -> {
                session.draft.rewardXp = 0; rebuild(); });

            // Max Claimants preview
            List<String> claimantsLore = new ArrayList<>();
            // Zero or negative counts are shown as unlimited, matching the right-click reset to 0.
            if (session.draft.maxClaimants <= 0) claimantsLore.add("§7Currently: ∞ (unlimited)");
            else claimantsLore.add("§7Currently: " + session.draft.maxClaimants);
            claimantsLore.add("§8L-Click: set via chat");
            claimantsLore.add("§8R-Click: reset to unlimited");
            ItemStack claimantsIcon = MenuUtils.icon(Items.PLAYER_HEAD, "§bMax Claimants", claimantsLore);
            set(30, claimantsIcon, () ->
                    promptChatAndClose("max_claimants", "§eType the max number of claimants (int, 0 = unlimited)."), () -> {
                session.draft.maxClaimants = 0; rebuild(); });

            // Minimum Rank preview
            List<String> rankLore = new ArrayList<>();
            // Any negative rank id is shown as "none", and the right-click reset stores −1.
            if (session.draft.minRankId < 0) rankLore.add("§7Currently: none (any rank)");
            else rankLore.add("§7Currently: ID " + session.draft.minRankId);
            rankLore.add("§8L-Click: set via chat");
            rankLore.add("§8R-Click: reset to none");
            ItemStack rankIcon = MenuUtils.icon(Items.EXPERIENCE_BOTTLE, "§bMinimum Rank", rankLore);
            set(32, rankIcon, () ->
                    promptChatAndClose("min_rank", "§eType the minimum rank id required (int, -1 = none)."), () -> {
                session.draft.minRankId = -1; rebuild(); });

            // Repeatable toggle
            boolean val = session.draft.repeatable;
            List<String> repeatableLore = new ArrayList<>();
            repeatableLore.add("§7Currently: " + (val ? "§aTRUE" : "§cFALSE"));
            repeatableLore.add("§8Click to toggle");
            ItemStack repeatableIcon = MenuUtils.icon(Items.REPEATER, "§bRepeatable", repeatableLore);
            set(34, repeatableIcon, () -> {
                // Toggles in place and redraws, so the TRUE/FALSE lore updates at once.
                session.draft.repeatable = !session.draft.repeatable; rebuild(); });

            // Flow
            set(40, MenuUtils.icon(Items.WRITABLE_BOOK, "§6Next: Confirm", List.of("Review & create")), () -> {
                session.stage = WizardStage.CONFIRMATION; rebuild();
            });

            // Back from this menu depends on the stage. From REWARD_MENU_POKEMON it goes to
            // POKEMON_SETUP, from REWARD_MENU_BATTLE to BATTLE_KIND_SELECT, and from the item
            // REWARD_MENU to TYPE_SELECT.
            navBackClose();
        }

        /**
         * Shows a loading label, then requests the party asynchronously. The real screen is drawn
         * later on the server thread, listing party positions 0–5 in slots 10–15.
         */
        private void buildPokemonRewardSelect() {
            // Show loading state
            set(22, MenuUtils.label("§7Loading your party…"), null);
            navBackClose();
            // Pushed now so the loading label appears before the party request returns.
            broadcastChanges();

            // Completion is handed to the server as executor, and the body queues its work with
            // srv.execute again. As a result, the container and handler maps are only touched on
            // the server thread.
            StorageProxy.getParty(player).whenCompleteAsync((party, err) -> {
                MinecraftServer srv = player.getServer();
                if (srv == null) return;

                srv.execute(() -> {
                    // A screen the admin moved on to before the party loaded keeps its own icons
                    // and handlers.
                    if (session.stage != WizardStage.REWARD_POKEMON_SELECT) return;
                    // wipe & rebuild
                    actions.clear();
                    rightActions.clear();

                    // A failed or empty result is logged and replaces the loading label with an
                    // error. Only Back and Close then stay usable.
                    if (err != null || party == null) {
                        TrainerQuests.getLogger().error("Failed to load party for {}: {}",
                                player.getGameProfile().getName(), (err == null ? "unknown" : err.getMessage()));
                        set(22, MenuUtils.label("&#ff512f:#dd2476Could not load your party"), null);
                        navBackClose();
                        broadcastChanges();
                        return;
                    }

                    // Counts occupied party positions. With one Pokémon or none, nothing is
                    // offered for selection.
                    long aliveAtLoad = Arrays.stream(party.getAll()).filter(Objects::nonNull).count();
                    if (aliveAtLoad <= 1) {
                        set(22, MenuUtils.label("&#ff512f:#dd2476You only have one Pokémon — cannot deposit."), null);
                        navBackClose();
                        broadcastChanges();
                        return;
                    }

                    // The party replaces the loading label.
                    set(22, ItemStack.EMPTY, null);
                    // interior slots 1..4 × 1..7
                    List<Integer> slots = interiorSlots();
                    int ui = 0;
                    int shown = 0;
                    // Reads at most six party positions, matched one-to-one with the first
                    // interior slots 10–15. A read that throws is shown as an empty slot.
                    for (int i = 0; i < 6 && ui < slots.size(); i++) {
                        Pokemon mon = safePartyGet(party, i);
                        int uiSlot = slots.get(ui++);

                        // Empty positions get a grey placeholder with no handler, so clicking them
                        // does nothing.
                        if (mon == null) {
                            set(uiSlot, MenuUtils.icon(Items.LIGHT_GRAY_DYE, "§8◯ Empty Slot", List.of("§7No Pokémon in this slot")), null);
                        } else {
                            shown++;
                            ItemStack sprite = makePartyPokemonSprite(mon);
                            set(uiSlot, sprite, () -> {
                                try {
                                    // re-check other alive at click time
                                    long aliveNow = Arrays.stream(party.getAll()).filter(Objects::nonNull).count();
                                    if (aliveNow <= 1) {
                                        player.displayClientMessage(ColorTranslator.withPrefix("§cYou cannot use your only Pokémon."), false);
                                        return;
                                    }

                                    CompoundTag tag = PixelmonCompat.serializePokemon(mon);
                                    // If serialisation yields nothing, an empty tag is used. The
                                    // Species fallback below can then still record something.
                                    if (tag == null) tag = new CompoundTag();

                                    // ensure "Species" is present
                                    String speciesInTag = tag.getString("Species");
                                    // When the tag has no species name, the species name and dex
                                    // number are added. The preview and reward list read "Species"
                                    // from these tags.
                                    if (speciesInTag == null || speciesInTag.isEmpty()) {
                                        String name = mon.getSpecies() != null ? mon.getSpecies().getName() : "";
                                        if (!name.isEmpty()) tag.putString("Species", name);
                                        try {
                                            if (mon.getSpecies() != null) tag.putShort("ndex", (short) mon.getSpecies().getDex());
                                        } catch (Throwable ignored) {}
                                    }

                                    // The snapshot is appended to the draft's reward list. Picking
                                    // the same Pokémon twice adds two entries.
                                    session.draft.rewards.pokemon.add(tag);
                                    player.displayClientMessage(ColorTranslator.withPrefix("&#11998e:#38ef7d✔ Pokémon added to rewards."), false);

                                    // Returns to the reward menu for the draft's quest type. An
                                    // item or unset type goes to REWARD_MENU.
                                    session.stage = rewardMenuForCurrentType();
                                    rebuild();
                                } catch (Throwable t) {
                                    TrainerQuests.getLogger().error("Admin Pokémon snapshot failed", t);
                                    player.displayClientMessage(ColorTranslator.withPrefix("§c✖ Failed to add Pokémon reward."), false);
                                }
                            });
                        }
                    }

                    if (shown == 0) {
                        set(22, MenuUtils.label("&#ff512f:#dd2476No Pokémon in party."), null);
                    }

                    // Back and Close are added last, after the party icons, so they are present
                    // whichever slots the party used.
                    navBackClose();
                    broadcastChanges();
                });
            }, player.getServer());
    }

        /**
         * Final screens. The name and duration stages only wait for chat. CONFIRMATION offers
         * Create, Cancel and the usual navigation, and Back from it returns to TYPE_SELECT.
         */
        private void buildFinalizeStage() {
            switch (session.stage) {
                case NAME_INPUT, DURATION_HOURS_INPUT -> {
                    set(13, MenuUtils.label("§eWaiting for chat…"), null);
                    navBackClose();
                }
                case CONFIRMATION -> {
                    set(20, MenuUtils.icon(Items.LIME_DYE, "§aCreate Quest", List.of()), () -> {
                        // The draft is saved through AdminWizardManager before the menu closes.
                        AdminWizardManager.finalizeAndSave(session);
                        player.closeContainer();
                    });
                    set(24, MenuUtils.icon(Items.RED_DYE, "§cCancel", List.of()), () -> {
                        player.displayClientMessage(Component.literal("§7[Trainerquests] Creation canceled."), false);
                        AdminWizardManager.close(player.getUUID());
                        player.closeContainer();
                    });
                    navBackClose();
                }
                default -> navBackClose();
            }
        }

        /**
         * Registers Back at 45 and Close at 49. A builder that wants either slot for something
         * else has to set it after calling this. The Back target is chosen from session.stage when
         * the click happens, not when the button is drawn.
         */
        private void navBackClose() {
            // Back
            set(45, MenuUtils.icon(Items.ARROW, "§7Back", List.of()), () -> {
                switch (session.stage) {
                    case REWARD_MENU_BATTLE -> { session.stage = WizardStage.BATTLE_KIND_SELECT; rebuild(); }
                    // Every Pokémon sub-picker and waiting stage returns to the setup panel.
                    case POKEMON_NATURE_SELECT, POKEMON_GENDER_SELECT, POKEMON_IV_INPUT, POKEMON_EV_INPUT -> {
                        session.stage = WizardStage.POKEMON_SETUP; rebuild();
                    }
                    case REWARD_MENU_POKEMON -> { session.stage = WizardStage.POKEMON_SETUP; rebuild(); }
                    // Leaving the ball picker resets its page, so the next visit starts at page 1.
                    case POKEMON_POKEBALL_SELECT -> { session.pokeballPage = 0; session.stage = WizardStage.POKEMON_SETUP; rebuild(); }
                    case REWARD_POKEMON_SELECT -> { session.stage = rewardMenuForCurrentType(); rebuild(); }
                    // Every other stage returns to type selection. That includes POKEMON_SETUP,
                    // CONFIRMATION, the item stages and the battle sub-steps.
                    default -> { session.stage = WizardStage.TYPE_SELECT; rebuild(); }
                }
            });
            // Close
            set(49, MenuUtils.icon(Items.BARRIER, "§7Close", List.of()), () -> player.closeContainer());
        }

        // ---------------------- Interaction & cursor cleanup ----------------------
        @Override
        public void clicked(int slotId, int button, ClickType clickType, Player p) {
            // The superclass is not called, so vanilla slot transfers never run. Clearing the
            // carried stack first makes sure nothing stays on the cursor, whatever the click.
            clearCursor(); // always clear cursor for GUI menu
            // Negative slot ids, such as clicks outside the window, run no handler.
            if (slotId < 0) return;

            // Shift-clicks, pick-all, dragging, hotbar swaps, clone and throw are all ignored.
            // Only a resync is sent, so the client drops any local prediction.
            if (clickType == ClickType.QUICK_MOVE ||
                    clickType == ClickType.PICKUP_ALL ||
                    clickType == ClickType.QUICK_CRAFT ||
                    clickType == ClickType.SWAP ||
                    clickType == ClickType.CLONE ||
                    clickType == ClickType.THROW) {
                broadcastChanges();
                return;
            }
            try {
                // A right click runs the right-click handler when one exists. A right click on a
                // slot without one falls through to that slot's left-click handler.
                if (button == 1 && rightActions.containsKey(slotId)) {
                    rightActions.get(slotId).run();
                    broadcastChanges();
                    return;
                }
                if (actions.containsKey(slotId)) {
                    actions.get(slotId).run();
                    broadcastChanges();
                }
            } catch (Exception e) {
                TrainerQuests.getLogger().error("Wizard click failed", e);
            }
        }

        private void clearCursor() {
            // Clears the cursor on the server and tells the client to clear it. Container id −1 is
            // the id vanilla uses for the carried cursor stack.
            this.setCarried(ItemStack.EMPTY);
            player.connection.send(new ClientboundContainerSetSlotPacket(-1, 1, 0, ItemStack.EMPTY));
        }

        @Override
        public ItemStack quickMoveStack(Player p, int idx) { return ItemStack.EMPTY; }

        @Override
        public boolean stillValid(Player p) { return true; }

        @Override public boolean canDragTo(Slot slot) { return false; }
        @Override public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) { return false; }
        @Override protected boolean moveItemStackTo(ItemStack stack, int startIndex, int endIndex, boolean reverseDirection) { return false; }

        /**
         * Lowercases the input and splits it on the first colon, defaulting the namespace to
         * minecraft. For example, "pixelmon:pixelmon_sprite" gives namespace pixelmon and path
         * pixelmon_sprite, while "paper" gives minecraft:paper.
         */
        private static ResourceLocation rl(String raw) {
            String[] parts = raw.toLowerCase(Locale.ROOT).split(":", 2);
            String ns = parts.length > 1 ? parts[0] : "minecraft";
            String path = parts.length > 1 ? parts[1] : parts[0];
            return ResourceLocation.fromNamespaceAndPath(ns, path);
        }

        /**
         * Builds the preview in slot 4. The lore lists the Pokémon constraints, plus a rewards
         * section on the reward and confirm stages. A Pixelmon sprite item is used when the
         * species and sprite item resolve, and paper otherwise. Any exception yields a paper
         * marker reading "Preview unavailable".
         */
        private void placeSpriteMarker() {
            try {
                ConstraintSet cap = session.draft.pokemon;

                // --- normalize species ---
                String speciesId = (cap.species == null || cap.species.isBlank()) ? null : cap.species;

                // --- description-ish lore to mirror the preview ---
                List<Component> lore = new ArrayList<>();
                lore.add(ColorTranslator.translateToComponent("&#12c2e9:#c471ed:b Pokémon Preview"));
                lore.add(ColorTranslator.translateToComponent("§7Species: §f" + ((speciesId == null) ? "Any" : speciesId)));
                // 0 or any negative count is shown as 1. For example, 0 shows 1 and 4 shows 4.
                lore.add(ColorTranslator.translateToComponent("§7Amount: §f" + Math.max(1, (cap.count == 0 ? 1 : cap.count))));
                lore.add(ColorTranslator.translateToComponent("§7Level: §f" +
                        (cap.levelMin == null ? 1 : cap.levelMin) + " - " +
                        (cap.levelMax == null ? 100 : cap.levelMax)));
                lore.add(ColorTranslator.translateToComponent("§7Nature: §f" + (cap.nature == null ? "Any" : cap.nature)));
                lore.add(ColorTranslator.translateToComponent("§7Gender: §f" + (cap.gender == null ? "Any" : cap.gender)));
                if (cap.pokeBall != null && !cap.pokeBall.isBlank())
                    lore.add(ColorTranslator.translateToComponent("§7Poké Ball: §f" + cap.pokeBall));
                else
                    lore.add(ColorTranslator.translateToComponent("§7Poké Ball: §fAny"));

                // Form and palette appear only when they are set to something other than blank or
                // "any". Absent entries mean unconstrained.
                if (cap.form != null && !cap.form.isBlank() && !"any".equalsIgnoreCase(cap.form))
                    lore.add(ColorTranslator.translateToComponent("§7Form: §f" + cap.form));
                if (cap.palette != null && !cap.palette.isBlank() && !"any".equalsIgnoreCase(cap.palette))
                    lore.add(ColorTranslator.translateToComponent("§7Palette: §f" + cap.palette));
                // IV and EV lines appear only when at least one stat minimum is stored.
                if (cap.ivMin != null && !cap.ivMin.isEmpty())
                    lore.add(ColorTranslator.translateToComponent("§7IV≥ §f" + fmtSix(cap.ivMin)));
                if (cap.evMin != null && !cap.evMin.isEmpty())
                    lore.add(ColorTranslator.translateToComponent("§7EV≥ §f" + fmtSix(cap.evMin)));
                lore.add(ColorTranslator.translateToComponent("§7Original Trainer: " + (cap.requireOriginalTrainer ? "§aTrue" : "§cFalse")));

                // --- show current rewards ---
                if (session.stage == WizardStage.REWARD_MENU_POKEMON || session.stage == WizardStage.CONFIRMATION) {
                    lore.add(ColorTranslator.translateToComponent(" "));
                    lore.add(ColorTranslator.translateToComponent("&#FFD700:b Rewards"));

                    if (session.draft.rewards.currency > 0) {
                        lore.add(ColorTranslator.translateToComponent("§7Money: §a$" + session.draft.rewards.currency));
                    }

                    if (!session.draft.rewards.pokemon.isEmpty()) {
                        lore.add(ColorTranslator.translateToComponent("§7Pokémon Rewards:"));
                        for (var monTag : session.draft.rewards.pokemon) {
                            try {
                                String spName = monTag.getString("Species");
                                // Tags without a Level get −1, and the level text is left out for
                                // any value of 0 or below.
                                int level = monTag.contains("Level") ? monTag.getInt("Level") : -1;
                                String nat = monTag.getString("Nature");
                                String line = " §8- §f" + spName;
                                if (level > 0) line += " §7Lv." + level;
                                if (nat != null && !nat.isEmpty()) line += " §7(" + nat + ")";
                                lore.add(ColorTranslator.translateToComponent(line));
                            } catch (Throwable t) {
                                lore.add(ColorTranslator.translateToComponent(" §8- §c<Invalid Pokémon>"));
                            }
                        }
                    }

                    if (!session.draft.rewards.commands.isEmpty()) {
                        lore.add(ColorTranslator.translateToComponent("§7Commands:"));
                        for (String cmd : session.draft.rewards.commands) {
                            lore.add(ColorTranslator.translateToComponent(" §8- /" + cmd));
                        }
                    }

                    if (!session.draft.rewardDescLines.isEmpty()) {
                        lore.add(ColorTranslator.translateToComponent("§7Reward Desc:"));
                        for (String line : session.draft.rewardDescLines) {
                            lore.add(ColorTranslator.translateToComponent(" §8- " + trimTo(line, 50)));
                        }
                    }

                    if (session.draft.description != null && !session.draft.description.isBlank()) {
                        lore.add(ColorTranslator.translateToComponent("§7Desc: §f" + trimTo(session.draft.description, 60)));
                    }

                    // The duration is shown only when positive. 0 or below adds no line.
                    if (session.draft.durationHours > 0) {
                        lore.add(ColorTranslator.translateToComponent("§7Duration: §f" + session.draft.durationHours + "h"));
                    }

                    lore.add(ColorTranslator.translateToComponent("§7Repeatable: " + (session.draft.repeatable ? "§aYes" : "§cNo")));
                }

                // --- sprite preview ---
                if (speciesId != null) {
                    // A species name that doesn't resolve leaves opt empty, and the paper fallback
                    // below is used.
                    Optional<Species> opt = PixelmonSpecies.fromName(speciesId).getValue();
                    if (opt.isPresent()) {
                        Species sp = opt.get();

                        // Looks the sprite item up by id. If that yields null, the paper fallback
                        // is shown instead of the sprite.
                        Item spriteItem = BuiltInRegistries.ITEM.get(rl("pixelmon:pixelmon_sprite"));
                        if (spriteItem != null) {
                            String form   = normalizeForm(cap.form, sp);
                            String palette = normalizePalette(cap.palette);
                            Gender gender  = toGenderEnum(cap.gender);

                            ItemStack sprite = new ItemStack(spriteItem);
                            CompoundTag px = new CompoundTag();
                            // The sprite is described by this custom data: dex number, form,
                            // gender name, palette and an ordinary growth.
                            px.putShort("ndex", (short) sp.getDex());
                            px.putString("form", form);
                            px.putString("gender", gender.toString());
                            px.putString("palette", palette);
                            px.putString("growth", PixelmonGrowths.ORDINARY.toString());
                            sprite.set(DataComponents.CUSTOM_DATA, CustomData.of(px));

                            sprite = withTitleAndLore(sprite, "§f" + sp.getName(), lore);
                            set(SPRITE_STATE_SLOT, sprite, null);
                            // Returns early so the paper fallback below doesn't overwrite the
                            // sprite.
                            return;
                        }
                    }
                }

                // fallback icon when no sprite can be shown
                ItemStack stack = withTitleAndLore(new ItemStack(Items.PAPER), "§7* Preview", lore);
                set(SPRITE_STATE_SLOT, stack, null);
            } catch (Throwable t) {
                ItemStack stack = withTitleAndLore(new ItemStack(Items.PAPER), "§7* Preview",
                        List.of(ColorTranslator.translateToComponent("§7(Preview unavailable)")));
                set(SPRITE_STATE_SLOT, stack, null);
            }

        }

        /**
         * Formats six stat minimums, treating missing keys as 0. For example, {hp=31, spe=10}
         * becomes "HP:31 Atk:0 Def:0 SpA:0 SpD:0 Spe:10".
         */
        private static String fmtSix(Map<String,Integer> m) {
            return String.format(Locale.ROOT,
                    "HP:%d Atk:%d Def:%d SpA:%d SpD:%d Spe:%d",
                    m.getOrDefault("hp",0), m.getOrDefault("atk",0), m.getOrDefault("def",0),
                    m.getOrDefault("spa",0), m.getOrDefault("spd",0), m.getOrDefault("spe",0));
        }

        private static String normalizeForm(String form, Species sp) {
            // Null, blank and "none" map to the species' default form name. Any other value, "any"
            // included, is passed through unchanged.
            if (form == null || form.isBlank() || "none".equalsIgnoreCase(form)) {
                // default form name
                return sp.getDefaultForm().getName();
            }
            return form;
        }

        private static String normalizePalette(String palette) {
            // Null, blank and "none" (any case) all become "none". Anything else is kept as it is.
            if (palette == null || palette.isBlank() || "none".equalsIgnoreCase(palette)) return "none";
            return palette;
        }

        /**
         * Null or an unparseable value gives MALE. For example, "female" becomes FEMALE, and "x"
         * becomes MALE.
         */
        private static Gender toGenderEnum(String gender) {
            if (gender == null) return Gender.MALE;
            try { return Gender.valueOf(gender.toUpperCase(Locale.ROOT)); }
            catch (Exception ignored) { return Gender.MALE; }
        }

        /**
         * Mutates the given stack and returns it. Lore is written only when there is at least one
         * line, and the list is copied first.
         */
        private static ItemStack withTitleAndLore(ItemStack stack, String title, List<Component> loreLines) {
            stack.set(DataComponents.CUSTOM_NAME, Component.literal(title));
            if (loreLines != null && !loreLines.isEmpty()) {
                List<Component> lines = new ArrayList<>(loreLines);
                stack.set(DataComponents.LORE, new ItemLore(lines));
            }
        return stack;
    }


    private static String trimTo(String s, int max) {
        if (s == null) return "";
        // Cuts to max − 1 characters plus "…", so the result is at most max characters. For
        // example, 60 characters with max 50 give 49 characters plus "…". For max 0 the result is
        // just "…".
        return s.length() <= max ? s : s.substring(0, Math.max(0, max - 1)) + "…";
    }

    /**
     * Maps the draft's quest type to its reward stage. ITEM and a null type both give REWARD_MENU.
     */
    private WizardStage rewardMenuForCurrentType() {
        Quest.Type t = session.draft.type;
        if (t == Quest.Type.BATTLE) return WizardStage.REWARD_MENU_BATTLE;
        if (t == Quest.Type.POKEMON) return WizardStage.REWARD_MENU_POKEMON;
        return WizardStage.REWARD_MENU; // ITEM fallback
    }

    // Rows 1..4, cols 1..7 => 4*7 = 28 slots (9 per row)
    private static List<Integer> interiorSlots() {
        // Builds a new list on every call, in row order: 10–16, 19–25, 28–34, 37–43. The two edge
        // columns and the top and bottom rows stay free for markers and navigation.
        List<Integer> out = new ArrayList<>();
        for (int r = 1; r <= 4; r++) {
            for (int c = 1; c <= 7; c++) {
                out.add(r * COLS + c);
            }
        }
        return out;
    }

    // Treats any failure while reading a party slot as an empty slot.
    private static Pokemon safePartyGet(PlayerPartyStorage party, int i) {
        // Any exception while reading a position is treated as an empty slot.
        try { return party.get(i); } catch (Throwable ignored) { return null; }
    }

    /**
     * Tries QuestValidators first, then the Pokémon's own level. Returns 0 if both fail, so the
     * lore always has a number.
     */
    private static int safeLevel(Pokemon p) {
        try {
            Integer lv = QuestValidators.readLevel(p);
            if (lv != null) return lv;
        } catch (Throwable ignored) {}
        try { return p.getPokemonLevel(); } catch (Throwable ignored) { return 0; }
    }

    // Build a preview using the Pixelmon sprite item + CUSTOM_DATA, falling back to paper
    private ItemStack makePartyPokemonSprite(Pokemon pokemon) {
        try {
            Item spriteItem = BuiltInRegistries.ITEM.get(rl("pixelmon:pixelmon_sprite"));
            if (spriteItem == null) {
                return MenuUtils.icon(Items.PAPER, "§f" + pokemon.getSpecies().getName(),
                        List.of("§7Level: §f" + safeLevel(pokemon), "§eClick to add as reward"));
            }

            Species species = pokemon.getSpecies();
            String formName = species.getDefaultForm().getName();
            String palette = "none";
            try {
                // Form and palette are read with fallbacks. A blank or failed read keeps the
                // default form name and the palette "none".
                var f = QuestValidators.readFormId(pokemon, formName);
                var p = QuestValidators.readPaletteId(pokemon, "none");
                if (f != null && !f.isBlank()) formName = f;
                if (p != null && !p.isBlank()) palette = p;
            } catch (Throwable ignored) {}

            String gender = Gender.MALE.toString();
            // If the gender can't be read, the MALE name set just above is used.
            try { gender = pokemon.getGender().name(); } catch (Throwable ignored) {}

            ItemStack sprite = new ItemStack(spriteItem);
            sprite.set(DataComponents.CUSTOM_NAME, ColorTranslator.translateToComponent("§b★ §f" + species.getName()));

            CompoundTag tag = new CompoundTag();
            tag.putShort("ndex", (short) species.getDex());
            tag.putString("form", formName);
            tag.putString("gender", gender);
            tag.putString("palette", palette);
            tag.putString("growth", PixelmonGrowths.ORDINARY.toString());
            sprite.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));

            List<Component> lore = new ArrayList<>();
            lore.add(ColorTranslator.translateToComponent("§7Level: §f" + safeLevel(pokemon)));
            try {
                // Nature is optional in the lore. If reading it throws, the line is left out and
                // the icon still renders.
                var nat = QuestValidators.readNatureId(pokemon, "Unknown");
                lore.add(ColorTranslator.translateToComponent("§7Nature: §f" + nat));
            } catch (Throwable ignored) {}

            // An empty line separates the stats from the click hint.
            lore.add(ColorTranslator.translateToComponent(""));
            lore.add(ColorTranslator.translateToComponent("§eClick to add as reward"));
            sprite.set(DataComponents.LORE, new ItemLore(lore));
            return sprite;

        } catch (Throwable t) {
            // This fallback also reads the species name. If that read throws, the exception leaves
            // this method.
            return MenuUtils.icon(Items.PAPER, "§f" + pokemon.getSpecies().getName(),
                    List.of("§eClick to add as reward"));
        }
    }


}
