/*
 * Shows a six-row chest menu in which a player hands party Pokémon in to a posted Pokémon quest
 * and, on completion, receives the quest's rewards. The constructor loads the quest, readies the
 * progress stores and paints fixed sections into a display-only container, storing a click
 * callback per slot in slotActions; clicked runs those callbacks and refuses every other item
 * interaction. The party loads asynchronously and is drawn on the server thread. A submission
 * passes quest, cap, repeat, rank and Pokémon checks and leaves the party, then either completes
 * at once or waits in the PC under escrow until a full bundle is collected, which is consumed and
 * rewarded through giveQuestReward. Constraint fields are read by name through reflection, so
 * absent fields fall back to defaults.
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
import me.spin.trainerquests.model.RewardBundle;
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

import net.minecraft.commands.CommandSourceStack;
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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Menu state is the container plus slotActions; buildGUI empties both before repainting, so after
 * a full build every icon and its click handler come from the same pass. Later partial repaints
 * (party row, status panel) overwrite single slots in place.
 */
public class PartySubmitMenu extends AbstractContainerMenu {

    // GUI Configuration
    private static final int GUI_ROWS = 6;
    private static final int GUI_COLS = 9;
    /**
     * 6 × 9 = 54 slots, matching the GENERIC_9x6 menu type, and a slot index is row * 9 + column,
     * so slot 27 is row 3, column 0.
     */
    private static final int TOTAL_SLOTS = GUI_ROWS * GUI_COLS;

    // Section layout
    private static final int QUEST_PREVIEW_SLOT = 0;      // Row 0 start
    /**
     * Row 0 holds the preview at 0, its separator pane at 1, the info book at 4 and the
     * requirements header at 8; the gaps 2, 3, 5, 6 and 7 are filled later by the top border.
     */
    private static final int QUEST_INFO_SLOT = 4;         // Center of row 0
    private static final int REQUIREMENTS_HEADER_SLOT = 8; // End of row 0
    /**
     * Slots 9 to 26 span rows 1 and 2, giving the requirements panel room for at most 18 lines.
     */
    private static final int REQUIREMENTS_START = 9;      // Top-left of requirements panel
    private static final int REQUIREMENTS_END = 26;       // Bottom-right of requirements panel
    private static final int PARTY_HEADER_SLOT = 27;      // Start of row 3
    /**
     * 30 = 3 * 9 + 3, so the six party icons occupy columns 3 to 8 of row 3, one per party slot 0
     * to 5; slots 28 and 29 stay empty.
     */
    private static final int PARTY_SLOTS_START = 30;      // Party display area
    private static final int PARTY_SLOTS_END = 35;        // End of party row
    /**
     * 45, 49 and 53 are columns 0, 4 and 8 of row 5; row 4 (slots 36 to 44) is never filled.
     */
    private static final int SUBMIT_INFO_SLOT = 45;       // Start of bottom row
    private static final int CLOSE_BUTTON_SLOT = 49;      // Center of bottom row
    private static final int HELP_BUTTON_SLOT = 53;       // End of bottom row

    /**
     * Holds only display icons; DisplaySlot refuses placing and taking, so items here never reach
     * the player.
     */
    private final SimpleContainer container = new SimpleContainer(TOTAL_SLOTS);
    /**
     * Keyed by container slot index, which equals the menu slot id because only the 54 container
     * slots are added; a slot without an entry does nothing when clicked.
     */
    private final Map<Integer, Runnable> slotActions = new HashMap<>();
    /**
     * The constructor casts the inventory's owner, so it requires a ServerPlayer and any other
     * Player fails at the cast with a ClassCastException.
     */
    private final ServerPlayer viewer;
    private final UUID questId;
    /**
     * Null when the admin repository has no quest for questId; isQuestValid then fails and no
     * sections are built.
     */
    @Nullable private Quest quest;

    /**
     * Slots are added before the server-side build because buildGUI ends with broadcastChanges,
     * which can only sync slots that already exist.
     */
    public PartySubmitMenu(int containerId, @NotNull Inventory playerInventory, @NotNull UUID questId) {
        super(MenuType.GENERIC_9x6, containerId);
        this.viewer = (ServerPlayer) playerInventory.player;
        this.questId = questId;

        initializeSlots();
        initializeServerSide();
    }

    private void initializeSlots() {
        // Create 6 rows of 9 slots each
        int slotIndex = 0;
        for (int row = 0; row < GUI_ROWS; row++) {
            for (int col = 0; col < GUI_COLS; col++) {
                // Slot positions use the standard chest layout, 18 pixels per cell starting at (8,
                // 18), and slotIndex runs 0 to 53 so each menu slot wraps the container slot of
                // the same index.
                addSlot(new DisplaySlot(container, slotIndex++, 8 + col * 18, 18 + row * 18));
            }
        }
    }

    private void initializeServerSide() {
        // The quest is read once here; later code works on this object and writes it back through
        // saveQuestData.
        this.quest = TrainerQuests.getAdminRepo().get(questId).orElse(null);

        // An invalid quest returns before the stores are initialised or anything is drawn, so the
        // container stays empty.
        if (!isQuestValid()) {
            handleInvalidQuest();
            return;
        }

        // Ensure stores are ready
        if (viewer.getServer() != null) {
            // The stores are initialised before buildGUI because buildControlsSection reads the
            // submission and escrow counts while painting the status panel.
            PlayerSubmissionStore.get().init(viewer.getServer());
            EscrowStore.init(viewer.getServer());
            NotificationStore.get().init(viewer.getServer()); // ensure notifications loaded
            PlayerQuestProgressStore.initIfNeeded(viewer.getServer());
        }

        buildGUI();
    }

    /**
     * Only a quest that exists, is of type POKEMON and has status POSTED can be shown; open also
     * uses this to decide whether a menu is returned.
     */
    private boolean isQuestValid() {
        return quest != null &&
                quest.type == Quest.Type.POKEMON &&
                quest.status == Quest.Status.POSTED;
    }

    /**
     * Sends the reason to the player's chat and closes whatever container they have open.
     */
    private void handleInvalidQuest() {
        viewer.displayClientMessage(ColorTranslator.withPrefix("&#730303:#FF0000✖ Quest is no longer available or has expired"), false);

        viewer.closeContainer();
    }

    /**
     * The menu provider builds the server menu; the trailing writer puts the quest UUID into the
     * extra data sent with the open-menu packet.
     */
    public static void open(ServerPlayer player, UUID questId) {
        player.openMenu(new MenuProvider() {
            @Override
            public Component getDisplayName() {
                return Component.literal("§6⚔ TrainerQuests §7— §bSubmit Pokémon");
            }

            @Override
            public AbstractContainerMenu createMenu(int id, Inventory inv, Player p) {
                // For an invalid quest no menu opens; the constructor has told the player why.
                PartySubmitMenu menu = new PartySubmitMenu(id, inv, questId);
                return menu.isQuestValid() ? menu : null;
            }
        }, buf -> buf.writeUUID(questId));
    }

    /* ========================= GUI Building ========================= */

    private void buildGUI() {
        // clearGUI must come first so handlers from a previous build vanish, and
        // addDecorativeElements must come last because it only fills slots still empty after every
        // section has been drawn.
        clearGUI();
        buildQuestPreviewSection();
        buildQuestInfoSection();
        buildRequirementsSection();
        buildPartySelectionSection();
        buildControlsSection();
        addDecorativeElements();
        // The party section has only started an asynchronous load at this point, so its icons
        // reach the client in a later broadcast.
        broadcastChanges();
    }

    private void clearGUI() {
        slotActions.clear();
        this.container.clearContent();
    }

    private void buildQuestPreviewSection() {
        // Quest target preview
        setSlot(QUEST_PREVIEW_SLOT, createQuestTargetPreview(), null);

        // Visual separator
        setSlot(QUEST_PREVIEW_SLOT + 1, createDecorativeItem(Items.YELLOW_STAINED_GLASS_PANE, "§e▊ Target Preview", Collections.emptyList()), null);
    }

    private void buildQuestInfoSection() {
        List<String> info = Arrays.asList(
                "§7Quest Type: §f" + formatQuestType(quest.type),
                "§7Status: " + formatQuestStatus(quest.status),
                "§7Expires: §f" + formatTimestamp(quest.expiresAtEpochMs),
                "",
                "§7Reward Preview:",
                "§f" + getRewardPreview()
        );

        // The lore list contains an empty string, which shows as a blank line between the status
        // lines and the reward preview.
        setSlot(QUEST_INFO_SLOT, MenuUtils.icon(Items.ENCHANTED_BOOK, "§6✦ " + getQuestName(), info), null);
    }

    private void buildRequirementsSection() {
        setSlot(REQUIREMENTS_HEADER_SLOT, MenuUtils.icon(Items.WRITABLE_BOOK, "§b⚡ Submission Requirements",
                Arrays.asList("§7Detailed specifications below", "§8Click party Pokémon to submit")), null);

        // The lines are built from quest constraints and text first, then laid out slot by slot
        // from slot 9.
        populateRequirementsPanel(generateRequirementLines());
    }

    private void buildPartySelectionSection() {
        setSlot(PARTY_HEADER_SLOT, MenuUtils.icon(Items.NAME_TAG, "§a⚔ Your Party",
                Arrays.asList("§7Select a Pokémon to submit", "§8Green border = matches requirements")), null);

        loadAndDisplayParty();
    }

    /**
     * Called again after escrow changes to refresh only the status panel; setSlot overwrites slots
     * 45, 49 and 53 in place and re-registers the close action.
     */
    private void buildControlsSection() {
        int quota = getAllowedBundles(); // total completions allowed
        // Example: maxClaimants 3 and submissions 1 show "Quest progress: 1/3" and "Remaining
        // bundles: 2"; a null counters object reads as 0 completions.
        int completedBundles = (quest.counters != null) ? quest.counters.submissions : 0;

        int myCompleted = PlayerSubmissionStore.get().getPlayerCount(questId, viewer.getUUID());
        int bundleSize = getBundleSize();
        int escrowCount = EscrowStore.getCount(questId, viewer.getUUID()); // current partial bundle

        List<String> lines = new ArrayList<>();
        lines.add("§7Your completed: §f" + myCompleted);
        lines.add("§7Your current bundle: §f" + escrowCount + "§7/§f" + bundleSize);
        lines.add("§7Quest progress: §f" + completedBundles + "§7/§f" + quota);

        // With maxClaimants 0 the quota shows as 1, so one completion already displays the quota
        // as reached even though attemptSubmission only caps when maxClaimants is positive.
        if (completedBundles >= quota) {
            lines.add("§a✓ Quota reached!");
        } else {
            lines.add("§7Remaining bundles: §f" + (quota - completedBundles));
        }

        setSlot(SUBMIT_INFO_SLOT, MenuUtils.icon(Items.COMPASS, "§e⚡ Submission Status", lines), null);

        setSlot(CLOSE_BUTTON_SLOT, MenuUtils.icon(
                Items.BARRIER,
                "§c✖ Close",
                List.of("§7Return to previous screen")
        ), this::handleCloseButton);

        // Help button
        setSlot(HELP_BUTTON_SLOT, MenuUtils.icon(
                Items.BOOK,
                "§9? Help",
                Arrays.asList(
                        "§7How to submit:",
                        "§81. Check requirements on the right",
                        "§82. Select matching party Pokémon",
                        "§83. Submit until your bundle is complete",
                        "",
                        "§7If someone else finishes first, your in-progress Pokémon are returned to your PC"
                )
        ), null);
    }

    /**
     * Each loop checks the slot first, so a pane never replaces content placed by an earlier
     * section.
     */
    private void addDecorativeElements() {
        // Add decorative borders around sections
        // Top border
        for (int slot : Arrays.asList(2, 3, 5, 6, 7)) {
            if (getSlotItem(slot).isEmpty()) {
                setSlot(slot, createDecorativeItem(Items.LIGHT_BLUE_STAINED_GLASS_PANE, "§b▊", Collections.emptyList()), null);
            }
        }

        // Middle separator
        for (int slot : Arrays.asList(18, 19, 25, 26)) {
            // Slots 18 and 19 always hold a paper line or a pane from populateRequirementsPanel,
            // so in practice only 25 and 26 receive these gray panes.
            if (getSlotItem(slot).isEmpty()) {
                setSlot(slot, createDecorativeItem(Items.GRAY_STAINED_GLASS_PANE, "§8▊", Collections.emptyList()), null);
            }
        }

        // Bottom border
        for (int slot : Arrays.asList(46, 47, 48, 50, 51, 52)) {
            if (getSlotItem(slot).isEmpty()) {
                setSlot(slot, createDecorativeItem(Items.BLACK_STAINED_GLASS_PANE, "§0▊", Collections.emptyList()), null);
            }
        }
    }

    /* ========================= Party Loading & Display ========================= */

    private void loadAndDisplayParty() {
        // The party may not be loaded yet, so the lookup returns a future instead of the party
        // itself.
        CompletableFuture<PlayerPartyStorage> fut = StorageProxy.getParty(viewer);
        // Passing the server as executor runs this callback on the server thread, including the
        // error path that edits the container.
        fut.whenCompleteAsync((party, t) -> {
            if (t != null || party == null) {
                handlePartyLoadError(t);
                return;
            }
            // Queues the drawing as a separate server task rather than running it inside the
            // future's callback.
            viewer.getServer().execute(() -> {
                displayPartySlots(party);
                broadcastChanges();
            });
        }, viewer.getServer());
    }

    /**
     * t is null when the future completed normally but with a null party, which logs the message
     * text "Unknown".
     */
    private void handlePartyLoadError(Throwable t) {
        TrainerQuests.getLogger().error("Failed to load party for {}: {}",
                viewer.getGameProfile().getName(), t != null ? t.getMessage() : "Unknown");

        // Slot 32 is the middle of the party row; the icon is wired to close the menu when
        // clicked.
        setSlot(32, MenuUtils.icon(Items.BARRIER, "§c✖ Party Load Failed",
                Arrays.asList("§7Could not access your party", "§7Please try again later")),
                this::handleCloseButton);
    }

    /**
     * Party slot i is drawn at GUI slot 30 + i, so party slot 2 appears at 32; called again after
     * a removal to redraw the whole row.
     */
    private void displayPartySlots(PlayerPartyStorage party) {
        for (int i = 0; i < 6; i++) {
            final Pokemon p = getPartyPokemon(party, i);

            if (p == null) {
                displayEmptyPartySlot(PARTY_SLOTS_START + i);
            } else {
                // The party index is passed along, but the click handler works from the Pokémon
                // object itself.
                displayPartyPokemon(PARTY_SLOTS_START + i, p, i);
            }
        }
    }

    /**
     * Any exception from the party lookup is treated as an empty slot, so one bad entry does not
     * stop the row from drawing.
     */
    private Pokemon getPartyPokemon(PlayerPartyStorage party, int slot) {
        try {
            return party.get(slot);
        } catch (Exception e) {
            return null;
        }
    }

    private void displayEmptyPartySlot(int guiSlot) {
        setSlot(guiSlot, MenuUtils.icon(Items.LIGHT_GRAY_DYE, "§8◯ Empty Slot",
                Arrays.asList("§7No Pokémon in this slot")), null);
    }

    private void displayPartyPokemon(int guiSlot, Pokemon pokemon, int partySlot) {
        ItemStack it = createPokemonSprite(pokemon);

        // Check if Pokémon matches quest requirements
        boolean matches = validatePokemonMatch(pokemon);
        // Matching only changes the lore; a non-matching Pokémon is still clickable and
        // attemptSubmission reports why it fails.
        if (matches) {
            addMatchingBorder(it);
        }

        // The handler captures this Pokémon object; attemptSubmission later finds it again in a
        // fresh party by UUID before removing anything.
        setSlot(guiSlot, it, () -> attemptSubmission(pokemon));
    }

    /**
     * Only the ok flag is used here; the reason text is shown only when a submission is attempted.
     */
    private boolean validatePokemonMatch(Pokemon pokemon) {
        if (this.quest == null) return false;
        return QuestValidators.matchesPokemon(this.quest, pokemon).ok;
    }

    /**
     * Appends a blank line and two marker lines after any existing lore; the stack is changed in
     * place, so the caller's icon shows them.
     */
    private void addMatchingBorder(ItemStack stack) {
        List<Component> lore = new ArrayList<>();
        if (stack.has(DataComponents.LORE))
            lore.addAll(stack.get(DataComponents.LORE).lines());

        lore.add(Component.literal(""));
        lore.add(Component.literal("§a✓ Matches requirements!"));
        lore.add(Component.literal("§eClick to submit"));
        stack.set(DataComponents.LORE, new ItemLore(lore));
    }

    /* ========================= Submission Logic (bundle-aware) ========================= */

    private void attemptSubmission(Pokemon pokemon) {
        // Pre-checks
        if (this.quest == null) { showError("Quest data unavailable"); return; }

        // An expiry of 0 or less is treated as no expiry; otherwise a submission at or after that
        // instant is refused.
        if (this.quest.expiresAtEpochMs > 0 && System.currentTimeMillis() >= this.quest.expiresAtEpochMs) { showError("This quest has expired and can no longer be completed."); return; }

        // Global cap on total completions
        if (this.quest.maxClaimants > 0 && this.quest.counters.submissions >= this.quest.maxClaimants) {
            // A maxClaimants of 0 or less means no global cap here. Example: maxClaimants 2 with
            // submissions 2 is refused before anything else is checked.
            showError("Quest submission cap reached. No more players can complete it.");
            return;
        }

        // Repeatable + personal cap
        boolean repeatable = this.quest.repeatable;
        // Completions are counted per player and quest; a repeatable quest has no personal limit
        // in this method.
        int myCompletions = PlayerSubmissionStore.get().getPlayerCount(questId, viewer.getUUID());
        // One earlier completion is enough to block a non-repeatable quest.
        if (!repeatable && myCompletions > 0) { showError("You’ve already completed this quest. It is not repeatable."); return; }

        // Rank gate (if configured)
        if (this.quest.minRankId > 0 && !PlayerRankStore.meetsRequirement(viewer.getUUID(), this.quest.minRankId)) {
            // The rank is looked up only to name it in the message; an unknown id prints
            // "Unknown".
            Rank requiredRank = RankManager.getById(this.quest.minRankId);

            showError("You need rank " + (requiredRank != null ? requiredRank.name : "Unknown") +
                    " &#ff4e50:#f9d423 or higher to submit.");
            return;
        }

        // Record the attempt
        PlayerQuestProgressStore.recordAttempt(viewer.getUUID(), this.quest);

        // Battle quest: DEFEAT_POKEMON completes from recorded battle progress
        if (this.quest.type == Quest.Type.BATTLE && this.quest.battle != null &&
                this.quest.battle.kind == BattleRequirement.Kind.DEFEAT_POKEMON) {

            // Progress guard: must have defeated enough
            int progress = PlayerQuestProgressStore.getBattleProgress(viewer.getUUID(), this.quest.id);
            // The attempt was already recorded above, so a player short of the count still logs an
            // attempt. Example: count 10 with progress 7 shows "7/10" and nothing is awarded.
            if (progress < this.quest.battle.count) {
                showValidationError("You’ve only defeated " + progress + "/" + this.quest.battle.count + " required Pokémon.");
                return;
            }

            // No party change needed: consume progress and award reward
            this.quest.counters.submissions++;
            // The order mirrors the Pokémon paths below: bump the quest counter, bump and save the
            // player's count, save the quest, pay the reward, record completion. Clearing battle
            // progress afterwards makes a repeat start from zero.
            PlayerSubmissionStore.get().increment(this.quest.id, viewer.getUUID());
            PlayerSubmissionStore.get().save();
            saveQuestData();
            giveQuestReward(viewer, this.quest);
            PlayerQuestProgressStore.recordCompletion(viewer.getUUID(), this.quest);
            PlayerQuestProgressStore.clearBattleProgress(viewer.getUUID(), this.quest.id);

            showSuccessMessage(Component.literal("Quest completed!"));
            viewer.closeContainer();
            return;
        }

        // default Pokémon submission logic (escrow bundle)
        QuestValidators.Result validation = QuestValidators.matchesPokemon(this.quest, pokemon);
        // Validation gives the reason text shown to the player, so no extra message is composed
        // here.
        if (!validation.ok) { showValidationError(validation.reason); return; }

        // Both a missing original trainer and one that differs from the viewer are refused.
        if (this.quest.constraints != null && this.quest.constraints.requireOriginalTrainer) {
            UUID otUuid = pokemon.getOriginalTrainerUUID();
            if (otUuid == null || !otUuid.equals(viewer.getUUID())) { showValidationError("This quest requires the Pokémon’s Original Trainer to be you."); return; }
        }

        // A null or blank pokeBall constraint skips this check entirely.
        if (this.quest.constraints != null && this.quest.constraints.pokeBall != null && !this.quest.constraints.pokeBall.isBlank()) {
            try {
                // Both names are lowercased with the ROOT locale, so "UltraBall" and "ultraball"
                // compare equal.
                String requiredBall = this.quest.constraints.pokeBall.toLowerCase(Locale.ROOT);
                String pokemonBall = pokemon.getBall().getName().toLowerCase(Locale.ROOT);

                if (!pokemonBall.equals(requiredBall)) {
                    showValidationError("This quest requires the Pokémon to be in a " + this.quest.constraints.pokeBall + ".");
                    return;
                }
            } catch (Throwable t) {
                // Any failure while reading the ball, including a missing ball, is reported as an
                // unverifiable requirement rather than letting the error escape.
                showValidationError("Could not verify Poké Ball requirement.");
                return;
            }
        }

        // Early global cap check before taking anything:
        if (this.quest.maxClaimants > 0 && this.quest.counters.submissions >= this.quest.maxClaimants) { showError("Quest submission cap reached"); return; }

        // Proceed: load party, validate, and escrow the Pokémon
        CompletableFuture<PlayerPartyStorage> fut = StorageProxy.getParty(viewer);
        // thenAccept runs on whichever thread completes the future, so all party and store changes
        // below are moved onto the server thread with execute.
        fut.thenAccept(party -> {
            if (party == null) { showError("Party unavailable"); return; }
            // With no server the submission stops silently, having taken nothing from the party.
            MinecraftServer server = viewer.getServer();
            if (server == null) { return; }

            server.execute(() -> {
                // ensure the party is at least 2 full mons
                try { party.retrieveAll("TrainerQuests"); } catch (Throwable ignored) {}
                // retrieveAll runs before counting and any error from it is ignored, so the count
                // still happens. Example: a party holding a single Pokémon gives alive 1 and is
                // refused.
                long alive = Arrays.stream(party.getAll()).filter(Objects::nonNull).count();
                if (alive <= 1) { showError("You cannot submit your only Pokémon"); return; }

                // Find a fresh handle of THIS slot before we remove it
                int slot = -1;
                // The party was re-fetched, so the clicked Pokémon may have moved or left since
                // the menu was drawn; matching by UUID confirms it is still in the party and gives
                // its current slot.
                for (int i = 0; i < 6; i++) {
                    Pokemon p = party.get(i);
                    if (p != null && p.getUUID().equals(pokemon.getUUID())) { slot = i; break; }
                }
                if (slot == -1) { showError("Pokémon not found"); return; }

                // Re-validate at submit time
                QuestValidators.Result recheck = QuestValidators.matchesPokemon(this.quest, pokemon);
                // Validation is repeated immediately before removal because the Pokémon may have
                // changed since the first check.
                if (!recheck.ok) { showValidationError("No longer matches (" + recheck.reason + ")"); return; }

                // Remove from party
                StoragePosition monPos = pokemon.getPosition();
                // The Pokémon's own position is preferred; otherwise the slot found above is used
                // with store index 0.
                if (monPos != null) {
                    party.set(monPos, null);
                } else {
                    party.set(new StoragePosition(0, slot), null);
                }

                // Refreshes the party cache, marks the storage as changed and pushes it to the
                // client, so the removal shows before any later step.
                party.updatePartyCache();
                party.setHasChanged(true);
                party.sendClientUpdatePacket();

                // Redraws the party row from the updated party so the removed Pokémon no longer
                // appears.
                displayPartySlots(party);
                broadcastChanges();

                // Bundle logic
                int bundleSize = getBundleSize(); // e.g., 5
                // A count of 1, 0 or missing completes on this single Pokémon; it has already left
                // the party and is not stored anywhere else.
                if (bundleSize <= 1) {
                    // Immediate single-Pokémon completion
                    this.quest.counters.submissions++;
                    PlayerSubmissionStore.get().increment(this.quest.id, viewer.getUUID());
                    PlayerSubmissionStore.get().save();
                    saveQuestData();
                    giveQuestReward(viewer, this.quest);
                    PlayerQuestProgressStore.recordCompletion(viewer.getUUID(), this.quest);
                    showSuccessMessage(pokemon);
                    viewer.closeContainer();
                    return;
                }

                // Put into PC escrow and record
                boolean stored = movePartyPokemonToPC(party, pokemon);
                // A full or missing PC puts the Pokémon back into the party slot it was taken from.
                if (!stored) { party.set(slot, pokemon); displayPartySlots(party); showError("Could not escrow Pokémon into PC"); return; }

                // Escrow is recorded only after the PC accepted the Pokémon, so every escrowed
                // UUID refers to a Pokémon placed in the PC.
                EscrowStore.add(questId, viewer.getUUID(), pokemon.getUUID());
                int escrowCount = EscrowStore.getCount(questId, viewer.getUUID());

                // Completion fires only when the count equals the bundle size. Example with a
                // bundle of 5: submissions one to four end in the "Stored n/5" branch and the
                // fifth reaches this check.
                if (escrowCount == bundleSize) {
                    // If someone else finished first, don’t award.
                    if (this.quest.maxClaimants > 0 && this.quest.counters.submissions >= this.quest.maxClaimants) {
                        // clear our escrow for this quest and notify
                        EscrowStore.clearPlayerForQuest(questId, viewer.getUUID());
                        // The escrow list is cleared without touching the PC, so the Pokémon stay
                        // in the player's boxes; the notification records the bundle size as the
                        // count.
                        NotificationStore.get().add(viewer.getUUID(), new NotificationStore.Entry(questId, getQuestName(), bundleSize));
                        NotificationStore.get().save();

                        // The menu stays open; the status panel is repainted so the bundle count
                        // drops back.
                        showError("Too late! Quest finished by others; your Pokémon were returned to your PC.");
                        buildControlsSection();
                        broadcastChanges();
                        return;
                    }

                    // We are first: consume exactly N from escrow and award.
                    int removed = consumeEscrowFromPC(questId, viewer.getUUID(), bundleSize);
                    // consumeEscrowFromPC has already popped the escrow entries, so on a shortfall
                    // the escrow is emptied while the PC is left untouched.
                    if (removed != bundleSize) {
                        // Shouldn’t happen, but stay consistent
                        showError("Submission error: some escrowed Pokémon were missing.");
                        buildControlsSection();
                        broadcastChanges();
                        return;
                    }

                    // Success!
                    this.quest.counters.submissions++;
                    PlayerSubmissionStore.get().increment(this.quest.id, viewer.getUUID());
                    PlayerSubmissionStore.get().save();
                    saveQuestData();
                    giveQuestReward(viewer, this.quest);
                    PlayerQuestProgressStore.recordCompletion(viewer.getUUID(), this.quest);

                    // The message names only the Pokémon that completed the bundle, not the
                    // earlier escrowed ones.
                    showSuccessMessage(pokemon);
                    viewer.closeContainer();
                } else {
                    // Progress is reported with the warning style and the menu stays open for
                    // further submissions.
                    showValidationError("Stored " + escrowCount + "/" + bundleSize + " Pokémon. Submit more to complete this quest.");
                    buildControlsSection();
                    broadcastChanges();
                }
            });
        });
    }

    /* ========================= Rewards ========================= */

    public static void giveQuestReward(Player player, Quest quest) {
        // Static so other code can pay a quest's rewards; with no server or no quest nothing
        // happens.
        MinecraftServer server = player.getServer();
        if (server == null || quest == null) return;

        // All rewards are paid in one task queued on the server thread, so the caller returns
        // before anything is given.
        server.execute(() -> {
            // The outer guard logs any exception that escapes the narrower guards below; such an
            // exception, for example from a command, skips every later step including the webhook.
            try {
                // XP
                try {
                    // rewardXp is read by reflection from a field declared on the quest's class; a
                    // missing or non-numeric field gives 0 and no XP, and the long is truncated to
                    // int.
                    int xpReward = (int) getLongField(quest, "rewardXp", 0L);

                    if (xpReward > 0) {
                        boolean dailyEnabled = TrainerQuests.getConfig().dailyReward;
                        long now = System.currentTimeMillis();

                        // The bonus applies only when the config enables it and the store reports
                        // the player eligible at this moment.
                        if (dailyEnabled && PlayerQuestProgressStore.isEligibleForDaily(player.getUUID(), now)) {
                            double pct = TrainerQuests.getConfig().dailyRewardPercentage; // e.g., 25.0
                            // Example: 90 XP with a percentage of 25.0 gives ceil(22.5) = 23
                            // bonus, so 113 XP in total.
                            int bonus = (int) Math.ceil(xpReward * (pct / 100.0));
                            xpReward += bonus;
                            // The completion time is stored only when a bonus is paid, so
                            // eligibility is measured from the last bonus-earning completion.
                            PlayerQuestProgressStore.recordCompletionTime(player.getUUID(), now);
                            player.displayClientMessage(ColorTranslator.withPrefix("&#FFD700:#FF8C00★ Daily Bonus! Extra " + bonus + " XP!"), false);

                        }

                        // The rank store receives the total after the bonus, and the chat line
                        // shows the same total.
                        PlayerRankStore.addXp(player.getUUID(), xpReward);

                        player.displayClientMessage(ColorTranslator.withPrefix("&#00b09b:#96c93d✓ Gained " + xpReward + " XP"),
                                false);
                    }
                } catch (Throwable ignored) {}

                // Currency
                if (quest.rewards != null && quest.rewards.currency > 0) {
                    // Zero or negative currency pays nothing and sends no message.
                    EconomyCompat.deposit(player, quest.rewards.currency);
                    player.displayClientMessage(ColorTranslator.withPrefix("&#00b09b:#96c93d✓ You received " + quest.rewards.currency + " coins"), false);
                }

                // Items
                if (quest.rewards != null && quest.rewards.items != null) {
                    for (RewardBundle.RewardItem ri : quest.rewards.items) {
                        try {
                            // Each item reward has its own guard, so one bad id is logged and the
                            // remaining items are still given.
                            ResourceLocation loc = ResourceLocation.tryParse(ri.itemId);
                            Item item = BuiltInRegistries.ITEM.get(loc);

                            if (item != null) {
                                ItemStack stack = new ItemStack(item, ri.amount);

                                // Inventory.add shrinks the stack to what did not fit and returns
                                // false, so only the remainder is dropped. Example: 64 items with
                                // room for 40 drop 24.
                                if (!player.getInventory().add(stack))
                                    player.drop(stack, false);
                            }
                        } catch (Exception e) {
                            TrainerQuests.getLogger().error("Failed to give item reward {} for quest {}", ri.itemId, quest.id, e);
                        }
                    }
                }

                // Pokémon rewards
                if (quest.rewards != null && quest.rewards.pokemon != null && !quest.rewards.pokemon.isEmpty()) {
                    // The PC is fetched synchronously; if it is unavailable, every Pokémon reward
                    // is skipped with one message.
                    PCStorage pc = StorageProxy.getPCForPlayerNow(player.getUUID());
                    if (pc == null) {
                        player.displayClientMessage(ColorTranslator.withPrefix("&#f7971e:#ffd200⚠ Could not access your PC — Pokémon reward skipped."), false);
                    } else {
                        int given = 0;

                        for (CompoundTag tag : quest.rewards.pokemon) {
                            try {
                                // Each stored tag is decoded into a new Pokémon using the level's
                                // registry access; a decode failure is logged and the loop
                                // continues.
                                var poke = PokemonFactory.create(tag, player.level().registryAccess());

                                if (poke != null) {
                                    // A missing ball is filled in before storing the Pokémon.
                                    ensureValidBall(poke);

                                    // given counts only the Pokémon the PC accepted, so the final
                                    // message reports stored rewards and a full PC gives one
                                    // warning per rejected Pokémon.
                                    if (pc.add(poke)) {
                                        given++;
                                    } else {
                                        player.displayClientMessage(ColorTranslator.withPrefix("&#f7971e:#ffd200⚠ PC full, could not store a reward Pokémon"), false);
                                    }
                                } else TrainerQuests.getLogger().error("Reward decode returned null Pokémon for quest {}", quest.id);
                            } catch (Exception ex) {
                                TrainerQuests.getLogger().error("Failed to deserialize Pokémon reward for quest {}", quest.id, ex);
                            }
                        }

                        if (given > 0) player.displayClientMessage(ColorTranslator.withPrefix("&#00b09b:#96c93d✓ You received " + given + " Pokémon as a reward!"), false);
                    }
                }

                // Console commands
                if (quest.rewards != null && quest.rewards.commands != null) {
                    // Commands run from the server's own source at permission level 4 with output
                    // suppressed, so nothing is echoed to chat.
                    CommandSourceStack src = server.createCommandSourceStack().withPermission(4).withSuppressedOutput();

                    for (String raw : quest.rewards.commands) {
                        // {player} becomes the player's plain name and {quest} the quest name,
                        // replaced throughout each command string before dispatch.
                        String cmd = raw.replace("{player}", player.getName().getString())
                                .replace("{quest}", quest.name);
                        // Commands run in list order.
                        server.getCommands().getDispatcher().execute(cmd, src);
                    }
                }

                // Only server-side players trigger the webhook; currency falls back to 0 and the
                // Pokémon list to null when rewards are absent.
                if (player instanceof ServerPlayer sp)
                    WebhookEvents.completedAdminQuest(sp, quest, quest.rewards != null ? quest.rewards.currency : 0L,
                            quest.rewards != null ? quest.rewards.pokemon : null);
            } catch (Exception e) {
                TrainerQuests.getLogger().error("Reward execution failed for quest {}", quest.id, e);
            }
        });
    }

    private static void ensureValidBall(Pokemon poke) {
        try {
            // Only a Pokémon with no ball is changed; it gets the registry's POKE_BALL value, and
            // any error is ignored so the reward still proceeds.
            if (poke.getBall() == null) {
                RegistryValue<PokeBall> reg = PokeBallRegistry.POKE_BALL;
                if (reg != null && reg.getValue() != null) {
                    PokeBall pokeBall = reg.get();
                    poke.setBall(pokeBall);
                }
            }
        } catch (Throwable ignored) {}
    }

    /* ========================= Storage Helpers ========================= */

    private boolean movePartyPokemonToPC(PlayerPartyStorage party, Pokemon pokemon) {
        // Returns false when the PC cannot be fetched or does not accept the Pokémon; the caller
        // then puts it back into the party.
        PCStorage pc = StorageProxy.getPCForPlayerNow(viewer.getUUID());
        return pc != null && pc.add(pokemon);
    }

    /** Remove n escrowed Pokémon from the PC, only when all n are found there; returns how many were found. */
    static int consumeEscrowFromPC(UUID questId, UUID playerId, int n) {
        // popFirst takes up to n UUIDs out of escrow before the PC is searched, so those entries
        // are gone whatever the search finds.
        List<UUID> toConsume = EscrowStore.popFirst(questId, playerId, n);
        // An empty escrow returns 0 without fetching the PC.
        if (toConsume.isEmpty()) return 0;

        // Positions are collected first and cleared only at the end, so a partial match deletes
        // nothing.
        PCStorage pc = StorageProxy.getPCForPlayerNow(playerId);
        int removed = 0;
        List<int[]> found = new ArrayList<>();

        outer:
        for (UUID target : toConsume) {
            boolean done = false;

            // Boxes are scanned in order and the first slot with the UUID wins; a duplicate
            // further along is not reached.
            for (int box = 0; box < pc.getBoxCount(); box++) {
                Pokemon[] boxMons = pc.getBox(box).getAll();

                for (int slot = 0; slot < boxMons.length; slot++) {
                    Pokemon p = boxMons[slot];
                    if (p != null && p.getUUID().equals(target)) {
                        found.add(new int[] {box, slot});
                        removed++;
                        done = true;
                        break;
                    }
                }

                // Jumps straight to the next target once a match is found, skipping the remaining
                // boxes.
                if (done) continue outer;
            }

            // done is false only after every box was scanned without a match.
            if (!done) {
                TrainerQuests.getLogger().warn("Escrow consume: could not find Pokémon {} in PC for {}", target, playerId);
            }
        }
        // A shortfall deletes nothing: the found Pokémon stay in the PC, out of escrow.
        if (removed == n) for (int[] at : found) pc.set(at[0], at[1], null);
        // Example: n 3 with two found returns 2 and leaves both Pokémon in the PC; with all 3
        // found it clears their slots and returns 3.
        return removed;
    }

    /** Release all escrow for this quest and notify the affected players. */
    private void releaseAllEscrowForQuest() {
        // Gives every player holding escrow for this quest a notification carrying their escrowed
        // count, clears their entries, then saves both stores once.
        Map<UUID, List<UUID>> all = EscrowStore.get().getAllForQuest(questId);
        if (all == null || all.isEmpty()) return;

        for (Map.Entry<UUID, List<UUID>> e : all.entrySet()) {
            UUID playerId = e.getKey();
            // A null or empty list is skipped, so no zero-count notification is written.
            int count = (e.getValue() != null) ? e.getValue().size() : 0;
            if (count <= 0) continue;
            NotificationStore.get().add(playerId, new NotificationStore.Entry(questId, getQuestName(), count));
            EscrowStore.get().clearPlayerForQuest(questId, playerId);
        }
        NotificationStore.get().save();
        EscrowStore.saveAll();
    }

    /**
     * Save then flush persists the quest and its counters; a failure is only logged, so the caller
     * goes on to pay the reward.
     */
    private void saveQuestData() {
        try {
            TrainerQuests.getAdminRepo().save(this.quest);
            TrainerQuests.getAdminRepo().flush();
        } catch (Exception e) {
            TrainerQuests.getLogger().error("Failed to save quest data", e);
        }
    }

    /* ========================= Event Handling ========================= */

    @Override
    public void clicked(int slotId, int button, @NotNull ClickType clickType, @NotNull Player player) {
        // The superclass clicked is never called, so no vanilla slot handling runs; every path
        // clears the cursor and resyncs the client, and the listed click types (shift-click,
        // double-click, drag, hotbar swap, clone, throw) only resync.
        if (player.level().isClientSide()) return;
        clearCursor();

        // A negative slot id means a click outside any slot, which only resyncs.
        if (slotId < 0) {
            broadcastChanges();
            return;
        }

        // Handle different click types
        if (clickType == ClickType.QUICK_MOVE || clickType == ClickType.PICKUP_ALL ||
                clickType == ClickType.QUICK_CRAFT || clickType == ClickType.SWAP ||
                clickType == ClickType.CLONE || clickType == ClickType.THROW) {
            // Prevent these interactions
            broadcastChanges();
            return;
        }

        // Handle regular clicks
        if (slotActions.containsKey(slotId)) {
            try {
                // A handler may close the menu or start asynchronous work; the broadcast here
                // covers any icons it changed synchronously.
                slotActions.get(slotId).run();
                broadcastChanges();
            } catch (Exception e) {
                // A failing handler is logged with its slot and the player gets a generic message,
                // so the menu keeps working.
                TrainerQuests.getLogger().error("GUI click handler failed for slot " + slotId, e);
                showError("An unexpected error occurred");
            }
        } else {
            broadcastChanges();
        }
    }

    private void clearCursor() {
        setCarried(ItemStack.EMPTY);
        // Container id -1 addresses the stack carried on the client's cursor, so the empty stack
        // clears any item the client predicted was picked up.
        viewer.connection.send(new ClientboundContainerSetSlotPacket(-1, 1, 0, ItemStack.EMPTY));
    }

    private void handleCloseButton() {
        viewer.closeContainer();
    }

    @Override
    public @NotNull ItemStack quickMoveStack(@NotNull Player player, int index) {
        return ItemStack.EMPTY; // Disable quick move entirely
    }

    @Override
    public boolean stillValid(@NotNull Player player) {
        // No distance or block check is made, so only the player or the code closes the menu.
        return true; // Allow UI to remain valid indefinitely
    }

    @Override
    public boolean canDragTo(@NotNull Slot slot) {
        return false; // Disable dragging items across slots
    }

    @Override
    public boolean canTakeItemForPickAll(@NotNull ItemStack stack, @NotNull Slot slot) {
        return false; // Disable picking up all items
    }

    @Override
    protected boolean moveItemStackTo(@NotNull ItemStack stack, int startIndex, int endIndex, boolean reverseDirection) {
        return false; // Disable internal item movement
    }

    /* ========================= Utility Methods ========================= */

    private void setSlot(int slot, ItemStack item, Runnable onClick) {
        // Out-of-range slots are ignored. A null onClick does not remove an earlier handler for
        // that slot; only clearGUI empties slotActions.
        if (slot >= 0 && slot < this.container.getContainerSize()) {
            container.setItem(slot, item);
            if (onClick != null) {
                slotActions.put(slot, onClick);
            }
        }
    }

    /**
     * Out-of-range slots read as empty, which addDecorativeElements treats as free.
     */
    private ItemStack getSlotItem(int slot) {
        return (slot >= 0 && slot < this.container.getContainerSize()) ?
                this.container.getItem(slot) : ItemStack.EMPTY;
    }

    /* ========================= Item Creation ========================= */

    private ItemStack createDecorativeItem(Item item, String name, List<String> lore) {
        return MenuUtils.icon(item, name, lore);
    }

    /**
     * Three outcomes: no species constraint shows an "Any Species" paper, an unknown name shows an
     * "Unknown Species" paper, and a known one gets a sprite; any exception gives the error
     * barrier.
     */
    private ItemStack createQuestTargetPreview() {
        try {
            String speciesId = getQuestSpeciesId();

            // Handle "Any Pokemon" case - show generic icon
            if (speciesId == null || speciesId.isBlank()) {
                return MenuUtils.icon(Items.PAPER, "§7◊ Any Species",
                        Arrays.asList(
                                "§7Species: §fAny",
                                "§7Check details for specific",
                                "§7form/palette requirements"
                        ));
            }

            // The name lookup yields an Optional, which is empty when no species matches.
            Optional<Species> opt = PixelmonSpecies.fromName(speciesId).getValue();

            if (opt.isEmpty()) {
                return MenuUtils.icon(Items.PAPER, "§c? Unknown Species",
                        Arrays.asList(
                                "§7Species: §c" + speciesId,
                                "§7This species was not found"
                        ));
            }

            Species species = opt.get();
            // The sprite item is looked up by id; buildPixelmonSprite handles a null result with a
            // paper icon.
            Item spriteItem = BuiltInRegistries.ITEM.get(createResourceLocation("pixelmon:pixelmon_sprite"));

            return buildPixelmonSprite(species, spriteItem);
        } catch (Exception e) {
            return MenuUtils.icon(Items.BARRIER, "§c✖ Preview Error",
                    Arrays.asList("§7Could not generate preview"));
        }
    }

    private ItemStack buildPixelmonSprite(Species species, Item spriteItem) {
        if (spriteItem == null) {
            return MenuUtils.icon(Items.PAPER, "§f" + species.getName(),
                    Arrays.asList("§7Target species preview", "§8(Sprite unavailable)"));
        }

        // The constraint's form is used unless blank or "none", in which case the species' default
        // form name stands in.
        String form = getQuestForm(species.getDefaultForm().getName());
        String palette = getQuestPalette("none");

        ItemStack sprite = new ItemStack(spriteItem);
        sprite.set(DataComponents.CUSTOM_NAME, Component.literal("§6⚡ §f" + species.getName()));

        // The custom data carries dex number, form, gender, palette and growth for the sprite
        // item; the preview always uses male gender and ordinary growth.
        CompoundTag tag = new CompoundTag();

        // The dex number is stored as a short.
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
     * A missing sprite item or any exception while building the sprite gives the paper fallback.
     */
    private ItemStack createPokemonSprite(Pokemon pokemon) {
        try {
            Item spriteItem = BuiltInRegistries.ITEM.get(createResourceLocation("pixelmon:pixelmon_sprite"));
            if (spriteItem == null) return createFallbackPokemonItem(pokemon);

            return buildPokemonSprite(pokemon, spriteItem);
        } catch (Exception e) {
            return createFallbackPokemonItem(pokemon);
        }
    }

    /**
     * A level that cannot be read shows as 0.
     */
    private ItemStack createFallbackPokemonItem(Pokemon pokemon) {
        return MenuUtils.icon(Items.PAPER, "§f" + pokemon.getSpecies().getName(),
                Arrays.asList(
                        "§7Level: §f" + safeInt(QuestValidators.readLevel(pokemon)),
                        "§7Nature: §f" + QuestValidators.readNatureId(pokemon, "Unknown")
                ));
    }

    private ItemStack buildPokemonSprite(Pokemon pokemon, Item spriteItem) {
        Species species = pokemon.getSpecies();
        String form = QuestValidators.readFormId(pokemon, species.getDefaultForm().getName());
        String palette = QuestValidators.readPaletteId(pokemon, "none");
        // Gender falls back to male in the sprite data but to "Unknown" in the lore line below.
        String gender = QuestValidators.readGenderName(pokemon, Gender.MALE.toString());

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

        // Form and palette lines are added only when they differ from the plain values "base" and
        // "none".
        if (!"base".equalsIgnoreCase(form)) lore.add(Component.literal("§7Form: §f" + form));
        if (!"none".equalsIgnoreCase(palette)) lore.add(Component.literal("§7Palette: §f" + palette));

        lore.add(Component.literal(""));
        lore.add(Component.literal("§eClick to submit this Pokémon"));
        sprite.set(DataComponents.LORE, new ItemLore(lore));

        return sprite;
    }

    /* ========================= Formatting Helpers ========================= */

    private static ResourceLocation createResourceLocation(String s) {
        // The id is lowercased and split at the first colon only. Example:
        // "pixelmon:pixelmon_sprite" gives namespace pixelmon and path pixelmon_sprite, while
        // "stone" gives minecraft:stone.
        String[] parts = s.toLowerCase(Locale.ROOT).split(":", 2);
        String ns = (parts.length > 1) ? parts[0] : "minecraft";
        String path = (parts.length > 1) ? parts[1] : parts[0];
        return ResourceLocation.fromNamespaceAndPath(ns, path);
    }

    private static String formatTimestamp(long epochMillis) {
        try {
            // Abbreviated month, two-digit day, four-digit year and 24-hour time in the server's
            // default time zone; any formatting failure returns "Invalid date".
            DateTimeFormatter fmt = DateTimeFormatter.ofPattern("MMM dd, yyyy HH:mm")
                    .withZone(ZoneId.systemDefault());

            return fmt.format(Instant.ofEpochMilli(epochMillis));
        } catch (Exception e) {
            return "Invalid date";
        }
    }

    /**
     * Every non-null type gets the same label; only null reads as "Unknown".
     */
    private static String formatQuestType(Quest.Type type) {
        return (type != null) ? "Pokémon Submission" : "Unknown";
    }

    /**
     * POSTED and EXPIRED get fixed labels; any other status shows its enum name in gray.
     */
    private static String formatQuestStatus(Quest.Status status) {
        String s;

        if (status == null) return "§7Unknown";

        switch (status) {
            case POSTED -> s = "§a✓ Active";
            case EXPIRED -> s = "§c✖ Expired";
            default -> s = "§7" + status.toString();
        }

        return s;
    }

    private static String formatValue(String v) {
        return formatValue(v, "Any");
    }

    /**
     * Null or blank returns the fallback. "base" and "none" in any case are title-cased, so "NONE"
     * becomes "None"; any other value is returned unchanged.
     */
    private static String formatValue(String v, String fb) {
        if (v == null || v.isBlank()) return fb;

        if ("base".equalsIgnoreCase(v) || "none".equalsIgnoreCase(v))
            return v.substring(0, 1).toUpperCase() + v.substring(1).toLowerCase();

        return v;
    }

    /**
     * Missing ends take the defaults. Example with 1 to 100: min 5 and no max gives "5–100", min 1
     * and max 100 gives "Any", and 50 to 50 gives "50".
     */
    private static String formatRange(Integer min, Integer max, int dmin, int dmax) {
        if (min == null && max == null) return "Any";

        int a = (min != null) ? min : dmin;
        int b = (max != null) ? max : dmax;

        // A range that equals the full default span is shown as "Any".
        if (a == dmin && b == dmax) return "Any";
        if (a == b) return String.valueOf(a);

        return a + "–" + b;
    }

    private static String formatStatLine(Map<String, Integer> stats, int dmin, int dmax) {
        // Keys must be exactly hp, atk, def, spa, spd and spe; a missing key reads as the minimum
        // and every value is clamped. Example: IVs {hp: 40} give "HP:31 Atk:0 Def:0 SpA:0 SpD:0
        // Spe:0".
        int hp = clamp(stats.getOrDefault("hp", dmin), dmin, dmax);
        int atk = clamp(stats.getOrDefault("atk", dmin), dmin, dmax);
        int def = clamp(stats.getOrDefault("def", dmin), dmin, dmax);
        int spa = clamp(stats.getOrDefault("spa", dmin), dmin, dmax);
        int spd = clamp(stats.getOrDefault("spd", dmin), dmin, dmax);
        int spe = clamp(stats.getOrDefault("spe", dmin), dmin, dmax);

        return String.format("HP:%d Atk:%d Def:%d SpA:%d SpD:%d Spe:%d", hp, atk, def, spa, spd, spe);
    }

    private static List<String> parseMultilineText(String t) {
        if (t == null || t.isBlank()) return Collections.emptyList();

        // Text containing a literal backslash-n is split only on that sequence; otherwise it
        // splits on real newlines. Lines are trimmed and blank ones dropped, so "a\n\nb" gives two
        // lines.
        String[] lines = t.contains("\\n") ? t.split("\\\\n") : t.split("\n");  // allow literal '\n'
        List<String> out = new ArrayList<>();

        for (String l : lines) {
            String s = l.trim();
            if (!s.isEmpty()) out.add(s);
        }

        return out;
    }

    /**
     * Builds the panel text in display order: species, form, palette, bundle size, global
     * allowance, level, natures, genders, stat minimums, then description and reward text; missing
     * fields read as null or empty and show default wording.
     */
    private List<String> generateRequirementLines() {
        List<String> lines = new ArrayList<>();

        // With no constraints only a single species line is shown; bundle size and allowance are
        // omitted.
        if (this.quest == null || this.quest.constraints == null) {
            lines.add("§7Species: §fAny Pokémon accepted");
            return lines;
        }

        ConstraintSet c = this.quest.constraints;
        // A null species shows "Any"; a blank one also shows "Any" through formatValue.
        String species = getStringField(c, "species");

        lines.add("§b◆ Species: §f" + formatValue(species == null ? "Any" : species));

        String form = getStringField(c, "form");
        lines.add("§b◆ Form: §f" + formatValue(form, "Base"));

        String palette = getStringField(c, "palette");
        lines.add("§b◆ Palette: §f" + formatValue(palette, "Normal"));

        int bundle = getBundleSize();
        lines.add("§b◆ Pokémon per submission: §f" + bundle);

        int allowed = getAllowedBundles();
        lines.add("§b◆ Allowed submissions (global): §f" + allowed);

        Integer lMin = getIntFieldOrNull(c, "levelMin");
        Integer lMax = getIntFieldOrNull(c, "levelMax");

        // Levels are ranged against 1 to 100, so a single bound such as levelMin 20 reads
        // "20–100".
        lines.add("§b◆ Level: §f" + ((lMin == null && lMax == null) ? "Any" : formatRange(lMin, lMax, 1, 100)));

        // A non-empty any-of list replaces the single nature field; the same rule holds for gender
        // below.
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

        Map<String, Integer> ivMin = getMapField(c, "ivMin");
        Map<String, Integer> evMin = getMapField(c, "evMin");

        // Minimum IVs are clamped to 0 to 31 and EVs to 0 to 252; an empty map omits the line.
        if (!ivMin.isEmpty()) lines.add("§b◆ Min IVs: §f" + formatStatLine(ivMin, 0, 31));
        if (!evMin.isEmpty()) lines.add("§b◆ Min EVs: §f" + formatStatLine(evMin, 0, 252));

        List<String> desc = parseMultilineText(this.quest.description);

        if (!desc.isEmpty()) {
            lines.add("§7" + "─".repeat(25));
            lines.add("§6Quest Details:");
            desc.forEach(d -> lines.add("§7" + d));
        }

        List<String> reward = parseMultilineText(this.quest.rewardDescription);

        if (!reward.isEmpty()) {
            lines.add("§7" + "─".repeat(25));
            lines.add("§6Rewards:");
            reward.forEach(d -> lines.add("§7" + d));
        }

        return lines;
    }

    /**
     * One paper icon per line from slot 9; lines past slot 26 are dropped, so only the first 18
     * appear.
     */
    private void populateRequirementsPanel(List<String> reqs) {
        int s = REQUIREMENTS_START;

        for (String r : reqs) {
            if (s > REQUIREMENTS_END) break;

            setSlot(s++, MenuUtils.icon(Items.PAPER, r, Collections.emptyList()), null);
        }

        // The remaining panel slots get panes except those at panel offsets whose column index is
        // 7 or 8. Example: with 10 lines, panes fill 19 to 24, while 25 and 26 stay empty here.
        for (; s <= REQUIREMENTS_END; s++)
            if ((s - REQUIREMENTS_START) % GUI_COLS < GUI_COLS - 2)
                setSlot(s, createDecorativeItem(Items.LIGHT_GRAY_STAINED_GLASS_PANE, "§8", Collections.emptyList()), null);
    }

    /* ========================= Quest Data Access ========================= */

    private int getAllowedBundles() {
        // A cap of 0 or less, or a missing quest, is reported as one allowed completion.
        if (this.quest == null) return 1;
        return this.quest.maxClaimants > 0 ? this.quest.maxClaimants : 1; // 0 or missing → 1
    }

    private int getBundleSize() {
        if (this.quest != null && this.quest.constraints != null) {
            // The bundle size comes from a public numeric count field on the constraints; a
            // missing or non-numeric field gives 1.
            return getIntField(this.quest.constraints, "count", 1);
        }

        return 1;
    }

    private String getQuestName() {
        return (this.quest != null && this.quest.name != null && !this.quest.name.isBlank()) ?
                this.quest.name : "Unnamed Quest";
    }

    private String getQuestSpeciesId() {
        return (this.quest != null && this.quest.constraints != null) ?
                getStringField(this.quest.constraints, "species") : null;
    }

    private String getQuestForm(String def) {
        if (this.quest != null && this.quest.constraints != null) {
            String form = getStringField(this.quest.constraints, "form");

            // "none" as a form falls back to the default, whereas getQuestPalette keeps "none" as
            // given.
            if (form == null || form.isBlank() || "none".equalsIgnoreCase(form)) return def;

            return form;
        }

        return def;
    }

    private String getQuestPalette(String def) {
        if (this.quest != null && this.quest.constraints != null) {
            String pal = getStringField(this.quest.constraints, "palette");

            if (pal == null || pal.isBlank()) return def;

            return pal;
        }

        return def;
    }

    private String getRewardPreview() {
        if (this.quest == null) return "Unknown reward";

        List<String> rewardLines = parseMultilineText(this.quest.rewardDescription);

        if (rewardLines.isEmpty()) return "Reward details not specified";

        String first = rewardLines.get(0);

        // Only the first reward line is shown, with a suffix when more follow.
        return first + (rewardLines.size() > 1 ? " §7(and more...)" : "");
    }

    /* ========================= Reflection Helpers ========================= */

    private static String getStringField(Object o, String f) {
        // getField sees public fields only, including inherited ones; a missing field or any other
        // error returns null, and non-string values are turned into strings.
        try {
            Field fld = o.getClass().getField(f);
            Object v = fld.get(o);

            return (v != null) ? v.toString() : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static int getIntField(Object o, String f, int def) {
        Integer v = getIntFieldOrNull(o, f);
        return v != null ? v : def;
    }

    private static Integer getIntFieldOrNull(Object o, String f) {
        try {
            Field fld = o.getClass().getField(f);
            Object v = fld.get(o);

            // Any Number is accepted and truncated through intValue, so a Long 5 or Double 5.9
            // both give 5; anything else gives null.
            return (v instanceof Number n) ? n.intValue() : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static List<String> getListField(Object o, String f) {
        try {
            Field fld = o.getClass().getField(f);
            Object v = fld.get(o);

            if (v instanceof List<?> list) {
                List<String> out = new ArrayList<>();
                // Null elements are skipped and the rest are turned into strings.
                for (Object x : list) if (x != null) out.add(x.toString());
                return out;
            }
        } catch (Exception ignored) {}

        return Collections.emptyList();
    }

    private static Map<String, Integer> getMapField(Object o, String f) {
        try {
            Field fld = o.getClass().getField(f);
            Object v = fld.get(o);

            if (v instanceof Map<?, ?> map) {
                Map<String, Integer> out = new LinkedHashMap<>();
                for (Map.Entry<?, ?> e : map.entrySet()) {
                    // A null key becomes the empty string, and entries whose value is not a Number
                    // are skipped; LinkedHashMap keeps the source order.
                    String k = Objects.toString(e.getKey(), "");

                    if (e.getValue() instanceof Number n) out.put(k, n.intValue());
                }
                return out;
            }
        } catch (Exception ignored) {}

        return Collections.emptyMap();
    }

    /**
     * Example: clamp(40, 0, 31) gives 31 and clamp(-2, 0, 31) gives 0.
     */
    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static int safeInt(Integer v) {
        return v != null ? v : 0;
    }

    /* ========================= Message Helpers ========================= */

    private void showError(String msg) {
        // Errors use the cross-marked style; the null check lets this be called from any path
        // without a viewer.
        if (this.viewer != null) viewer.displayClientMessage(ColorTranslator.withPrefix("&#ff4e50:#f9d423✖ " + msg), false);
    }

    /**
     * Warnings use the caution-marked style, and this is also used for progress messages such as
     * "Stored 3/5".
     */
    private void showValidationError(String msg) {
        if (this.viewer != null) viewer.displayClientMessage(ColorTranslator.withPrefix("&#f7971e:#ffd200⚠ " + msg), false);
    }

    /**
     * Names the Pokémon's species in the confirmation.
     */
    private void showSuccessMessage(Pokemon pokemon) {
        if (this.viewer != null && pokemon != null)
            viewer.displayClientMessage(ColorTranslator.withPrefix("&#00b09b:#96c93d✓ Submitted " + pokemon.getSpecies().getName()), false);
    }

    /**
     * Uses the component's plain text, so styling inside the component is dropped before the
     * prefix is applied.
     */
    private void showSuccessMessage(Component message) {
        if (this.viewer != null && message != null)
            viewer.displayClientMessage(ColorTranslator.withPrefix("&#00b09b:#96c93d✓ " + message.getString()), false);
    }

    /* ========================= Inner Classes ========================= */

    private static final class DisplaySlot extends Slot {
        public DisplaySlot(Container c, int i, int x, int y) {
            super(c, i, x, y);
        }

        /**
         * Refusing placement and pickup keeps the icons fixed through standard slot paths; onTake
         * is emptied as well, so taking triggers no side effects.
         */
        @Override public boolean mayPlace(ItemStack s) {
            return false;
        }

        @Override public boolean mayPickup(Player p) {
            return false;
        }
        @Override public void onTake(Player p, ItemStack s) {}
    }

    private static long getLongField(Object obj, String fieldName, long def) {
        try {
            // Unlike the other reflection helpers, this uses getDeclaredField with setAccessible,
            // so it reads private fields but only those declared on the object's own class, not
            // inherited ones; any error returns the default.
            Field f = obj.getClass().getDeclaredField(fieldName);
            f.setAccessible(true);
            Object v = f.get(obj);

            return (v instanceof Number n) ? n.longValue() : def;
        } catch (Throwable t) {
            return def;
        }
    }
}
