// Stand-in for Brigadier's StringArgumentType: a one-word or a rest-of-line string argument.
package com.mojang.brigadier.arguments;

public final class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    @Override
    public String read(String input) {
        // Brigadier's word() also stops at characters other than letters, digits and _-.+.
        return greedy ? input : input.split(" ", 2)[0];
    }
}
