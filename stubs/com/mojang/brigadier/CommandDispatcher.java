// Stand-in for Brigadier's CommandDispatcher: runs a typed line through the registered command trees.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.List;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new LiteralCommandNode<>("", null, source -> true);

    public void register(CommandNode<S> command) {
        root.addChild(command);
    }

    /** Runs the command of the node where the line ends; an unknown or incomplete line is refused. */
    public int execute(String input, S source) {
        CommandContext<S> context = new CommandContext<>(source);
        CommandNode<S> node = root;
        String rest = input.strip();
        while (!rest.isEmpty()) {
            CommandNode<S> next = null;
            for (CommandNode<S> child : node.getChildren()) {
                String taken = child.canUse(source) ? child.parse(rest, context) : null;
                if (taken != null) {
                    next = child;
                    rest = rest.substring(taken.length()).stripLeading();
                    break;
                }
            }
            if (next == null) {
                // Brigadier throws CommandSyntaxException here; this stub throws
                // IllegalArgumentException, which ConsoleProxy.run catches.
                throw new IllegalArgumentException("Unknown command: " + input);
            }
            node = next;
        }
        if (node.getCommand() == null) {
            throw new IllegalArgumentException("Incomplete command: " + input);
        }
        return node.getCommand().run(context);
    }

    /** The suggestions for the argument that the line ends in. */
    public List<String> getCompletionSuggestions(String input, S source) {
        // Brigadier's version takes ParseResults and returns a future of Suggestions; this one
        // takes the raw line and returns strings directly.
        List<String> suggestions = new ArrayList<>();
        suggest(root, input.stripLeading(), new CommandContext<>(source), suggestions);
        return suggestions;
    }

    private void suggest(CommandNode<S> node, String rest, CommandContext<S> context, List<String> suggestions) {
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(context.getSource())) {
                continue;
            }
            String taken = rest.contains(" ") ? child.parse(rest, context) : rest;
            if (taken != null && taken.length() == rest.length()) {
                suggestions.addAll(child.listSuggestions(context, new SuggestionsBuilder(rest)).join());
            } else if (taken != null) {
                suggest(child, rest.substring(taken.length()).stripLeading(), context, suggestions);
            }
        }
    }
}
