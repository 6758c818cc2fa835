package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP helpers shared by the stand-in servers: request parameters (query, urlencoded and multipart
 * bodies), responses, and passing a request on to a server of this machine.
 */
final class Web {
    static final Charset CP1251 = Charset.forName("windows-1251");

    private Web() {
    }

    /** The loopback address the stand-ins listen on: 127.0.0.1, or another one given as -Dstubs.host. */
    public static final String HOST = System.getProperty("stubs.host", "127.0.0.1");

    /**
     * A server on HOST (port 0 picks a free one) whose handlers run on daemon threads.
     */
    static HttpServer server(int port, com.sun.net.httpserver.HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(HOST, port), 50);
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-http");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Query and body parameters in arrival order; a body value replaces a query value of the same
     * name. Reads the request body.
     */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (type != null && type.startsWith("multipart/form-data") && boundary.find()) {
            for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
                int head = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head < 0 ? "" : part.substring(0, head));
                if (!name.find()) {
                    continue;
                }
                Matcher charset = Pattern.compile("charset=([\\w-]+)").matcher(part.substring(0, head));
                String value = part.substring(head + 4).replaceFirst("\r\n$", "");
                p.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1),
                        charset.find() ? Charset.forName(charset.group(1)) : CP1251));
            }
        } else {
            parseForm(body, p);
        }
        return p;
    }

    private static void parseForm(String raw, Map<String, String> p) {
        if (raw == null) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                p.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
    }

    /**
     * Percent-decoding: the bytes are read as UTF-8 when they are valid UTF-8 (search queries),
     * else as windows-1251 (the site's own form encoding).
     */
    static String decode(String raw) {
        byte[] bytes;
        try {
            bytes = URLDecoder.decode(raw, "ISO-8859-1").getBytes(StandardCharsets.ISO_8859_1);
        } catch (Exception e) {
            bytes = raw.getBytes(StandardCharsets.ISO_8859_1);
        }
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return new String(bytes, CP1251);
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static void sendText(HttpExchange ex, int code, String text) throws IOException {
        send(ex, code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * windows-1251 bytes of a page; characters outside it become numeric entities.
     */
    static byte[] cp1251(String html) {
        CharsetEncoder encoder = CP1251.newEncoder();
        StringBuilder sb = new StringBuilder();
        for (char c : html.toCharArray()) {
            if (encoder.canEncode(c)) {
                sb.append(c);
            } else {
                sb.append("&#").append((int) c).append(';');
            }
        }
        return sb.toString().getBytes(CP1251);
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static byte[] sha1(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Performs the request on a server of this machine (any other host gets 502) and copies its
     * status, headers and body back. Redirects are passed on, not followed.
     */
    static void forward(HttpExchange ex, String method, String url, Map<String, String> headers, byte[] body) throws IOException {
        URL u = new URL(url);
        String host = u.getHost();
        if (!host.equals("localhost") && !(host.matches("[0-9.]+") && InetAddress.getByName(host).isLoopbackAddress())) {
            sendText(ex, 502, "Only this machine is reachable, not " + host);
            return;
        }
        HttpURLConnection c = (HttpURLConnection) u.openConnection(Proxy.NO_PROXY);
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        for (Map.Entry<String, String> h : headers.entrySet()) {
            c.setRequestProperty(h.getKey(), h.getValue());
        }
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        int code;
        try {
            code = c.getResponseCode();
        } catch (IOException e) {
            sendText(ex, 502, "Site not reachable: " + e);
            return;
        }
        InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
        byte[] data = in == null ? new byte[0] : readAll(in);
        for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
            String k = h.getKey();
            if (k != null && !k.matches("(?i)transfer-encoding|content-length|connection|date|keep-alive")) {
                ex.getResponseHeaders().put(k, new ArrayList<>(h.getValue()));
            }
        }
        send(ex, code, null, data);
    }
}
