// Stand-in for the Velocity API's Player: a connected player.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;
import net.kyori.adventure.text.Component;

import java.net.InetSocketAddress;

public interface Player extends CommandSource {
    String getUsername();

    InetSocketAddress getRemoteAddress();

    void disconnect(Component reason);
}
