package CyroLor;

/**
 * The base of the small value holders that scripts and operations pass around.
 */
public abstract class BaseRecord {
}
