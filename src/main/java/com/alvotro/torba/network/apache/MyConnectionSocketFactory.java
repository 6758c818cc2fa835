/*
 * Connects HttpClient requests through a SOCKS4a proxy. The proxy's host, port and timeout come
 * from sockInfo, and the target's host name is sent for the proxy to resolve. connectSocket then
 * returns the plain socket, so the caller talks to the target directly over it.
 */
package com.alvotro.torba.network.apache;

import com.alvotro.torba.network.config.SockInfo;

import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.conn.socket.ConnectionSocketFactory;
import cz.msebera.android.httpclient.protocol.HttpContext;
import cz.msebera.android.httpclient.util.Args;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Plain-socket twin of MySSLConnectionSocketFactory: opens the connection through the SOCKS4a
 * proxy in sockInfo and returns the tunnelled socket without TLS.
 */
public class MyConnectionSocketFactory implements ConnectionSocketFactory {

    private final SockInfo sockInfo;

    public MyConnectionSocketFactory(SockInfo info) {
        sockInfo = info;
    }

    @Override
    public Socket createSocket(HttpContext context) {
        return new Socket();
    }

    @Override
    public Socket connectSocket(int connectTimeout,
            Socket socket,
            HttpHost host,
            InetSocketAddress remoteAddress,
            InetSocketAddress localAddress,
            HttpContext context)
            throws IOException {
        Args.notNull(host, "HTTP host");
        Args.notNull(remoteAddress, "Remote address");

        // The sockInfo timeout serves as both the read timeout and the proxy connect timeout; the
        // connectTimeout argument is not read.
        Socket sock = socket != null ? socket : new Socket();
        sock.setSoTimeout(sockInfo.getTimeout());
        sock.connect(new InetSocketAddress(sockInfo.getHost(), sockInfo.getPort()), sockInfo.getTimeout());

        // request connect
        DataOutputStream out = new DataOutputStream(sock.getOutputStream());
        out.write(4);//version
        out.write(1);//TCP/IP stream connection
        out.writeShort((short) remoteAddress.getPort());
        out.writeInt(1);//SOCKS4a
        out.write(0);
        out.write(host.getHostName().getBytes());
        out.write(0);

        // check response
        DataInputStream in = new DataInputStream(sock.getInputStream());
        // 90 is the SOCKS4 "request granted" code; anything else closes the socket.
        if ((in.readByte() != 0) || (in.readByte() != 90)) {
            sock.close();
            throw new IOException("SOCKS4a connect failed");
        }
        // The bound port and address in the reply are read and dropped so the stream starts at the
        // target's data.
        in.readShort();
        in.readInt();

        return sock;
    }
}
