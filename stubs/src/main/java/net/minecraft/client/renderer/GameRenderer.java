/*
 * Stand-in for the game's renderer (the game is not served here; no renderer is rebuilt).
 */
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public final class GameRenderer {
    private final Camera camera = new Camera();

    public Camera mainCamera() {
        return camera;
    }
}
