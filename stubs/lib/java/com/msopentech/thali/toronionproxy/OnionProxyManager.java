package com.msopentech.thali.toronionproxy;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the Tor onion proxy library's manager (network/tor/TorService calls it). Tor itself
 * is not built here: starting opens a local SOCKS4a relay (the form the app's socket factories
 * speak) on 127.0.0.1 that connects each request to the host and port it names. Only hosts on this
 * machine are reached; any other target is refused.
 */
public class OnionProxyManager {
    private volatile ServerSocket server;
    private volatile String lastLog = "";

    public synchronized boolean installAndStartTorOp() throws IOException, InterruptedException {
        if (isRunning()) {
            return true;
        }
        lastLog = "Starting SOCKS relay";
        final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        server = socket;
        Thread acceptor = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    startThread(() -> relay(client));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "socks-relay");
        acceptor.setDaemon(true);
        acceptor.start();
        lastLog = "Bootstrapped 100%: Done, SOCKS LAUNCHED on 127.0.0.1:" + socket.getLocalPort();
        return true;
    }

    public boolean isRunning() throws IOException {
        ServerSocket socket = server;
        return socket != null && !socket.isClosed();
    }

    public int getIPv4LocalHostSocksPort() throws IOException {
        ServerSocket socket = server;
        if (socket == null || socket.isClosed()) {
            throw new IOException("Tor is not running");
        }
        return socket.getLocalPort();
    }

    public String getLastLog() {
        return lastLog;
    }

    public synchronized void stop() throws IOException {
        if (server != null) {
            server.close();
            server = null;
        }
        lastLog = "Stopped";
    }

    private static void startThread(Runnable r) {
        Thread t = new Thread(r, "socks-conn");
        t.setDaemon(true);
        t.start();
    }

    private static void relay(Socket client) {
        Socket target = null;
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            if (in.readUnsignedByte() != 4) {
                return;
            }
            in.readUnsignedByte(); // command: only CONNECT is asked for
            int port = in.readUnsignedShort();
            in.readFully(new byte[4]); // 0.0.0.x: the host name follows the user id
            readString(in); // user id
            String host = readString(in);
            if (isLocal(host)) {
                try {
                    target = new Socket(host, port);
                } catch (IOException e) {
                    target = null;
                }
            }
            out.write(new byte[]{0, (byte) (target != null ? 90 : 91), 0, 0, 0, 0, 0, 0});
            out.flush();
            if (target == null) {
                return;
            }
            final Socket t = target;
            startThread(() -> copy(t, client));
            copy(client, t);
        } catch (IOException e) {
            // connection ends
        } finally {
            close(client);
            close(target);
        }
    }

    /**
     * Only "localhost" and loopback address literals count; names are not looked up.
     */
    private static boolean isLocal(String host) throws IOException {
        if (host.equals("localhost")) {
            return true;
        }
        return (host.matches("[0-9.]+") || host.contains(":")) && InetAddress.getByName(host).isLoopbackAddress();
    }

    private static String readString(DataInputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.readUnsignedByte()) != 0) {
            sb.append((char) c);
        }
        return sb.toString();
    }

    /**
     * Copies until either side ends, then closes both, so the other copying thread ends too.
     */
    private static void copy(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // connection ends
        } finally {
            close(from);
            close(to);
        }
    }

    private static void close(Socket s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }
}
