/*
 * Client entry point. On client start it runs init, reloads translations, and registers the mod
 * with the updater against its manifest address (a fixed default that the oria.proxy.manifest
 * property can replace); the updater's tick then runs at the start of
 * every client tick. init adds the mod's translation namespace and initialises the proxy runtime
 * from the loader's config directory. It then starts the kill switch, installs the screen hooks
 * and registers two client commands that both open the proxy screen.
 */
package fr.syvara.proxy;

import fr.syvara.lib.OriaLang;
import fr.syvara.lib.update.ModUpdater;
import fr.syvara.panel.compat.McCompat;
import fr.syvara.proxy.net.KillSwitch;
import fr.syvara.proxy.net.ProxyRuntime;
import fr.syvara.proxy.ui.ProxyScreen;
import fr.syvara.proxy.ui.ScreenHooks;

import java.util.Set;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

/**
 * Client mod: sets up the proxy runtime, the kill switch and the {@link ScreenHooks}, registers
 * <b>/oriaproxy</b> / <b>/oproxy</b> (opening {@link ProxyScreen}), and the standalone self-update hooks.
 */
public final class OriaProxyClient implements ClientModInitializer {
    private static final String STANDALONE_MANIFEST = "https://updates.example/mods/manifest.json";

    @Override
    public void onInitializeClient() {
        // init runs first, so its translation namespace is already added when OriaLang.reload
        // runs.
        init();
        OriaLang.reload();
        ModUpdater.configure(OriaProxy.MOD_ID, "Oria Proxy",
                () -> System.getProperty("oria.proxy.manifest", STANDALONE_MANIFEST), Set.of());
        ClientTickEvents.START_CLIENT_TICK.register(ModUpdater::tick);
    }

    public static void init() {
        OriaLang.addNamespace(OriaProxy.MOD_ID);
        ProxyRuntime.init(FabricLoader.getInstance().getConfigDir());
        KillSwitch.start();
        ScreenHooks.register();

        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            dispatcher.register(ClientCommands.literal("oriaproxy").executes(ctx -> openScreen()));
            dispatcher.register(ClientCommands.literal("oproxy").executes(ctx -> openScreen()));
        });

        OriaProxy.LOGGER.info("Oria Proxy loaded");
    }

    private static int openScreen() {
        Minecraft mc = Minecraft.getInstance();
        // The screen change is queued with execute rather than done inline in the command
        // callback. The screen showing when the task runs is handed to the new ProxyScreen.
        mc.execute(() -> McCompat.setScreen(new ProxyScreen(McCompat.screen())));
        // Returning 1 reports a successful command to the dispatcher.
        return 1;
    }
}
