/*
 * Builds the fixed default list of sections, each pairing a display title with a relative forum
 * path. Each call creates a fresh list, so callers may change it without affecting later calls.
 */
package com.alvotro.torba.helper;

import com.alvotro.torba.entity.Section;

import java.util.ArrayList;

public class DefaultDataBuilder {
    public static ArrayList<Section> buildSections() {
        ArrayList<Section> sections = new ArrayList<>();
        // Each tracker.php path lists one or more comma-separated f values in its query, and the
        // order of the add calls is the order of the returned list.
        sections.add(new Section("Фильмы новинки", "/forum/tracker.php?f=1950,2200,252"));
        sections.add(new Section("Наше кино", "/forum/tracker.php?f=22,1666,941"));
        sections.add(new Section("Фильмы 1991-2015", "/forum/tracker.php?f=2221,2091,2092,2093"));
        // This entry and the next share the same f list and differ only in the nm parameter, which
        // carries a Cyrillic search word that is not URL-encoded here.
        sections.add(new Section("Фильмы ужасов", "/forum/tracker.php?f=22,2091,2092,2093,2200,2221,1950,252&nm=ужасы"));
        sections.add(new Section("Комедии", "/forum/tracker.php?f=22,2091,2092,2093,2200,2221,1950,252&nm=комедия"));
        sections.add(new Section("Зарубежные сериалы", "/forum/tracker.php?f=235,189,387,842"));
        sections.add(new Section("Русские сериалы", "/forum/tracker.php?f=9,67"));
        sections.add(new Section("Арт-хаус", "/forum/tracker.php?f=1543,709,1577"));
        sections.add(new Section("Мультфильмы", "/forum/tracker.php?f=2343,930"));
        sections.add(new Section("Аниме", "/forum/tracker.php?f=599,1389,1391,2491,893"));
        sections.add(new Section("Юмор", "/forum/tracker.php?f=24,113,1495"));
        sections.add(new Section("Игры: экшены", "/forum/tracker.php?f=647,646"));
        sections.add(new Section("Игры: хорроры", "/forum/tracker.php?f=50"));
        sections.add(new Section("Игры: разное", "/forum/tracker.php?f=635,50,127,647,646,51"));
        sections.add(new Section("Книги", "/forum/tracker.php?f=39"));
        sections.add(new Section("Журналы", "/forum/tracker.php?f=31"));
        sections.add(new Section("Аудиокниги", "/forum/tracker.php?f=2388,2387,661,2348,399,402,467,499,2137"));
        // Unlike the others, this entry points at viewforum.php with a single f value rather than
        // at a tracker.php query.
        sections.add(new Section("Аудиокниги: фантастика", "/forum/viewforum.php?f=2388"));
        sections.add(new Section("Документалки", "/forum/tracker.php?f=46,2110,2166,2164"));
        sections.add(new Section("Отечественная поп-музыка", "/forum/tracker.php?f=2496,424"));
        sections.add(new Section("Зарубежная поп-музыка", "/forum/tracker.php?f=2498,428,1362"));
        sections.add(new Section("Зарубежный рок", "/forum/tracker.php?f=733,1705,1709,1799"));
        sections.add(new Section("Электронная музыка", "/forum/tracker.php?f=1822,1845,1895,1819,1858,1826,1862,1946"));

        return sections;
    }
}
