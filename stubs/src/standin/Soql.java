// The SOQL the stand-in understands, parsed and run on one table: SELECT fields or COUNT() FROM an object,
// WHERE with AND / OR / NOT, comparisons, LIKE and IN, ORDER BY, LIMIT and OFFSET. Relationship fields are not served.
package standin;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.w3c.dom.Element;

final class Soql {
    private enum Kind { WORD, STRING, NUMBER, DATE, DATETIME, SYMBOL, END }

    private static final class Token {
        final Kind kind;
        final String text;
        final int start;

        Token(Kind kind, String text, int start) {
            this.kind = kind;
            this.text = text;
            this.start = start;
        }

        boolean is(String word) {
            return (kind == Kind.WORD || kind == Kind.SYMBOL) && text.equalsIgnoreCase(word);
        }
    }

    // Tried in this order at each place; strings are read by hand for their escapes.
    private static final Pattern DATETIME = Pattern.compile("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(\\.\\d{1,3})?(Z|[+-]\\d{2}:\\d{2})");
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
    private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)");
    private static final Pattern WORD = Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*");
    private static final Pattern SYMBOL = Pattern.compile("!=|<=|>=|[=<>(),]");
    private static final Set<String> RESERVED = Set.of("select", "from", "where", "and", "or", "not", "like", "in",
            "order", "by", "limit", "offset", "null", "true", "false");
    private static final Set<String> STRING_TYPES = Set.of("id", "string", "textarea", "picklist", "reference", "email", "phone", "url");
    private static final Set<String> NUMBER_TYPES = Set.of("double", "currency", "percent", "int");

    final SObjectTable table;
    // The selected fields in the query's order; empty for COUNT().
    final List<Element> fields = new ArrayList<>();
    boolean count;

    private final String text;
    private final List<Token> tokens = new ArrayList<>();
    private int next;
    private Predicate<Map<String, String>> where = row -> true;
    private Comparator<Map<String, String>> order;
    private int limit = Integer.MAX_VALUE;
    private int offset;

    private Soql(String text, Map<String, SObjectTable> tables) throws SalesforceStandIn.SoapFault {
        this.text = text;
        tokenize();
        expect("SELECT");
        List<Token> names = new ArrayList<>();
        if (peek().is("COUNT") && tokens.get(next + 1).is("(")) {
            next++;
            expect("(");
            expect(")");
            count = true;
        } else {
            do {
                names.add(name());
            } while (accept(","));
        }
        expect("FROM");
        Token from = name();
        table = tables.get(SObjectTable.key(from.text));
        if (table == null) {
            throw error("INVALID_TYPE", from, "sObject type '" + from.text + "' is not supported. If you are attempting to use a custom object,"
                    + " be sure to append the '__c' after the entity name. Please reference your WSDL or the describe call for the appropriate names.");
        }
        for (Token name : names) {
            fields.add(field(name));
        }
        if (accept("WHERE")) {
            where = condition();
        }
        if (accept("ORDER")) {
            expect("BY");
            do {
                orderBy();
            } while (accept(","));
        }
        if (accept("LIMIT")) {
            limit = count();
        }
        if (accept("OFFSET")) {
            offset = count();
        }
        if (peek().kind != Kind.END) {
            throw unexpected(peek());
        }
    }

    /**
     * Parses the SOQL text against the tables (keyed by lower-case name); faults as Salesforce does on bad text or names.
     */
    static Soql parse(String text, Map<String, SObjectTable> tables) throws SalesforceStandIn.SoapFault {
        return new Soql(text, tables);
    }

    /**
     * The rows the query selects, in order; queryAll keeps the deleted ones, which query leaves out.
     */
    List<Map<String, String>> run(boolean includeDeleted) {
        List<Map<String, String>> rows = table.records.stream()
                .filter(row -> includeDeleted || !"true".equals(row.get("IsDeleted")))
                .filter(where)
                .collect(Collectors.toCollection(ArrayList::new));
        if (order != null) {
            rows.sort(order);
        }
        int from = Math.min(offset, rows.size());
        return rows.subList(from, (int) Math.min(rows.size(), (long) from + limit));
    }

    private void tokenize() throws SalesforceStandIn.SoapFault {
        int at = 0;
        Matcher matcher = DATETIME.matcher(text);
        while (true) {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
            if (at == text.length()) {
                tokens.add(new Token(Kind.END, "<EOF>", at));
                return;
            }
            if (text.charAt(at) == '\'') {
                at = string(at);
                continue;
            }
            Kind kind = null;
            for (Object[] candidate : new Object[][] {{DATETIME, Kind.DATETIME}, {DATE, Kind.DATE}, {NUMBER, Kind.NUMBER}, {WORD, Kind.WORD}, {SYMBOL, Kind.SYMBOL}}) {
                matcher.usePattern((Pattern) candidate[0]).region(at, text.length());
                if (matcher.lookingAt()) {
                    kind = (Kind) candidate[1];
                    break;
                }
            }
            if (kind == null) {
                throw unexpected(new Token(Kind.SYMBOL, text.substring(at, at + 1), at));
            }
            tokens.add(new Token(kind, matcher.group(), at));
            at = matcher.end();
        }
    }

    // Reads the quoted string that starts at 'at' with its backslash escapes; returns where it ends.
    private int string(int at) throws SalesforceStandIn.SoapFault {
        StringBuilder value = new StringBuilder();
        for (int i = at + 1; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                tokens.add(new Token(Kind.STRING, value.toString(), at));
                return i + 1;
            }
            if (c == '\\') {
                int escape = i + 1 < text.length() ? "'\"\\nrtbf".indexOf(text.charAt(i + 1)) : -1;
                if (escape < 0) {
                    throw error("MALFORMED_QUERY", new Token(Kind.STRING, "", i), "Illegal character sequence '\\"
                            + (i + 1 < text.length() ? text.charAt(i + 1) : "") + "' in string literal.");
                }
                c = "'\"\\\n\r\t\b\f".charAt(escape);
                i++;
            }
            value.append(c);
        }
        throw error("MALFORMED_QUERY", new Token(Kind.STRING, "", at), "Invalid string literal. Missing closing quote.");
    }

    private Token peek() {
        return tokens.get(next);
    }

    private Token take() {
        Token token = tokens.get(next);
        if (token.kind != Kind.END) {
            next++;
        }
        return token;
    }

    private boolean accept(String word) {
        if (peek().is(word)) {
            next++;
            return true;
        }
        return false;
    }

    private void expect(String word) throws SalesforceStandIn.SoapFault {
        if (!accept(word)) {
            throw unexpected(peek());
        }
    }

    private Token name() throws SalesforceStandIn.SoapFault {
        Token token = take();
        if (token.kind != Kind.WORD || RESERVED.contains(token.text.toLowerCase(Locale.ROOT))) {
            throw unexpected(token);
        }
        return token;
    }

    private int count() throws SalesforceStandIn.SoapFault {
        Token token = take();
        if (token.kind != Kind.NUMBER || !token.text.matches("\\d+")) {
            throw unexpected(token);
        }
        return Integer.parseInt(token.text);
    }

    private Element field(Token name) throws SalesforceStandIn.SoapFault {
        Element field = table.field(name.text);
        if (field == null) {
            throw error("INVALID_FIELD", name, "No such column '" + name.text + "' on entity '" + table.name + "'. If you are attempting to use a custom field,"
                    + " be sure to append the '__c' after the custom field name. Please reference your WSDL or the describe call for the appropriate names.");
        }
        return field;
    }

    // Salesforce will not mix AND and OR on one level without parentheses.
    private Predicate<Map<String, String>> condition() throws SalesforceStandIn.SoapFault {
        Predicate<Map<String, String>> result = unary();
        String joiner = null;
        while (peek().is("AND") || peek().is("OR")) {
            Token op = take();
            if (joiner != null && !joiner.equalsIgnoreCase(op.text)) {
                throw unexpected(op);
            }
            joiner = op.text;
            Predicate<Map<String, String>> left = result;
            Predicate<Map<String, String>> right = unary();
            result = op.is("AND") ? left.and(right) : left.or(right);
        }
        return result;
    }

    private Predicate<Map<String, String>> unary() throws SalesforceStandIn.SoapFault {
        if (accept("NOT")) {
            return unary().negate();
        }
        if (accept("(")) {
            Predicate<Map<String, String>> inner = condition();
            expect(")");
            return inner;
        }
        return comparison();
    }

    private Predicate<Map<String, String>> comparison() throws SalesforceStandIn.SoapFault {
        Token name = name();
        Element field = field(name);
        String fieldName = field.getAttribute("name");
        String type = field.getAttribute("type");
        if (!Boolean.parseBoolean(SObjectTable.attribute(field, "filterable"))) {
            throw error("INVALID_FIELD", name, "field '" + fieldName + "' can not be filtered in a query call");
        }
        boolean negated = accept("NOT");
        if (negated || accept("IN")) {
            if (negated) {
                expect("IN");
            }
            expect("(");
            List<Object> values = new ArrayList<>();
            do {
                values.add(literal(field));
            } while (accept(","));
            expect(")");
            Predicate<Map<String, String>> in = row -> {
                Object value = value(type, row.get(fieldName));
                return values.stream().anyMatch(v -> v == null ? value == null : value != null && compare(value, v) == 0);
            };
            return negated ? in.negate() : in;
        }
        Token op = take();
        if (op.is("LIKE")) {
            Token pattern = take();
            if (pattern.kind != Kind.STRING) {
                throw unexpected(pattern);
            }
            if (!STRING_TYPES.contains(type)) {
                throw error("INVALID_FIELD", name, "invalid operator on field '" + fieldName + "'");
            }
            Pattern like = like(pattern.text);
            return row -> row.get(fieldName) != null && like.matcher(row.get(fieldName)).matches();
        }
        if (op.kind != Kind.SYMBOL || !Set.of("=", "!=", "<", ">", "<=", ">=").contains(op.text)) {
            throw unexpected(op);
        }
        Object literal = literal(field);
        switch (op.text) {
            case "=":
            case "!=":
                Predicate<Map<String, String>> equal = row -> {
                    Object value = value(type, row.get(fieldName));
                    return literal == null ? value == null : value != null && compare(value, literal) == 0;
                };
                return op.text.equals("=") ? equal : equal.negate();
            default:
                // A null on either side makes an ordering comparison false.
                return row -> {
                    Object value = value(type, row.get(fieldName));
                    if (value == null || literal == null) {
                        return false;
                    }
                    int c = compare(value, literal);
                    return op.text.equals("<") ? c < 0 : op.text.equals(">") ? c > 0 : op.text.equals("<=") ? c <= 0 : c >= 0;
                };
        }
    }

    // % is any run of characters and _ any one character; Salesforce matches without regard to case.
    private static Pattern like(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
    }

    // The literal must fit the field's type, as Salesforce checks it.
    private Object literal(Element field) throws SalesforceStandIn.SoapFault {
        Token token = take();
        if (token.kind == Kind.WORD && token.is("null")) {
            return null;
        }
        boolean bool = token.kind == Kind.WORD && (token.is("true") || token.is("false"));
        if (token.kind == Kind.END || token.kind == Kind.SYMBOL || token.kind == Kind.WORD && !bool) {
            throw unexpected(token);
        }
        String type = field.getAttribute("type");
        boolean quoted = STRING_TYPES.contains(type);
        boolean fits = quoted ? token.kind == Kind.STRING
                : NUMBER_TYPES.contains(type) ? token.kind == Kind.NUMBER && (!type.equals("int") || token.text.matches("[+-]?\\d+"))
                : type.equals("boolean") ? bool
                : token.kind == (type.equals("date") ? Kind.DATE : Kind.DATETIME);
        if (fits) {
            try {
                return value(type, token.text);
            } catch (RuntimeException e) {
                // A date such as 2024-02-30 has the form but is no date.
                fits = false;
            }
        }
        String typeName = quoted ? "string" : type.equals("int") ? "integer" : NUMBER_TYPES.contains(type) ? "double" : type.equals("datetime") ? "dateTime" : type;
        throw error("INVALID_FIELD", token, "value of filter criterion for field '" + field.getAttribute("name") + "' must be of type " + typeName
                + " and should " + (quoted ? "" : "not ") + "be enclosed in quotes");
    }

    // The value in a form that compares as the type does; strings compare without regard to case.
    private static Object value(String type, String raw) {
        if (raw == null) {
            return null;
        }
        if (NUMBER_TYPES.contains(type)) {
            return new BigDecimal(raw);
        }
        switch (type) {
            case "boolean":
                return Boolean.valueOf(raw);
            case "date":
                return LocalDate.parse(raw);
            case "datetime":
                return OffsetDateTime.parse(raw).toInstant();
            default:
                return raw;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        return a instanceof String ? ((String) a).compareToIgnoreCase((String) b) : ((Comparable) a).compareTo(b);
    }

    // Without NULLS FIRST or LAST, nulls sort as the lowest values: first going up, last going down.
    private void orderBy() throws SalesforceStandIn.SoapFault {
        Token name = name();
        Element field = field(name);
        String fieldName = field.getAttribute("name");
        String type = field.getAttribute("type");
        if (!Boolean.parseBoolean(SObjectTable.attribute(field, "sortable"))) {
            throw error("INVALID_FIELD", name, "field '" + fieldName + "' can not be sorted in a query call");
        }
        boolean descending = accept("DESC");
        if (!descending) {
            accept("ASC");
        }
        boolean nullsFirst = !descending;
        if (accept("NULLS")) {
            if (accept("LAST")) {
                nullsFirst = false;
            } else {
                expect("FIRST");
                nullsFirst = true;
            }
        }
        boolean first = nullsFirst;
        Comparator<Map<String, String>> by = (r1, r2) -> {
            Object a = value(type, r1.get(fieldName));
            Object b = value(type, r2.get(fieldName));
            if (a == null || b == null) {
                return a == b ? 0 : (a == null) == first ? -1 : 1;
            }
            return descending ? compare(b, a) : compare(a, b);
        };
        order = order == null ? by : order.thenComparing(by);
    }

    private SalesforceStandIn.SoapFault unexpected(Token token) {
        return error("MALFORMED_QUERY", token, "unexpected token: '" + token.text + "'");
    }

    // Salesforce shows the line of the query with a caret under the place, then the row, the column and the reason.
    private SalesforceStandIn.SoapFault error(String code, Token at, String reason) {
        int lineStart = text.lastIndexOf('\n', at.start - 1) + 1;
        int lineEnd = text.indexOf('\n', at.start);
        int row = (int) text.substring(0, at.start).chars().filter(c -> c == '\n').count() + 1;
        int column = at.start - lineStart + 1;
        return SalesforceStandIn.fault(code, "\n" + text.substring(lineStart, lineEnd < 0 ? text.length() : lineEnd) + "\n" + " ".repeat(column - 1)
                + "^\nERROR at Row:" + row + ":Column:" + column + "\n" + reason);
    }
}
