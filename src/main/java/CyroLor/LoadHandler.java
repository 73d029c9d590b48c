package CyroLor;

import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * QUERY: the SQL runs through the driver's connection, so clients see the driver's tables; a
 * query answers with its rows, any other statement with OK and the rows it changed. What clients
 * send for the server itself is answered here: USE name (Connector/J's setCatalog) is the INIT_DB
 * command; SET is accepted and changes nothing; SELECT DATABASE(), which the mariadb client sends
 * around USE, answers the session's database; SELECT of server variables (@@name) answers from
 * the values below.
 */
final class LoadHandler extends CommandHandler {
    /**
     * COM_INIT_DB's command byte in the MySQL protocol. It is the first byte of the payload built
     * for USE.
     */
    private static final int INIT_DB = 2;

    // Leading comments, such as the one Connector/J names itself in.
    private static final Pattern COMMENTS = Pattern.compile("^\\s*(/\\*.*?\\*/\\s*)*", Pattern.DOTALL);
    /**
     * The whole text must match, so "USE `db`;" gives db, but "USE a; SELECT 1" goes to the
     * driver.
     */
    private static final Pattern USE = Pattern.compile("(?is)USE\\s+`?([^`;\\s]+)`?\\s*;?\\s*");
    /**
     * Any SET statement matches, whatever follows SET.
     */
    private static final Pattern SET = Pattern.compile("(?is)SET\\s.*");
    private static final Pattern SELECT_DATABASE = Pattern.compile("(?is)SELECT\\s+DATABASE\\(\\s*\\)\\s*;?\\s*");
    /**
     * The list of variables runs up to an optional LIMIT n, which is dropped.
     */
    private static final Pattern SELECT_VARIABLES = Pattern.compile("(?is)SELECT\\s+(@@.*?)(\\s+LIMIT\\s+\\d+)?\\s*;?\\s*");
    private static final Pattern VARIABLE = Pattern.compile(
            "(?is)\\s*(@@(?:(?:session|global|local)\\.)?(\\w+))(?:\\s+(?:AS\\s+)?(\\w+))?\\s*");

    // The variables that the mariadb client (version_comment) and Connector/J read when they connect.
    private static final Map<String, Object> VARIABLES = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);

    static {
        VARIABLES.put("version_comment", "FinancialForce remoting server");
        VARIABLES.put("auto_increment_increment", 1L);
        VARIABLES.put("character_set_client", "utf8mb4");
        VARIABLES.put("character_set_connection", "utf8mb4");
        VARIABLES.put("character_set_results", "utf8mb4");
        VARIABLES.put("character_set_server", "utf8mb4");
        VARIABLES.put("collation_server", "utf8mb4_general_ci");
        VARIABLES.put("collation_connection", "utf8mb4_general_ci");
        VARIABLES.put("init_connect", "");
        VARIABLES.put("interactive_timeout", 28800L);
        VARIABLES.put("license", "");
        VARIABLES.put("lower_case_table_names", 0L);
        // Set to the largest packet that PacketWriter uses.
        VARIABLES.put("max_allowed_packet", (long) PacketWriter.MAX_PACKET_SIZE);
        VARIABLES.put("net_write_timeout", 60L);
        VARIABLES.put("performance_schema", 0L);
        VARIABLES.put("sql_mode", "");
        VARIABLES.put("system_time_zone", "UTC");
        VARIABLES.put("time_zone", "SYSTEM");
        VARIABLES.put("transaction_isolation", "READ-COMMITTED");
        VARIABLES.put("wait_timeout", 28800L);
    }

    private final UseDatabaseHandler useDatabase;

    LoadHandler(ProtocolServer server, ClientSession session) {
        super(server, session);
        this.useDatabase = new UseDatabaseHandler(server, session);
    }

    @Override
    public CommandResult handle(Command command) throws Exception {
        // Leading comments are removed first so the patterns below match from the start of the
        // statement; the log shows the SQL without them.
        String sql = COMMENTS.matcher(command.getArgument()).replaceFirst("");
        server.log(2, session.getConnectionId(), Command.commandName(command.getCommand()) + " " + sql);
        Matcher use = USE.matcher(sql);
        if (use.matches()) {
            // The name is encoded in the session's charset, as a client's INIT_DB payload would
            // be.
            byte[] name = use.group(1).getBytes(session.getCharset());
            // The payload is the command byte followed by the name, so USE runs through the same
            // handler as a client's INIT_DB.
            byte[] payload = new byte[name.length + 1];
            payload[0] = INIT_DB;
            System.arraycopy(name, 0, payload, 1, name.length);
            return useDatabase.handle(new Command(payload, session.getCharset()));
        }
        if (SET.matcher(sql).matches()) {
            // The OK reports no changed rows, and nothing is applied.
            return new OkResult(session, new OkPacket(0, 0, 0, ""), false);
        }
        if (SELECT_DATABASE.matcher(sql).matches()) {
            ColumnList<ColumnDefinition> columns = new ColumnList<ColumnDefinition>();
            columns.add(new ColumnDefinition(null, "DATABASE()", Types.VARCHAR, session.getCollation()));
            // The answer is always one row, holding the session's current database.
            return new RowsResult(session, columns, Collections.singletonList(new Object[] {session.getState().currentDatabase}), false);
        }
        Matcher select = SELECT_VARIABLES.matcher(sql);
        if (select.matches()) {
            return variables(select.group(1));
        }
        // Everything else goes to the driver. The statement closes when this block ends, so
        // RowsResult.read must take the rows before it returns.
        try (Statement statement = server.connection.createStatement()) {
            if (statement.execute(sql)) {
                return RowsResult.read(session, statement.getResultSet(), false);
            }
            // getUpdateCount is -1 when there is no count, and that is reported as 0.
            return new OkResult(session, new OkPacket(Math.max(statement.getUpdateCount(), 0), 0, 0, ""), false);
        }
    }

    // One row of the variables named in the select list, each under its alias or as written.
    private CommandResult variables(String selectList) throws Exception {
        ColumnList<ColumnDefinition> columns = new ColumnList<ColumnDefinition>();
        List<Object> row = new ArrayList<Object>();
        // Items are split at commas, e.g. "@@a, @@b AS x" gives two columns.
        for (String item : selectList.split(",")) {
            Matcher variable = VARIABLE.matcher(item);
            if (!variable.matches()) {
                // 1064 with 42000 is MySQL's parse error, and 1193 below is its unknown system
                // variable error.
                throw new ServerError(1064, "42000", Messages.format("Unknown token {0} encountered during parsing.", item.trim()));
            }
            if (!VARIABLES.containsKey(variable.group(2))) {
                throw new ServerError(1193, "HY000", Messages.format("Unknown system variable '{0}'", variable.group(2)));
            }
            Object value = VARIABLES.get(variable.group(2));
            // Without an alias, the column is named as written, with @@ and any scope, e.g.
            // @@session.sql_mode.
            String name = variable.group(3) != null ? variable.group(3) : variable.group(1);
            // Long values become BIGINT columns and the rest VARCHAR.
            columns.add(new ColumnDefinition(null, name, value instanceof Long ? Types.BIGINT : Types.VARCHAR,
                    session.getCollation()));
            row.add(value);
        }
        // The answer is always exactly one row, with a value in each column.
        return new RowsResult(session, columns, Collections.singletonList(row.toArray()), false);
    }
}
