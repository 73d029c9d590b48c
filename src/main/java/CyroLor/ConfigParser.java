package CyroLor;

import java.util.Hashtable;

/**
 * Reads a connection string: Key=Value pairs separated by ';'. A value in single or double quotes
 * may hold ';' and '=', and a doubled quote inside it stands for one quote. Keys keep their case.
 */
final class ConfigParser {
    private ConfigParser() {
    }

    /**
     * Example: "a=1; b='x;y'" gives a as "1" and b as "x;y". A repeated key keeps its last value,
     * and an empty string gives an empty table. An entry without '=' or a quoted value without its
     * closing quote throws.
     */
    static Hashtable<String, String> parse(String configText) throws Exception {
        Hashtable<String, String> entries = new Hashtable<String, String>();
        int length = configText.length();
        int pos = 0;
        while (pos < length) {
            // This '=' can lie past this entry's ';'. The test below treats it as belonging to a
            // later entry.
            int equals = configText.indexOf('=', pos);
            int end = configText.indexOf(';', pos);
            if (end < 0) {
                end = length;
            }
            if (equals < 0 || equals > end) {
                // Empty entries, as after a trailing ';', are skipped.
                if (!configText.substring(pos, end).trim().isEmpty()) {
                    throw new SfException("ConfigParser", "The connection string entry '" + configText.substring(pos, end).trim() + "' has no '='.");
                }
                pos = end + 1;
                continue;
            }
            String key = configText.substring(pos, equals).trim();
            pos = equals + 1;
            // Only spaces are skipped, so the quote test sees the value's first other character.
            while (pos < length && configText.charAt(pos) == ' ') {
                pos++;
            }
            if (pos < length && (configText.charAt(pos) == '\'' || configText.charAt(pos) == '"')) {
                char quote = configText.charAt(pos++);
                StringBuilder value = new StringBuilder();
                while (true) {
                    if (pos >= length) {
                        throw new SfException("ConfigParser", "The value of '" + key + "' has no closing quote.");
                    }
                    char c = configText.charAt(pos++);
                    // A doubled quote stands for one: 'it''s' gives it's.
                    if (c == quote && pos < length && configText.charAt(pos) == quote) {
                        pos++;
                    } else if (c == quote) {
                        break;
                    }
                    value.append(c);
                }
                entries.put(key, value.toString());
                // Any text between the closing quote and the next ';' is dropped: a='x'y;b=1 gives
                // a as "x".
                end = configText.indexOf(';', pos);
                pos = end < 0 ? length : end + 1;
            } else {
                // An unquoted value keeps its trailing spaces and any '=' inside it: "a=b=c" gives
                // a as "b=c".
                entries.put(key, configText.substring(pos, end));
                pos = end + 1;
            }
        }
        return entries;
    }

    // The progress of a streaming cursor: the page just read and the token of the next one.
    static void updateProgress(StatementHandle statement, String token, int pageLength, long startTime) {
        // A null token means no page follows. The line is logged at FINE, so it shows only when
        // that level is enabled.
        java.util.logging.Logger.getLogger("CyroLor.paging").fine("Read " + pageLength + " rows in "
                + (System.currentTimeMillis() - startTime) + " ms (" + statement + "); next page: " + (token == null ? "none" : token));
    }

    // The proxy of the context's connection: ProxyServer at ProxyPort (80 when not given), or none.
    static java.net.Proxy getConfig(RequestContext context) {
        ServiceContext connection = context.getAttribute("connection");
        String server = connection.get("proxyserver");
        if (SettingsUtil.isEmpty(server)) {
            return java.net.Proxy.NO_PROXY;
        }
        // createUnresolved leaves the host name to be resolved at connect time. A port outside 0
        // to 65535 throws IllegalArgumentException.
        return new java.net.Proxy(java.net.Proxy.Type.HTTP, java.net.InetSocketAddress.createUnresolved(server, SettingsUtil.toInt(connection.get("proxyport"), 80)));
    }

    // The value that the query's WHERE gives the column (column = constant, under AND), or null.
    static FieldValue findField(RowSource query, String column, boolean caseSensitive) {
        // A query without WHERE gives null, since null fails both instanceof tests below.
        return findField(query.getWhere(), column, caseSensitive);
    }

    private static FieldValue findField(Condition condition, String column, boolean caseSensitive) {
        // Only AND is searched, because neither side of an OR fixes the column. The left side
        // wins: "a = 1 AND a = 2" gives 1.
        if (condition instanceof BinaryCondition && ((BinaryCondition) condition).getOperator() == LogicalOperator.And) {
            FieldValue left = findField(((BinaryCondition) condition).getLeft(), column, caseSensitive);
            return left != null ? left : findField(((BinaryCondition) condition).getRight(), column, caseSensitive);
        }
        if (condition instanceof ComparisonPredicate) {
            ComparisonPredicate comparison = (ComparisonPredicate) condition;
            // Only column = literal in that order matches, so "5 = Id" is not found.
            if (comparison.getOperator() == ComparisonOperator.EQUAL && comparison.getLeft() instanceof ColumnField && comparison.getRight() instanceof Literal) {
                String name = comparison.getLeft().getName();
                if (caseSensitive ? name.equals(column) : name.equalsIgnoreCase(column)) {
                    return new FieldValue(((Literal) comparison.getRight()).getValue());
                }
            }
        }
        return null;
    }

    // Members for the SOQL push-down.

    // The fields of an object that the connection has listed.
    static ColumnSet loadColumnSet(ServiceContext context, String table) throws SfException {
        ColumnSet columns = context.getColumnSet(table);
        // The fields are listed once a connection and kept, as the metadata cache.
        if (columns == null) {
            RecordMap inputs = new RecordMap();
            inputs.put("TableName", table);
            // This runs only on a miss, so later calls for the same table send no request.
            columns = new ColumnSet(table, ScriptEngine.run("Sys_TableColumns", "GET", inputs, context));
            context.putColumnSet(table, columns);
        }
        return columns;
    }

    /**
     * Whether a comparison sets a field of the table against a value (a constant or a parameter,
     * or none for IS NULL and IN): column then holds the field's name, as columns names it when
     * given, and value the value's expression. alias is the name that may qualify the field; null
     * takes any. SOQL has no IS [NOT] DISTINCT FROM.
     */
    static boolean extractFilter(ComparisonPredicate clause, ValueHolder column, ValueHolder value, ColumnSet columns,
            ComparisonOperator operator, String alias) {
        if (operator == ComparisonOperator.DISTINCT_FROM || operator == ComparisonOperator.NOT_DISTINCT_FROM) {
            return false;
        }
        // The field may stand on either side. When both sides are columns, the left one is taken
        // and the right one fails the value test.
        boolean left = clause.getLeft() instanceof ColumnField;
        SqlExpression field = left ? clause.getLeft() : clause.getRight();
        SqlExpression other = left ? clause.getRight() : clause.getLeft();
        if (!(field instanceof ColumnField) || ((ColumnField) field).isAllColumns()
                || (alias != null && !QueryUtil.ownField((ColumnField) field, alias))
                || (other != null && !(other instanceof Literal) && !(other instanceof Binding))) {
            return false;
        }
        // With a column list, an unlisted field rejects the filter and a listed one takes the
        // list's spelling. Without a list, the field's own name is used.
        Column c = columns == null ? null : columns.getColumn(field.getName());
        if (columns != null && c == null) {
            return false;
        }
        column.setValue(c == null ? field.getName() : c.getName());
        value.setValue(other);
        return true;
    }

    // A WHERE clause as SOQL ("WHERE ..."), its values typed by themselves; empty without one.
    // source names the caller in the error raised for a condition that SOQL cannot express.
    static String toSoql(Predicate where, String source) throws SfException {
        if (where == null) {
            return "";
        }
        if (!(where instanceof Condition)) {
            throw new SfException(source, Messages.format("{0} is not a condition.", where));
        }
        Condition condition = (Condition) where;
        return "WHERE " + new CriteriaGenerator(false).generate(new CriteriaNodeContext(new ExpressionContext(null, condition), condition, false));
    }

    // The fields of the object that a SQL query reads.
    static ColumnSet parse(ServiceContext context, String sql) throws SfException {
        SqlCommand command;
        try {
            // A parse failure becomes SQL state 42000, with the parser's error kept as its cause.
            command = SqlParser.parse(sql);
        } catch (Exception e) {
            SfException error = new SfException(e.getMessage(), "42000", 0);
            error.initCause(e);
            throw error;
        }
        // A command that is not a RowSource passes a null table name on.
        return loadColumnSet(context, command instanceof RowSource ? ((RowSource) command).getObjectName() : null);
    }

    // Random bytes from the driver's secure source, for the remoting server's handshake seeds.
    static byte[] nextBytes(int length) {
        // A negative length throws NegativeArraySizeException.
        byte[] bytes = new byte[length];
        new RandomGenerator().nextBytes(bytes);
        return bytes;
    }

    // Members for the writes.

    // The query of the rows that a write sends, which the connection's local store holds under
    // the object's name; null for a statement without a table.
    static ObjectDescription describeObject(RowSource statement) {
        return statement.getTable() == null ? null : SqlParser.selectAll(statement.getTable(), null);
    }
}
