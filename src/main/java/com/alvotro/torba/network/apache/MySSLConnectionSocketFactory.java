/*
 * Opens HTTPS connections through a SOCKS4a proxy whose address and timeout come from a SockInfo.
 * connectSocket dials the proxy with a plain socket and sends a SOCKS4a CONNECT for the target
 * host name and port. It then checks for a granted reply and has the superclass layer TLS over
 * that tunnel for the target host.
 */
package com.alvotro.torba.network.apache;

import android.util.Log;

import com.alvotro.torba.network.config.SockInfo;

import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.conn.ssl.SSLConnectionSocketFactory;
import cz.msebera.android.httpclient.protocol.HttpContext;
import cz.msebera.android.httpclient.util.Args;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class MySSLConnectionSocketFactory extends SSLConnectionSocketFactory {

    private final SockInfo sockInfo;

    public MySSLConnectionSocketFactory(SSLContext sslContext, SockInfo info) {
        super(sslContext);
        sockInfo = info;
    }

    @Override
    public Socket createSocket(HttpContext context) {
        // connectSocket never uses the socket returned here; it opens its own connection to the
        // proxy.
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

        // The passed socket, localAddress and connectTimeout are not used, and remoteAddress is
        // only null-checked; the proxy from sockInfo is dialed, and its timeout serves both for
        // connecting and for reads.
        Socket sock = new Socket();
        sock.setSoTimeout(sockInfo.getTimeout());
        sock.connect(new InetSocketAddress(sockInfo.getHost(), sockInfo.getPort()), sockInfo.getTimeout());

        // request connect
        DataOutputStream out = new DataOutputStream(sock.getOutputStream());
        // SOCKS4a request layout: version 4, command 1, two-byte port, four-byte address,
        // null-terminated user id, null-terminated host name. For port 443 and host "a.b" the 13
        // bytes are 4, 1, 1, 187, 0, 0, 0, 1, 0, 'a', '.', 'b', 0.
        out.write(4);//version
        out.write(1);//TCP/IP stream connection
        out.writeShort((short) host.getPort());
        out.writeInt(1);//SOCKS4a
        // Empty user id: only its terminating zero byte is sent.
        out.write(0);
        out.write(host.getHostName().getBytes());
        out.write(0);

        // check response
        DataInputStream in = new DataInputStream(sock.getInputStream());

        // A successful reply starts with byte 0 and then status 90, request granted; any other
        // first byte throws before the status is read.
        if ((in.readByte() != 0) || (in.readByte() != 90)) {
            throw new IOException("SOCKS4a connect failed");
        }
        Log.v("SSLConnectionSF", "SOCKS4a connect ok!");
        // The rest of the 8-byte reply, a port and an address, is read and discarded so the TLS
        // handshake begins at the first tunneled byte.
        in.readShort();
        in.readInt();


        // creating ssl socket
        Socket layeredSocket =
                createLayeredSocket(sock, host.getHostName(), host.getPort(), context);
        // createLayeredSocket runs TLS over the tunnel using the target host name and port, not
        // the proxy's; the cast relies on the superclass returning an SSLSocket.
        final SSLSocket sslsocket = (SSLSocket) layeredSocket;
        prepareSocket(sslsocket);

        return sslsocket;
    }
}
