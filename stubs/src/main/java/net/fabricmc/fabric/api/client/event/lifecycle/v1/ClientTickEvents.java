/*
 * Stand-in for Fabric API's client tick events (not served here); the stand-in game fires
 * START_CLIENT_TICK at the start of each tick.
 */
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientTickEvents {
    private ClientTickEvents() {}

    public static final Event<StartTick> START_CLIENT_TICK = new Event<>(listeners -> client -> {
        for (StartTick l : listeners) l.onStartTick(client);
    });

    public interface StartTick {
        void onStartTick(Minecraft client);
    }
}
