// Stand-in for Minecraft's ResolvableProfile (the real game can't be had here): only what TrainerQuests calls.
package net.minecraft.world.item.component;

import com.mojang.authlib.GameProfile;
import java.util.Optional;
import java.util.UUID;

/** The owner a player head shows: a name and an id. */
public record ResolvableProfile(Optional<String> name, Optional<UUID> id) {
    public ResolvableProfile(GameProfile profile) { this(Optional.ofNullable(profile.getName()), Optional.ofNullable(profile.getId())); }
}
