package unnamed;

public final class Link {

    public String title;
    public String body;
    public String footer;

}
