// Stand-in for Minecraft's GameProfileArgument (the real game can't be had here): a player name,
// resolved when the command runs against the server's profile cache (anyone who has joined).
package net.minecraft.commands.arguments;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;

public class GameProfileArgument implements ArgumentType<GameProfileArgument.Result> {
    @FunctionalInterface
    public interface Result {
        Collection<GameProfile> getNames(CommandSourceStack source) throws CommandSyntaxException;
    }

    public static GameProfileArgument gameProfile() { return new GameProfileArgument(); }

    public static Collection<GameProfile> getGameProfiles(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, Result.class).getNames(context.getSource());
    }

    /** Reads up to the next space. Selectors (@a, @p, ...) are not supported: they name no player. */
    @Override
    public Result parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String name = reader.getString().substring(start, reader.getCursor());
        return source -> {
            var profile = source.getServer().getProfileCache().get(name);
            if (profile.isEmpty()) throw CommandSyntaxException.create("No player was found");
            return List.of(profile.get());
        };
    }
}
