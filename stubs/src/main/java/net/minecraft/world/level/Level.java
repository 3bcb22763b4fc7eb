// Stand-in for Minecraft's Level (the real game can't be had here): only what TrainerQuests calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import org.jetbrains.annotations.Nullable;

/** A world, without terrain: it only knows its side and the loose entities added to it (dropped items). */
public abstract class Level {
    public final boolean isClientSide;
    private final List<Entity> entities = new ArrayList<>();

    protected Level(boolean isClientSide) { this.isClientSide = isClientSide; }

    public boolean isClientSide() { return isClientSide; }

    public abstract RegistryAccess registryAccess();

    public abstract @Nullable MinecraftServer getServer();

    public boolean addFreshEntity(Entity entity) { return entities.add(entity); }
}
