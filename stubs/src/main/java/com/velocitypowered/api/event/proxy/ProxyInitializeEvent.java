// Stand-in for the Velocity API (no registry reachable here serves it): only what the plugin and the stand-in proxy call.
package com.velocitypowered.api.event.proxy;

/** Fired once when the proxy has loaded its plugins. */
public final class ProxyInitializeEvent {
}
