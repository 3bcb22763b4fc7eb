// Stand-in for Minecraft's Commands (the real game can't be had here): the server's dispatcher and
// the way a typed command is run and its errors shown.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Commands {
    private static final Logger LOGGER = LogManager.getLogger();

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** The server's own commands; here only /say, so a command line (a quest reward) has one to run. */
    public Commands() {
        // The message is a plain greedy string, so selectors such as @a are printed as typed,
        // whereas Minecraft's /say resolves them to names.
        dispatcher.register(literal("say").requires(s -> s.hasPermission(2))
                .then(argument("message", StringArgumentType.greedyString()).executes(ctx -> {
                    ctx.getSource().getServer().getPlayerList().broadcastSystemMessage(Component.literal(
                            "[" + ctx.getSource().getTextName() + "] " + StringArgumentType.getString(ctx, "message")), false);
                    return 1;
                })));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return LiteralArgumentBuilder.literal(name); }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    /** Runs "/cmd" or "cmd"; errors go to the source as the server shows them. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        if (command.startsWith("/")) command = command.substring(1);
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            Component raw = e.getRawMessage() instanceof Component c ? c : Component.literal(e.getRawMessage().getString());
            source.sendFailure(raw);
            if (e.getInput() != null && e.getCursor() >= 0) {
                String input = e.getInput();
                int cursor = Math.min(input.length(), e.getCursor());
                MutableComponent line = Component.empty().withStyle(ChatFormatting.GRAY);
                if (cursor > 10) line.append("...");
                line.append(input.substring(Math.max(0, cursor - 10), cursor));
                if (cursor < input.length()) line.append(Component.literal(input.substring(cursor)).withStyle(ChatFormatting.RED, ChatFormatting.UNDERLINE));
                line.append(Component.literal("<--[HERE]").withStyle(ChatFormatting.RED, ChatFormatting.ITALIC));
                source.sendFailure(line);
            }
        } catch (Exception e) {
            LOGGER.error("Command exception: /{}", command, e);
            Component detail = Component.literal(e.getMessage() == null ? e.getClass().getName() : e.getMessage());
            // A fixed English text stands where Minecraft sends its translated command failure
            // message.
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command")
                    .withStyle(s -> s.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, detail))));
        }
    }
}
