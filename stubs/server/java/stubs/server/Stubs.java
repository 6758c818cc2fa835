package stubs.server;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Starts the stand-in servers on 127.0.0.1 in-process: the forum site (port 80, as the app keeps
 * only the mirror's host), the app's own servers (settings, premium and update files, backend) and
 * the HTTP proxy, all on the data of the seed file. prefs() gives the app preferences that point
 * the app at them. main() runs them until the process ends.
 */
public class Stubs {
    public final Seed seed;
    public final SiteServer site;
    public final HttpProxyServer proxy;
    public final AppServers app;

    private Stubs(int sitePort) throws IOException {
        System.setProperty("java.awt.headless", "true");
        seed = Seed.load();
        site = new SiteServer(seed, sitePort);
        proxy = new HttpProxyServer(seed.proxy.get("login").getAsString(), seed.proxy.get("password").getAsString());
        app = new AppServers(seed, site, proxy);
    }

    public static Stubs start() throws IOException {
        return start(80);
    }

    public static Stubs start(int sitePort) throws IOException {
        return new Stubs(sitePort);
    }

    /**
     * String preferences (key to value) for the app: the site mirror, the fixed server addresses
     * and the user proxy. The user proxy also needs the boolean "user_proxy_auth" set to true.
     */
    public Map<String, String> prefs() {
        Map<String, String> prefs = new LinkedHashMap<>();
        prefs.put("mirror", site.url());
        prefs.put("settings_url", app.url() + "/download/settings.dat");
        prefs.put("premium_url", app.url() + "/download/premium_info.json");
        prefs.put("update_url_base", app.url() + "/download/");
        prefs.put("user_proxy_ip", Web.HOST);
        prefs.put("user_proxy_port", String.valueOf(proxy.port()));
        prefs.put("user_proxy_login", proxy.login);
        prefs.put("user_proxy_pass", proxy.password);
        return prefs;
    }

    public void stop() {
        app.stop();
        proxy.stop();
        site.stop();
    }

    public static void main(String[] args) throws Exception {
        Stubs stubs = start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
        for (Map.Entry<String, String> e : stubs.prefs().entrySet()) {
            System.out.println(e.getKey() + "=" + e.getValue());
        }
        System.out.println("guest_session=" + stubs.site.guestSession());
        System.out.println("backend=" + stubs.app.url() + "/api/v1/target");
        Thread.currentThread().join();
    }
}
