package CyroLor;

import java.sql.JDBCType;
import java.sql.Types;

/**
 * The parts of SQL that the dialects write alike: a column definition and a function call.
 */
final class SqlFormatter {
    private SqlFormatter() {
    }

    // " name TYPE[(size)]": the space goes after the keyword before it.
    static String formatColumn(ColumnDefinition column, QuoteStyle style) {
        // JDBCType.valueOf throws IllegalArgumentException for a type number that JDBCType does
        // not know.
        String type = JDBCType.valueOf(column.getSqlType()).getName();
        boolean sized = column.getSqlType() == Types.VARCHAR || column.getSqlType() == Types.CHAR;
        // A VARCHAR named Name of size 40 gives " <open>Name<close> VARCHAR(40)"; size 0 leaves it
        // bare; a DECIMAL of size 10 with 2 decimals ends in DECIMAL(10, 2).
        return " " + style.open + column.getName().replace(style.close, style.close + style.close) + style.close + " " + type
                + (sized && column.getSize() > 0 ? "(" + column.getSize() + ")" : "")
                + (column.getSqlType() == Types.DECIMAL && column.getSize() > 0 ? "(" + column.getSize() + ", " + column.getDecimals() + ")" : "");
    }

    // NAME(argument, ...), each argument written by the writer.
    static String formatFunction(FunctionCall call, SqlWriter writer) throws Exception {
        StringBuilder sql = new StringBuilder(call.getName()).append('(');
        for (int i = 0; i < call.getArguments().size(); i++) {
            // The arguments are separated by ", ", with none before the first.
            sql.append(i == 0 ? "" : ", ").append(writer.expression(call.getArguments().get(i)));
        }
        return sql.append(')').toString();
    }
}
