package CyroLor;

/**
 * Listens for call-backs regarding query results.
 */
public interface ResultListener {

  /**
   * Processes the given message.
   *
   * @param okayness  The state of okay of the execution.
   * @param message   The message to be processed.
   */
  public void onErrorMessage(int okayness, String message);

  /**
   * Processes the given row count.
   *
   * @param rowSet    The query's number of rows.
   * @param number    The row set number of the result.
   */
  public void onRowCount(long rowSet, int number);
}
