package CyroLor;

import java.sql.Driver;
import java.util.Properties;

/**
 * The steps the driver runs on a new connection before handing it out.
 */
public interface ConnectionInitializer {
    /**
     * Runs before the connection is handed out, and any exception reaches the caller.
     */
    void initialize(Driver driver, Properties info) throws Exception;

    void setUrl(String url);
}
