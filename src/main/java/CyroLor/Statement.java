package CyroLor;

/**
 * A helper class that holds a statement, its bindings and an optional parent
 * statement.
 */
public final class Statement {

  private final RowSource statement;
  private final ItemList<Binding> bindings;
  private final Statement parent;

  /**
   * @param builder The builder to create the statement with. Cannot be null.
   */
  private Statement(Builder builder) {
    // The fields are copied from the builder once and are final. Later setter calls on the same
    // builder do not change a built Statement.
    statement = builder.statement;
    bindings = builder.bindings;
    parent = builder.parent;
  }

  /**
   * @return The statement bindings.
   */
  public ItemList<Binding> getBindings() {
    return bindings;
  }

  /**
   * @return The parent of this statement or null if there's none.
   */
  public Statement getParent() {
    return parent;
  }

  /**
   * Creates and initializes a new instance of the Statement class with the
   * specified statement.
   *
   * @param statement The statement to initialize the new instance with.
   * @return A new Statement instance with the specified statement.
   */
  public static Statement of(RowSource statement) {
    // The bindings are taken from the row source at build time, so statement must not be null.
    return new Builder()
        .setStatement(statement)
        .setBindings(statement.getBindings())
        .build();
  }

  /**
   * Creates and initializes a new instance of the Statement class with the
   * specified parent and statement.
   *
   * @param parent The parent statement.
   * @param statement The statement to initialize the new instance with.
   * @return A new Statement instance with the specified parent and statement.
   */
  public static Statement ofChild(Statement parent, RowSource statement) {
    return new Builder()
        .setStatement(statement)
        .setBindings(statement.getBindings())
        .setParent(parent)
        .build();
  }

  /**
   * A builder class, used for creating statements.
   */
  public static final class Builder {

    /**
     * These fields are public and can be set directly, bypassing the setters. build() applies no
     * checks, so any of them may be null.
     */
    public RowSource statement;
    public ItemList<Binding> bindings;
    public Statement parent;

    public Builder setStatement(RowSource statement) {
      this.statement = statement;
      return this;
    }

    public Builder setBindings(ItemList<Binding> bindings) {
      this.bindings = bindings;
      return this;
    }

    public Builder setParent(Statement parent) {
      this.parent = parent;
      return this;
    }

    public Statement build() {
      return new Statement(this);
    }
  }
}
