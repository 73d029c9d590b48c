package CyroLor;

import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;

/**
 * The statements one client has prepared, by the id the client refers to them with.
 */
final class ValueStore {
    private final Map<Integer, PreparedStatementInfo> statements = new HashMap<Integer, PreparedStatementInfo>();
    private int lastId;

    PreparedStatementInfo add(PreparedStatement statement, int parameterCount, int textCollation) {
        // Ids start at 1 and are never reused in this store, even after remove.
        PreparedStatementInfo info = new PreparedStatementInfo(++lastId, statement, parameterCount, textCollation);
        statements.put(info.getStatementId(), info);
        return info;
    }

    // The statement, or null when the client has none of this id.
    PreparedStatementInfo find(int id) {
        // Unlike get, an unknown id is not an error here.
        return statements.get(id);
    }

    // The statement, or MySQL's error for an unknown id in the named server function.
    PreparedStatementInfo get(int id, String function) throws ServerError {
        PreparedStatementInfo info = statements.get(id);
        if (info == null) {
            // MySQL's error number and SQL state for an unknown statement handler.
            throw new ServerError(1243, "HY000",
                    Messages.format("Unknown prepared statement handler ({0}) given to {1}", id, function));
        }
        return info;
    }

    PreparedStatementInfo remove(int id) {
        // Gives null for an unknown id; removing does not close the statement.
        return statements.remove(id);
    }
}
