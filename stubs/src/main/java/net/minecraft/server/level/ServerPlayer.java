// Stand-in for Minecraft's ServerPlayer (the real game can't be had here): only what TrainerQuests calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import java.util.function.Consumer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import org.jetbrains.annotations.Nullable;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private int containerCounter;
    @Nullable private Component openMenuTitle;

    public ServerPlayer(MinecraftServer server, GameProfile profile) {
        super(server.overworld(), profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    @Override public MinecraftServer getServer() { return server; }

    public int getPermissionLevel() { return server.getPlayerList().getOpLevel(getGameProfile().getName()); }

    @Override public boolean hasPermissions(int level) { return getPermissionLevel() >= level; }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, getGameProfile().getName(), getPermissionLevel());
    }

    /** Prints "[to NAME] text", then " {value}" for each click event in the component. */
    @Override public void sendSystemMessage(Component message) {
        StringBuilder line = new StringBuilder("[to ").append(getGameProfile().getName()).append("] ").append(message.getString());
        appendClicks(message, line);
        server.print(line.toString());
    }

    @Override public void displayClientMessage(Component message, boolean overlay) { sendSystemMessage(message); }

    private static void appendClicks(Component c, StringBuilder out) {
        ClickEvent click = c.getStyle().getClickEvent();
        if (click != null) out.append(" {").append(click.getValue()).append('}');
        for (Component sibling : c.getSiblings()) appendClicks(sibling, out);
    }

    @Override public OptionalInt openMenu(@Nullable MenuProvider provider) { return openMenu(provider, null); }

    /** Closes the open menu, builds the new one under the next container id and makes it current. */
    @Override public OptionalInt openMenu(@Nullable MenuProvider provider, @Nullable Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        if (extraDataWriter != null) extraDataWriter.accept(new RegistryFriendlyByteBuf(registryAccess()));
        openMenuTitle = provider.getDisplayName();
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    /** The title of the menu last opened. */
    public @Nullable Component getOpenMenuTitle() { return openMenuTitle; }

    @Override public String toString() { return "ServerPlayer[" + getGameProfile().getName() + "]"; }
}
