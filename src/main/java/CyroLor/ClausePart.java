package CyroLor;

/**
 * The part of a query that a predicate left to the driver comes from.
 */
enum ClausePart {
    SelectListItem, Where, Having
}
