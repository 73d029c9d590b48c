/*
 * Turns SQL text into a statement tree: the constructor tokenizes the whole text into a list that
 * ends in an END token, then recursive-descent methods walk that list through a shared index.
 * peekToken, nextToken, accept and expect are the only ways the index moves. parse dispatches on
 * the first token to the query, INSERT, UPDATE, DELETE, transaction, DDL or EXEC readers.
 * Expressions descend by precedence: OR, AND, NOT, predicates, additive, multiplicative, unary and
 * primary. Every syntax error is an SfException with SQLState 42000, made by error.
 */
package CyroLor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Splits an SQL text into tokens and parses it into a statement. Keywords are case-insensitive;
 * names may be quoted with "", [] or ``. Each ? becomes a binding of the statement.
 */
final class SqlParser {
    // Words that end an expression, so they are never read as a name or an alias.
    private static final Set<String> RESERVED = new HashSet<String>(Arrays.asList("SELECT", "FROM", "WHERE",
            "GROUP", "BY", "HAVING", "ORDER", "LIMIT", "OFFSET", "UNION", "JOIN", "INNER", "LEFT", "RIGHT", "CROSS",
            "OUTER", "ON", "AND", "OR", "NOT", "IS", "IN", "LIKE", "BETWEEN", "AS", "DISTINCT", "ALL", "NULL", "TRUE",
            "FALSE", "ASC", "DESC", "SET", "VALUES", "INTO", "USING"));
    // Functions whose first argument is a date part written as a bare word.
    private static final Set<String> DATE_PART_FUNCTIONS = new HashSet<String>(Arrays.asList("TIMESTAMPADD",
            "DATEADD"));
    /**
     * A statement starting with one of these becomes a TransactionCommand, and the rest of it is
     * skipped unread.
     */
    private static final Set<String> TRANSACTION_WORDS = new HashSet<String>(Arrays.asList("LOCK", "COMMIT",
            "ROLLBACK", "UNLOCK", "BEGIN", "END", "TRANSACTION", "START"));

    /**
     * Always ends with one END token. Lookahead by one (tokens.get(index + 1)) is done only when
     * the current token is a word or quoted name, never END, so that index exists.
     */
    private final List<Token> tokens = new ArrayList<Token>();
    private final ItemList<Binding> bindings = new ItemList<Binding>();
    /**
     * The position of the next token to be read.
     */
    private int index;

    SqlParser(String sql) {
        tokenize(sql);
    }

    // The statement of the whole text; a ; may end it.
    static SqlCommand parse(String sql) throws Exception {
        SqlParser parser = new SqlParser(sql);
        SqlCommand command = parser.parseStatement();
        // A single trailing ; is allowed. Any other token left after it fails: "SELECT 1; SELECT
        // 2" stops at the second SELECT.
        parser.accept(";");
        parser.expectEnd();
        // Only a RowSource takes the bindings, which are numbered in the order their ? marks
        // appear in the text.
        if (command instanceof RowSource) {
            ((RowSource) command).setBindings(parser.bindings);
        }
        return command;
    }

    // The rows of a table that a condition picks, as the query of an UPDATE or DELETE.
    static QueryBlock selectAll(TableReference table, Condition where) {
        QueryBlock query = new QueryBlock(null);
        query.getSelectList().add(new ColumnField(null, "*"));
        query.setTable(table);
        query.setWhere(where);
        return query;
    }

    private SqlCommand parseStatement() throws Exception {
        Token first = peekToken();
        // A leading ( also starts a query, since parseQueryTerm reads a parenthesized query.
        if (first.matches("SELECT") || first.matches("(")) {
            return parseQuery();
        } else if (first.matches("INSERT") || first.matches("UPSERT")) {
            return parseInsert();
        } else if (first.matches("UPDATE")) {
            return parseUpdate();
        } else if (first.matches("DELETE")) {
            return new SqlDelete(this, null);
        } else if (first.kind == Token.Kind.WORD && TRANSACTION_WORDS.contains(first.text.toUpperCase())) {
            if (first.matches("START")) {
                // START is skipped, so that in START TRANSACTION the command is made with
                // TRANSACTION as the parser's next token.
                nextToken();
            }
            TransactionCommand command = new TransactionCommand(this, null);
            // What follows the keyword (TABLES ..., WORK, TO SAVEPOINT x) changes nothing either.
            while (!peekToken().isEnd() && !peekToken().matches(";")) {
                nextToken();
            }
            return command;
        } else if (first.matches("ALTER") || ((first.matches("CREATE") || first.matches("DROP")) && tokens.get(index + 1).matches("TABLE"))) {
            return new SqlTableDdl(this);
        } else if (first.matches("CREATE")) {
            nextToken();
            return new CreateUserCommand(this);
        } else if (first.matches("DROP")) {
            nextToken();
            return new DropDatabaseOrUserStatement(this);
        } else if (first.matches("EXEC") || first.matches("EXECUTE") || first.matches("CALL") || first.matches("{")) {
            return parseExec();
        }
        throw unknownToken(first);
    }

    // A query, with the UNIONs, ORDER BY and LIMIT that end it.
    ObjectDescription parseQuery() throws Exception {
        ObjectDescription query = parseQueryTerm();
        // UNIONs fold to the left: A UNION B UNION ALL C becomes SetOperation(SetOperation(A, B,
        // false), C, true). UNION DISTINCT is read as plain UNION.
        while (accept("UNION")) {
            boolean all = accept("ALL");
            if (!all) {
                accept("DISTINCT");
            }
            query = new SetOperation(query, parseQueryTerm(), all);
        }
        // ORDER BY and LIMIT are read after all the UNIONs, so they apply to the whole result, not
        // to its last term.
        ClauseContext context = new ClauseContext(query.getSchema());
        ParseHelper.completeClauses(context, this);
        query.setOrderBy(context.getOrderBy());
        query.setLimit(context.getLimit(), context.getOffset());
        return query;
    }

    private ObjectDescription parseQueryTerm() throws Exception {
        // A parenthesized term recurses into parseQuery, so it may carry its own UNIONs, ORDER BY
        // and LIMIT.
        if (accept("(")) {
            ObjectDescription query = parseQuery();
            expect(")");
            return query;
        }
        expect("SELECT");
        QueryBlock block = new QueryBlock(null);
        // Only one of DISTINCT or ALL is read; ALL is accepted and changes nothing.
        block.setDistinct(accept("DISTINCT"));
        if (!block.isDistinct()) {
            accept("ALL");
        }
        // Each item takes an optional alias: "SELECT a x, b AS y" names the items x and y.
        do {
            SqlExpression item = parseExpression();
            item.setAlias(parseAlias());
            block.getSelectList().add(item);
        } while (accept(","));
        // FROM is optional, so "SELECT 1" has no table.
        if (accept("FROM")) {
            block.setTable(parseFrom());
        }
        // WHERE is read before GROUP BY and HAVING, so a trailing-clause parse sees the tokens
        // after the condition.
        block.setWhere(ParseHelper.parseWhere(this, block));
        ClauseContext context = new ClauseContext(block.getSchema());
        ParseHelper.parseTrailingClauses(context, this);
        block.setGroupBy(context.getGroupBy());
        block.setHaving(context.getHaving());
        return block;
    }

    // The first table, with the tables joined to it hanging one from the other.
    private TableReference parseFrom() throws Exception {
        TableReference first = parseTableFactor();
        // Each entry holds the join type, the joined table and its ON condition, or null for a
        // comma or CROSS join.
        List<Object[]> joins = new ArrayList<Object[]>();
        while (true) {
            JoinType type;
            if (accept(",")) {
                type = JoinType.CROSS;
            } else if (accept("CROSS")) {
                expect("JOIN");
                type = JoinType.CROSS;
            } else if (accept("JOIN") || (accept("INNER") && expectJoin())) {
                type = JoinType.INNER;
            } else if (accept("LEFT") && expectJoin()) {
                type = JoinType.LEFT;
            } else if (accept("RIGHT") && expectJoin()) {
                type = JoinType.RIGHT;
            } else {
                break;
            }
            TableReference table = parseTableFactor();
            Condition on = null;
            // Comma and CROSS joins take no ON; every other join requires one.
            if (type != JoinType.CROSS) {
                expect("ON");
                on = parseCondition();
            }
            joins.add(new Object[] {type, table, on});
        }
        Join next = null;
        // The joins are chained from the last one backwards, each table carrying the join that
        // follows it. A JOIN B ON c1 LEFT JOIN C ON c2 becomes A → INNER(B → LEFT(C, c2), c1).
        for (int i = joins.size() - 1; i >= 0; i--) {
            Object[] join = joins.get(i);
            TableReference table = ((TableReference) join[1]).toBuilder().join(next).build();
            next = new Join((JoinType) join[0], table, (Condition) join[2], null, 0);
        }
        return next == null ? first : first.toBuilder().join(next).build();
    }

    private boolean expectJoin() throws Exception {
        accept("OUTER");
        expect("JOIN");
        return true;
    }

    // A table, a derived table (query) AS alias, or a nested join in parentheses.
    private TableReference parseTableFactor() throws Exception {
        if (accept("(")) {
            // ((SELECT ...) a JOIN ...) starts like a query: it is one only if it ends as one.
            int start = index;
            // The number of bindings before the attempt, so that any ? read by a failed attempt
            // can be dropped.
            int marks = bindings.size();
            if (peekToken().matches("SELECT") || peekToken().matches("(")) {
                try {
                    ObjectDescription query = parseQuery();
                    expect(")");
                    return TableReference.builder(null, null, null).query(query).alias(parseAlias()).build();
                } catch (SfException e) {
                    // A parenthesis that opened directly on SELECT was a query, so its error
                    // stands. One that opened on ( may be a nested join starting with a derived
                    // table.
                    if (tokens.get(start).matches("SELECT")) {
                        throw e;
                    }
                    // Rewinds to just after the (, and removes the bindings made during the
                    // attempt, so the numbers of later ? marks stay consecutive.
                    index = start;
                    bindings.subList(marks, bindings.size()).clear();
                }
            }
            TableReference nested = parseFrom();
            expect(")");
            return TableReference.builder(null, null, null).nestedTable(nested).alias(parseAlias()).build();
        }
        return ParseHelper.parseTableRef(this, null).getReference();
    }

    // EXEC name [@]p = v, ... | EXEC name v, ... | CALL name(v, ...) | {call name(v, ...)}
    private ExecCommand parseExec() throws Exception {
        // For {call p(?)}, the { is taken here and CALL is skipped by the nextToken below. For
        // EXEC, EXECUTE or CALL, that nextToken skips the verb itself.
        boolean escape = accept("{");
        boolean call = escape || peekToken().matches("CALL");
        nextToken();
        String[] name = parseQualifiedName();
        // Only the last part of a qualified name is kept: EXEC schema.proc runs proc.
        ExecCommand exec = new ExecCommand(name[name.length - 1]);
        // Parentheses are read only in the CALL forms; EXEC takes its arguments bare.
        boolean parenthesized = call && accept("(");
        // There are no arguments when the name is followed by the end, ), } or ;.
        if (!peekToken().isEnd() && !peekToken().matches(")") && !peekToken().matches("}") && !peekToken().matches(";")) {
            do {
                String input = null;
                accept("@");
                Token t = peekToken();
                // An argument is named when a word or quoted name is followed by =. Otherwise its
                // name is null: EXEC p @a = 1, 2 gives (a, 1) and (null, 2).
                if ((t.kind == Token.Kind.WORD || t.kind == Token.Kind.QUOTED) && tokens.get(index + 1).matches("=")) {
                    input = nextToken().text;
                    expect("=");
                }
                exec.add(input, parseExpression());
            } while (accept(","));
        }
        if (parenthesized) {
            expect(")");
        }
        if (escape) {
            expect("}");
        }
        return exec;
    }

    private SqlInsert parseInsert() throws Exception {
        // UPSERT stands in place of INSERT, and INTO follows either one.
        boolean upsert = accept("UPSERT");
        if (!upsert) {
            expect("INSERT");
        }
        expect("INTO");
        SqlInsert insert = new SqlInsert(null);
        insert.setUpsert(upsert);
        insert.setTable(ParseHelper.parseTableRef(this, null).getReference());
        // The column list is optional; without it the list stays empty.
        if (accept("(")) {
            do {
                insert.getColumns().add(parseName(false));
            } while (accept(","));
            expect(")");
        }
        // Without VALUES, the rest must be a query, as in INSERT INTO t (a) SELECT x FROM s.
        if (accept("VALUES")) {
            do {
                expect("(");
                ExpressionList row = new ExpressionList();
                do {
                    row.add(parseExpression());
                } while (accept(","));
                expect(")");
                insert.getRows().add(row);
            } while (accept(","));
        } else {
            insert.setQuery(parseQuery());
        }
        return insert;
    }

    private SqlUpdate parseUpdate() throws Exception {
        expect("UPDATE");
        SqlUpdate update = new SqlUpdate(null);
        update.setTable(ParseHelper.parseTableRef(this, null).getReference());
        expect("SET");
        do {
            String[] column = parseQualifiedName();
            // Only the last part of a qualified target is kept: SET t.a = 1 sets column a.
            update.getColumns().add(new ColumnField(null, column[column.length - 1]));
            expect("=");
            update.getValues().add(parseExpression());
        } while (accept(","));
        // As for DELETE, the rows to change are given by a SELECT * query over the table and the
        // WHERE condition.
        update.setQuery(selectAll(update.getTable(), ParseHelper.parseWhere(this, update)));
        return update;
    }

    Condition parseCondition() throws Exception {
        SqlExpression e = parseExpression();
        if (!(e instanceof Condition)) {
            throw error(Messages.format("Expected a condition but found {0} at position {1}", e, getPosition()));
        }
        return (Condition) e;
    }

    SqlExpression parseExpression() throws Exception {
        SqlExpression left = parseAnd();
        // Both sides of OR and AND must be conditions, and chains fold to the left: a OR b OR c
        // becomes (a OR b) OR c. "1 OR 2" fails.
        while (accept("OR")) {
            left = new BinaryCondition(asCondition(left), LogicalOperator.Or, asCondition(parseAnd()));
        }
        return left;
    }

    private SqlExpression parseAnd() throws Exception {
        SqlExpression left = parseNot();
        while (accept("AND")) {
            left = new BinaryCondition(asCondition(left), LogicalOperator.And, asCondition(parseNot()));
        }
        return left;
    }

    private SqlExpression parseNot() throws Exception {
        if (accept("NOT")) {
            // NOT recurses into itself, so NOT NOT x nests two NotPredicates. It binds tighter
            // than AND, so NOT a AND b is (NOT a) AND b.
            return new NotPredicate(asCondition(parseNot()));
        }
        return parsePredicate();
    }

    private Condition asCondition(SqlExpression e) throws Exception {
        if (e instanceof Condition) {
            return (Condition) e;
        }
        throw error(Messages.format("Expected a condition but found {0} at position {1}", e, getPosition()));
    }

    private SqlExpression parsePredicate() throws Exception {
        SqlExpression left = parseAdditive();
        Token t = peekToken();
        // Two-character operators such as <= come from the tokenizer as single tokens, so the
        // order of this list cannot split them. != is read as NOT_EQUAL as well.
        for (ComparisonOperator op : new ComparisonOperator[] {ComparisonOperator.EQUAL, ComparisonOperator.NOT_EQUAL,
                ComparisonOperator.LESS_EQUAL, ComparisonOperator.GREATER_EQUAL, ComparisonOperator.LESS,
                ComparisonOperator.GREATER}) {
            if (t.matches(op.symbol) || (op == ComparisonOperator.NOT_EQUAL && t.matches("!="))) {
                nextToken();
                // Only one comparison is read, so in a = b = c the second = is left for the
                // caller.
                return new ComparisonPredicate(op, left, parseAdditive());
            }
        }
        // Reads IS [NOT] NULL, which has no right operand, or IS [NOT] DISTINCT FROM expr.
        if (accept("IS")) {
            boolean not = accept("NOT");
            if (accept("DISTINCT")) {
                expect("FROM");
                return new ComparisonPredicate(not ? ComparisonOperator.NOT_DISTINCT_FROM : ComparisonOperator.DISTINCT_FROM,
                        left, parseAdditive());
            }
            expect("NULL");
            return new ComparisonPredicate(not ? ComparisonOperator.IS_NOT_NULL : ComparisonOperator.IS_NULL, left, null);
        }
        // A NOT here negates LIKE, BETWEEN or IN. A NOT followed by none of them is an error.
        boolean not = accept("NOT");
        Condition result;
        if (accept("LIKE")) {
            result = new ComparisonPredicate(ComparisonOperator.LIKE, left, parseAdditive());
        } else if (accept("BETWEEN")) {
            // The bounds are read at the additive level, which stops before AND, so the AND of
            // BETWEEN is consumed here. x BETWEEN 1 AND 5 becomes x >= 1 AND x <= 5, with both
            // comparisons sharing the same left expression.
            SqlExpression low = parseAdditive();
            expect("AND");
            result = new BinaryCondition(new ComparisonPredicate(ComparisonOperator.GREATER_EQUAL, left, low),
                    LogicalOperator.And, new ComparisonPredicate(ComparisonOperator.LESS_EQUAL, left, parseAdditive()));
        } else if (accept("IN")) {
            expect("(");
            // Only a subquery starting with SELECT is recognised here. For IN, the NOT is passed
            // as a flag rather than by wrapping the predicate.
            if (peekToken().matches("SELECT")) {
                InSubQuery query = new InSubQuery(parseQuery());
                expect(")");
                return new ListPredicate(left, query, not);
            }
            ExpressionList values = new ObjectArrayList();
            do {
                values.add(parseExpression());
            } while (accept(","));
            expect(")");
            return new InPredicate(left, values, null, not);
        } else if (not) {
            throw unknownToken(peekToken());
        } else {
            // A bare expression with no predicate after it is returned as it is.
            return left;
        }
        return not ? new NotPredicate(result) : result;
    }

    private SqlExpression parseAdditive() throws Exception {
        SqlExpression left = parseMultiplicative();
        while (true) {
            // +, - and || share one level and fold to the left: a - b + c becomes (a - b) + c.
            BinaryOperator op = accept("+") ? BinaryOperator.ADD : accept("-") ? BinaryOperator.SUBTRACT
                    : accept("||") ? BinaryOperator.CONCAT : null;
            if (op == null) {
                return left;
            }
            left = new BinaryExpression(op, left, parseMultiplicative());
        }
    }

    private SqlExpression parseMultiplicative() throws Exception {
        SqlExpression left = parseUnary();
        while (true) {
            BinaryOperator op = accept("*") ? BinaryOperator.MULTIPLY : accept("/") ? BinaryOperator.DIVIDE
                    : accept("%") ? BinaryOperator.MODULO : null;
            if (op == null) {
                return left;
            }
            left = new BinaryExpression(op, left, parseUnary());
        }
    }

    private SqlExpression parseUnary() throws Exception {
        if (accept("-")) {
            // A minus before a number is folded into the literal's text (-5 becomes "-5"). Before
            // anything else it becomes 0 - expr. A leading + is dropped.
            if (peekToken().kind == Token.Kind.NUMBER) {
                return new Literal(LiteralType.NUMBER, "-" + nextToken().text);
            }
            return new BinaryExpression(BinaryOperator.SUBTRACT, new Literal(LiteralType.NUMBER, "0"), parseUnary());
        }
        accept("+");
        return parsePrimary();
    }

    private SqlExpression parsePrimary() throws Exception {
        Token t = peekToken();
        if (t.kind == Token.Kind.NUMBER || t.kind == Token.Kind.STRING) {
            nextToken();
            return new Literal(t.kind == Token.Kind.NUMBER ? LiteralType.NUMBER : LiteralType.STRING, t.text);
        } else if (accept("?")) {
            // In "a = ? AND b = ?", the marks are numbered 1 and 2.
            Binding binding = new Binding(bindings.size() + 1);
            bindings.add(binding);
            return binding;
        } else if (accept("NULL")) {
            return new Literal(LiteralType.NULL, "NULL");
        } else if (t.matches("TRUE") || t.matches("FALSE")) {
            nextToken();
            // The literal's text is lower-cased: TRUE becomes "true".
            return new Literal(LiteralType.BOOLEAN, t.text.toLowerCase());
        } else if (accept("(")) {
            SqlExpression e = parseExpression();
            expect(")");
            return e;
        } else if (accept("{")) {
            // The JDBC escapes: {fn f(...)} is the call; {d '...'}, {t '...'} and {ts '...'} the literal.
            Token kind = nextToken();
            SqlExpression e = kind.matches("fn") ? parseExpression() : parsePrimary();
            expect("}");
            return e;
        } else if ((t.kind == Token.Kind.WORD && (!RESERVED.contains(t.text.toUpperCase())
                || ((t.matches("LEFT") || t.matches("RIGHT")) && tokens.get(index + 1).matches("("))))
                || t.kind == Token.Kind.QUOTED) {
            nextToken();
            if (t.kind == Token.Kind.WORD && accept("(")) {
                return parseCall(t.text);
            }
            String table = null;
            String name = t.text;
            // Only the last two parts are kept: a.b.c gives table b and column c. In t.* the
            // column is *.
            while (accept(".")) {
                table = name;
                name = accept("*") ? "*" : parseName(false);
            }
            return new ColumnField(table, name);
        } else if (accept("*")) {
            return new ColumnField(null, "*");
        }
        throw unknownToken(t);
    }

    private SqlExpression parseCall(String name) throws Exception {
        ExpressionList args = new ExpressionList();
        FunctionCall call = new FunctionCall(name, args);
        call.setDistinct(accept("DISTINCT"));
        // COUNT(*) gets a single * column as its argument, and empty parentheses give no
        // arguments.
        if (accept("*")) {
            args.add(new ColumnField(null, "*"));
        } else if (!peekToken().matches(")")) {
            do {
                // A bare word as the first argument of these functions is the date part:
                // DATEADD(day, 1, d) starts with the string literal "DAY".
                if (args.isEmpty() && DATE_PART_FUNCTIONS.contains(name.toUpperCase()) && peekToken().kind == Token.Kind.WORD) {
                    args.add(new Literal(LiteralType.STRING, nextToken().text.toUpperCase()));
                } else {
                    args.add(parseExpression());
                }
            } while (accept(","));
        }
        expect(")");
        return call;
    }

    // [AS] alias, or null when none follows.
    String parseAlias() throws Exception {
        // After AS, a string literal may also name the alias (AS 'x'). Without AS, only an
        // unreserved word or a quoted name counts, so FROM is never taken as an alias.
        if (accept("AS")) {
            return parseName(true);
        }
        Token t = peekToken();
        if ((t.kind == Token.Kind.WORD && !RESERVED.contains(t.text.toUpperCase())) || t.kind == Token.Kind.QUOTED) {
            nextToken();
            return t.text;
        }
        return null;
    }

    // A word or quoted name; with strings allowed, a string literal names it too.
    String parseName(boolean allowString) throws Exception {
        Token t = nextToken();
        if (t.kind == Token.Kind.WORD || t.kind == Token.Kind.QUOTED || (allowString && t.kind == Token.Kind.STRING)) {
            return t.text;
        }
        throw unknownToken(t);
    }

    String[] parseQualifiedName() throws Exception {
        List<String> parts = new ArrayList<String>();
        do {
            parts.add(parseName(false));
        } while (accept("."));
        return parts.toArray(new String[0]);
    }

    Token peekToken() {
        return tokens.get(index);
    }

    Token nextToken() {
        Token t = tokens.get(index);
        // Never moves past END, so reading at the end keeps returning the END token.
        if (!t.isEnd()) {
            index++;
        }
        return t;
    }

    boolean accept(String keyword) {
        if (peekToken().matches(keyword)) {
            index++;
            return true;
        }
        return false;
    }

    void expect(String keyword) throws Exception {
        Token t = peekToken();
        if (!accept(keyword)) {
            throw error(Messages.format("Expected {0} but found {1} at position {2}", keyword, t, t.position));
        }
    }

    private void expectEnd() throws Exception {
        if (!peekToken().isEnd()) {
            throw unknownToken(peekToken());
        }
    }

    // Where the last token read starts.
    int getPosition() {
        // Before any token is read, the position is 0.
        return index == 0 ? 0 : tokens.get(index - 1).position;
    }

    /**
     * Returns rather than throws, so that callers write "throw error(...)" and their control flow
     * stays visible.
     */
    Exception error(String message) {
        return new SfException(message, "42000", 0);
    }

    private Exception unknownToken(Token t) {
        return error(Messages.format("Unknown token {0} encountered during parsing at position {1}", t, t.position));
    }

    /**
     * Token positions are character offsets into the text, reported in error messages.
     */
    private void tokenize(String sql) {
        int i = 0;
        int n = sql.length();
        while (i < n) {
            char c = sql.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (sql.startsWith("--", i)) {
                // A -- comment runs to the newline, which is then skipped as whitespace, or to the
                // end of the text.
                i = sql.indexOf('\n', i) < 0 ? n : sql.indexOf('\n', i);
            } else if (sql.startsWith("/*", i)) {
                i = sql.indexOf("*/", i + 2) < 0 ? n : sql.indexOf("*/", i + 2) + 2;
            } else if (c == '\'' || c == '"' || c == '`' || c == '[') {
                // A [ name closes with ]. A ' string becomes a STRING token and the other quotes
                // give QUOTED names. A doubled closing quote stands for one, except inside
                // brackets: 'it''s' reads as it's.
                char close = c == '[' ? ']' : c;
                StringBuilder text = new StringBuilder();
                i++;
                while (i < n && (sql.charAt(i) != close || (i + 1 < n && sql.charAt(i + 1) == close && close != ']'))) {
                    // A doubled quote stands for one.
                    i += sql.charAt(i) == close ? 1 : 0;
                    text.append(sql.charAt(i++));
                }
                if (i >= n) {
                    // For an unclosed quote, the rest of the text becomes one INVALID token and
                    // tokenizing stops. END is still appended after the loop.
                    tokens.add(new Token(Token.Kind.INVALID, sql.substring(start), start));
                    break;
                }
                i++;
                tokens.add(new Token(c == '\'' ? Token.Kind.STRING : Token.Kind.QUOTED, text.toString(), start));
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(sql.charAt(i + 1)))) {
                // A number is a run of digits and dots, starting with either, plus an optional
                // signed exponent: .5 and 1.5e-3 are each a single token.
                while (i < n && (Character.isDigit(sql.charAt(i)) || sql.charAt(i) == '.')) {
                    i++;
                }
                if (i < n && (sql.charAt(i) == 'e' || sql.charAt(i) == 'E')) {
                    i += i + 1 < n && (sql.charAt(i + 1) == '+' || sql.charAt(i + 1) == '-') ? 2 : 1;
                    while (i < n && Character.isDigit(sql.charAt(i))) {
                        i++;
                    }
                }
                tokens.add(new Token(Token.Kind.NUMBER, sql.substring(start, i), start));
            } else if (Character.isLetter(c) || c == '_' || c == '#') {
                // Words may contain $ and #, so a name such as LastResultInfo#TEMP is a single
                // token.
                while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || "_$#".indexOf(sql.charAt(i)) >= 0)) {
                    i++;
                }
                tokens.add(new Token(Token.Kind.WORD, sql.substring(start, i), start));
            } else {
                String two = i + 1 < n ? sql.substring(i, i + 2) : "";
                // Only these pairs become two-character tokens, so in a<-1 the < and - stay
                // separate.
                int length = Arrays.asList("<=", ">=", "<>", "!=", "||").contains(two) ? 2 : 1;
                String symbol = sql.substring(i, i + length);
                i += length;
                // A character outside the symbol set becomes an INVALID token at its position,
                // instead of stopping the tokenizer.
                Token.Kind kind = length == 2 || "(),.;*+-/%=<>?{}@".contains(symbol) ? Token.Kind.SYMBOL : Token.Kind.INVALID;
                tokens.add(new Token(kind, symbol, start));
            }
        }
        tokens.add(new Token(Token.Kind.END, "", sql.length()));
    }
}
