package CyroLor;

/**
 * A table as the FROM clause of a statement named it: the reference and the name and alias
 * written.
 */
final class TableRef {
    /**
     * The parsed reference. name and alias hold what the statement itself wrote.
     */
    private final TableReference reference;
    private final String name;
    private final String alias;

    private TableRef(TableReference reference, String name, String alias) {
        this.reference = reference;
        this.name = name;
        this.alias = alias;
    }

    static TableRef of(TableReference reference, String name, String alias) {
        return new TableRef(reference, name, alias);
    }

    TableReference getReference() {
        return reference;
    }

    String getName() {
        return name;
    }

    String getAlias() {
        return alias;
    }
}
