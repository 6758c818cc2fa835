package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in servers' data, read from the seed file stubs/seed.json (users, forums, topics with
 * posts, proxy account, backend salt and the app servers' files). Lists change at run time
 * (registration, bookmarks, download counts); nothing is written back.
 */
public class Seed {
    public static class User {
        int id;
        String login, password, email;
        boolean guest;
        /** Bookmarked ("future download") topic ids, oldest first. */
        List<Integer> futures = new ArrayList<>();
    }

    public static class Forum {
        int id;
        String category, name;
    }

    public static class Post {
        String author, time, text;
    }

    public static class Topic {
        int id, forum, seeds, leechs, downloads;
        long size;
        String title, author, status, added;
        List<Post> posts = new ArrayList<>();
    }

    List<User> users = new ArrayList<>();
    List<Forum> forums = new ArrayList<>();
    List<Topic> topics = new ArrayList<>();
    JsonObject proxy, backend, settings, premium, versions;

    public static Seed load() {
        try (Reader r = new InputStreamReader(Seed.class.getResourceAsStream("/stubs/seed.json"), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(r, Seed.class);
        } catch (Exception e) {
            throw new IllegalStateException("seed file stubs/seed.json not readable", e);
        }
    }
}
