// Stand-in for Brigadier's CommandDispatcher (the real library can't be had here): holds the command
// tree, parses input against it and runs the command found, failing as Brigadier fails.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** How far a parse got: arguments so far, nodes matched, the command of the last one, the reader, errors. */
    private record Parse<S>(Map<String, Object> args, int nodes, Command<S> command, StringReader reader, List<CommandSyntaxException> errors) {}

    /** Adds the literal to the root; a literal already there gets the new children merged in. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> build = command.build();
        root.addChild(build);
        return build;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parse(root, new StringReader(input), source, new Parse<>(Map.of(), 0, null, null, null));
        StringReader reader = parse.reader;
        if (reader.canRead()) {
            if (parse.errors.size() == 1) throw parse.errors.get(0);
            throw CommandSyntaxException.at(reader, parse.nodes == 0 ? UNKNOWN : "Incorrect argument for command");
        }
        if (parse.command == null) throw CommandSyntaxException.at(reader, UNKNOWN);
        return parse.command.run(new CommandContext<>(source, parse.args));
    }

    private static final String UNKNOWN = "Unknown or incomplete command, see below for error";

    /** Tries each usable child; one that parses goes on with the rest of the input. */
    private Parse<S> parse(CommandNode<S> node, StringReader original, S source, Parse<S> soFar) {
        List<CommandSyntaxException> errors = new ArrayList<>();
        List<Parse<S>> potentials = new ArrayList<>();
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) continue;
            StringReader reader = new StringReader(original);
            Map<String, Object> args = new LinkedHashMap<>(soFar.args);
            try {
                try {
                    Object value = child.parse(reader);
                    if (value != null) args.put(child.getName(), value);
                } catch (RuntimeException e) {
                    throw CommandSyntaxException.at(reader, "Could not parse command: " + e.getMessage());
                }
                if (reader.canRead() && reader.peek() != ' ') {
                    throw CommandSyntaxException.at(reader, "Expected whitespace to end one argument, but found trailing data");
                }
            } catch (CommandSyntaxException e) {
                errors.add(e);
                continue;
            }
            Parse<S> here = new Parse<>(args, soFar.nodes + 1, child.getCommand(), reader, List.of());
            if (reader.canRead(2)) {
                reader.skip();
                here = parse(child, reader, source, here);
            }
            potentials.add(here);
        }
        if (potentials.isEmpty()) return new Parse<>(soFar.args, soFar.nodes, soFar.command, original, errors);
        // Prefer a parse that used up the input, then one without errors.
        potentials.sort(Comparator.<Parse<S>, Boolean>comparing(p -> p.reader.canRead()).thenComparing(p -> !p.errors.isEmpty()));
        return potentials.get(0);
    }
}
