// Stand-in for Brigadier's ArgumentType: how an argument reads its part of a line.
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    /** The text this argument takes from the start of the input. */
    String read(String input);
}
