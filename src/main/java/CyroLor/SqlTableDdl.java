package CyroLor;

/**
 * CREATE TABLE name (column TYPE[(n[,m])] [NOT NULL], ...), ALTER TABLE name ADD [COLUMN] | ALTER
 * COLUMN | DROP [COLUMN] column ..., ... and DROP TABLE name. Each runs the Sys_Tables script with
 * its method (POST, MERGE, DELETE) and the inputs that the table operations read: TableName, and
 * per column in order ColumnName, DataType, ColumnSize, NumericScale, IsNullable, and for ALTER
 * the Action (ADD, ALTER or DROP).
 */
final class SqlTableDdl extends RowSource {
    private String method;
    private RecordMap inputs = new RecordMap();

    SqlTableDdl(SqlParser parser) throws Exception {
        super(null);
        Token verb = parser.nextToken();
        parser.expect("TABLE");
        String[] name = parser.parseQualifiedName();
        int n = name.length;
        // From a qualified name only the last three parts are used. a.b.t passes a, b and t, a
        // bare t passes null, null and t, and any parts before the last three are dropped.
        setTable(TableReference.builder(n > 2 ? name[n - 3] : null, n > 1 ? name[n - 2] : null, name[n - 1]).build());
        // TableName is put once, while each column's inputs are added, so the column lists stay
        // parallel by index.
        inputs.put("TableName", name[n - 1]);
        if (verb.matches("CREATE")) {
            method = "POST";
            parser.expect("(");
            do {
                readColumn(parser, null);
            } while (parser.accept(","));
            parser.expect(")");
        } else if (verb.matches("ALTER")) {
            method = "MERGE";
            do {
                Token action = parser.nextToken();
                if (!action.matches("ADD") && !action.matches("ALTER") && !action.matches("DROP")) {
                    throw parser.error(Messages.format("Expected ADD, ALTER or DROP but found {0} at position {1}", action, action.position));
                }
                parser.accept("COLUMN");
                readColumn(parser, action.text.toUpperCase());
            } while (parser.accept(","));
        } else {
            // DROP TABLE reads nothing after the name; its inputs hold only TableName.
            method = "DELETE";
        }
    }

    private SqlTableDdl() {
        super(null);
    }

    // A column and its type; a dropped column has only its name.
    private void readColumn(SqlParser parser, String action) throws Exception {
        if (action != null) {
            // Action is added only for ALTER TABLE, one entry per column, ahead of that column's
            // other inputs.
            inputs.add("Action", action);
        }
        inputs.add("ColumnName", parser.parseName(false));
        String type = null;
        String size = null;
        String scale = null;
        // A dropped column has no type, but it still adds null DataType, ColumnSize and
        // NumericScale, so every column has the same entries.
        if (!"DROP".equals(action)) {
            type = parser.parseName(false).toUpperCase();
            if (parser.accept("(")) {
                // Size and scale are kept as token text, never parsed as numbers.
                size = parser.nextToken().text;
                scale = parser.accept(",") ? parser.nextToken().text : null;
                parser.expect(")");
            }
        }
        // NOT NULL or NULL may follow any column, a dropped one too. IsNullable is "false" only
        // after NOT NULL.
        boolean notNull = parser.accept("NOT");
        if (notNull) {
            parser.expect("NULL");
        } else {
            parser.accept("NULL");
        }
        inputs.add("DataType", type);
        inputs.add("ColumnSize", size);
        inputs.add("NumericScale", scale);
        inputs.add("IsNullable", String.valueOf(!notNull));
    }

    String getMethod() {
        return method;
    }

    RecordMap getInputs() {
        return inputs;
    }

    @Override
    public Object clone() {
        SqlTableDdl ddl = new SqlTableDdl();
        ddl.copyFrom(this);
        ddl.method = method;
        // The clone shares this inputs map, so an add to either shows in both.
        ddl.inputs = inputs;
        return ddl;
    }
}
