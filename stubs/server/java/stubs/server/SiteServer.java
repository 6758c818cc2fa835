/*
 * Answers each request from the seed data: handle records the address, resolves the user from the
 * bb_session cookie through the sessions map, serves captcha and poster images by path prefix,
 * then routes the rest by exact path, sending the login form instead of tracker, search and dl.php
 * results when there is no session. The guest account gets its session when the server is built,
 * so guestSession is fixed before the first request. A captcha id stays in captchas from the form
 * that drew it until its first check removes it, and a failed login puts that login in
 * captchaRequired, so its next attempt needs a captcha. Bookmark changes through ajax.php need the
 * form token that topic pages derive from the session. Seed lists are changed at run time under
 * locks on the user, the topic or seed.users.
 */
package stubs.server;

import com.alvotro.torba.parser.ContentParser;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static stubs.server.Web.esc;

/**
 * Stand-in for the forum site the app reads (parser/ContentParser and the tasks that load pages):
 * windows-1251 pages built from the seed data in the markup ContentParser selects. Forum index and
 * section listings, tracker search (nm, f, o, s, start), topic pages, .torrent files (dl.php),
 * bookmarks (ajax.php, search.php?future_dls), login with captcha after a failure, logout (a POST
 * to login.php with logout=1), registration and password reset with captcha, captcha and poster
 * images. Sessions live in the bb_session cookie.
 */
public class SiteServer implements HttpHandler {
    static final int PAGE_SIZE = 50;
    private static final String COOKIE = "bb_session";

    private final Seed seed;
    private final HttpServer server;
    /**
     * The page title ContentParser's site check looks for, read from that class.
     */
    private final String title = siteTitle();
    private final Map<String, Seed.User> sessions = new ConcurrentHashMap<>();
    /**
     * Captcha id to {answer field name, answer}; an id is used up by its first check.
     */
    private final Map<String, String[]> captchas = new ConcurrentHashMap<>();
    /**
     * Lower-case logins whose last login failed: their next login needs the captcha.
     */
    private final Set<String> captchaRequired = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private final String guestSession;
    /** Addresses requested here (path and query), in order, for tests to see what the app sent. */
    public final List<String> requested = new CopyOnWriteArrayList<>();

    public SiteServer(Seed seed, int port) throws IOException {
        this.seed = seed;
        String guest = "";
        for (Seed.User u : seed.users) {
            if (u.guest) {
                guest = COOKIE + "=" + newSession(u);
            }
        }
        guestSession = guest;
        server = Web.server(port, this);
    }

    public String url() {
        int port = server.getAddress().getPort();
        return "http://" + Web.HOST + (port == 80 ? "" : ":" + port);
    }

    /**
     * Cookie ("bb_session=...") of the seed's guest account, handed out in the settings file.
     */
    public String guestSession() {
        return guestSession;
    }

    /**
     * The answer of a captcha not yet checked (also drawn in its image), or null.
     */
    public String captchaCode(String sid) {
        String[] c = captchas.get(sid);
        return c == null ? null : c[1];
    }

    public void stop() {
        server.stop(0);
    }

    static String siteTitle() {
        try (InputStream in = ContentParser.class.getResourceAsStream("ContentParser.class")) {
            Matcher m = Pattern.compile("<title>([^<]+)</title>").matcher(new String(Web.readAll(in), StandardCharsets.ISO_8859_1));
            return m.find() ? m.group(1) : "";
        } catch (IOException | NullPointerException e) {
            return "";
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            requested.add(ex.getRequestURI().toString());
            Map<String, String> p = Web.params(ex);
            String token = cookie(ex);
            Seed.User user = token == null ? null : sessions.get(token);
            if (path.startsWith("/captcha/")) {
                String[] c = captchas.get(path.replaceAll("^/captcha/|\\.png$", ""));
                if (c == null) {
                    Web.sendText(ex, 404, "Не найдено");
                } else {
                    Web.send(ex, 200, "image/png", png(120, 40, new Color(0xF0F0E0), 26, c[1]));
                }
                return;
            }
            if (path.startsWith("/img/poster/")) {
                poster(ex, topic(num(path.replaceAll("\\D", ""))));
                return;
            }
            switch (path) {
                case "/":
                case "/forum/":
                case "/forum/index.php":
                    page(ex, user, title, "", index());
                    break;
                case "/forum/viewforum.php":
                    viewForum(ex, user, p);
                    break;
                case "/forum/tracker.php":
                case "/forum/search.php":
                case "/forum/dl.php":
                    if (user == null) {
                        loginPage(ex, null, "", false);
                    } else if (path.endsWith("tracker.php")) {
                        tracker(ex, user, p);
                    } else if (path.endsWith("search.php")) {
                        futures(ex, user);
                    } else {
                        torrent(ex, topic(num(p.get("t"))));
                    }
                    break;
                case "/forum/viewtopic.php":
                    topicPage(ex, user, token, p);
                    break;
                case "/forum/ajax.php":
                    ajax(ex, user, token, p);
                    break;
                case "/forum/login.php":
                    login(ex, token, p);
                    break;
                case "/forum/profile.php":
                    profile(ex, user, p);
                    break;
                default:
                    Web.sendText(ex, 404, "Не найдено");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Web.sendText(ex, 500, e.toString());
        }
    }

    // ---------------------------------------------------------------- pages

    private void page(HttpExchange ex, Seed.User user, String pageTitle, String head, String content) throws IOException {
        String html = "<!DOCTYPE html><html><head><meta charset=\"windows-1251\"><title>" + esc(pageTitle) + "</title>\n"
                + head + "</head><body><div id=\"page_header\"><a href=\"index.php\">Главная</a> | <a href=\"tracker.php\">Трекер</a> | "
                + (user != null
                ? "<a id=\"logged-in-username\" href=\"profile.php?mode=viewprofile&amp;u=" + user.id + "\">" + esc(user.login)
                + "</a> | <a href=\"search.php?future_dls\">Будущие закачки</a> | <a href=\"#\" onclick=\"return post2url('login.php', {logout: 1});\">Выход</a>"
                : "<a href=\"login.php\">Вход</a> | <a href=\"profile.php?mode=register\">Регистрация</a>")
                + "</div>\n<div id=\"main_content_wrap\">" + content + "</div></body></html>\n";
        Web.send(ex, 200, "text/html; charset=windows-1251", Web.cp1251(html));
    }

    private String index() {
        StringBuilder s = new StringBuilder();
        String category = null;
        for (Seed.Forum f : seed.forums) {
            if (!f.category.equals(category)) {
                s.append(category == null ? "" : "</table>").append("<h3 class=\"cat_title\">").append(esc(f.category))
                        .append("</h3><table class=\"forums\">");
                category = f.category;
            }
            int count = 0;
            for (Seed.Topic t : seed.topics) {
                count += t.forum == f.id ? 1 : 0;
            }
            s.append("<tr><td class=\"row1 f_titles\"><h4 class=\"forumlink\"><a href=\"viewforum.php?f=").append(f.id).append("\">")
                    .append(esc(f.name)).append("</a></h4></td><td class=\"row2 f_stat\">Тем: ").append(count).append("</td></tr>\n");
        }
        return s.append(category == null ? "" : "</table>").toString();
    }

    /**
     * Page count block as ContentParser.getPages reads it: current page and page count in bold.
     */
    private static String pages(HttpExchange ex, int start, int total) {
        int count = Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE);
        String base = ex.getRequestURI().getPath().replaceAll(".*/", "") + "?"
                + (ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery().replaceAll("&?start=\\d*", ""));
        StringBuilder links = new StringBuilder();
        for (int i = 0; i < count; i++) {
            links.append(" <a class=\"pg\" href=\"").append(esc(base)).append("&amp;start=").append(i * PAGE_SIZE).append("\">").append(i + 1).append("</a>");
        }
        return "<div id=\"pagination\"><div class=\"nav\"><p>Страница <b>" + (start / PAGE_SIZE + 1) + "</b> из <b>" + count
                + "</b></p><p>" + links + "</p></div></div>\n";
    }

    private static <T> List<T> slice(List<T> list, int start) {
        return list.subList(Math.min(start, list.size()), Math.min(start + PAGE_SIZE, list.size()));
    }

    private void viewForum(HttpExchange ex, Seed.User user, Map<String, String> p) throws IOException {
        int f = num(p.get("f"));
        Seed.Forum forum = null;
        for (Seed.Forum x : seed.forums) {
            forum = x.id == f ? x : forum;
        }
        List<Seed.Topic> list = new ArrayList<>();
        for (Seed.Topic t : seed.topics) {
            if (t.forum == f) {
                list.add(t);
            }
        }
        list.sort((a, b) -> b.added.compareTo(a.added));
        int start = num(p.get("start"));
        StringBuilder rows = new StringBuilder();
        for (Seed.Topic t : slice(list, start)) {
            rows.append("<tr class=\"hl-tr\"><td class=\"vf-col-icon\"><span class=\"tor-icon\">").append(esc(t.status)).append("</span></td>")
                    .append("<td class=\"vf-col-t-title\"><a class=\"torTopic\" href=\"viewtopic.php?t=").append(t.id).append("\">")
                    .append(esc(t.title)).append("</a> <a class=\"topicAuthor\" href=\"tracker.php\">").append(esc(t.author)).append("</a></td>")
                    .append("<td class=\"vf-col-tor\"><span class=\"seedmed\">").append(t.seeds).append("</span> | <span class=\"leechmed\">")
                    .append(t.leechs).append("</span> <a class=\"dl-stub\" href=\"dl.php?t=").append(t.id).append("\">").append(size(t.size)).append("</a></td>")
                    .append("<td class=\"vf-col-replies\"><p>").append(t.posts.size() - 1).append("</p><p><b>").append(t.downloads).append("</b></p></td>")
                    .append("<td class=\"vf-col-last-post\"><p>").append(esc(t.added)).append("</p></td></tr>\n");
        }
        page(ex, user, title, "", forum == null ? "<p class=\"warnColor1\">Форум не найден</p>"
                : "<h1 class=\"maintitle\">" + esc(forum.name) + "</h1>" + pages(ex, start, list.size())
                + "<table class=\"vf-table forumline\">" + rows + "</table>");
    }

    private void tracker(HttpExchange ex, Seed.User user, Map<String, String> p) throws IOException {
        Set<Integer> forums = new HashSet<>();
        for (String f : p.getOrDefault("f", "").split(",")) {
            if (num(f) > 0) {
                forums.add(num(f));
            }
        }
        String[] words = p.getOrDefault("nm", "").toLowerCase().trim().split("\\s+");
        List<Seed.Topic> list = new ArrayList<>();
        for (Seed.Topic t : seed.topics) {
            boolean match = forums.isEmpty() || forums.contains(t.forum);
            for (String w : words) {
                match &= t.title.toLowerCase().contains(w);
            }
            if (match) {
                list.add(t);
            }
        }
        Comparator<Seed.Topic> order;
        switch (p.getOrDefault("o", "1")) {
            case "2": order = Comparator.comparing(t -> t.title.toLowerCase()); break;
            case "4": order = Comparator.comparingInt(t -> t.downloads); break;
            case "7": order = Comparator.comparingLong(t -> t.size); break;
            case "10": order = Comparator.comparingInt(t -> t.seeds); break;
            case "11": order = Comparator.comparingInt(t -> t.leechs); break;
            default: order = Comparator.comparing(t -> t.added);
        }
        list.sort("1".equals(p.get("s")) ? order : order.reversed());
        int start = num(p.get("start"));
        StringBuilder rows = new StringBuilder();
        for (Seed.Topic t : slice(list, start)) {
            rows.append("<tr class=\"hl-tr\"><td class=\"t-ico\"><span class=\"tor-icon\">").append(esc(t.status)).append("</span></td>")
                    .append("<td class=\"f-name-col\"><div class=\"f-name\"><a href=\"tracker.php?f=").append(t.forum).append("\">")
                    .append(esc(forumName(t.forum))).append("</a></div></td>")
                    .append("<td class=\"t-title-col\"><div class=\"t-title\"><a class=\"tLink\" href=\"viewtopic.php?t=").append(t.id).append("\">")
                    .append(esc(t.title)).append("</a></div></td>")
                    .append("<td class=\"u-name-col\"><div class=\"u-name\"><a href=\"tracker.php\">").append(esc(t.author)).append("</a></div></td>")
                    .append("<td class=\"tor-size\"><a class=\"tr-dl dl-stub\" href=\"dl.php?t=").append(t.id).append("\">").append(size(t.size)).append(" \u2193</a></td>")
                    .append("<td><b class=\"seedmed\">").append(t.seeds).append("</b></td><td class=\"leechmed\"><b>").append(t.leechs).append("</b></td>")
                    .append("<td class=\"number-format\">").append(t.downloads).append("</td><td><p>").append(t.posts.size() - 1).append("</p></td>")
                    .append("<td><p>").append(esc(t.added.substring(0, 10))).append("</p></td></tr>\n");
        }
        page(ex, user, title, "", "<h1 class=\"maintitle\">Поиск по трекеру</h1>" + pages(ex, start, list.size())
                + "<table id=\"tor-tbl\" class=\"forumline\">" + rows + "</table>");
    }

    private void futures(HttpExchange ex, Seed.User user) throws IOException {
        StringBuilder rows = new StringBuilder();
        List<Integer> ids;
        synchronized (user) {
            ids = new ArrayList<>(user.futures);
        }
        Collections.reverse(ids);
        for (Integer id : ids) {
            Seed.Topic t = topic(id);
            if (t == null) {
                continue;
            }
            rows.append("<tr class=\"hl-tr\"><td><span class=\"tor-icon\">").append(esc(t.status)).append("</span></td>")
                    .append("<td><span class=\"topictitle\"><a href=\"viewtopic.php?t=").append(t.id).append("\">").append(esc(t.title)).append("</a></span></td>")
                    .append("<td><a class=\"dl-stub\" href=\"dl.php?t=").append(t.id).append("\">").append(size(t.size)).append(" \u2193</a></td>")
                    .append("<td><span class=\"seedmed\">").append(t.seeds).append("</span> | <span class=\"leechmed\">").append(t.leechs).append("</span></td>")
                    .append("<td class=\"number-format\">").append(t.downloads).append("</td>")
                    .append("<td data-ts_text=\"").append(epoch(t.added)).append("\">").append(esc(t.author)).append("</td></tr>\n");
        }
        page(ex, user, title, "", "<h1 class=\"maintitle\">Будущие закачки</h1>" + pages(ex, 0, ids.size())
                + "<table class=\"forumline\">" + rows + "</table>");
    }

    private void topicPage(HttpExchange ex, Seed.User user, String token, Map<String, String> p) throws IOException {
        Seed.Topic t = topic(p.containsKey("t") ? num(p.get("t")) : num(p.get("p")) / 100);
        if (t == null) {
            page(ex, user, title, "", "<p class=\"warnColor1\">Тема не найдена</p>");
            return;
        }
        String host = "http://" + host(ex);
        String poster = host + "/img/poster/" + t.id + ".png";
        StringBuilder posts = new StringBuilder();
        for (int i = 0; i < t.posts.size(); i++) {
            Seed.Post post = t.posts.get(i);
            int pid = t.id * 100 + i + 1;
            posts.append("<tbody id=\"post_").append(pid).append("\"><tr><td class=\"poster_info\"><p class=\"nick\">").append(esc(post.author))
                    .append("</p></td><td class=\"message\"><div class=\"post_head\"><p class=\"post-time\"><a class=\"p-link\" href=\"viewtopic.php?p=")
                    .append(pid).append("#").append(pid).append("\">").append(esc(post.time)).append("</a></p></div><div class=\"post_wrap\"><div class=\"post_body\">");
            if (i == 0) {
                posts.append("<span><span><span><span><span><span><span>").append(esc(t.title)).append("</span></span></span></span></span></span></span>")
                        .append("<img class=\"postImg postImgAligned img-right\" src=\"").append(poster).append("\" title=\"").append(poster).append("\" alt=\"\"><br>");
            }
            posts.append(esc(post.text).replace("\n", "<br>"));
            if (i == 0) {
                posts.append("<table class=\"attach\"><tr><td><p>Зарегистрирован: <b>").append(esc(t.added)).append("</b> | Размер: <b>")
                        .append(size(t.size)).append("</b> | Скачан: <b>").append(t.downloads).append("</b> раз</p><p>Сиды: <b class=\"seed\">")
                        .append(t.seeds).append("</b> | Личи: <b class=\"leech\">").append(t.leechs).append("</b></p><a class=\"dl-stub dl-link\" href=\"dl.php?t=")
                        .append(t.id).append("\">Скачать .torrent</a> | <a class=\"magnet-link\" href=\"").append(esc(magnet(t, host)))
                        .append("\">Magnet-ссылка</a></td></tr></table>");
            }
            posts.append("</div></div></td></tr></tbody>\n");
        }
        String control = "";
        if (user != null) {
            synchronized (user) {
                control = user.futures.contains(t.id) ? "<a id=\"del_future_dl\" href=\"#\">Удалить из будущих закачек</a>"
                        : "<a id=\"add_future_dl\" href=\"#\">В будущие закачки</a>";
            }
        }
        String script = "<script type=\"text/javascript\">window.BB = {\nform_token: '" + (user == null ? "" : formToken(token))
                + "',\nforum_id: '" + t.forum + "',\ntopic_id: '" + t.id + "'\n};</script>\n";
        // All posts fit on one page, which has no page count block (the app counts comments then).
        page(ex, user, t.title, script, "<h1 class=\"maintitle\"><a id=\"topic-title\" href=\"viewtopic.php?t=" + t.id + "\">" + esc(t.title)
                + "</a></h1>" + control + "<table id=\"topic_main\">" + posts + "</table>");
    }

    private void poster(HttpExchange ex, Seed.Topic t) throws IOException {
        if (t == null) {
            Web.sendText(ex, 404, "Не найдено");
            return;
        }
        List<String> lines = new ArrayList<>();
        String line = "";
        for (String w : t.title.split(" ")) {
            if (!line.isEmpty() && line.length() + w.length() > 18) {
                lines.add(line);
                line = "";
            }
            line += (line.isEmpty() ? "" : " ") + w;
        }
        lines.add(line);
        Web.send(ex, 200, "image/png", png(200, 280, Color.getHSBColor((t.id * 37 % 100) / 100f, 0.3f, 0.95f), 14, lines.toArray(new String[0])));
    }

    private static byte[] png(int w, int h, Color bg, int fontSize, String... lines) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(bg);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, fontSize));
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 8, (i + 1) * (fontSize + 6));
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- torrents

    private void torrent(HttpExchange ex, Seed.Topic t) throws IOException {
        if (t == null) {
            page(ex, null, title, "", "<p class=\"warnColor1\">Тема не найдена</p>");
            return;
        }
        synchronized (t) {
            t.downloads++;
        }
        String host = "http://" + host(ex);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('d');
        bstr(out, "announce");
        bstr(out, host + "/bt/announce.php");
        bstr(out, "comment");
        bstr(out, host + "/forum/viewtopic.php?t=" + t.id);
        bstr(out, "creation date");
        out.write(("i" + epoch(t.added) + "e").getBytes(StandardCharsets.US_ASCII));
        bstr(out, "info");
        out.write(info(t));
        out.write('e');
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"t" + t.id + ".torrent\"");
        Web.send(ex, 200, "application/x-bittorrent; name=\"t" + t.id + ".torrent\"", out.toByteArray());
    }

    /**
     * Bencoded single-file info dictionary: the topic's title as name and its size as length; the
     * piece hashes are derived from the topic id, as the content itself does not exist here.
     */
    private static byte[] info(Seed.Topic t) throws IOException {
        long piece = 1 << 18;
        while (t.size / piece > 2000) {
            piece <<= 1;
        }
        ByteArrayOutputStream pieces = new ByteArrayOutputStream();
        for (long i = 0; i * piece < t.size; i++) {
            pieces.write(Web.sha1((t.id + ":" + i).getBytes(StandardCharsets.US_ASCII)));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('d');
        bstr(out, "length");
        out.write(("i" + t.size + "e").getBytes(StandardCharsets.US_ASCII));
        bstr(out, "name");
        bstr(out, t.title.replaceAll("[\\\\/:*?\"<>|]", "_"));
        bstr(out, "piece length");
        out.write(("i" + piece + "e").getBytes(StandardCharsets.US_ASCII));
        bstr(out, "pieces");
        bstr(out, pieces.toByteArray());
        out.write('e');
        return out.toByteArray();
    }

    private static void bstr(ByteArrayOutputStream out, String s) throws IOException {
        bstr(out, s.getBytes(StandardCharsets.UTF_8));
    }

    private static void bstr(ByteArrayOutputStream out, byte[] b) throws IOException {
        out.write((b.length + ":").getBytes(StandardCharsets.US_ASCII));
        out.write(b);
    }

    private static String magnet(Seed.Topic t, String host) throws IOException {
        return "magnet:?xt=urn:btih:" + Web.hex(Web.sha1(info(t))).toUpperCase() + "&tr=" + URLEncoder.encode(host + "/bt/announce.php", "UTF-8");
    }

    // ---------------------------------------------------------------- bookmarks

    private void ajax(HttpExchange ex, Seed.User user, String token, Map<String, String> p) throws IOException {
        String action = p.getOrDefault("action", "");
        Seed.Topic t = topic(num(p.get("topic_id")));
        JsonObject json = new JsonObject();
        int code = 200;
        String message;
        if (user == null || !formToken(token).equals(p.get("form_token"))) {
            code = 403;
            message = "Сессия устарела, войдите заново";
        } else if (t == null) {
            code = 404;
            message = "Тема не найдена";
        } else if (action.equals("add_future_dl") || action.equals("del_future_dl")) {
            synchronized (user) {
                user.futures.remove((Integer) t.id);
                if (action.equals("add_future_dl")) {
                    user.futures.add(t.id);
                }
            }
            message = action.equals("add_future_dl") ? "Добавлено в будущие закачки" : "Удалено из будущих закачек";
            json.addProperty("topic_id", t.id);
        } else {
            code = 400;
            message = "Неизвестное действие";
        }
        json.addProperty("action", action);
        json.addProperty(code == 200 ? "html" : "error_msg", message);
        Web.send(ex, code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- accounts

    private void login(HttpExchange ex, String token, Map<String, String> p) throws IOException {
        if (p.containsKey("logout")) {
            if (token != null) {
                sessions.remove(token);
            }
            ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=deleted; expires=Thu, 01-Jan-1970 00:00:01 GMT; path=/forum/");
            redirect(ex, "/forum/index.php");
            return;
        }
        String login = p.get("login_username");
        if (login == null) {
            loginPage(ex, null, "", false);
            return;
        }
        String key = login.trim().toLowerCase();
        Seed.User u = user(key);
        boolean needCaptcha = p.containsKey("cap_sid") || captchaRequired.contains(key);
        if (u != null && u.password.equals(p.get("login_password")) && (!needCaptcha || captchaOk(p))) {
            captchaRequired.remove(key);
            ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + newSession(u) + "; path=/forum/; HttpOnly");
            redirect(ex, "/forum/index.php");
        } else {
            captchaRequired.add(key);
            loginPage(ex, "Вы ввели неверное имя пользователя, пароль или код подтверждения", login, true);
        }
    }

    /**
     * Login form; with a captcha it fills the form table's third row, where
     * ContentParser.findCaptcha looks.
     */
    private void loginPage(HttpExchange ex, String error, String login, boolean captcha) throws IOException {
        page(ex, null, title, "", "<h1 class=\"pagetitle\">Вход</h1>" + (error == null ? "" : "<h4 class=\"warnColor1\">" + esc(error) + "</h4>")
                + "<form action=\"login.php\" method=\"post\"><table class=\"borderless\"><tbody>"
                + "<tr><td>Имя:</td><td><input type=\"text\" name=\"login_username\" value=\"" + esc(login) + "\"></td></tr>"
                + "<tr><td>Пароль:</td><td><input type=\"password\" name=\"login_password\"></td></tr>"
                + (captcha ? "<tr><td>Код:</td><td>" + captchaHtml(ex) + "</td></tr>" : "")
                + "<tr><td colspan=\"2\"><input type=\"submit\" name=\"login\" value=\"Вход\"></td></tr></tbody></table></form>");
    }

    private void profile(HttpExchange ex, Seed.User user, Map<String, String> p) throws IOException {
        String mode = p.getOrDefault("mode", "");
        boolean register = mode.equals("register");
        if (!register && !mode.equals("sendpassword")) {
            page(ex, user, title, "", "<p class=\"warnColor1\">Раздел недоступен</p>");
            return;
        }
        if (!p.containsKey(register ? "username" : "user_email")) {
            page(ex, user, title, "", profileForm(ex, mode));
            return;
        }
        String email = p.getOrDefault("user_email", "").trim();
        String name = p.getOrDefault("username", "").trim();
        String error = null;
        String done = null;
        synchronized (seed.users) {
            if (!captchaOk(p)) {
                error = "Вы ввели неверный код подтверждения";
            } else if (register && (name.isEmpty() || p.getOrDefault("new_pass", "").isEmpty())) {
                error = "Заполните имя и пароль";
            } else if (register && user(name.toLowerCase()) != null) {
                error = "Имя " + name + " уже занято";
            } else if (register && !email.matches("[^@\\s]+@[^@\\s]+")) {
                error = "Неверный адрес email";
            } else if (register && byEmail(email) != null) {
                error = "Адрес " + email + " уже зарегистрирован";
            } else if (register) {
                Seed.User u = new Seed.User();
                u.login = name;
                u.password = p.get("new_pass");
                u.email = email;
                for (Seed.User x : seed.users) {
                    u.id = Math.max(u.id, x.id + 1);
                }
                seed.users.add(u);
                done = "Регистрация завершена. Теперь вы можете войти под именем " + name;
            } else if (byEmail(email) == null) {
                error = "Пользователь с адресом " + email + " не найден";
            } else {
                // The password reset request sends no mail and changes no password; only this
                // message reports a link as sent.
                done = "Ссылка для смены пароля отправлена на адрес " + email;
            }
        }
        page(ex, user, title, "", done != null ? "<div class=\"mrg_16\">" + esc(done) + "</div>"
                : "<div class=\"error\"><p class=\"msg\">" + esc(error) + "</p></div>" + profileForm(ex, mode));
    }

    /**
     * Registration or password reset form; the captcha sits in the first .forumline .row1, where
     * ContentParser.findCaptchaReg looks.
     */
    private String profileForm(HttpExchange ex, String mode) {
        return "<form method=\"post\" action=\"profile.php?mode=" + mode + "\"><table class=\"forumline\">"
                + "<tr><td class=\"row1\">Код: " + captchaHtml(ex) + "</td></tr><tr><td class=\"row2\">"
                + (mode.equals("register")
                ? "Имя: <input type=\"text\" name=\"username\"> Пароль: <input type=\"password\" name=\"new_pass\"> "
                + "<input type=\"hidden\" name=\"reg_agreed\" value=\"1\">"
                : "")
                + "Email: <input type=\"text\" name=\"user_email\"></td></tr>"
                + "<tr><td class=\"row2\"><input type=\"submit\" name=\"submit\" value=\"Отправить\"></td></tr></table></form>";
    }

    private String captchaHtml(HttpExchange ex) {
        String sid = randomHex(8);
        String field = "cap_code_" + randomHex(4);
        captchas.put(sid, new String[]{field, String.valueOf(10000 + random.nextInt(90000))});
        return "<img src=\"http://" + host(ex) + "/captcha/" + sid + ".png\" alt=\"\"> <input type=\"hidden\" name=\"cap_sid\" value=\""
                + sid + "\"> <input class=\"reg-input\" type=\"text\" name=\"" + field + "\" value=\"\">";
    }

    private boolean captchaOk(Map<String, String> p) {
        String[] c = p.get("cap_sid") == null ? null : captchas.remove(p.get("cap_sid"));
        return c != null && c[1].equals(p.getOrDefault(c[0], "").trim());
    }

    // ---------------------------------------------------------------- helpers

    private String newSession(Seed.User u) {
        String token = u.id + "-" + randomHex(12);
        sessions.put(token, u);
        return token;
    }

    private static String formToken(String session) {
        return Web.hex(Web.sha1(("form:" + session).getBytes(StandardCharsets.UTF_8))).substring(0, 32);
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Web.hex(b);
    }

    private static String cookie(HttpExchange ex) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        for (String header : headers == null ? Collections.<String>emptyList() : headers) {
            for (String c : header.split(";")) {
                if (c.trim().startsWith(COOKIE + "=")) {
                    return c.trim().substring(COOKIE.length() + 1);
                }
            }
        }
        return null;
    }

    private static String host(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host == null ? Web.HOST : host;
    }

    private static void redirect(HttpExchange ex, String path) throws IOException {
        ex.getResponseHeaders().set("Location", "http://" + host(ex) + path);
        Web.send(ex, 302, null, new byte[0]);
    }

    private Seed.User user(String lowerLogin) {
        for (Seed.User u : seed.users) {
            if (u.login.toLowerCase().equals(lowerLogin)) {
                return u;
            }
        }
        return null;
    }

    private Seed.User byEmail(String email) {
        for (Seed.User u : seed.users) {
            if (u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    private Seed.Topic topic(int id) {
        for (Seed.Topic t : seed.topics) {
            if (t.id == id) {
                return t;
            }
        }
        return null;
    }

    private String forumName(int id) {
        for (Seed.Forum f : seed.forums) {
            if (f.id == id) {
                return f.name;
            }
        }
        return "";
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String size(long bytes) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double v = bytes;
        int i = 0;
        while (v >= 1024 && i < units.length - 1) {
            v /= 1024;
            i++;
        }
        return String.format(Locale.US, "%.2f %s", v, units[i]);
    }

    private static long epoch(String date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return f.parse(date).getTime() / 1000;
        } catch (Exception e) {
            return 0;
        }
    }
}
