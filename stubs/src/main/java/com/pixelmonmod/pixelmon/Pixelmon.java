// Stand-in for Pixelmon's main class (the real mod can't be had here): its event bus and its items.
package com.pixelmonmod.pixelmon;

import com.pixelmonmod.pixelmon.api.pokemon.item.pokeball.PokeBallRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public class Pixelmon {
    public static final String MODID = "pixelmon";
    /** Pixelmon's own bus; BeatWildPixelmonEvent is posted here. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    private static boolean initialised;

    static {
        init();
    }

    /** Registers pixelmon:pixelmon_sprite and the ball items in BuiltInRegistries.ITEM; safe to call again. */
    public static synchronized void init() {
        if (initialised) return;
        initialised = true;
        item("pixelmon_sprite");
        PokeBallRegistry.getAll();
    }

    /** The item registered as pixelmon:PATH, registering a plain one first if there is none. */
    public static synchronized Item item(String path) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(MODID, path);
        if (BuiltInRegistries.ITEM.containsKey(id)) return BuiltInRegistries.ITEM.get(id);
        return BuiltInRegistries.ITEM.register(id, new Item(new Item.Properties()));
    }
}
