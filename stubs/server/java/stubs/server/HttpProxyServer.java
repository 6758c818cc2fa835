package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in HTTP proxy in front of the site, for the app's user proxy and remote proxy connection
 * modes (network/config/ProxyConfig): takes absolute-form requests, asks for Basic proxy
 * authentication (407) and passes each request on to the server it names on this machine.
 */
public class HttpProxyServer implements HttpHandler {
    public final String login;
    public final String password;
    /** Addresses of the requests passed on, in order, for tests to see what came through here. */
    public final List<String> carried = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public HttpProxyServer(String login, String password) throws IOException {
        this.login = login;
        this.password = password;
        server = Web.server(0, this);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = Web.readAll(ex.getRequestBody());
            String expected = "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
            if (!expected.equals(ex.getRequestHeaders().getFirst("Proxy-Authorization"))) {
                ex.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"proxy\"");
                Web.sendText(ex, 407, "Proxy Authentication Required");
                return;
            }
            URI uri = ex.getRequestURI();
            if (!"http".equals(uri.getScheme())) {
                Web.sendText(ex, 400, "Only absolute-form http requests are served");
                return;
            }
            carried.add(uri.toString());
            Map<String, String> headers = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                if (!h.getKey().toLowerCase().startsWith("proxy-")) {
                    headers.put(h.getKey(), String.join(h.getKey().equalsIgnoreCase("Cookie") ? "; " : ", ", h.getValue()));
                }
            }
            Web.forward(ex, ex.getRequestMethod(), uri.toString(), headers, body.length == 0 ? null : body);
        } catch (Exception e) {
            Web.sendText(ex, 502, e.toString());
        }
    }
}
