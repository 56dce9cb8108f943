// Stand-in for NeoForge's ClientPlayerNetworkEvent: posted on the client as its player's connection changes.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    protected ClientPlayerNetworkEvent() {
    }

    /** The client's player leaves the world or server. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
