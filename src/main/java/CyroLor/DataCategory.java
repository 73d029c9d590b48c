package CyroLor;

/**
 * How SOQL writes the values of a type: quoted text, plain numbers, true/false, unquoted dates and
 * datetimes. OTHER values are not written at all.
 */
enum DataCategory {
    /**
     * Each DataType carries exactly one of these, fixed where it is declared.
     */
    TEXT, NUMBER, BOOLEAN, DATE, DATETIME, OTHER
}
