// Stand-in for the Velocity API's ProxyConfig: the proxy's settings.
package com.velocitypowered.api.proxy.config;

public interface ProxyConfig {
    /** The maximum player count shown to clients. */
    int getShowMaxPlayers();
}
