/*
 * Stands in for the app's own servers behind one HTTP server, answering by path: an encoded
 * settings file that names the given site, HTTP proxy and this server, premium and version JSON, a
 * small zip served as the APK, a premium HTML page, and a backend endpoint. The backend endpoint
 * rebuilds the token from the other parameters and the seed's salt. It then decodes the Base64
 * windows-1251 target address and form values, records the address in carried, and forwards the
 * request through Web.forward, as GET when method is "get" and as POST otherwise. Unknown paths
 * get 404, and any exception gets 500 with its text.
 */
package stubs.server;

import com.alvotro.common.Common;
import com.alvotro.dcr.ProxyInfo;
import com.alvotro.torba.helper.SimpleSHA1;
import com.alvotro.torba.tasks.GetServerSettingsTask;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the app's own servers at the addresses the code fixes: the settings file
 * (tasks/GetServerSettingsTask, encoded with the app's DcrManager), premium_info.json
 * (tasks/CheckPremiumTask), version_apk.json / version_market.json and the APK they point to
 * (tasks/CheckUpdateTask, DownloadUpdateTask), and the backend endpoint that
 * network/conn/BackendConnection posts to (/api/v1/target), which checks the token and performs the
 * described request on the site.
 */
public class AppServers implements HttpHandler {
    private static final Gson GSON = Common.createGson();
    private final Seed seed;
    private final SiteServer site;
    private final HttpProxyServer proxy;
    private final HttpServer server;
    private final byte[] apk;
    /** Site addresses the backend requested, in order, for tests to see what came through here. */
    public final List<String> carried = new CopyOnWriteArrayList<>();

    public AppServers(Seed seed, SiteServer site, HttpProxyServer proxy) throws IOException {
        this.seed = seed;
        this.site = site;
        this.proxy = proxy;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("assets/version.json"));
            zip.write(seed.versions.get("apk").toString().getBytes(StandardCharsets.UTF_8));
        }
        apk = out.toByteArray();
        server = Web.server(0, this);
    }

    public String url() {
        return "http://" + Web.HOST + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            switch (path) {
                case "/download/settings.dat":
                    Web.send(ex, 200, "application/octet-stream", settings().getBytes(StandardCharsets.UTF_8));
                    break;
                case "/download/premium_info.json":
                    JsonObject premium = new JsonObject();
                    premium.add("releaseDate", seed.premium.get("releaseDate"));
                    premium.addProperty("url", url() + "/premium/");
                    json(ex, premium);
                    break;
                case "/download/version_apk.json":
                case "/download/version_market.json":
                    JsonObject version = seed.versions.getAsJsonObject(path.contains("apk") ? "apk" : "market").deepCopy();
                    if (!version.has("url")) {
                        version.addProperty("url", url() + "/download/app-latest.apk");
                    }
                    version.addProperty("size", (apk.length + 1023) / 1024 + " KB");
                    json(ex, version);
                    break;
                case "/download/app-latest.apk":
                    Web.send(ex, 200, "application/vnd.android.package-archive", apk);
                    break;
                case "/premium/":
                    Web.send(ex, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Премиум</title></head><body><p>"
                            + Web.esc(seed.premium.get("text").getAsString()) + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
                    break;
                case "/api/v1/target":
                    backend(ex);
                    break;
                default:
                    Web.sendText(ex, 404, "Не найдено");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Web.sendText(ex, 500, e.toString());
        }
    }

    private static void json(HttpExchange ex, JsonObject json) throws IOException {
        Web.send(ex, 200, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * ServerSettings JSON naming the stand-ins as mirror, HTTP proxy and backend server, with the
     * seed's connection types and ads and the guest session; encoded like the app decodes it.
     */
    private String settings() throws Exception {
        JsonObject json = seed.settings.deepCopy();
        JsonArray mirrors = new JsonArray();
        mirrors.add(site.url());
        json.add("mirrors", mirrors);
        JsonArray servers = new JsonArray();
        servers.add(url());
        json.add("servers", servers);
        json.add("proxies", GSON.toJsonTree(Collections.singletonList(
                new ProxyInfo(ProxyInfo.ProxyType.TYPE_HTTP, Web.HOST, proxy.port(), proxy.login, proxy.password))));
        JsonObject guest = new JsonObject();
        guest.addProperty("session", site.guestSession());
        json.add("guest", guest);
        return GetServerSettingsTask.createDcr().serialize(GSON.toJson(json));
    }

    /**
     * The token is the SHA-1 of all other values in order, joined with "|", then "|" and the salt.
     * path and each params value are Base64 of windows-1251 text; headers and params are JSON maps.
     */
    private void backend(HttpExchange ex) throws Exception {
        Map<String, String> p = Web.params(ex);
        String token = p.remove("token");
        String salt = seed.backend.get("salt").getAsString();
        if (token == null || p.get("path") == null || !token.equals(SimpleSHA1.SHA1(String.join("|", p.values()) + "|" + salt))) {
            Web.sendText(ex, 403, "Bad token");
            return;
        }
        Base64.Decoder base64 = Base64.getMimeDecoder();
        String url = new String(base64.decode(p.get("path")), Web.CP1251);
        carried.add(url);
        Map<String, String> headers = new LinkedHashMap<>(GSON.<Map<String, String>>fromJson(p.get("headers"),
                new TypeToken<Map<String, String>>() { }.getType()));
        String params = p.getOrDefault("params", "");
        byte[] body = null;
        if (!"get".equals(p.get("method"))) {
            StringBuilder form = new StringBuilder();
            Map<String, String> values = params.isEmpty() ? Collections.<String, String>emptyMap()
                    : GSON.<Map<String, String>>fromJson(params, new TypeToken<Map<String, String>>() { }.getType());
            for (Map.Entry<String, String> e : values.entrySet()) {
                form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "windows-1251")).append('=')
                        .append(URLEncoder.encode(new String(base64.decode(e.getValue()), Web.CP1251), "windows-1251"));
            }
            body = form.toString().getBytes(StandardCharsets.US_ASCII);
            headers.put("Content-Type", "application/x-www-form-urlencoded; charset=windows-1251");
        }
        Web.forward(ex, body == null ? "GET" : "POST", url, headers, body);
    }
}
