package CyroLor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs SQL for one connection. prepare parses a text and runs the passes that make it ready:
 * default catalog and schema, select-list aliases in GROUP BY, HAVING and ORDER BY, IS [NOT]
 * DISTINCT FROM, and the rewrite rules. execute runs it as often as asked, each time with the
 * values bound then; IN sub-queries run at that time, since their criteria may hold parameters.
 */
public final class StatementRunner implements StatementVisitor, QueryContext {
    private static final List<ClauseRule> CLAUSE_RULES = Collections.<ClauseRule>singletonList(new TimestampAddRewriter());

    private final ConnectionSettings2 settings;
    private final QueryEvaluator evaluator = new QueryEvaluator(this);
    private ResultTable result;

    public StatementRunner(ConnectionSettings2 settings) {
        this.settings = settings;
    }

    public SqlCommand prepare(String sql) throws SQLException {
        try {
            SqlCommand command = SqlParser.parse(sql);
            if (command instanceof RowSource) {
                RowSource rowSource = (RowSource) command;
                Statement statement = Statement.of(rowSource);
                List<Exception> errors = new ArrayList<Exception>();
                new ReferenceQualifier(null, errors).visit(rowSource, settings, statement);
                for (QueryBlock block : blocks(rowSource)) {
                    for (RewriteOperation operation : RewriteOperation.values()) {
                        AliasReplacementVisitor aliases = new AliasReplacementVisitor(this, errors, operation);
                        if (aliases.shouldVisit(block)) {
                            aliases.visit(block, statement);
                        }
                    }
                }
                DistinctFromVisitor distinctFrom = new DistinctFromVisitor(settings, errors);
                if (distinctFrom.accepts(rowSource)) {
                    distinctFrom.visit(rowSource, statement);
                }
                RewriteVisitor rewrite = new RewriteVisitor(settings, settings, null, errors, CLAUSE_RULES);
                if (rewrite.accepts(rowSource)) {
                    rewrite.visit(rowSource, new TraversalState(statement));
                }
                if (!errors.isEmpty()) {
                    throw errors.get(0);
                }
            }
            return command;
        } catch (Exception e) {
            throw ConnectionUtil.toSQLException(e);
        }
    }

    public int getParameterCount(SqlCommand command) {
        return command instanceof RowSource ? ((RowSource) command).getBindings().size() : 0;
    }

    // index counts from 1, as JDBC does.
    public void bind(SqlCommand command, int index, Object value) throws SQLException {
        if (index < 1 || index > getParameterCount(command)) {
            throw new SQLException(Messages.format("The parameter index {0} is out of range.", index), "07009");
        }
        ((RowSource) command).getBindings().get(index - 1).setValue(value);
    }

    public void clearBindings(SqlCommand command) {
        if (command instanceof RowSource) {
            for (Binding binding : ((RowSource) command).getBindings()) {
                binding.clear();
            }
        }
    }

    // The rows of a query, or null when the command returns none.
    public ResultTable execute(SqlCommand command) throws SQLException {
        result = null;
        try {
            command.accept(this);
        } catch (Exception e) {
            throw ConnectionUtil.toSQLException(e);
        }
        return result;
    }

    @Override
    public void visit(RowSource statement) throws Exception {
        if (statement instanceof ObjectDescription) {
            result = runQuery((ObjectDescription) statement);
        } else {
            readTable(statement.getTable());
        }
    }

    @Override
    public ResultTable runQuery(ObjectDescription query) throws Exception {
        List<Exception> errors = new ArrayList<Exception>();
        Statement statement = Statement.of(query);
        for (QueryBlock block : blocks(query)) {
            SubQueryCriteriaNode criteria = new SubQueryCriteriaNode(this, errors);
            if (criteria.accepts(block)) {
                criteria.apply(block, statement);
            }
        }
        if (!errors.isEmpty()) {
            throw errors.get(0);
        }
        return evaluator.run(query);
    }

    // The rows of a table of the org.
    ResultTable readTable(TableReference table) throws Exception {
        throw new SfException(Messages.format("Unknown table '{0}'.", table.getName()), "42S02", 0);
    }

    // The select blocks of a statement: those of a UNION, of the derived tables and its own.
    private static List<QueryBlock> blocks(RowSource rowSource) {
        List<QueryBlock> blocks = new ArrayList<QueryBlock>();
        if (rowSource instanceof SetOperation) {
            blocks.addAll(blocks(((SetOperation) rowSource).getLeft()));
            blocks.addAll(blocks(((SetOperation) rowSource).getRight()));
        } else if (rowSource instanceof QueryBlock) {
            addDerived(rowSource.getTable(), blocks);
            blocks.add((QueryBlock) rowSource);
        }
        return blocks;
    }

    private static void addDerived(TableReference table, List<QueryBlock> blocks) {
        for (; table != null; table = table.getJoin() == null ? null : table.getJoin().getTable()) {
            if (table.getQuery() != null) {
                blocks.addAll(blocks(table.getQuery()));
            }
            addDerived(table.getNestedTable(), blocks);
        }
    }
}
