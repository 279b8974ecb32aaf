/*
 * The mod started once, through the stand-in game's start, for every test in the run: its game
 * folder is a temporary directory, and its two web addresses (update manifest, public-IP echo) are
 * pointed at a local web server that answers both http and https with whatever a test serves.
 */
package fr.syvara;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import fr.syvara.proxy.config.ProxyConfig;
import fr.syvara.proxy.config.ProxyProfile;
import fr.syvara.proxy.net.KillSwitch;
import fr.syvara.proxy.net.ProxyRuntime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

public final class TestHost {
    public static final Path GAME_DIR;
    public static final Minecraft MC;
    /** Paths the web server was asked for, in order. */
    public static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
    private static final Map<String, byte[]> SERVED = new ConcurrentHashMap<>();
    public static final HttpServer HTTP;
    public static final HttpsServer HTTPS;

    static {
        try {
            GAME_DIR = Files.createTempDirectory("oria-game");
            HTTP = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            HTTPS = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            HTTPS.setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
            for (HttpServer server : List.of(HTTP, HTTPS)) {
                server.createContext("/", TestHost::answer);
                server.start();
            }
            System.setProperty("oria.proxy.manifest", https("/manifest.json"));
            System.setProperty("oria.proxy.ipEcho", "http://ip.example.test/ip");
            MC = Main.boot(GAME_DIR);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private TestHost() {}

    public static String https(String path) {
        return "https://localhost:" + HTTPS.getAddress().getPort() + path;
    }

    public static void serve(String path, byte[] body) {
        SERVED.put(path, body);
    }

    private static void answer(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        REQUESTS.add(path);
        byte[] body = SERVED.get(path);
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) ex.getResponseBody().write(body);
        ex.close();
    }

    /** A key pair for localhost made with the JDK's keytool, trusted by this JVM's https clients. */
    private static SSLContext selfSigned() throws Exception {
        Path store = GAME_DIR.resolve("test.p12");
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "test", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,dns:updates.example.test,ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "changeit").inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        return ctx;
    }

    /** Proxy off with no profiles, web routing on, no lost state: the mod as first started. */
    public static ProxyConfig reset() {
        ProxyConfig c = ProxyRuntime.config();
        c.enabled = false;
        c.profiles.clear();
        c.activeIndex = 0;
        c.routeWebTraffic = true;
        c.loadError = null;
        ProxyRuntime.publish();
        KillSwitch.resetLost();
        return c;
    }

    /** Turns the proxy on with {@code profile} as the only, active profile. */
    public static void use(ProxyProfile profile) {
        ProxyConfig c = reset();
        c.profiles.add(new ProxyConfig.Entry(profile, false));
        c.enabled = true;
        ProxyRuntime.publish();
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the game's start in a new JVM on the tests' class path with {@code lines} typed in, and returns what it printed. */
    public static String start(Path gameDir, String... lines) throws Exception {
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("surefire.test.class.path"), Main.class.getName(), gameDir.toString())
                .redirectErrorStream(true).start();
        try (OutputStream in = p.getOutputStream()) {
            in.write(String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        }
        return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Calls the private method {@code name} of {@code type} on {@code target} (null when static), such as a mixin handler. */
    public static Object call(Class<?> type, Object target, String name, Object... args) throws Exception {
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
