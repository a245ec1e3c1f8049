/*
 * Has no setters: its fields are filled only by the JSON reader and read through the getters.
 */
package unnamed;

/**
 * A quote of assets/data/quotes.json, read by Gson.
 */
public class Quote {
    private String author;
    private String content;

    public String getAuthor() {
        return author;
    }

    public String getContent() {
        return content;
    }
}
