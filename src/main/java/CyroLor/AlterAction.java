package CyroLor;

/**
 * What an ALTER TABLE action does to a column; the action's statement has it as its source.
 */
enum AlterAction implements QuerySource {
    /**
     * ADD_COLUMN is the source that AddColumnStatement passes up.
     */
    ADD_COLUMN, ALTER_COLUMN, DROP_COLUMN
}
