package CyroLor;

/**
 * A select-list entry that a SOQL select list cannot hold: a constant, a parameter, arithmetic, a
 * condition or a sub-query. The driver computes it from the fields that SOQL returns.
 */
interface UnsupportedEntry extends FieldEntry {
}
