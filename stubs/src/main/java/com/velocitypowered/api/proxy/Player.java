// Stand-in for the Velocity API (no registry reachable here serves it): only what the plugin and the stand-in proxy call.
package com.velocitypowered.api.proxy;

import java.net.InetSocketAddress;

/** A connected player: its name and the address it connected from. */
public final class Player {

    private final String username;
    private final InetSocketAddress remoteAddress;

    public Player(String username, InetSocketAddress remoteAddress) {
        this.username = username;
        this.remoteAddress = remoteAddress;
    }

    public String getUsername() {
        return username;
    }

    public InetSocketAddress getRemoteAddress() {
        return remoteAddress;
    }
}
