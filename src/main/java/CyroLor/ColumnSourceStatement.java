package CyroLor;

/**
 * An abstract statement that holds a source and a list of select items.
 */
public abstract class ColumnSourceStatement extends QueryNode {

  protected final QuerySource source;
  protected final boolean distinct;
  protected final boolean all;
  protected final boolean ordered;
  /**
   * Unlike the other fields, items is not final and can be replaced through setItems.
   */
  protected ItemList<SelectItem> items;

  /**
   * Instantiates a new statement.
   *
   * @param rowSource   The source statement.  Can be null.
   * @param select      The select items.
   * @param distinct    Whether the rows of the SELECT are unique.
   * @param all         Whether the rows include all the rows of SELECT or only
   *                    those that match criteria.
   * @param ordered     Whether the rows are ordered.
   */
  protected ColumnSourceStatement(QuerySource rowSource,
      ItemList<SelectItem> select, boolean distinct, boolean all, boolean ordered) {
    this.source = rowSource;
    this.items = select;
    this.distinct = distinct;
    this.ordered = ordered;
    this.all = all;
  }

  /**
   * Instantiates a new statement.
   *
   * @param rowSource The source statement. Can be null.
   */
  protected ColumnSourceStatement(QuerySource rowSource) {
    // The defaults are an empty item list and all three flags false.
    this(rowSource, new ItemList<SelectItem>(), false, false, false);
  }

  /**
   * @return The select items.
   */
  public ItemList<SelectItem> getItems() {
    return items;
  }

  /**
   * @return Whether the rows of the SELECT are unique.
   */
  public boolean isDistinct() {
    return distinct;
  }

  /**
   * @return Whether the rows are ordered in a specific way.
   */
  public boolean isOrdered() {
    return ordered;
  }

  /**
   * @return Whether the rows include all the rows of SELECT or only those
   * that match criteria.
   */
  public boolean isAll() {
    return all;
  }

  /**
   * @return The source statement.  Can be null.
   */
  public QuerySource getSource() {
    return source;
  }

  public void setItems(ItemList<SelectItem> items) {
    this.items = items;
  }
}
