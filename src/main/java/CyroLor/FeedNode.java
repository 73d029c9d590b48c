package CyroLor;

/**
 * A named node of an output feed, such as its root "feed".
 */
public class FeedNode extends FeedElement {
    private String name;

    public void setName(String name) {
        this.name = name;
    }
}
