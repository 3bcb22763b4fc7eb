/*
 * Server-driven 6-by-9 chest menu whose slots act as display-only buttons. The constructor lays
 * out 54 slots, and on the server rebuild fills them with gray panes, places three icons and maps
 * their slots to actions. clicked looks the slot up in the right-click or left-click action map,
 * runs the action and resyncs the contents, and no item moves. Two icons close this menu and open
 * the admin quest browser or the player quest board, and the third only closes it.
 */
package me.spin.trainerquests.gui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.spin.trainerquests.TrainerQuests;
import me.spin.trainerquests.util.ColorTranslator;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class MainQuestMenu extends AbstractContainerMenu {

    public static final int ROWS = 6;
    public static final int COLS = 9;

    private final SimpleContainer container = new SimpleContainer(ROWS * COLS);
    /**
     * Maps a slot index to its action; rebuild clears and refills these maps together with the
     * container, so a slot's action matches its icon.
     */
    private final Map<Integer, Runnable> actions = new HashMap<>();
    private final Map<Integer, Runnable> rightActions = new HashMap<>();
    private final Player player;

    /**
     * Slot that refuses both placing and taking, so panes and icons cannot be pulled out or
     * replaced.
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

    public MainQuestMenu(int id, Inventory inv) {
        super(MenuType.GENERIC_9x6, id);
        this.player = inv.player;

        // Slot i sits at row i/9 and column i%9, with x = 8 + 18*column and y = 18 + 18*row; for
        // example, slot 49 is row 5, column 4, at (80, 108).
        int startX = 8, startY = 18, spacing = 18;
        int slot = 0;
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                int x = startX + c * spacing;
                int y = startY + r * spacing;
                addSlot(new DisplaySlot(container, slot++, x, y));
            }
        }

        // Only the server builds the contents and actions; the client copy gets its items through
        // the menu sync.
        if (!player.level().isClientSide()) {
            rebuild();
        }
    }

    /**
     * createMenu builds a fresh menu each time, so every opening starts from a new rebuild.
     */
    public static void open(Player player) {
        player.openMenu(new MenuProvider() {
            @Override
            public Component getDisplayName() {
                return ColorTranslator.translateToComponent("&#020344:#28B8D5:b" + "Main Menu");
            }

            @Override
            public AbstractContainerMenu createMenu(int id, Inventory inv, Player p) {
                return new MainQuestMenu(id, inv);
            }
        });
    }

    private void rebuild() {
        actions.clear();
        rightActions.clear();
        // Clearing first means a rebuild never keeps an item or action from an earlier layout.
        container.clearContent();

        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack pane = new ItemStack(Items.GRAY_STAINED_GLASS_PANE);
            // A name made only of a formatting code shows the filler pane with a blank name.
            pane.set(DataComponents.CUSTOM_NAME, Component.literal("§8"));
            container.setItem(i, pane);
        }

        set(20,
                MenuUtils.icon(
                        Items.NETHER_STAR,
                        "§b§lGuild Quests",
                        List.of("§7View and manage", "§7quests for your guild")
                ),
                () -> {
                    // This menu is closed before the next one opens; slot 20 is row 2, column 2.
                    player.closeContainer();
                    AdminQuestBrowserMenu.open(player);
                });

        set(24,
                MenuUtils.icon(
                        Items.BOOK,
                        "§a§lQuest Board",
                        List.of("§7Browse available quests", "§7and accept challenges")
                ),
                () -> {
                    // Slot 24 is row 2, column 6, mirroring the guild icon across the middle
                    // column.
                    player.closeContainer();
                    PlayerQuestBrowserMenu.open(player);
                });

        set(49,
                MenuUtils.icon(
                        Items.BARRIER,
                        "§cClose",
                        List.of()
                ),
                () -> player.closeContainer());

        // Pushes the new contents to the client viewing this menu.
        broadcastChanges();
    }

    private void set(int slot, ItemStack stack, Runnable onLeftClick) {
        set(slot, stack, onLeftClick, null);
    }

    private void set(int slot, ItemStack stack, Runnable onLeftClick, Runnable onRightClick) {
        // Indexes outside 0 to 53 are ignored, and no item or action is registered for them.
        if (slot < 0 || slot >= container.getContainerSize()) return;
        container.setItem(slot, stack);

        // A null action leaves the slot without a handler, so clicking it does nothing.
        if (onLeftClick != null) {
            actions.put(slot, onLeftClick);
        }
        if (onRightClick != null) {
            rightActions.put(slot, onRightClick);
        }
    }

    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player p) {
        // Actions run only on the server, and super.clicked is never called, so no click moves
        // items.
        if (p.level().isClientSide()) return;

        if (slotId < 0) return;

        try {
            // A right click (button 1) on a slot with no right-click action falls through to the
            // left-click action below.
            if (button == 1 && rightActions.containsKey(slotId)) {
                rightActions.get(slotId).run();
                broadcastChanges();
                return;
            }

            // Filler panes have no entry, so clicks on them end here.
            if (!actions.containsKey(slotId)) return;
            actions.get(slotId).run();
            broadcastChanges();
        } catch (Exception e) {
            TrainerQuests.getLogger().error("MainQuestMenu click failed", e);
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player p) {
        return true;
    }
}
