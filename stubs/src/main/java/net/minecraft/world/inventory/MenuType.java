// Stand-in for Minecraft's MenuType (the real game can't be had here): only what TrainerQuests calls.
package net.minecraft.world.inventory;

/** The kind of screen a client would draw for a menu; the stand-in has no client, so it is just a name. */
public final class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> GENERIC_9x6 = new MenuType<>("minecraft:generic_9x6");

    private final String id;

    private MenuType(String id) {
        this.id = id;
    }

    @Override public String toString() { return id; }
}
