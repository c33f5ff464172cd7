// Stand-in for the Velocity API's ProxyServer: the members the plug-in calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.proxy.config.ProxyConfig;

import java.util.Collection;
import java.util.Optional;

public interface ProxyServer {
    int getPlayerCount();

    ProxyConfig getConfiguration();

    CommandManager getCommandManager();

    Collection<Player> getAllPlayers();

    Optional<Player> getPlayer(String username);
}
