/*
 * Pairs a playlist entry's display title, public and reassignable, with the URL it streams, which
 * is readable only through getUrl.
 */
package unnamed;

/**
 * One entry of the playlist: the title shown in the list, "<num>- <name>", and the URL streamed
 * when it is chosen.
 */
public class Surah {

    public String title;
    private String url;

    public Surah(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
