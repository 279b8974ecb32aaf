/*
 * A local proxy server for the tests. It speaks SOCKS5 (with or without username/password) and
 * HTTP (CONNECT, and plain requests in absolute form, with Basic auth when it has credentials). It
 * records each target it is asked for and then relays the bytes to the local web server (its https
 * side for port 443), whatever the target's name, so a test sees both which host the mod asked for
 * and the answer behind it.
 */
package fr.syvara;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TestProxy implements Closeable {
    /** host:port of every target asked for, in order. */
    public final List<String> targets = new CopyOnWriteArrayList<>();
    private final ServerSocket server;
    private final String user;
    private final String pass;

    /** A proxy that demands {@code user}/{@code pass}, or no credentials when they are null. */
    public TestProxy(String user, String pass) throws IOException {
        this.user = user;
        this.pass = pass;
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    daemon(() -> serve(s));
                } catch (IOException closed) {
                    return;
                }
            }
        });
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Stops taking connections; tunnels already open keep running. */
    @Override
    public void close() throws IOException {
        server.close();
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "test proxy");
        t.setDaemon(true);
        t.start();
    }

    private void serve(Socket s) {
        try (s) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            int first = in.readUnsignedByte();
            if (first == 5) socks(s, in, out);
            else http(s, (char) first + head(in), out);
        } catch (IOException ignored) {
            // The client went away (a probe stops after the greeting).
        }
    }

    private void socks(Socket s, DataInputStream in, OutputStream out) throws IOException {
        byte[] methods = in.readNBytes(in.readUnsignedByte());
        int method = user == null && contains(methods, 0) ? 0 : contains(methods, 2) ? 2 : 0xFF;
        out.write(new byte[] {5, (byte) method});
        if (method == 0xFF) return;
        if (method == 2) {
            in.readUnsignedByte();
            String u = new String(in.readNBytes(in.readUnsignedByte()), StandardCharsets.UTF_8);
            String p = new String(in.readNBytes(in.readUnsignedByte()), StandardCharsets.UTF_8);
            boolean good = user == null || user.equals(u) && pass.equals(p);
            out.write(new byte[] {1, (byte) (good ? 0 : 1)});
            if (!good) return;
        }
        in.readNBytes(3);
        int type = in.readUnsignedByte();
        String host = type == 3 ? new String(in.readNBytes(in.readUnsignedByte()), StandardCharsets.US_ASCII)
                : InetAddress.getByAddress(in.readNBytes(type == 1 ? 4 : 16)).getHostAddress();
        String target = host + ":" + in.readUnsignedShort();
        targets.add(target);
        out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        tunnel(s, new byte[0], target);
    }

    private void http(Socket s, String head, OutputStream out) throws IOException {
        String target = head.split(" ", 3)[1];
        if (user != null && !head.lines().anyMatch(l -> l.equalsIgnoreCase("Proxy-Authorization: Basic "
                + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8))))) {
            out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"test\"\r\n"
                    + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            return;
        }
        if (head.startsWith("CONNECT ")) {
            targets.add(target);
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            tunnel(s, new byte[0], target);
        } else {
            URI uri = URI.create(target);
            targets.add(uri.getHost() + ":" + (uri.getPort() < 0 ? 80 : uri.getPort()));
            tunnel(s, head.getBytes(StandardCharsets.US_ASCII), "");
        }
    }

    /** Reads an HTTP head up to and including its blank line. */
    private static String head(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        while (!b.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) {
            int c = in.read();
            if (c < 0) throw new IOException("closed");
            b.write(c);
        }
        return b.toString(StandardCharsets.US_ASCII);
    }

    private static void tunnel(Socket client, byte[] first, String target) throws IOException {
        HttpServer web = target.endsWith(":443") ? TestHost.HTTPS : TestHost.HTTP;
        try (Socket up = new Socket(InetAddress.getLoopbackAddress(), web.getAddress().getPort())) {
            up.getOutputStream().write(first);
            daemon(() -> {
                try {
                    up.getInputStream().transferTo(client.getOutputStream());
                    client.shutdownOutput();
                } catch (IOException ignored) {
                    // Either side closed.
                }
            });
            client.getInputStream().transferTo(up.getOutputStream());
        }
    }

    private static boolean contains(byte[] methods, int method) {
        for (byte m : methods) if (m == method) return true;
        return false;
    }
}
