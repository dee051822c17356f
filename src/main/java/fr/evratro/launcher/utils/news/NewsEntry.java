/*
 * Holds one news item or changelog as six final fields, set once by the constructor and never read
 * by any accessor, so they are reached only through reflection such as Gson's; AdminTest reads the
 * same five text keys back from the published JSON.
 */
package fr.evratro.launcher.utils.news;

import java.util.List;

/**
 * Une news ou un changelog, écrit en JSON par Gson.
 */
public class NewsEntry {

    private final String category;
    private final String title;
    private final String content;
    private final String author;
    private final String date;
    private final List<String> images;

    public NewsEntry(String category, String title, String content, String author, String date, List<String> images) {
        this.category = category;
        this.title = title;
        this.content = content;
        this.author = author;
        this.date = date;
        this.images = images;
    }
}
