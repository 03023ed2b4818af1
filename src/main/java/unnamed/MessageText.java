package unnamed;

public final class MessageText {

    public String title;
    public String body;
    public String footer;

}
