/*
 * Small stand-in for the libbox proxy library, written for this project from its callers.
 * A plain service for a sing-box config: a tun inbound asks the platform to open the tun device,
 * and a mixed inbound runs a local SOCKS5 server that connects straight to each target (no node
 * protocol is spoken) and counts the relayed bytes.
 */
package io.nekohasekai.libbox;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BoxService {
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int HANDSHAKE_TIMEOUT_MS = 30_000;

    private final String config;
    private final PlatformInterface platform;
    private final AtomicLong upload = new AtomicLong();
    private final AtomicLong download = new AtomicLong();
    private final List<ServerSocket> servers = new CopyOnWriteArrayList<>();
    private final List<Thread> acceptThreads = new CopyOnWriteArrayList<>();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private volatile boolean started;
    private volatile boolean closed;
    private volatile int tunFd = -1;

    BoxService(String config, PlatformInterface platform) {
        this.config = config;
        this.platform = platform;
    }

    public synchronized void start() throws Exception {
        if (closed) throw new IllegalStateException("service is closed");
        if (started) throw new IllegalStateException("service already started");
        JSONObject root = new JSONObject(config);
        JSONArray inbounds = root.optJSONArray("inbounds");
        try {
            // Only tun and mixed inbounds are acted on here; other inbound types and the
            // outbounds, route and dns sections are never read, whereas sing-box sets all of them
            // up.
            for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
                JSONObject inbound = inbounds.optJSONObject(i);
                if (inbound == null) continue;
                String type = inbound.optString("type");
                if (type.equals("tun")) {
                    if (platform == null) throw new IllegalStateException("tun inbound needs a platform interface");
                    int fd = platform.openTun(new TunOptions(inbound.optString("inet4_address")));
                    if (fd < 0) throw new IOException("openTun returned invalid fd " + fd);
                    tunFd = fd;
                } else if (type.equals("mixed")) {
                    openMixed(inbound);
                }
            }
        } catch (Exception e) {
            shutdown();
            throw e;
        }
        started = true;
    }

    public boolean isRunning() {
        if (!started || closed) return false;
        for (ServerSocket server : servers) if (server.isClosed()) return false;
        return true;
    }

    public long getUploadTotal() {
        return upload.get();
    }

    public long getDownloadTotal() {
        return download.get();
    }

    public synchronized void close() {
        closed = true;
        shutdown();
    }

    private void shutdown() {
        for (ServerSocket server : servers) closeQuietly(server);
        servers.clear();
        // The JDK finishes closing a listening socket only once its blocked accept() returns.
        for (Thread thread : acceptThreads) {
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        acceptThreads.clear();
        for (Socket socket : sockets) closeQuietly(socket);
        sockets.clear();
        tunFd = -1;
    }

    private void openMixed(JSONObject inbound) throws IOException {
        InetAddress address = InetAddress.getByName(inbound.optString("listen", "127.0.0.1"));
        ServerSocket server = new ServerSocket();
        try {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(address, inbound.optInt("listen_port", 0)));
        } catch (IOException e) {
            closeQuietly(server);
            throw e;
        }
        servers.add(server);
        acceptThreads.add(daemon(() -> acceptLoop(server), "libbox-mixed-accept"));
    }

    private void acceptLoop(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                if (track(client)) daemon(() -> handle(client), "libbox-mixed-conn");
            } catch (IOException e) {
                closeQuietly(server); // closed by close(), or broken: either way it stops serving
            }
        }
    }

    /** One SOCKS5 connection: no-auth handshake, CONNECT, then relay until either side ends. */
    private void handle(Socket client) {
        Socket target = null;
        try {
            client.setSoTimeout(HANDSHAKE_TIMEOUT_MS);
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            // Only SOCKS5 is served: any other first byte ends the connection, while a sing-box
            // mixed inbound also takes SOCKS4 and HTTP proxy requests on the same port.
            if (in.readUnsignedByte() != 5) return;
            byte[] methods = new byte[in.readUnsignedByte()];
            in.readFully(methods);
            boolean noAuth = false;
            // Only the no-auth method is accepted and the inbound's users field is ignored, unlike
            // sing-box, which asks for username and password when users are configured.
            for (byte m : methods) noAuth |= m == 0;
            if (!noAuth) {
                out.write(new byte[] {5, (byte) 0xFF});
                out.flush();
                return;
            }
            out.write(new byte[] {5, 0});
            out.flush();
            if (in.readUnsignedByte() != 5) return;
            int cmd = in.readUnsignedByte();
            in.readUnsignedByte(); // reserved
            int atyp = in.readUnsignedByte();
            InetSocketAddress destination;
            if (atyp == 1 || atyp == 4) {
                byte[] ip = new byte[atyp == 1 ? 4 : 16];
                in.readFully(ip);
                destination = new InetSocketAddress(InetAddress.getByAddress(ip), in.readUnsignedShort());
            } else if (atyp == 3) {
                byte[] name = new byte[in.readUnsignedByte()];
                in.readFully(name);
                destination = new InetSocketAddress(new String(name, StandardCharsets.US_ASCII), in.readUnsignedShort());
            } else {
                reply(out, 8);
                return;
            }
            // Any command other than CONNECT is refused with code 7, so UDP ASSOCIATE, which a
            // sing-box mixed inbound supports, fails here.
            if (cmd != 1) {
                reply(out, 7);
                return;
            }
            target = new Socket();
            if (!track(target)) return;
            try {
                if (destination.isUnresolved()) throw new UnknownHostException(destination.getHostString());
                target.connect(destination, CONNECT_TIMEOUT_MS);
            } catch (UnknownHostException e) {
                reply(out, 4);
                return;
            } catch (IOException e) {
                reply(out, 5);
                return;
            }
            reply(out, 0);
            client.setSoTimeout(0);
            Socket upstream = target;
            daemon(() -> relay(client, upstream, upload), "libbox-mixed-up");
            relay(upstream, client, download);
        } catch (IOException e) {
            // client went away or sent a malformed request
        } finally {
            release(client);
            if (target != null) release(target);
        }
    }

    /** Copies from one socket to the other, counting bytes as they are read; closes both at the end. */
    private void relay(Socket from, Socket to, AtomicLong counter) {
        byte[] buffer = new byte[16 * 1024];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buffer)) >= 0; ) {
                counter.addAndGet(n);
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
            // either side closed
        } finally {
            release(from);
            release(to);
        }
    }

    private static void reply(OutputStream out, int code) throws IOException {
        out.write(new byte[] {5, (byte) code, 0, 1, 0, 0, 0, 0, 0, 0});
        out.flush();
    }

    /** Registers a socket so close() can reach it; false (and closed) when the service is closed. */
    private boolean track(Socket socket) {
        sockets.add(socket);
        if (!closed) return true;
        release(socket);
        return false;
    }

    private void release(Socket socket) {
        sockets.remove(socket);
        closeQuietly(socket);
    }

    private static Thread daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
            // nothing useful to do
        }
    }
}
