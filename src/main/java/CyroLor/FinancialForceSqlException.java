/*
 * Driver-level SQL exception that passes an ExceptionCause to its base class and implements
 * IDriverSQLException.
 */
package CyroLor;

import cdata.jdbc.financialforce.IDriverSQLException;

public class FinancialForceSqlException extends BaseSqlException implements IDriverSQLException {
  public FinancialForceSqlException(final ExceptionCause cause) {
    super(cause);
  }
}
