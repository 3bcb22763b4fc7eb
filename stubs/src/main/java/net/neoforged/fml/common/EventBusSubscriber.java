// Stand-in for FML's @EventBusSubscriber (the real loader can't be had here): the loader registers
// the annotated class (its static @SubscribeEvent methods) on the bus named by bus().
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    String modid() default "";

    Bus bus() default Bus.GAME;

    enum Bus {
        /** NeoForge.EVENT_BUS */
        GAME,
        /** the bus handed to the mod's constructor */
        MOD
    }
}
