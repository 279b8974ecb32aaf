/*
 * Stand-in for the Fabric loader's client entrypoint type (the loader is not served here). The
 * stand-in game creates each class listed under entrypoints.client in fabric.mod.json and calls it.
 */
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
