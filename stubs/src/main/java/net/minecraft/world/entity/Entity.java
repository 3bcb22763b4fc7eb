// Stand-in for Minecraft's Entity (the real game can't be had here): only what TrainerQuests calls.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public abstract class Entity {
    private final Level level;
    private final UUID uuid;

    /**
     * Takes the UUID from the caller, unlike Minecraft's Entity, whose constructor takes an
     * EntityType and Level and generates a random UUID.
     */
    protected Entity(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
    }

    public Level level() { return level; }

    public UUID getUUID() { return uuid; }

    public String getStringUUID() { return uuid.toString(); }

    public abstract Component getName();

    public String getScoreboardName() { return getStringUUID(); }

    public @Nullable MinecraftServer getServer() { return level.getServer(); }

    public RegistryAccess registryAccess() { return level.registryAccess(); }

    public boolean hasPermissions(int level) { return false; }

    public void sendSystemMessage(Component message) {}
}
