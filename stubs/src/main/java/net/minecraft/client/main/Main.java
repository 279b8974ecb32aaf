/*
 * The start of the stand-in game (the game is not served here). It loads every mod whose
 * fabric.mod.json is on the class path, runs their client entrypoints, fires client command
 * registration and shows the title screen. Then it reads typed lines from standard input and acts
 * on them; coordinates are GUI units (the window is 1280x720 at GUI scale 2):
 *   /COMMAND            run a client command, e.g. /oproxy
 *   open title|multiplayer|connect
 *   click X Y [BUTTON]  press and release;  press / drag / release X Y [BUTTON] one by one
 *   type TEXT           key CODE [MODIFIERS] (GLFW codes: 256 Esc, 257 Enter, 258 Tab, 259 Backspace)
 *   scroll X Y AMOUNT   tick [N] (50 ms each)   lang en_us|fr_fr   shot FILE.png   quit
 *   connect HOST:PORT   open a connection as the connect screen does; disconnect; getproxy
 * The config and game folder is the first argument (default "run"). main first runs itself again
 * inside the loader stand-in's class loader, which adds the folder's mods/ jars and applies the
 * mods' mixins.
 */
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import io.netty.channel.ChannelFuture;
import io.netty.handler.proxy.ProxyHandler;
import io.netty.util.concurrent.Future;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.launch.MixinLaunch;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;

public final class Main {
    private static Connection connection;

    private Main() {}

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(args.length > 0 ? args[0] : "run");
        if (MixinLaunch.relaunch(Main.class, args, gameDir.resolve("mods"))) return;
        Minecraft mc = boot(gameDir);
        mc.extractFrame();
        System.out.println("screen: " + name(mc.gui.screen()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; mc.isRunning() && (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            Screen before = mc.gui.screen();
            try {
                if (!run(mc, line)) break;
            } catch (Exception | LinkageError e) {
                // A LinkageError is LWJGL without its native library: the stand-in has no window.
                System.out.println("error: " + e);
            }
            mc.runTasks();
            // The game draws a frame between inputs; screens lay out their widgets while drawing.
            mc.extractFrame();
            if (mc.gui.screen() != before) System.out.println("screen: " + name(mc.gui.screen()));
        }
    }

    /** Loads the mods on the class path into a new client whose game folder is {@code gameDir}. */
    public static Minecraft boot(Path gameDir) throws Exception {
        FabricLoader loader = FabricLoader.load(gameDir, Minecraft.VERSION);
        Minecraft mc = new Minecraft();
        for (String entrypoint : loader.clientEntrypoints()) {
            ((ClientModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance()).onInitializeClient();
        }
        ClientCommandRegistrationCallback.EVENT.invoker().register(mc.commands, new net.minecraft.commands.CommandBuildContext() {});
        mc.gui.setScreen(new TitleScreen());
        return mc;
    }

    private static boolean run(Minecraft mc, String line) throws Exception {
        if (line.startsWith("/")) {
            mc.commands.execute(line.substring(1), null);
            return true;
        }
        String[] a = line.split("\\s+", 2);
        String rest = a.length > 1 ? a[1] : "";
        String[] n = rest.split("\\s+");
        switch (a[0]) {
            case "open" -> mc.gui.setScreen(switch (rest) {
                case "multiplayer" -> new JoinMultiplayerScreen(new TitleScreen());
                case "connect" -> new ConnectScreen(new JoinMultiplayerScreen(new TitleScreen()));
                default -> new TitleScreen();
            });
            case "click" -> {
                mc.mousePressed(num(n, 0), num(n, 1), (int) num(n, 2));
                mc.mouseReleased(num(n, 0), num(n, 1), (int) num(n, 2));
            }
            case "press" -> mc.mousePressed(num(n, 0), num(n, 1), (int) num(n, 2));
            case "drag" -> mc.mouseDragged(num(n, 0), num(n, 1), (int) num(n, 2));
            case "release" -> mc.mouseReleased(num(n, 0), num(n, 1), (int) num(n, 2));
            case "type" -> mc.typed(rest);
            case "key" -> mc.keyPressed((int) num(n, 0), (int) num(n, 1));
            case "scroll" -> mc.mouseScrolled(num(n, 0), num(n, 1), num(n, 2));
            case "tick" -> {
                for (int i = 0, count = rest.isEmpty() ? 1 : (int) num(n, 0); i < count; i++) {
                    mc.tick();
                    Thread.sleep(50);
                }
            }
            case "lang" -> mc.options.languageCode = rest;
            case "connect" -> connect(rest);
            case "disconnect" -> {
                if (connection != null) connection.disconnect(Component.literal("Disconnected"));
            }
            case "getproxy" -> System.out.println("proxy: " + mc.getProxy());
            case "shot" -> {
                GuiGraphicsExtractor g = mc.extractFrame();
                FramePainter.write(g, mc.getWindow().getGuiScale(), Path.of(rest));
                g.texts().forEach(t -> System.out.println("text: " + t));
                System.out.println("shot: " + rest);
            }
            case "quit" -> {
                return false;
            }
            default -> System.out.println("error: unknown line: " + line);
        }
        return true;
    }

    /** What the connect screen does: resolve the address, open a Connection and wait for it. */
    private static void connect(String target) throws Exception {
        int colon = target.lastIndexOf(':');
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(target.substring(0, colon)),
                Integer.parseInt(target.substring(colon + 1)));
        Connection c = new Connection();
        ChannelFuture f = Connection.connect(address, c).awaitUninterruptibly();
        // Through a proxy, the connection is usable once the proxy's handshake is done.
        ProxyHandler proxy = f.isSuccess() ? f.channel().pipeline().get(ProxyHandler.class) : null;
        Future<?> ready = proxy != null ? proxy.connectFuture().awaitUninterruptibly() : f;
        if (!ready.isSuccess()) {
            // The reason is recorded as the channel closes.
            f.channel().closeFuture().awaitUninterruptibly(2000);
            Component reason = c.getDisconnectedReason();
            System.out.println("failed: " + (reason != null ? reason.getString() : ready.cause()));
            return;
        }
        connection = c;
        System.out.println("connected: " + address + (proxy != null ? " via " + proxy.proxyAddress() : ""));
        f.channel().closeFuture().addListener(x -> System.out.println("disconnected: "
                + (c.getDisconnectedReason() != null ? c.getDisconnectedReason().getString() : "closed")));
    }

    private static double num(String[] n, int i) {
        return i < n.length && !n[i].isEmpty() ? Double.parseDouble(n[i]) : 0;
    }

    private static String name(Screen s) {
        return s == null ? "none" : s.getClass().getSimpleName();
    }
}
