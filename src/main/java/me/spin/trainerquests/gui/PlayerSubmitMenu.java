/*
 * Runs a server-side 9×6 chest-style menu that shows one posted Pokémon quest and lets the viewer
 * hand in party Pokémon for it. open() builds the menu; the constructor adds 54 display-only slots
 * on both sides, and only on the server it loads the quest, starts the progress stores and fills
 * the container. Each setSlot call can register a Runnable under its container index, and
 * clicked() runs it. The party is fetched asynchronously and drawn on the server thread. A click
 * goes through attemptSubmission, which either completes at once or parks Pokémon in the PC via
 * EscrowStore until the bundle is full, then counts the completion and schedules giveQuestReward.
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
import com.pixelmonmod.pixelmon.api.storage.PlayerPartyStorage;
import com.pixelmonmod.pixelmon.api.storage.StoragePosition;
import com.pixelmonmod.pixelmon.api.storage.StorageProxy;

import java.lang.reflect.Field;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.spin.trainerquests.TrainerQuests;
import me.spin.trainerquests.model.BattleRequirement;
import me.spin.trainerquests.model.ConstraintSet;
import me.spin.trainerquests.model.Quest;
import me.spin.trainerquests.progress.EscrowStore;
import me.spin.trainerquests.progress.NotificationStore;
import me.spin.trainerquests.progress.PlayerQuestProgressStore;
import me.spin.trainerquests.progress.PlayerSubmissionStore;
import me.spin.trainerquests.rank.PlayerRankStore;
import me.spin.trainerquests.rank.Rank;
import me.spin.trainerquests.rank.RankManager;
import me.spin.trainerquests.util.ColorTranslator;
import me.spin.trainerquests.util.EconomyCompat;
import me.spin.trainerquests.util.QuestValidators;
import me.spin.trainerquests.webhook.WebhookEvents;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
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
 * Player-facing menu for submitting Pokémon to fulfill quest requirements.
 * This menu allows players to view quest requirements and submit matching Pokémon
 * from their party to complete the quest.
 */
public class PlayerSubmitMenu extends AbstractContainerMenu {

    /**
     * The 6 by 9 grid matches MenuType.GENERIC_9x6, and TOTAL_SLOTS (54) sizes the backing
     * container so that every slot index has an item position.
     */
    private static final int GUI_ROWS = 6;
    private static final int GUI_COLS = 9;
    private static final int TOTAL_SLOTS = GUI_ROWS * GUI_COLS;

    // UI Layout positions
    private static final int QUEST_PREVIEW_SLOT = 0;
    /**
     * Slot indices are row-major, row × 9 + column: slot 4 is the centre of the top row, 9..26 are
     * the two middle rows (18 slots), 30..35 are columns 3 to 8 of row 3, and 45..53 form the
     * bottom row.
     */
    private static final int QUEST_INFO_SLOT = 4;
    private static final int REQUIREMENTS_HEADER_SLOT = 8;
    private static final int REQUIREMENTS_START = 9;
    private static final int REQUIREMENTS_END = 26;
    private static final int PARTY_HEADER_SLOT = 27;
    private static final int PARTY_SLOTS_START = 30;
    private static final int PARTY_SLOTS_END = 35;
    private static final int SUBMIT_INFO_SLOT = 45;
    private static final int REWARDS_BUTTON_SLOT = 48;
    private static final int CLOSE_BUTTON_SLOT = 49;
    private static final int HELP_BUTTON_SLOT = 53;

    /**
     * Holds only the icons shown to the client; nothing in it belongs to the player's inventory.
     */
    private final SimpleContainer container;
    /**
     * Maps a container slot index to its click handler; only slots given a non-null handler get an
     * entry, and clearGUI is the one place that empties it.
     */
    private final Map<Integer, Runnable> slotActions;
    /**
     * Fixed at construction; every message, store lookup and storage call in this menu uses this
     * player.
     */
    private final Player viewer;
    private final UUID questId;
    /**
     * Set only on the server side, so it stays null in the client-side instance; it is reassigned
     * by the lookup on every server construction.
     */
    private Quest quest;

    /* ====================== Constructors ====================== */

    public PlayerSubmitMenu(int containerId, Inventory playerInventory, UUID questId) {
        // Uses the vanilla generic six-row chest menu type, so the client can draw it with the
        // standard chest screen.
        super(MenuType.GENERIC_9x6, containerId);
        this.container = new SimpleContainer(TOTAL_SLOTS);
        this.slotActions = new HashMap<>();
        this.viewer = playerInventory.player;
        this.questId = questId;

        // Slots are added on both sides so that slot indices agree between client and server; the
        // contents are filled in afterwards on the server only.
        initializeSlots();

        // Quest lookup, stores and storage access are server state, so on the client the
        // constructor stops after the empty slots.
        if (!viewer.level().isClientSide()) {
            initializeServerSide();
        }
    }

    /**
     * Places slot idx at x = 8 + column × 18 and y = 18 + row × 18; for example slot 10 (row 1,
     * column 1) lands at (26, 36), so the display slot index equals the container index.
     */
    private void initializeSlots() {
        int startX = 8;
        int startY = 18;
        int spacing = 18;

        int idx = 0;
        for (int r = 0; r < GUI_ROWS; r++) {
            for (int c = 0; c < GUI_COLS; c++) {
                this.addSlot(new DisplaySlot(container, idx++, startX + c * spacing, startY + r * spacing));
            }
        }
    }

    /**
     * Order matters here: the quest must load and pass validation before the stores are started,
     * and the stores must be started before buildGUI reads submission and escrow counts from them.
     */
    private void initializeServerSide() {
        // Load quest
        this.quest = TrainerQuests.getPlayerRepo().get(questId).orElse(null);

        // Validate quest
        if (!isQuestValid()) {
            // Returns before the stores are set up or the GUI is built, so an invalid quest leaves
            // the container empty; open() then opens no menu.
            handleInvalidQuest();
            return;
        }

        // Init stores/services
        if (viewer.getServer() != null) {
            // Each store is initialised on every opening with the current server; when getServer()
            // is null this block is skipped and buildGUI still reads the stores.
            PlayerSubmissionStore.get().init(viewer.getServer());               // global quest-wide counter
            EscrowStore.init(viewer.getServer());                                // per-player partial bundle store
            NotificationStore.get().init(viewer.getServer());                    // rewards/cap toasts
            PlayerQuestProgressStore.initIfNeeded(viewer.getServer());          // attempts/completions/battle progress
        }

        buildGUI();
    }

    /**
     * Same test that open() applies to decide whether to hand the menu to the player: the quest
     * must exist, be of Pokémon type and still be POSTED.
     */
    private boolean isQuestValid() {
        return quest != null &&
                quest.type == Quest.Type.POKEMON &&
                quest.status == Quest.Status.POSTED;
    }

    /**
     * Sends the unavailable message to the chat area (the false argument selects chat, not the
     * action bar) and then closes the player's current container.
     */
    private void handleInvalidQuest() {
        viewer.displayClientMessage(
                ColorTranslator.withPrefix("&#730303:#FF0000✖ Quest is no longer available or has expired"),
                false
        );
        viewer.closeContainer();
    }

    /**
     * Opens the submission GUI for a player.
     */
    public static void open(Player player, UUID questId) {
        // Menus are opened from the server only; a client-side Player is ignored.
        if (!(player instanceof ServerPlayer sp)) return;

        // Each opening makes a fresh menu with its own quest lookup, so the contents show the
        // quest as stored at that moment.
        sp.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> { PlayerSubmitMenu m = new PlayerSubmitMenu(id, inv, questId); return m.isQuestValid() ? m : null; },
                Component.literal("§6⚔ TrainerQuests §7— §bSubmit Pokémon")
        ));
    }

    /* ====================== GUI Building ====================== */

    private void buildGUI() {
        // Clearing first drops both the old icons and the old handlers, so a rebuild cannot leave
        // a click bound to something no longer shown.
        clearGUI();

        buildQuestPreviewSection();
        buildQuestInfoSection();
        buildRequirementsSection();
        buildPartySelectionSection();
        buildControlsSection();
        // Runs after every content section, because the decoration helper only fills slots that
        // are still empty.
        addDecorativeElements();

        // Pushes the container contents to the client; the party icons arrive later through their
        // own broadcast when the asynchronous load finishes.
        this.broadcastChanges();
    }

    private void clearGUI() {
        slotActions.clear();
        container.clearContent();
    }

    /**
     * Slot 0 shows the target species sprite, and slot 1 holds a label pane next to it.
     */
    private void buildQuestPreviewSection() {
        setSlot(QUEST_PREVIEW_SLOT, createQuestTargetPreview(), null);
        setSlot(1, createDecorativeItem(Items.YELLOW_STAINED_GLASS_PANE, "§e▊ Target Preview", Collections.emptyList()), null);
    }

    /**
     * Builds the info tooltip lines: type, coloured status, formatted expiry time, a blank spacer,
     * then the first line of the reward description.
     */
    private void buildQuestInfoSection() {
        List<String> info = Arrays.asList(
                "§7Quest Type: §f" + formatQuestType(quest.type),
                "§7Status: " + formatQuestStatus(quest.status),
                "§7Expires: §f" + formatTimestamp(quest.expiresAtEpochMs),
                "",
                "§7Reward Preview:",
                "§f" + getRewardPreview()
        );

        setSlot(QUEST_INFO_SLOT,
                MenuUtils.icon(Items.ENCHANTED_BOOK, "§6✦ " + getQuestName(), info),
                null);
    }

    /**
     * The header holds no handler; the lines below come from the quest's constraints and text, and
     * extra lines past the 18-slot panel are dropped.
     */
    private void buildRequirementsSection() {
        // Header
        setSlot(REQUIREMENTS_HEADER_SLOT,
                MenuUtils.icon(Items.WRITABLE_BOOK, "§b⚡ Submission Requirements",
                        Arrays.asList("§7Detailed specifications below", "§8Click party Pokémon to submit")),
                null);

        // Requirements lines
        List<String> allLines = generateRequirementLines();
        populateRequirementsPanel(allLines);
    }

    /**
     * Slot 27 holds the instructions, and slots 30..35 stay empty until the party load finishes.
     */
    private void buildPartySelectionSection() {
        // Slot 27: instruction header so users know what to do
        setSlot(PARTY_HEADER_SLOT,
                MenuUtils.icon(Items.NAME_TAG, "§a⚔ Your Party",
                        Arrays.asList("§7Select a Pokémon to submit", "§8Green border = matches requirements")),
                null);

        // Slots 30..35 reserved for first 6 party members (populated async by loadAndDisplayParty)
        loadAndDisplayParty();
    }

    /**
     * Can be called again after an escrow change to refresh only the bottom row, since setSlot
     * overwrites icons and re-registers the three button handlers.
     */
    private void buildControlsSection() {
        // ----- Submission Status (bottom-left slot shows YOUR progress)
        int quota = getAllowedBundles();                               // global allowed completions for this quest
        // A quest without counters shows zero completed bundles here.
        int completedBundles = this.quest.counters != null ? this.quest.counters.submissions : 0;
        int myCompleted = PlayerSubmissionStore.get().getPlayerCount(questId, viewer.getUUID());
        int bundleSize = getBundleSize();
        int escrowCount = EscrowStore.getCount(questId, viewer.getUUID());

        List<String> lines = new ArrayList<>();
        lines.add("§7Your completed: §f" + myCompleted);
        lines.add("§7Your current bundle: §f" + escrowCount + "§7/§f" + bundleSize);
        lines.add("§7Quest progress: §f" + completedBundles + "§7/§f" + quota);
        // With quota 3 and one completed bundle this shows "Remaining bundles: 2"; quota comes
        // from getAllowedBundles, so an uncapped quest shows a quota of 1.
        if (completedBundles >= quota) {
            lines.add("§a✓ Quota reached!");
        } else {
            lines.add("§7Remaining bundles: §f" + (quota - completedBundles));
        }

        setSlot(SUBMIT_INFO_SLOT,
                MenuUtils.icon(Items.COMPASS, "§e⚡ Submission Status", lines),
                null);

        // View Rewards button
        setSlot(REWARDS_BUTTON_SLOT,
                MenuUtils.icon(Items.CHEST, "§6★ View Rewards",
                        Arrays.asList("§7Click to view all quest rewards")),
                this::openRewardsMenu);

        // Close
        setSlot(CLOSE_BUTTON_SLOT,
                MenuUtils.icon(Items.BARRIER, "§c✖ Close",
                        Arrays.asList("§7Return to previous screen")),
                this::handleCloseButton);

        // Help button with cooperative-escrow language
        setSlot(HELP_BUTTON_SLOT,
                MenuUtils.icon(Items.BOOK, "§9? Help",
                        Arrays.asList(
                                "§7How to submit:",
                                "§81. Check requirements on the right",
                                "§82. Select matching party Pokémon",
                                "§83. Submit until your bundle is complete",
                                "",
                                "§7If someone else finishes first, your in-progress Pokémon are returned to your PC"
                        )),
                null);
    }

    /**
     * Replaces this menu with QuestRewardsMenu for the same quest; it is reached from slot 48's
     * handler.
     */
    private void openRewardsMenu() {
        if (!(viewer instanceof ServerPlayer sp)) return;

        // The second openMenu argument writes questId into the extra data sent with the open
        // request, so the client-side rewards menu can be created with the same quest id.
        sp.openMenu(new MenuProvider() {
            @Override
            public Component getDisplayName() {
                return Component.literal("§6Quest Rewards");
            }

            @Override
            public AbstractContainerMenu createMenu(int id, Inventory inv, Player p) {
                return new QuestRewardsMenu(id, inv, questId);
            }
        }, buf -> buf.writeUUID(questId));
    }


    /**
     * Runs last and fills only empty slots, so real content always keeps its place over a border
     * pane.
     */
    private void addDecorativeElements() {
        // Decorative borders
        List<Integer> topBorder = Arrays.asList(2, 3, 5, 6, 7);
        for (int s : topBorder) {
            if (getSlotItem(s).isEmpty()) {
                setSlot(s, createDecorativeItem(Items.LIGHT_BLUE_STAINED_GLASS_PANE, "§b▊", Collections.emptyList()), null);
            }
        }

        // Slots 18 and 19 always hold a requirement line or a spacer by now, so only 25 and 26
        // (left empty by the spacer's column rule) can receive the grey pane.
        List<Integer> sideBorders = Arrays.asList(18, 19, 25, 26);
        for (int s : sideBorders) {
            if (getSlotItem(s).isEmpty()) {
                setSlot(s, createDecorativeItem(Items.GRAY_STAINED_GLASS_PANE, "§8▊", Collections.emptyList()), null);
            }
        }

        // Slot 48 is in this list but already holds the rewards button, so the empty-slot check
        // keeps the button.
        List<Integer> bottomBorder = Arrays.asList(46, 47, 48, 50, 51, 52);
        for (int s : bottomBorder) {
            if (getSlotItem(s).isEmpty()) {
                setSlot(s, createDecorativeItem(Items.BLACK_STAINED_GLASS_PANE, "§0▊", Collections.emptyList()), null);
            }
        }
    }

    /* ====================== Party Management (slots 30–35) ====================== */

    /**
     * Loads the player's party asynchronously and keeps party slots in GUI.
     */
    private void loadAndDisplayParty() {
        // The cast holds because this runs only from buildGUI, which is reached only on the server
        // with a server player.
        CompletableFuture<PlayerPartyStorage> fut = StorageProxy.getParty((ServerPlayer) viewer);

        // Completing on the server executor keeps the container writes and the broadcast on the
        // main server thread, whatever thread finished the future.
        fut.whenCompleteAsync((party, t) -> {
            // Either a failed future or a null party ends in the error icon; no party icons are
            // drawn then.
            if (t != null || party == null) {
                handlePartyLoadError(t);
                return;
            }

            displayPartySlots(party);
            this.broadcastChanges();
        }, viewer.getServer());
    }

    /**
     * When the party is null without an exception, t is null and the log shows "Unknown".
     */
    private void handlePartyLoadError(Throwable t) {
        TrainerQuests.getLogger().error("Failed to load party for {}: {}",
                viewer.getGameProfile().getName(), t != null ? t.getMessage() : "Unknown");

        // The error icon sits in slot 32 in the middle of the party row and closes the menu when
        // clicked.
        setSlot(32,
                MenuUtils.icon(Items.BARRIER, "§c✖ Party Load Failed",
                        Arrays.asList("§7Could not access your party", "§7Please try again later")),
                this::handleCloseButton);
    }

    /**
     * Party position i maps to GUI slot 30 + i, so party position 2 shows in slot 32; this also
     * redraws the row after a submission removes a Pokémon.
     */
    private void displayPartySlots(PlayerPartyStorage party) {
        for (int i = 0; i < 6; i++) {
            Pokemon p = getPartyPokemon(party, i);
            if (p == null) {
                displayEmptyPartySlot(PARTY_SLOTS_START + i);
            } else {
                displayPartyPokemon(PARTY_SLOTS_START + i, p, i);
            }
        }
    }

    /**
     * Safely gets a party position; returns null on exception.
     */
    private Pokemon getPartyPokemon(PlayerPartyStorage party, int slot) {
        // Any exception from the party lookup is treated the same as an empty position.
        try {
            return party.get(slot);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Displays an empty party slot.
     */
    private void displayEmptyPartySlot(int guiSlot) {
        setSlot(guiSlot,
                MenuUtils.icon(Items.LIGHT_GRAY_DYE, "§8◯ Empty Slot",
                        Arrays.asList("§7No Pokémon in this slot")),
                null);
    }

    /**
     * Displays a Pokémon slot and wires its click action.
     */
    private void displayPartyPokemon(int guiSlot, Pokemon pokemon, int partySlot) {
        // The handler captures this Pokémon object, and attemptSubmission later finds it in the
        // party again by UUID.
        ItemStack it = createPokemonSprite(pokemon);

        // Mark matching Pokémon
        if (validatePokemonMatch(pokemon)) {
            addMatchingBorder(it);
        }

        setSlot(guiSlot, it, () -> attemptSubmission(pokemon));
    }

    /**
     * Validates if a Pokémon matches quest requirements.
     */
    private boolean validatePokemonMatch(Pokemon pokemon) {
        // Returns false while no quest is loaded, so no icon is marked as a match.
        if (quest == null) return false;
        return QuestValidators.matchesPokemon(quest, pokemon).ok;
    }

    /**
     * Adds no visual border; it copies any existing lore lines, appends a blank line and two green
     * and yellow prompt lines, and writes the lore back to the same stack.
     */
    private void addMatchingBorder(ItemStack stack) {
        List<Component> lore = new ArrayList<>();
        if (stack.has(DataComponents.LORE)) {
            lore.addAll(stack.get(DataComponents.LORE).lines());
        }
        lore.add(Component.literal(""));
        lore.add(Component.literal("§a✓ Matches requirements!"));
        lore.add(Component.literal("§eClick to submit"));
        stack.set(DataComponents.LORE, new ItemLore(lore));
    }

    /**
     * Core submit logic implementing cooperative bundle escrow:
     * - removes the Pokémon from the party immediately
     * - with a bundle size of 1, completes the quest at once
     * - otherwise escrows it into the PC and commits once the bundle is complete
     */
    private void attemptSubmission(Pokemon pokemon) {
        // The guards run in a fixed order — quest present, not expired, cap not reached, repeat
        // allowed, rank met — and each failure sends a message and returns before any attempt is
        // recorded.
        if (quest == null) { showError("Quest data unavailable"); return; }

        // Expiration
        if (quest.expiresAtEpochMs > 0 && System.currentTimeMillis() >= quest.expiresAtEpochMs) {
            // Reached only when an expiry is set (a positive value) and the current time is at or
            // past it; zero or a negative value means no expiry here.
            showError("This quest has expired and can no longer be completed.");
            return;
        }

        // Global cap (claimants ~ "completions allowed")
        if (quest.maxClaimants > 0 && quest.counters.submissions >= quest.maxClaimants) {
            // The cap counts completed bundles, not Pokémon: a quest with maxClaimants 2 and
            // counters.submissions 2 refuses further work, and a non-positive cap never blocks.
            showError("Quest submission cap reached. No more players can complete it.");
            return;
        }

        // Repeatable / per-player completion count
        boolean repeatable = quest.repeatable;
        // Per-player completions come from the global submission store, so they hold across menu
        // openings.
        int myCompletions = PlayerSubmissionStore.get().getPlayerCount(questId, viewer.getUUID());
        // A non-repeatable quest refuses a player with one or more completions; a repeatable one
        // has no per-player limit in this method.
        if (!repeatable && myCompletions > 0) {
            showError("You’ve already completed this quest. It is not repeatable.");
            return;
        }

        // Rank gate
        if (quest.minRankId > 0 && !PlayerRankStore.meetsRequirement(viewer.getUUID(), quest.minRankId)) {
            // Only a positive minRankId enables the gate; the message names the required rank, or
            // says "Unknown" when RankManager has no rank with that id.
            Rank requiredRank = RankManager.getById(quest.minRankId);
            showError("You need rank " + (requiredRank != null ? requiredRank.name : "Unknown") + " &#ff4e50:#f9d423 or higher to submit.");
            return;
        }

        // Attempt recording
        PlayerQuestProgressStore.recordAttempt(viewer.getUUID(), quest);

        // BATTLE quests
        if (quest.type == Quest.Type.BATTLE && quest.battle != null &&
                quest.battle.kind == BattleRequirement.Kind.DEFEAT_POKEMON) {

            // With battle.count 5 and a stored progress of 3, this reports "3/5" and stops without
            // any completion.
            int progress = PlayerQuestProgressStore.getBattleProgress(viewer.getUUID(), quest.id);
            if (progress < quest.battle.count) {
                showValidationError("You’ve only defeated " + progress + "/" + quest.battle.count + " required Pokémon.");
                return;
            }

            // Complete immediately for battle quests
            quest.counters.submissions++;
            // Battle completion bookkeeping: the quest counter is raised, the player's count is
            // raised and saved, the quest is persisted, the reward is scheduled, the completion is
            // recorded and the battle progress is reset before the menu closes.
            PlayerSubmissionStore.get().increment(quest.id, viewer.getUUID());
            PlayerSubmissionStore.get().save();
            saveQuestData();
            giveQuestReward(viewer, quest);
            PlayerQuestProgressStore.recordCompletion(viewer.getUUID(), quest);
            PlayerQuestProgressStore.clearBattleProgress(viewer.getUUID(), quest.id);
            // Uses the Component overload, since no Pokémon is involved in a battle completion.
            showSuccessMessage(Component.literal("Quest completed!"));
            viewer.closeContainer();
            return;
        }

        // POKÉMON: validate one Pokémon
        QuestValidators.Result validation = QuestValidators.matchesPokemon(quest, pokemon);
        // The validator's reason text is shown as-is, and nothing has been removed from the party
        // at this point.
        if (!validation.ok) {
            showValidationError(validation.reason);
            return;
        }

        // If claim cap was changed while open
        if (quest.maxClaimants > 0 && quest.counters.submissions >= quest.maxClaimants) {
            // Checks the cap again after validation, right before the party is touched, because
            // the counter may have changed since the first check.
            showError("Quest submission cap reached");
            return;
        }

        // Party validation & removal
        CompletableFuture<PlayerPartyStorage> future = StorageProxy.getParty((ServerPlayer) viewer);
        // thenAccept may run on whatever thread completed the future, so every party change below
        // is handed to server.execute.
        future.thenAccept(party -> {
            if (party == null) {
                showError("Party unavailable");
                return;
            }

            // Without a server the click ends silently, with no message.
            MinecraftServer server = viewer.getServer();
            if (server == null) return;

            // All party reads and writes, container updates and escrow bookkeeping happen inside
            // this one server-thread task.
            server.execute(() -> {
                // Asks the party to retrieve all its Pokémon under the mod's name before it is
                // changed; any throwable is ignored and the submission continues.
                try { party.retrieveAll("TrainerQuests"); } catch (Throwable ignored) {}

                // Must keep at least one Pokémon in the party
                long alive = Arrays.stream(party.getAll()).filter(Objects::nonNull).count();
                // Counts non-null party entries; a party holding a single Pokémon is refused, so
                // the player always keeps at least one.
                if (alive <= 1) {
                    showError("You cannot submit your only Pokémon");
                    return;
                }

                // Locate this submitted Pokémon in party
                int slot = -1;
                // Searches positions 0..5 by UUID; if the Pokémon left the party after the icons
                // were drawn, slot stays -1 and nothing is changed.
                for (int i = 0; i < 6; i++) {
                    Pokemon p = party.get(i);
                    if (p != null && p.getUUID().equals(pokemon.getUUID())) { slot = i; break; }
                }
                // Stops before removal, so a Pokémon moved elsewhere since the icons were drawn is
                // left untouched.
                if (slot == -1) { showError("Pokémon not found"); return; }

                // Re-validate immediately before moving (anti-cheat)
                QuestValidators.Result recheck = QuestValidators.matchesPokemon(quest, pokemon);
                // Third check of the same constraints, made after the party was reloaded and just
                // before the Pokémon is taken out.
                if (!recheck.ok) { showValidationError("No longer matches (" + recheck.reason + ")"); return; }

                // 1) Immediately remove from party
                StoragePosition pos = pokemon.getPosition();
                // Uses the Pokémon's own storage position when it has one; otherwise a position is
                // built from the slot found above.
                if (pos != null) {
                    party.set(pos, null);
                } else {
                    party.set(new StoragePosition(0, slot), null);
                }

                // Marks the party changed and sends the updated party to the player, so the
                // removal is saved and shows on the client.
                party.updatePartyCache();
                party.setHasChanged(true);
                party.updatePlayer();

                // Refresh party display
                displayPartySlots(party);
                this.broadcastChanges();

                // 2) If bundle size == 1, count a full completion now
                final int bundleSize = getBundleSize();
                // bundleSize comes from the constraints' count field with a default of 1, so a
                // missing count, 1, 0 or a negative value all complete with this single Pokémon.
                if (bundleSize <= 1) {
                    quest.counters.submissions++;
                    PlayerSubmissionStore.get().increment(quest.id, viewer.getUUID());
                    PlayerSubmissionStore.get().save();
                    saveQuestData();
                    giveQuestReward(viewer, quest);
                    PlayerQuestProgressStore.recordCompletion(viewer.getUUID(), quest);
                    showSuccessMessage(pokemon);
                    // The quest's completion is finished here and the Pokémon is not added to the
                    // PC or the escrow store.
                    viewer.closeContainer();
                    return;
                }

                // 3) Escrow into PC until bundle complete
                boolean stored = movePartyPokemonToPC(party, pokemon);
                // movePartyPokemonToPC returns false when no PC is found or the add is refused.
                if (!stored) {
                    // Back into the slot it was taken from, so a full or missing PC loses nothing.
                    party.set(slot, pokemon);
                    displayPartySlots(party);
                    showError("Could not escrow Pokémon into PC");
                    return;
                }

                // The escrow store keys the Pokémon UUID by quest and player, and the count read
                // back includes Pokémon from earlier clicks and earlier openings.
                EscrowStore.add(questId, viewer.getUUID(), pokemon.getUUID());
                int escrowCount = EscrowStore.getCount(questId, viewer.getUUID());

                // Commits only at exact equality: with bundleSize 3 the first two clicks report
                // "Stored 1/3" and "Stored 2/3", and the third reaches the commit.
                if (escrowCount == bundleSize) {
                    // Recheck claim cap right before commit
                    if (quest.maxClaimants > 0 && quest.counters.submissions >= quest.maxClaimants) {
                        // Commit window is closed: releasing escrow to PC
                        EscrowStore.clearPlayerForQuest(questId, viewer.getUUID());
                        // The escrowed Pokémon already sit in the PC, so only the escrow record is
                        // cleared; the notification entry stores quest id, quest name and bundle
                        // size for the viewer.
                        NotificationStore.get().add(
                                viewer.getUUID(),
                                new NotificationStore.Entry(questId, getQuestName(), bundleSize)
                        );
                        NotificationStore.get().save();
                        showError("Too late! Quest finished by others; your Pokémon were returned to your PC.");
                        // Redraws the status row so "Your current bundle" reflects the cleared
                        // escrow.
                        buildControlsSection();
                        this.broadcastChanges();
                        return;
                    }

                    // Commit: consume exactly bundleSize PC entries representing this player's bundle
                    int removed = PartySubmitMenu.consumeEscrowFromPC(questId, viewer.getUUID(), bundleSize);
                    // The count returned by PartySubmitMenu.consumeEscrowFromPC must equal
                    // bundleSize; otherwise no completion, counter change or reward happens.
                    if (removed != bundleSize) {
                        showError("Submission error: some escrowed Pokémon were missing.");
                        buildControlsSection();
                        this.broadcastChanges();
                        return;
                    }

                    // Global + progress
                    quest.counters.submissions++;
                    PlayerSubmissionStore.get().increment(quest.id, viewer.getUUID());
                    PlayerSubmissionStore.get().save();
                    saveQuestData();
                    giveQuestReward(viewer, quest);
                    PlayerQuestProgressStore.recordCompletion(viewer.getUUID(), quest);
                    // The success message names only the last Pokémon clicked, although a whole
                    // bundle was consumed.
                    showSuccessMessage(pokemon);
                    viewer.closeContainer();
                } else {
                    // Update UI with new escrow count
                    showValidationError("Stored " + escrowCount + "/" + bundleSize + " Pokémon. Submit more to complete this quest.");
                    buildControlsSection();   // refresh "current bundle" line
                    this.broadcastChanges();
                }
            });
        });
    }

    /**
     * Grants rewards to a player when quest is completed.
     * The work is scheduled on the server thread.
     *
     * @param player The player who completed the quest
     * @param quest  The completed quest
     */
    public static void giveQuestReward(Player player, Quest quest) {
        // Static and public, so any caller holding a player and a quest can grant the rewards; a
        // missing server or a null quest ends quietly.
        MinecraftServer server = player.getServer();
        // All reward work is queued as one task on the server thread, so it runs after the
        // caller's current task rather than inline.
        if (server == null || quest == null) return;

        server.execute(() -> {
            try {
                // Currency reward
                long amount = (quest.rewards != null) ? quest.rewards.currency : 0;
                // Currency is paid only when the amount is positive; a quest without rewards gives
                // zero, and that zero is still passed to the webhook.
                if (amount > 0) {
                    EconomyCompat.deposit(player, amount);
                    player.displayClientMessage(
                            ColorTranslator.withPrefix("&#00b09b:#96c93d✓ You received " + amount + " coins"),
                            false
                    );
                }

                // Pokémon rewards - Try multiple sources (escrowed first, then rewards)
                List<CompoundTag> rewardList = new ArrayList<>();
                // Deposited escrow Pokémon take priority; the configured reward Pokémon are used
                // only when that deposit list is missing or empty, never both.
                if (quest.escrow != null && quest.escrow.pokemonDeposited != null && !quest.escrow.pokemonDeposited.isEmpty()) {
                    rewardList.addAll(quest.escrow.pokemonDeposited);
                } else if (quest.rewards != null && quest.rewards.pokemon != null && !quest.rewards.pokemon.isEmpty()) {
                    rewardList.addAll(quest.rewards.pokemon);
                }

                if (!rewardList.isEmpty()) {
                    // The PC is loaded asynchronously, so the Pokémon grant finishes after the
                    // status change and save below have already run.
                    CompletableFuture<PCStorage> fut = StorageProxy.getPC((ServerPlayer) player, null);

                    // Completing on the server executor keeps the PC changes and the quest edits
                    // on the main thread.
                    fut.whenCompleteAsync((pc, t) -> {
                        if (t != null || pc == null) {
                            player.displayClientMessage(
                                    ColorTranslator.withPrefix("&#f7971e:#ffd200⚠ Could not access your PC — Pokémon reward skipped."),
                                    false
                            );
                            return;
                        }

                        int added = 0;
                        // Each tag is handled on its own: a tag that fails to deserialize is
                        // logged and skipped, and the remaining tags are still granted.
                        for (CompoundTag tag : rewardList) {
                            try {
                                // Deserialize Pokémon
                                Pokemon poke = PokemonFactory.create(tag, player.level().registryAccess());
                                // A tag that yields no Pokémon is skipped without a log entry.
                                if (poke == null) continue;

                                // Ensure the Pokémon has a Poké Ball set
                                ensureValidBall(poke);

                                // Add into PC storage
                                if (pc.add(poke)) added++;
                            } catch (Exception e) {
                                TrainerQuests.getLogger().error("Failed to deserialize Pokémon reward for quest {}", quest.id, e);
                            }
                        }

                        // The message counts only the Pokémon the PC accepted; if none were added,
                        // no message is sent.
                        if (added > 0) {
                            player.displayClientMessage(
                                    ColorTranslator.withPrefix("&#00b09b:#96c93d✓ You received " + added + " Pokémon as a reward! (Sent to your PC!)"),
                                    false
                            );
                        }

                        // Clear escrow after deposit
                        if (quest.escrow != null && quest.escrow.pokemonDeposited != null) {
                            // The deposit list is emptied and the quest saved again, so the same
                            // escrowed Pokémon cannot be granted on a later completion.
                            quest.escrow.pokemonDeposited.clear();
                            try {
                                TrainerQuests.getPlayerRepo().save(quest);
                                TrainerQuests.getPlayerRepo().flush();
                            } catch (Exception e) {
                                TrainerQuests.getLogger().error("Failed to persist quest after awarding Pokémon {}", quest.id, e);
                            }
                        }
                    }, server); // completes on server thread
                }

                // Status handling: a non-repeatable quest ends once its global cap (if any) is used up
                if (!quest.repeatable && (quest.maxClaimants <= 0 || quest.counters.submissions >= quest.maxClaimants)) {
                    // With maxClaimants 3 the quest becomes EXPIRED once the counter reaches 3;
                    // with no positive cap a non-repeatable quest expires after its first
                    // completion, and repeatable quests keep their status.
                    quest.status = Quest.Status.EXPIRED;
                }

                // Persist quest state
                TrainerQuests.getPlayerRepo().save(quest);
                // The quest is saved and flushed before the webhook call, and the asynchronous PC
                // callback saves it again later.
                TrainerQuests.getPlayerRepo().flush();

                // The webhook receives the currency amount and the list of reward tags chosen
                // above, whether or not the PC accepted them.
                if (player instanceof ServerPlayer sp) WebhookEvents.completedPlayerQuest(sp, quest, amount, rewardList);
            } catch (Exception e) {
                TrainerQuests.getLogger().error("Reward execution failed for quest {}", quest.id, e);
            }
        });
    }

    /**
     * Sets the default Poké Ball when the Pokémon has none.
     */
    private static void ensureValidBall(Pokemon poke) {
        // Any throwable from reading or setting the ball is ignored and the Pokémon keeps its
        // current ball.
        try {
            // Acts only when no ball is set, and only when the registry value for the standard
            // ball is present.
            if (poke.getBall() == null) {
                RegistryValue<PokeBall> reg = PokeBallRegistry.POKE_BALL;
                if (reg != null && reg.getValue() != null) {
                    poke.setBall(PokeBallRegistry.POKE_BALL.get());
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Adds a Pokémon that was already removed from the party to the player's PC.
     */
    private boolean movePartyPokemonToPC(PlayerPartyStorage party, Pokemon pokemon) {
        // Uses the PC lookup that returns at once instead of the asynchronous getPC; a null result
        // or a refused add gives false, and the caller then returns the Pokémon to the party slot.
        PCStorage pc = StorageProxy.getPCForPlayerNow(viewer.getUUID());
        return pc != null && pc.add(pokemon);
    }

    /**
     * Placeholder for releasing escrowed Pokémon of this quest; currently does nothing.
     */
    private void releaseAllEscrowForQuest() {
    }

    /**
     * Persists quest data changes.
     */
    private void saveQuestData() {
        // Failures are logged and not rethrown, so a completion still grants its reward when
        // persisting fails.
        try {
            TrainerQuests.getPlayerRepo().save(quest);
            TrainerQuests.getPlayerRepo().flush();
        } catch (Exception e) {
            TrainerQuests.getLogger().error("Failed to save quest data", e);
        }
    }

    /* ====================== GUI Interaction (override) ====================== */

    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Clicks are handled only on the server; the vanilla slot logic is never called, so no
        // item is ever moved by a click.
        if (player.level().isClientSide()) return;

        // A negative id, such as a click outside the window, and any slot without a handler do
        // nothing.
        if (slotId < 0 || !slotActions.containsKey(slotId)) return;

        // Broadcasting after the handler pushes any icon changes it made; an exception is logged
        // with its slot and shown as a generic error.
        try {
            slotActions.get(slotId).run();
            this.broadcastChanges();
        } catch (Exception e) {
            TrainerQuests.getLogger().error("GUI click handler failed for slot " + slotId, e);
            showError("An unexpected error occurred");
        }
    }

    private void handleCloseButton() {
        viewer.closeContainer();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-clicks move nothing.
        return ItemStack.EMPTY; // GUI menu has no inventory slots
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu stays open regardless of the player's distance or state.
        return true;
    }

    /* ====================== Requirements Panel ====================== */

    private void populateRequirementsPanel(List<String> reqs) {
        // Lines fill slots 9..26 in order, and lines beyond the 18th are dropped.
        int s = REQUIREMENTS_START;
        for (String r : reqs) {
            if (s > REQUIREMENTS_END) break;
            setSlot(s++, MenuUtils.icon(Items.PAPER, r, Collections.emptyList()), null);
        }

        // Fill remaining slots with a subtle spacer
        while (s <= REQUIREMENTS_END) {
            // Spacers go only in columns 0..6 of each row: with 10 lines, slots 9..18 hold text,
            // 19..24 get spacers, and 25 and 26 stay empty for the side-border panes.
            if (((s - REQUIREMENTS_START) % GUI_COLS) < 7) {
                setSlot(s, createDecorativeItem(Items.LIGHT_GRAY_STAINED_GLASS_PANE, "§8", Collections.emptyList()), null);
            }
            s++;
        }
    }

    /* ====================== Quest Parsing Helpers ====================== */

    private int getAllowedBundles() {
        // “claimants” acts as global cap of completions
        if (quest == null) return 1;
        // A quest with no positive maxClaimants reports one allowed bundle, which is what the
        // status panel shows as its quota.
        return quest.maxClaimants > 0 ? quest.maxClaimants : 1;
    }

    private int getBundleSize() {
        if (quest == null || quest.constraints == null) return 1;
        // Reads the public count field by reflection; a missing field or a non-number value gives
        // 1.
        return getIntField(quest.constraints, "count", 1);
    }

    private String getQuestName() {
        // A null or blank name is shown as "Unnamed Quest".
        return (quest != null && quest.name != null && !quest.name.isBlank())
                ? quest.name : "Unnamed Quest";
    }

    private String getQuestSpeciesId() {
        return (quest != null && quest.constraints != null)
                ? getStringField(quest.constraints, "species")
                : null;
    }

    /**
     * A missing, blank or "none" form (any letter case) gives the caller's default, which is the
     * species' default form name for the preview.
     */
    private String getQuestForm(String def) {
        if (quest == null || quest.constraints == null) return def;
        String form = getStringField(quest.constraints, "form");
        return (form == null || form.isBlank() || "none".equalsIgnoreCase(form)) ? def : form;
    }

    private String getQuestPalette(String def) {
        if (quest == null || quest.constraints == null) return def;
        // Only null or blank fall back to the default here; "none" is returned as given.
        String pal = getStringField(quest.constraints, "palette");
        return (pal == null || pal.isBlank()) ? def : pal;
    }

    /**
     * Shows the first non-blank line of the reward description and adds "(and more...)" when
     * further lines exist, so "100 coins\n1 egg" becomes "100 coins (and more...)".
     */
    private String getRewardPreview() {
        if (quest == null) return "Unknown reward";
        List<String> rewardLines = parseMultilineText(quest.rewardDescription);
        if (rewardLines.isEmpty()) return "Reward details not specified";
        String first = rewardLines.get(0);
        return first + (rewardLines.size() > 1 ? " §7(and more...)" : "");
    }

    /* ---------- Reflection Helpers (public fields) ---------- */

    private static String getStringField(Object o, String f) {
        // getField finds only public fields, including inherited ones; any failure, such as a
        // missing field, gives null.
        try {
            Field fld = o.getClass().getField(f);
            Object v = fld.get(o);
            return v != null ? v.toString() : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Falls back to def whenever the field is missing, null or not a Number.
     */
    private static int getIntField(Object o, String f, int def) {
        Integer v = getIntFieldOrNull(o, f);
        return v != null ? v : def;
    }

    private static Integer getIntFieldOrNull(Object o, String f) {
        try {
            Field fld = o.getClass().getField(f);
            Object v = fld.get(o);
            // Any Number is narrowed with intValue, so a long or double field is truncated to an
            // int.
            return (v instanceof Number n) ? n.intValue() : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static List<String> getListField(Object o, String f) {
        // Null elements are dropped and the rest converted with toString; a missing or non-list
        // field gives an empty list.
        try {
            Field fld = o.getClass().getField(f);
            Object v = fld.get(o);
            if (v instanceof List<?> list) {
                List<String> out = new ArrayList<>();
                for (Object x : list) if (x != null) out.add(x.toString());
                return out;
            }
        } catch (Exception ignored) {}
        return Collections.emptyList();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Integer> getMapField(Object o, String f) {
        // Keeps the source map's iteration order; a null key becomes the empty string, and entries
        // whose value is not a Number are skipped.
        try {
            Field fld = o.getClass().getField(f);
            Object v = fld.get(o);
            if (v instanceof Map<?, ?> map) {
                Map<String, Integer> out = new LinkedHashMap<>();
                for (Map.Entry<?, ?> e : map.entrySet()) {
                    String k = Objects.toString(e.getKey(), "");
                    if (e.getValue() instanceof Number n) out.put(k, n.intValue());
                }
                return out;
            }
        } catch (Exception ignored) {}
        return Collections.emptyMap();
    }

    /**
     * Limits v to lo..hi, for example clamp(40, 0, 31) is 31; safeInt turns a missing value into
     * 0.
     */
    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }
    private static int safeInt(Integer v) { return v != null ? v : 0; }

    /** Display-only slot: items can't be placed into or picked up from it. */
    private static final class DisplaySlot extends Slot {
        public DisplaySlot(Container c, int i, int x, int y) { super(c, i, x, y); }
        @Override public boolean mayPlace(ItemStack s) { return false; }
        @Override public boolean mayPickup(Player p) { return false; }
    }

    /* ====================== Messaging ====================== */

    private void showError(String msg) {
        // Errors get a cross mark; a null viewer suppresses the message.
        if (viewer != null) {
            viewer.displayClientMessage(
                    ColorTranslator.withPrefix("&#ff4e50:#f9d423✖ " + msg),
                    false
            );
        }
    }

    /**
     * Same delivery as showError with a warning mark instead, also used for progress notes such as
     * "Stored 2/3".
     */
    private void showValidationError(String msg) {
        if (viewer != null) {
            viewer.displayClientMessage(
                    ColorTranslator.withPrefix("&#f7971e:#ffd200⚠ " + msg),
                    false
            );
        }
    }

    private void showSuccessMessage(Pokemon pokemon) {
        // Shows the submitted Pokémon's species name after a check mark.
        if (viewer != null && pokemon != null) {
            viewer.displayClientMessage(
                    ColorTranslator.withPrefix("&#00b09b:#96c93d✓ Submitted " + pokemon.getSpecies().getName()),
                    false
            );
        }
    }

    /**
     * getString flattens the component to plain text before the check-mark prefix is added.
     */
    private void showSuccessMessage(Component message) {
        if (viewer != null && message != null) {
            viewer.displayClientMessage(
                    ColorTranslator.withPrefix("&#00b09b:#96c93d✓ " + message.getString()),
                    false
            );
        }
    }

    /* ====================== Slot Utilities ====================== */

    private static long getLongField(Object obj, String fieldName, long def) {
        // Unlike the other reflection helpers, this uses getDeclaredField with setAccessible, so
        // it reads private fields of the object's own class but not inherited ones; any throwable
        // gives def.
        try {
            Field f = obj.getClass().getDeclaredField(fieldName);
            f.setAccessible(true);
            Object v = f.get(obj);
            return (v instanceof Number n) ? n.longValue() : def;
        } catch (Throwable ignored) {
            return def;
        }
    }

    /**
     * An out-of-range index is ignored; a null handler leaves any handler already stored for that
     * slot in the map, so only clearGUI removes handlers.
     */
    private void setSlot(int slot, ItemStack item, Runnable onClick) {
        if (slot < 0 || slot >= container.getContainerSize()) return;
        container.setItem(slot, item);
        if (onClick != null) slotActions.put(slot, onClick);
    }

    /**
     * An out-of-range index reads as an empty stack, which the border code treats as free.
     */
    private ItemStack getSlotItem(int slot) {
        if (slot < 0 || slot >= container.getContainerSize()) return ItemStack.EMPTY;
        return container.getItem(slot);
    }

    /* ====================== Pixelmon Sprite Methods ====================== */

    private ItemStack createDecorativeItem(Item item, String name, List<String> lore) {
        // Thin wrapper over MenuUtils.icon used for border and spacer panes.
        return MenuUtils.icon(item, name, lore);
    }

    /**
     * Five outcomes: no species gives an "Any Species" paper, an unknown name a red paper with the
     * id, a missing sprite item a plain paper, and otherwise a sprite; any exception gives a
     * barrier icon.
     */
    private ItemStack createQuestTargetPreview() {
        try {
            final String speciesId = getQuestSpeciesId();
            if (speciesId == null || speciesId.isBlank()) {
                return MenuUtils.icon(Items.PAPER, "§7◊ Any Species",
                        Arrays.asList(
                                "§7Species: §fAny",
                                "§7Check details for specific",
                                "§7form/palette requirements"
                        ));
            }

            // The species string from the constraints is looked up by name, and an empty Optional
            // is reported as unknown instead of throwing.
            Optional<Species> opt = PixelmonSpecies.fromName(speciesId).getValue();
            if (opt.isEmpty()) {
                return MenuUtils.icon(Items.PAPER, "§c? Unknown Species",
                        Arrays.asList(
                                "§7Species: §c" + speciesId,
                                "§7This species was not found"
                        ));
            }
            Species species = opt.get();

            // The item id goes through createResourceLocation, which lower-cases it and splits
            // namespace and path.
            Item spriteItem = BuiltInRegistries.ITEM.get(createResourceLocation("pixelmon:pixelmon_sprite"));
            if (spriteItem == null) {
                return MenuUtils.icon(Items.PAPER, "§f" + species.getName(),
                        Arrays.asList("§7Target species preview", "§8(Sprite unavailable)"));
            }

            return buildPixelmonSprite(species, spriteItem);
        } catch (Exception e) {
            return MenuUtils.icon(Items.BARRIER, "§c✖ Preview Error",
                    Arrays.asList("§7Could not generate preview"));
        }
    }

    /**
     * The preview always uses male gender and ordinary growth; only form and palette follow the
     * quest constraints.
     */
    private ItemStack buildPixelmonSprite(Species species, Item spriteItem) {
        final String form = getQuestForm(species.getDefaultForm().getName());
        final String palette = getQuestPalette("none");

        ItemStack sprite = new ItemStack(spriteItem);
        sprite.set(DataComponents.CUSTOM_NAME, Component.literal("§6⚡ §f" + species.getName()));

        // The custom data carries dex number, form, gender, palette and growth on the sprite
        // stack.
        CompoundTag tag = new CompoundTag();
        tag.putShort("ndex", (short) species.getDex());
        tag.putString("form", form);
        tag.putString("gender", Gender.MALE.toString());
        tag.putString("palette", palette);
        tag.putString("growth", PixelmonGrowths.ORDINARY.toString());
        sprite.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));

        sprite.set(DataComponents.LORE, new ItemLore(Arrays.asList(
                Component.literal("§7Form: §f" + formatValue(form)),
                Component.literal("§7Palette: §f" + formatValue(palette)),
                Component.literal(""),
                Component.literal("§8This is your target Pokémon")
        )));

        return sprite;
    }

    /**
     * Any exception while building the sprite falls back to a paper icon with level and nature, so
     * one odd Pokémon still gets a clickable icon.
     */
    private ItemStack createPokemonSprite(Pokemon pokemon) {
        try {
            Item spriteItem = BuiltInRegistries.ITEM.get(createResourceLocation("pixelmon:pixelmon_sprite"));
            if (spriteItem == null) {
                return createFallbackPokemonItem(pokemon);
            }

            return buildPokemonSprite(pokemon, spriteItem);
        } catch (Exception e) {
            return createFallbackPokemonItem(pokemon);
        }
    }

    /**
     * A missing level is shown as 0 and a missing nature as "Unknown".
     */
    private ItemStack createFallbackPokemonItem(Pokemon pokemon) {
        return MenuUtils.icon(Items.PAPER, "§f" + pokemon.getSpecies().getName(),
                Arrays.asList(
                        "§7Level: §f" + safeInt(QuestValidators.readLevel(pokemon)),
                        "§7Nature: §f" + QuestValidators.readNatureId(pokemon, "Unknown")
                ));
    }

    /**
     * Unlike the target preview, form, palette and gender are read from the actual Pokémon, with
     * species default form, "none" and male as defaults.
     */
    private ItemStack buildPokemonSprite(Pokemon pokemon, Item spriteItem) {
        Species species = pokemon.getSpecies();

        final String form = QuestValidators.readFormId(pokemon, species.getDefaultForm().getName());
        final String palette = QuestValidators.readPaletteId(pokemon, "none");
        final String gender = QuestValidators.readGenderName(pokemon, Gender.MALE.toString());

        ItemStack sprite = new ItemStack(spriteItem);
        sprite.set(DataComponents.CUSTOM_NAME, Component.literal("§b⚔ §f" + species.getName()));

        CompoundTag tag = new CompoundTag();
        tag.putShort("ndex", (short) species.getDex());
        tag.putString("form", form);
        tag.putString("gender", gender);
        tag.putString("palette", palette);
        tag.putString("growth", PixelmonGrowths.ORDINARY.toString());
        sprite.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));

        List<Component> lore = new ArrayList<>();
        lore.add(Component.literal("§7Level: §f" + safeInt(QuestValidators.readLevel(pokemon))));
        lore.add(Component.literal("§7Nature: §f" + QuestValidators.readNatureId(pokemon, "Unknown")));
        lore.add(Component.literal("§7Gender: §f" + QuestValidators.readGenderName(pokemon, "Unknown")));

        // The form line appears only when the form is not "base", and the palette line only when
        // the palette is not "none", both in any letter case.
        if (!"base".equalsIgnoreCase(form)) {
            lore.add(Component.literal("§7Form: §f" + form));
        }
        if (!"none".equalsIgnoreCase(palette)) {
            lore.add(Component.literal("§7Palette: §f" + palette));
        }

        lore.add(Component.literal(""));
        lore.add(Component.literal("§eClick to submit this Pokémon"));
        sprite.set(DataComponents.LORE, new ItemLore(lore));
        return sprite;
    }

    /* ====================== Formatting/Misc ====================== */

    private static ResourceLocation createResourceLocation(String s) {
        // The id is lower-cased, and without a colon the namespace is minecraft, so
        // "Pixelmon:Pixelmon_Sprite" becomes pixelmon / pixelmon_sprite.
        String[] parts = s.toLowerCase(Locale.ROOT).split(":", 2);
        String ns = parts.length > 1 ? parts[0] : "minecraft";
        String path = parts.length > 1 ? parts[1] : parts[0];
        return ResourceLocation.fromNamespaceAndPath(ns, path);
    }

    /**
     * Uses the server's default time zone, and any formatting error shows "Invalid date".
     */
    private static String formatTimestamp(long epochMillis) {
        try {
            // Gives a short month name, two-digit day, four-digit year and 24-hour time.
            DateTimeFormatter fmt = DateTimeFormatter.ofPattern("MMM dd, yyyy HH:mm")
                    .withZone(ZoneId.systemDefault());
            return fmt.format(Instant.ofEpochMilli(epochMillis));
        } catch (Exception e) {
            return "Invalid date";
        }
    }

    private static String formatQuestType(Quest.Type type) {
        // Any non-null type is shown as "Pokémon Submission".
        return type != null ? "Pokémon Submission" : "Unknown";
    }

    /**
     * POSTED and EXPIRED get coloured labels; any other status shows its enum name in grey.
     */
    private static String formatQuestStatus(Quest.Status status) {
        if (status == null) return "§7Unknown";
        return switch (status) {
            case POSTED -> "§a✓ Active";
            case EXPIRED -> "§c✖ Expired";
            default -> "§7" + status.toString();
        };
    }

    private static String formatValue(String v) { return formatValue(v, "Any"); }

    /**
     * Null or blank gives the fallback; "base" and "none" are recased to "Base" and "None", and
     * every other value is returned unchanged.
     */
    private static String formatValue(String v, String fb) {
        if (v == null || v.isBlank()) return fb;
        if ("base".equalsIgnoreCase(v) || "none".equalsIgnoreCase(v)) {
            return v.substring(0, 1).toUpperCase() + v.substring(1).toLowerCase();
        }
        return v;
    }

    /**
     * Missing bounds take the defaults: (null, 50, 1, 100) gives "1–50", (20, 20) gives "20", and
     * bounds equal to the full default range give "Any".
     */
    private static String formatRange(Integer min, Integer max, int dmin, int dmax) {
        if (min == null && max == null) return "Any";
        int a = min != null ? min : dmin;
        int b = max != null ? max : dmax;
        if (a == dmin && b == dmax) return "Any";
        if (a == b) return String.valueOf(a);
        return a + "–" + b;
    }

    /**
     * Stats missing from the map show dmin, and each value is clamped, so IV minima {hp: 40, atk:
     * 20} give "HP:31 Atk:20 Def:0 SpA:0 SpD:0 Spe:0".
     */
    private static String formatStatLine(Map<String, Integer> stats, int dmin, int dmax) {
        int hp = clamp(stats.getOrDefault("hp", dmin), dmin, dmax);
        int atk = clamp(stats.getOrDefault("atk", dmin), dmin, dmax);
        int def = clamp(stats.getOrDefault("def", dmin), dmin, dmax);
        int spa = clamp(stats.getOrDefault("spa", dmin), dmin, dmax);
        int spd = clamp(stats.getOrDefault("spd", dmin), dmin, dmax);
        int spe = clamp(stats.getOrDefault("spe", dmin), dmin, dmax);
        return String.format("HP:%d Atk:%d Def:%d SpA:%d SpD:%d Spe:%d", hp, atk, def, spa, spd, spe);
    }

    /**
     * Null or blank text gives an empty list, and so do inputs made only of blank lines.
     */
    private static List<String> parseMultilineText(String t) {
        if (t == null || t.isBlank()) return Collections.emptyList();
        // Supports both "\n" and literal "\\n" in strings
        String[] lines = t.contains("\\n") ? t.split("\\\\n") : t.split("\n");
        // If the text contains a literal backslash-n, only that sequence splits it and real
        // newlines stay inside the pieces; each piece is trimmed and empty ones are dropped.
        List<String> out = new ArrayList<>();
        for (String l : lines) {
            String s = l.trim();
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    /**
     * Builds the requirement lines in a fixed order: identity, bundle figures, level, natures,
     * genders, IV and EV minima, then description and rewards; populateRequirementsPanel shows at
     * most the first 18.
     */
    private List<String> generateRequirementLines() {
        List<String> lines = new ArrayList<>();
        // Without constraints only a single "Any Pokémon accepted" line is shown, and the
        // description and reward text are left out too.
        if (quest == null || quest.constraints == null) {
            lines.add("§7Species: §fAny Pokémon accepted");
            return lines;
        }
        ConstraintSet c = quest.constraints;

        // Core identity
        String species = getStringField(c, "species");
        // A missing species is shown as "Any", while form and palette fall back to "Base" and
        // "Normal".
        lines.add("§b◆ Species: §f" + formatValue(species == null ? "Any" : species));
        String form = getStringField(c, "form");
        lines.add("§b◆ Form: §f" + formatValue(form, "Base"));
        String palette = getStringField(c, "palette");
        lines.add("§b◆ Palette: §f" + formatValue(palette, "Normal"));

        // Bundle semantics clarifying cooperative progression:
        int bundle = getBundleSize();
        // These two lines use the same values as submission and the status panel, the constraint
        // count and the positive cap or 1.
        lines.add("§b◆ Pokémon per submission: §f" + bundle);
        int allowed = getAllowedBundles();
        lines.add("§b◆ Allowed submissions (global): §f" + allowed);

        // Ranges & others
        Integer lMin = getIntFieldOrNull(c, "levelMin");
        Integer lMax = getIntFieldOrNull(c, "levelMax");
        // Level bounds are shown over 1..100, so levelMin 30 alone gives "30–100".
        lines.add("§b◆ Level: §f" + ((lMin == null && lMax == null) ? "Any" : formatRange(lMin, lMax, 1, 100)));

        // A non-empty any-of list takes precedence over the single nature field; the same rule
        // applies to genders below.
        List<String> natures = getListField(c, "naturesAnyOf");
        if (natures.isEmpty()) {
            String nature = getStringField(c, "nature");
            lines.add("§b◆ Nature: §f" + formatValue(nature, "Any"));
        } else {
            lines.add("§b◆ Nature(s): §f" + String.join("§7, §f", natures));
        }

        List<String> genders = getListField(c, "gendersAnyOf");
        if (genders.isEmpty()) {
            String gender = getStringField(c, "gender");
            lines.add("§b◆ Gender: §f" + formatValue(gender, "Any"));
        } else {
            lines.add("§b◆ Gender(s): §f" + String.join("§7, §f", genders));
        }

        // The IV and EV lines appear only when their maps hold at least one numeric entry, with
        // IVs clamped to 0..31 and EVs to 0..252.
        Map<String, Integer> ivMin = getMapField(c, "ivMin");
        Map<String, Integer> evMin = getMapField(c, "evMin");
        if (!ivMin.isEmpty()) lines.add("§b◆ Min IVs: §f" + formatStatLine(ivMin, 0, 31));
        if (!evMin.isEmpty()) lines.add("§b◆ Min EVs: §f" + formatStatLine(evMin, 0, 252));

        // Description & rewards
        List<String> desc = parseMultilineText(quest.description);
        // The description block sits under a 25-character divider, so on a long quest these lines
        // are the first to be cut off at the panel's 18-slot limit.
        if (!desc.isEmpty()) {
            lines.add("§7" + "─".repeat(25));
            lines.add("§6Quest Details:");
            desc.forEach(d -> lines.add("§7" + d));
        }

        // The full reward description is listed here, while the info book in slot 4 shows only its
        // first line.
        List<String> reward = parseMultilineText(quest.rewardDescription);
        if (!reward.isEmpty()) {
            lines.add("§7" + "─".repeat(25));
            lines.add("§6Rewards:");
            reward.forEach(d -> lines.add("§7" + d));
        }

        return lines;
    }
}
