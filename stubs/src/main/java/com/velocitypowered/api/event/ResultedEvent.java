// Stand-in for the Velocity API (no registry reachable here serves it): only what the plugin and the stand-in proxy call.
package com.velocitypowered.api.event;

import java.util.Optional;

import net.kyori.adventure.text.Component;

/** An event whose handlers may allow or deny what it announces. */
public interface ResultedEvent<R> {

    R getResult();

    void setResult(R result);

    /** Allowed, or denied with a reason shown to the player. */
    final class ComponentResult {
        private final Component reason;

        private ComponentResult(Component reason) {
            this.reason = reason;
        }

        public static ComponentResult allowed() {
            return new ComponentResult(null);
        }

        public static ComponentResult denied(Component reason) {
            return new ComponentResult(reason);
        }

        public boolean isAllowed() {
            return reason == null;
        }

        public Optional<Component> getReasonComponent() {
            return Optional.ofNullable(reason);
        }
    }
}
