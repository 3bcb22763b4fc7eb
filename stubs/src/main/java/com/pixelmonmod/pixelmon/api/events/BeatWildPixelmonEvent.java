// Stand-in for Pixelmon's BeatWildPixelmonEvent (the real mod can't be had here): a player beat a wild Pokémon.
//
// From the host ("NAME beat SPEC"):
//   Pokemon wild = PokemonSpecificationProxy.create(spec).get().create();
//   Pixelmon.EVENT_BUS.post(new BeatWildPixelmonEvent(player,
//           new WildPixelmonParticipant(new PixelmonWrapper(wild))));
package com.pixelmonmod.pixelmon.api.events;

import com.pixelmonmod.pixelmon.battles.controller.participants.WildPixelmonParticipant;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

public class BeatWildPixelmonEvent extends Event {
    public final ServerPlayer player;
    public final WildPixelmonParticipant wpp;

    public BeatWildPixelmonEvent(ServerPlayer player, WildPixelmonParticipant wpp) {
        this.player = player;
        this.wpp = wpp;
    }
}
