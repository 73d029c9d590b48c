package CyroLor;

import java.util.ArrayList;

/**
 * The columns of a result or the parameters of a statement, in order.
 */
final class ColumnList<T> extends ArrayList<T> {
}
