package CyroLor;

import java.util.Collection;

/**
 * How one HTTP request treats what it carries: whether it may be sent twice, whether its traffic
 * is logged, and which headers and fields hold secrets that the log masks.
 */
public interface SessionConfig {
    /**
     * Whether the request may be sent again after a failure.
     */
    void setRetrySafe(boolean retrySafe);

    void setEnabled(boolean logged);

    /**
     * Header names whose values the log masks.
     */
    Collection<String> sensitiveHeaders();

    /**
     * Field names whose values the log masks.
     */
    Collection<String> sensitiveFields();

    void setHeader(String name, String value);
}
