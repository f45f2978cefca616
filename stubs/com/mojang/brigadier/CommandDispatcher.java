package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Brigadier's dispatcher: literal commands only, words split on spaces. */
public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new HashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        this.roots.put(command.literal, command);
    }

    /** Runs the command and returns its result; an unknown or incomplete command throws. */
    public int execute(String input, S source) {
        Map<String, LiteralArgumentBuilder<S>> nodes = this.roots;
        LiteralArgumentBuilder<S> node = null;
        for (String word : input.trim().split(" +")) {
            node = nodes.get(word);
            if (node == null) {
                break;
            }
            nodes = node.children;
        }
        if (node == null || node.command == null) {
            // Unlike Brigadier, which throws CommandSyntaxException, this stub throws
            // IllegalArgumentException.
            throw new IllegalArgumentException("Unknown or incomplete command: " + input);
        }
        return node.command.applyAsInt(new CommandContext<>(source));
    }
}
