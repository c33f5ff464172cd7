// Stand-in for the Velocity API's CommandManager: where plug-ins register their commands.
package com.velocitypowered.api.command;

public interface CommandManager {
    void register(BrigadierCommand command);
}
