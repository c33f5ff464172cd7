// Stand-in for the Velocity API's BrigadierCommand: a command given as a Brigadier tree.
package com.velocitypowered.api.command;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;

public final class BrigadierCommand {
    private final LiteralCommandNode<CommandSource> node;

    public BrigadierCommand(LiteralCommandNode<CommandSource> node) {
        // Velocity rejects a null node here with a NullPointerException, but this stub stores it
        // unchecked.
        this.node = node;
    }

    public LiteralCommandNode<CommandSource> getNode() {
        return node;
    }

    public static LiteralArgumentBuilder<CommandSource> literalArgumentBuilder(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    public static <T> RequiredArgumentBuilder<CommandSource, T> requiredArgumentBuilder(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }
}
