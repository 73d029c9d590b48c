// The SOQL the stand-in understands, parsed and run on one table: SELECT fields, aggregates or COUNT() FROM an object,
// USING SCOPE, WHERE with AND / OR / NOT, comparisons, LIKE and IN, GROUP BY, HAVING, ORDER BY, LIMIT and OFFSET.
// Relationship fields are not served.
package standin;

import java.math.BigDecimal;
import java.math.MathContext;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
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
            "order", "by", "limit", "offset", "null", "true", "false", "group", "having", "using");
    private static final Set<String> FUNCTIONS = Set.of("COUNT", "COUNT_DISTINCT", "SUM", "AVG", "MIN", "MAX");
    private static final Set<String> STRING_TYPES = Set.of("id", "string", "textarea", "picklist", "reference", "email", "phone", "url");
    private static final Set<String> NUMBER_TYPES = Set.of("double", "currency", "percent", "int");

    final SObjectTable table;
    // The names of the records' elements in select order: fields by their own names, aggregates by alias or exprN; empty for COUNT().
    final List<String> columns = new ArrayList<>();
    boolean count;

    private final String text;
    private final List<Token> tokens = new ArrayList<>();
    private int next;
    private Predicate<Map<String, String>> where = row -> true;
    private Comparator<Map<String, String>> order;
    private int limit = Integer.MAX_VALUE;
    private int offset;
    // USING SCOPE Mine; the other scopes keep every row.
    private boolean mine;
    // Set by GROUP BY, HAVING or any aggregate: the rows are then grouped, and the records are AggregateResults.
    private boolean aggregated;
    private final List<Element> groupBy = new ArrayList<>();
    // Every aggregate the query names, by key; a group's row holds each one's value under its key.
    private final Map<String, Aggregate> aggregates = new LinkedHashMap<>();
    // Where each column's value is in a row: the field's name, or the aggregate's key.
    private final List<String> keys = new ArrayList<>();
    private Predicate<Map<String, String>> having = row -> true;
    private boolean inHaving;

    private Soql(String text, Map<String, SObjectTable> tables) throws SalesforceStandIn.SoapFault {
        this.text = text;
        tokenize();
        expect("SELECT");
        List<Token[]> items = new ArrayList<>();
        if (peek().is("COUNT") && tokens.get(next + 1).is("(") && tokens.get(next + 2).is(")")) {
            next += 3;
            count = true;
        } else {
            do {
                items.add(selectItem());
            } while (accept(","));
        }
        expect("FROM");
        Token from = name();
        table = tables.get(SObjectTable.key(from.text));
        if (table == null) {
            throw error("INVALID_TYPE", from, "sObject type '" + from.text + "' is not supported. If you are attempting to use a custom object,"
                    + " be sure to append the '__c' after the entity name. Please reference your WSDL or the describe call for the appropriate names.");
        }
        if (accept("USING")) {
            expect("SCOPE");
            Token scope = take();
            if (scope.kind != Kind.WORD) {
                throw unexpected(scope);
            }
            mine = scope.is("Mine");
        }
        List<Token> plain = columns(items);
        if (accept("WHERE")) {
            where = condition();
        }
        if (accept("GROUP")) {
            expect("BY");
            do {
                groupBy.add(groupField());
            } while (accept(","));
            aggregated = true;
        }
        if (accept("HAVING")) {
            aggregated = true;
            inHaving = true;
            having = condition();
            inHaving = false;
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
            // No upper bound is checked here, while Salesforce rejects an OFFSET above 2000.
            offset = count();
        }
        if (peek().kind != Kind.END) {
            throw unexpected(peek());
        }
        for (Token name : plain) {
            Element field = field(name);
            if (aggregated && !groupBy.contains(field)) {
                throw error("MALFORMED_QUERY", name, "Field must be grouped or aggregated: " + field.getAttribute("name"));
            }
        }
    }

    // A select item as its tokens: {field} or {function, field, alias or null}; they are resolved once the object is known.
    private Token[] selectItem() throws SalesforceStandIn.SoapFault {
        if (!atAggregate()) {
            return new Token[] {name()};
        }
        Token function = take();
        expect("(");
        Token argument = name();
        expect(")");
        boolean alias = peek().kind == Kind.WORD && !RESERVED.contains(peek().text.toLowerCase(Locale.ROOT));
        return new Token[] {function, argument, alias ? take() : null};
    }

    // Names the columns; unaliased aggregates are expr0, expr1... in select order, as Salesforce names them. Returns the plain fields.
    private List<Token> columns(List<Token[]> items) throws SalesforceStandIn.SoapFault {
        List<Token> plain = new ArrayList<>();
        Set<String> aliases = new HashSet<>();
        int unnamed = 0;
        for (Token[] item : items) {
            if (item.length == 1) {
                String name = field(item[0]).getAttribute("name");
                plain.add(item[0]);
                columns.add(name);
                keys.add(name);
                continue;
            }
            Aggregate aggregate = aggregate(item[0], item[1]);
            String name = item[2] == null ? "expr" + unnamed++ : item[2].text;
            if (!aliases.add(name.toLowerCase(Locale.ROOT))) {
                throw error("MALFORMED_QUERY", item[2] == null ? item[0] : item[2], "duplicate alias: " + name);
            }
            columns.add(name);
            keys.add(aggregate.key);
        }
        return plain;
    }

    private Element groupField() throws SalesforceStandIn.SoapFault {
        Token name = name();
        Element field = field(name);
        if (!Boolean.parseBoolean(SObjectTable.attribute(field, "groupable"))) {
            throw error("INVALID_FIELD", name, "field '" + field.getAttribute("name") + "' can not be grouped in a query call");
        }
        return field;
    }

    private boolean atAggregate() {
        return peek().kind == Kind.WORD && FUNCTIONS.contains(peek().text.toUpperCase(Locale.ROOT)) && tokens.get(next + 1).is("(");
    }

    private Aggregate aggregate() throws SalesforceStandIn.SoapFault {
        Token function = take();
        expect("(");
        Token argument = name();
        expect(")");
        return aggregate(function, argument);
    }

    // Salesforce sums and averages numbers only, and takes no minimum or maximum of a checkbox or a long text.
    private Aggregate aggregate(Token function, Token argument) throws SalesforceStandIn.SoapFault {
        Element field = field(argument);
        String name = function.text.toUpperCase(Locale.ROOT);
        String type = field.getAttribute("type");
        boolean fits = name.equals("SUM") || name.equals("AVG") ? NUMBER_TYPES.contains(type)
                : name.equals("COUNT") || !type.equals("textarea") && !type.equals("boolean");
        if (!fits) {
            throw error("INVALID_FIELD", argument, "field " + field.getAttribute("name") + " does not support aggregate operator " + name);
        }
        aggregated = true;
        Aggregate aggregate = new Aggregate(name, field);
        return aggregates.computeIfAbsent(aggregate.key, k -> aggregate);
    }

    /**
     * The type of the records: the object's name, or AggregateResult for a grouped query.
     */
    String recordType() {
        return aggregated ? "AggregateResult" : table.name;
    }

    /**
     * Parses the SOQL text against the tables (keyed by lower-case name); faults as Salesforce does on bad text or names.
     */
    static Soql parse(String text, Map<String, SObjectTable> tables) throws SalesforceStandIn.SoapFault {
        return new Soql(text, tables);
    }

    /**
     * The rows the query selects, in order, or its groups, each mapping the column names to values; queryAll keeps the deleted
     * rows, which query leaves out. userId is the logged-in user, whose rows USING SCOPE Mine keeps.
     */
    List<Map<String, String>> run(boolean includeDeleted, String userId) {
        Element owner = table.field("OwnerId");
        List<Map<String, String>> rows = table.records.stream()
                .filter(row -> includeDeleted || !"true".equals(row.get("IsDeleted")))
                .filter(row -> !mine || owner == null || userId.equals(row.get(owner.getAttribute("name"))))
                .filter(where)
                .collect(Collectors.toCollection(ArrayList::new));
        if (aggregated) {
            rows = groups(rows);
        }
        if (order != null) {
            rows.sort(order);
        }
        int from = Math.min(offset, rows.size());
        rows = rows.subList(from, (int) Math.min(rows.size(), (long) from + limit));
        if (!aggregated) {
            return rows;
        }
        List<Map<String, String>> records = new ArrayList<>();
        for (Map<String, String> group : rows) {
            Map<String, String> record = new HashMap<>();
            for (int i = 0; i < columns.size(); i++) {
                record.put(columns.get(i), group.get(keys.get(i)));
            }
            records.add(record);
        }
        return records;
    }

    // One row per group that HAVING keeps, in the order the groups first come, holding the grouped fields and every aggregate.
    // Without GROUP BY all rows are one group, even when there are none.
    private List<Map<String, String>> groups(List<Map<String, String>> rows) {
        Map<List<String>, List<Map<String, String>>> groups = new LinkedHashMap<>();
        if (groupBy.isEmpty()) {
            groups.put(List.of(), rows);
        }
        for (Map<String, String> row : groupBy.isEmpty() ? List.<Map<String, String>>of() : rows) {
            List<String> values = new ArrayList<>();
            for (Element field : groupBy) {
                values.add(row.get(field.getAttribute("name")));
            }
            groups.computeIfAbsent(values, k -> new ArrayList<>()).add(row);
        }
        List<Map<String, String>> result = new ArrayList<>();
        for (Map.Entry<List<String>, List<Map<String, String>>> group : groups.entrySet()) {
            Map<String, String> row = new HashMap<>();
            for (int i = 0; i < groupBy.size(); i++) {
                row.put(groupBy.get(i).getAttribute("name"), group.getKey().get(i));
            }
            for (Aggregate aggregate : aggregates.values()) {
                row.put(aggregate.key, aggregate.apply(group.getValue()));
            }
            if (having.test(row)) {
                result.add(row);
            }
        }
        return result;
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
                // Only these escapes are read. The \% and \_ escapes, which Salesforce accepts in
                // a LIKE pattern to match a literal % or _, fault here, and like() cannot match a
                // literal % or _ at all.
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
        Token start = peek();
        String[] operand = operand("filter", inHaving);
        String fieldName = operand[0];
        String type = operand[1];
        boolean negated = accept("NOT");
        if (negated || accept("IN")) {
            if (negated) {
                expect("IN");
            }
            expect("(");
            List<Object> values = new ArrayList<>();
            do {
                values.add(literal(type, fieldName));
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
                throw error("INVALID_FIELD", start, "invalid operator on field '" + fieldName + "'");
            }
            Pattern like = like(pattern.text);
            return row -> row.get(fieldName) != null && like.matcher(row.get(fieldName)).matches();
        }
        // INCLUDES and EXCLUDES, which Salesforce offers for multi-select picklists, fault here as
        // unexpected tokens.
        if (op.kind != Kind.SYMBOL || !Set.of("=", "!=", "<", ">", "<=", ">=").contains(op.text)) {
            throw unexpected(op);
        }
        Object literal = literal(type, fieldName);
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

    // {key in the row, type} of what a condition or ORDER BY item names: a field, or in HAVING and ORDER BY an aggregate.
    // Once the query is grouped, a field must be one of the grouped ones.
    private String[] operand(String use, boolean aggregates) throws SalesforceStandIn.SoapFault {
        if (aggregates && atAggregate()) {
            Aggregate aggregate = aggregate();
            return new String[] {aggregate.key, aggregate.type};
        }
        Token name = name();
        Element field = field(name);
        String fieldName = field.getAttribute("name");
        if (!Boolean.parseBoolean(SObjectTable.attribute(field, use + "able"))) {
            throw error("INVALID_FIELD", name, "field '" + fieldName + "' can not be " + (use.equals("sort") ? "sorted" : "filtered") + " in a query call");
        }
        if (aggregates && aggregated && !groupBy.contains(field)) {
            throw error("MALFORMED_QUERY", name, (use.equals("sort") ? "Ordered field" : "Field") + " must be grouped or aggregated: " + fieldName);
        }
        return new String[] {fieldName, field.getAttribute("type")};
    }

    // The literal must fit the field's type, as Salesforce checks it.
    private Object literal(String type, String fieldName) throws SalesforceStandIn.SoapFault {
        Token token = take();
        if (token.kind == Kind.WORD && token.is("null")) {
            return null;
        }
        boolean bool = token.kind == Kind.WORD && (token.is("true") || token.is("false"));
        // Salesforce's date literals, such as TODAY or LAST_N_DAYS:n, fault here as unexpected
        // tokens, unlike in Salesforce. So does a subquery inside IN, which Salesforce serves as a
        // semi-join.
        if (token.kind == Kind.END || token.kind == Kind.SYMBOL || token.kind == Kind.WORD && !bool) {
            throw unexpected(token);
        }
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
        throw error("INVALID_FIELD", token, "value of filter criterion for field '" + fieldName + "' must be of type " + typeName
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
        String[] operand = operand("sort", true);
        String fieldName = operand[0];
        String type = operand[1];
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

    /**
     * COUNT, COUNT_DISTINCT, SUM, AVG, MIN or MAX of a field over a group's rows; each skips the nulls.
     */
    private static final class Aggregate {
        final String function;
        final String field;
        final String fieldType;
        // COUNT(Id): how HAVING and ORDER BY find its value in a group's row.
        final String key;
        // How its values compare: counts, sums and averages as numbers, MIN and MAX as the field.
        final String type;

        Aggregate(String function, Element field) {
            this.function = function;
            this.field = field.getAttribute("name");
            fieldType = field.getAttribute("type");
            key = function + "(" + this.field + ")";
            type = function.equals("MIN") || function.equals("MAX") ? fieldType : "double";
        }

        // The value as Salesforce writes it: counts as integers, sums and averages as decimals (a sum of integers as an
        // integer), MIN and MAX as the field's text; null for a sum, average, minimum or maximum of no values.
        String apply(List<Map<String, String>> rows) {
            List<String> texts = rows.stream().map(row -> row.get(field)).filter(Objects::nonNull).collect(Collectors.toList());
            Comparator<String> byValue = (a, b) -> compare(value(fieldType, a), value(fieldType, b));
            switch (function) {
                case "COUNT":
                    return String.valueOf(texts.size());
                case "COUNT_DISTINCT":
                    Set<String> distinct = new TreeSet<>(byValue);
                    distinct.addAll(texts);
                    return String.valueOf(distinct.size());
                case "MIN":
                    return texts.stream().min(byValue).orElse(null);
                case "MAX":
                    return texts.stream().max(byValue).orElse(null);
                default:
                    if (texts.isEmpty()) {
                        return null;
                    }
                    BigDecimal sum = texts.stream().map(BigDecimal::new).reduce(BigDecimal.ZERO, BigDecimal::add);
                    boolean average = function.equals("AVG");
                    String number = (average ? sum.divide(BigDecimal.valueOf(texts.size()), MathContext.DECIMAL64) : sum).stripTrailingZeros().toPlainString();
                    return number.contains(".") || !average && fieldType.equals("int") ? number : number + ".0";
            }
        }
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
