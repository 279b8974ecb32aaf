/*
 * Stand-in for the game client (the game is not served here; it is not rebuilt). It holds the
 * screen, options, font, window and client command dispatcher, queues tasks handed to execute and
 * runs them each tick, and routes input the way the game's mouse and keyboard handlers do, in GUI
 * coordinates: Fabric's allowMouseClick first, then the current screen.
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.brigadier.CommandDispatcher;

import java.net.Proxy;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;

public class Minecraft {
    public static final String VERSION = "26.1";

    private static Minecraft instance;

    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final Gui gui;
    public final CommandDispatcher<FabricClientCommandSource> commands = new CommandDispatcher<>();
    public ClientLevel level;

    /**
     * The window is fixed at 1280x720 with GUI scale 2 in this stub, whereas the game takes its
     * size and scale from the real window and the options.
     */
    private final Window window = new Window(1280, 720, 2);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private double mouseX;
    private double mouseY;
    private volatile boolean running = true;

    public Minecraft() {
        instance = this;
        gui = new Gui(this);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    /**
     * This stub always returns Proxy.NO_PROXY; the game returns the proxy it was launched with.
     */
    public Proxy getProxy() {
        return Proxy.NO_PROXY;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    /** One client tick: Fabric's start-of-tick event, queued tasks, then the screen's tick. */
    public void tick() {
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        runTasks();
        if (gui.screen() != null) gui.screen().tick();
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /** Draws the current screen and the Fabric after-extract listeners into a new frame. */
    public GuiGraphicsExtractor extractFrame() {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        Screen s = gui.screen();
        if (s != null) {
            s.extractRenderState(g, (int) mouseX, (int) mouseY, 0f);
            ScreenEvents.afterExtract(s).invoker().afterExtract(s, g, (int) mouseX, (int) mouseY, 0f);
        }
        return g;
    }

    public void mousePressed(double x, double y, int button) {
        mouseX = x;
        mouseY = y;
        Screen s = gui.screen();
        MouseButtonEvent event = new MouseButtonEvent(x, y, button);
        // Only Fabric's allowMouseClick runs here; the before and after click events are not
        // fired, and the click is never passed as a double click.
        if (s != null && ScreenMouseEvents.allowMouseClick(s).invoker().allowMouseClick(s, event)) {
            s.mouseClicked(event, false);
        }
    }

    public void mouseDragged(double x, double y, int button) {
        double dx = x - mouseX, dy = y - mouseY;
        mouseX = x;
        mouseY = y;
        if (gui.screen() != null) gui.screen().mouseDragged(new MouseButtonEvent(x, y, button), dx, dy);
    }

    public void mouseReleased(double x, double y, int button) {
        if (gui.screen() != null) gui.screen().mouseReleased(new MouseButtonEvent(x, y, button));
    }

    public void mouseScrolled(double x, double y, double amount) {
        // Horizontal scroll is always 0 here, unlike the game, which passes the real horizontal
        // amount.
        if (gui.screen() != null) gui.screen().mouseScrolled(x, y, 0, amount);
    }

    public void keyPressed(int key, int modifiers) {
        // The scancode is always 0 in this stub; the game passes the key's real scancode.
        if (gui.screen() != null) gui.screen().keyPressed(new KeyEvent(key, 0, modifiers));
    }

    public void typed(String text) {
        text.codePoints().forEach(cp -> {
            if (gui.screen() != null) gui.screen().charTyped(new CharacterEvent(cp, 0));
        });
    }
}
