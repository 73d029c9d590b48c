package CyroLor;

/**
 * A part of a script's output feed; parts are copied with clone().
 */
public class FeedElement implements Cloneable {
}
