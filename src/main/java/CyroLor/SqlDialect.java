package CyroLor;

/**
 * How the SQL of the cache database is written: its ALTER TABLE actions, quoted names, expressions
 * and queries. This dialect writes standard SQL, for a database that CacheDriver names;
 * NativeSqliteDialect is SQLite's.
 */
public class SqlDialect {
    /**
     * The text of an ALTER TABLE action, which follows "ALTER TABLE name": ADD COLUMN and each
     * column that the action adds.
     */
    public String toSql(SqlCommand statement) throws Exception {
        if (!(statement instanceof AddColumnStatement)) {
            throw new SfException(getClass().getSimpleName(), Messages.format("No SQL is written for {0}.", statement.getClass().getSimpleName()));
        }
        StringBuilder sql = new StringBuilder();
        for (Object column : ((AddColumnStatement) statement).getItems()) {
            sql.append(sql.length() == 0 ? " ADD COLUMN" : ", ADD COLUMN").append(SqlFormatter.formatColumn((ColumnDefinition) column, QuoteStyle.STANDARD));
        }
        return sql.toString();
    }

    // The actions that a dialect reads from text are its own; any other is an error.
    public SqlCommand parseAlterAction(SqlParser parser) throws Exception {
        Token action = parser.peekToken();
        throw parser.error(Messages.format("Unknown token {0} encountered during parsing at position {1}", action, action.position));
    }

    // [COLUMN] name type[(size[, scale])] [NOT NULL | NULL]
    public ColumnDefinition parseColumnDefinition(SqlParser parser) throws Exception {
        parser.accept("COLUMN");
        String name = parser.parseName(false);
        Token type = parser.nextToken();
        int size = 0;
        int scale = 0;
        if (parser.accept("(")) {
            size = Integer.parseInt(parser.nextToken().text);
            if (parser.accept(",")) {
                scale = Integer.parseInt(parser.nextToken().text);
            }
            parser.expect(")");
        }
        if (parser.accept("NOT")) {
            parser.expect("NULL");
        } else {
            parser.accept("NULL");
        }
        try {
            return new ColumnDefinition(name, java.sql.JDBCType.valueOf(type.text.toUpperCase()).getVendorTypeNumber(), size, scale);
        } catch (IllegalArgumentException e) {
            throw parser.error(Messages.format("Unknown type {0} at position {1}", type, type.position));
        }
    }

    // The name in the quotes, with its closing quote doubled.
    public String quoteIdentifier(String input, String openQuote, String closeQuote) {
        return SettingsUtil.isEmpty(input) || SettingsUtil.isEmpty(closeQuote) ? input : openQuote + input.replace(closeQuote, closeQuote + closeQuote) + closeQuote;
    }

    public String toExpressionSql(SqlExpression expr) throws Exception {
        return SqlWriter.create(this).expression(expr);
    }

    public String toSelectSql(ObjectDescription query) throws Exception {
        SqlWriter writer = SqlWriter.create(this);
        writer.visit(query);
        return writer.getSql();
    }
}
