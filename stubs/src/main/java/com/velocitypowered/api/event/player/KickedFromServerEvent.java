// Stand-in for the Velocity API (no registry reachable here serves it): only what the plugin and the stand-in proxy call.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;

import java.util.Optional;

import net.kyori.adventure.text.Component;

/** Fired when a backend server kicks a player, with the server's reason if it gave one. */
public final class KickedFromServerEvent {

    private final Player player;
    private final Component serverKickReason;

    public KickedFromServerEvent(Player player, Component serverKickReason) {
        this.player = player;
        this.serverKickReason = serverKickReason;
    }

    public Player getPlayer() {
        return player;
    }

    public Optional<Component> getServerKickReason() {
        return Optional.ofNullable(serverKickReason);
    }
}
