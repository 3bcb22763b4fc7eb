// Stand-in for Minecraft's DamageSource (the real game can't be had here): only what TrainerQuests calls.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import org.jetbrains.annotations.Nullable;

/** What hurt an entity: the entity that dealt the blow (e.g. an arrow) and the one responsible (its shooter). */
public class DamageSource {
    @Nullable private final Entity causingEntity;

    public DamageSource(@Nullable Entity directEntity, @Nullable Entity causingEntity) {
        this.causingEntity = causingEntity;
    }

    /** A blow dealt by the attacker itself (null for no attacker). */
    public DamageSource(@Nullable Entity attacker) { this(attacker, attacker); }

    /** The responsible attacker, or null. */
    public @Nullable Entity getEntity() { return causingEntity; }
}
