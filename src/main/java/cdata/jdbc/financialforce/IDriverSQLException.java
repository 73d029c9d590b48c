package cdata.jdbc.financialforce;

/**
 * The errors this driver raises, so that a caller can catch them apart from other drivers' and
 * still read the state and code that SQLException carries.
 */
public interface IDriverSQLException {
    /**
     * These have the same signatures as in SQLException, so an SQLException subclass meets them
     * through its inherited methods.
     */
    String getMessage();

    String getSQLState();

    int getErrorCode();
}
