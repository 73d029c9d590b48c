package CyroLor;

import java.util.ArrayList;

/**
 * A list of the parts of a statement: select items, order items, bindings.
 */
public class ItemList<T> extends ArrayList<T> {
}
