/*
 * Plain data holder for a link's title, type and URL.
 */
package unnamed;

public final class Link {

    public String title;
    public String type;
    public String url;

}
