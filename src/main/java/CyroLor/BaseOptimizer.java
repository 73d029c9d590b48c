package CyroLor;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Goes through a SELECT over one object and decides, with the hooks that a subclass gives, which
 * parts the server answers: the select items and aggregates, the WHERE parts, GROUP BY and HAVING,
 * ORDER BY and LIMIT. ORDER BY and LIMIT go only when every part before them goes, and the
 * aggregation only when the whole query goes. What does not go is recorded as deferred, and the
 * driver runs the query again over the rows that the server returns. A part goes only when the
 * SOQL writer can write it; the subclass is the hook that the writer reports to.
 */
abstract class BaseOptimizer implements OptimizerHook {
    // Stands in the deferred list for a WHERE part that no single predicate names.
    static final Object MARKER = new Object();

    protected ServiceContext context;
    // Every deferred predicate, once; null until the first.
    protected List<Object> deferredPredicates;
    // The deferred predicates of the parts that are tracked on their own.
    protected final Map<ClausePart, List<Object>> deferredByPart = new EnumMap<ClausePart, List<Object>>(ClausePart.class);
    /**
     * Cleared by every buildResult, so it holds the IN lists of the last query only.
     */
    private final Hashtable<Object, Object> collected = new Hashtable<Object, Object>();
    private ResultBuilder result;
    private QueryBlock query;
    private QueryBridge bridge;
    private final CriteriaGenerator criteria = new CriteriaGenerator(false);

    BaseOptimizer() {
        // Both lists exist from the start, so buildResult clears them without a null check.
        deferredByPart.put(ClausePart.Where, new ArrayList<Object>());
        deferredByPart.put(ClausePart.Having, new ArrayList<Object>());
    }

    // The connection whose settings and listed fields the optimizer reads; set before execute.
    void setContext(ServiceContext context) {
        this.context = context;
    }

    public ExecutionResult execute(ExecutionRequest request) throws Exception {
        return buildResult(request.getQuery());
    }

    // A select item goes as SOQL selects it: a field of the object, or an aggregate.
    protected boolean visitField(FieldEntry field, ExprContext info) {
        if (field instanceof ColumnField) {
            try {
                // Writing the field is the test: one that the SOQL writer cannot write throws, and
                // the item stays with the driver.
                criteria.field(bridge, (ColumnField) field);
                return true;
            } catch (SfException notWritten) {
                return false;
            }
        }
        return field instanceof FunctionCall && ((FunctionCall) field).isAggregate();
    }

    protected abstract boolean visitAggregate(FunctionCall node, ExprContext info);

    protected abstract boolean visitSort(OrderItem node, ExprContext scope);

    protected abstract boolean canPushAggregate(Predicate predicate, ExprContext info);

    protected abstract boolean visitHaving(Condition predicate, ExprContext info);

    protected abstract boolean visitPredicate(Predicate predicate, ExprContext info);

    // A blocked predicate goes to the server even when the rest of the WHERE stays here; by default
    // no predicate is.
    protected boolean isBlocked(Predicate predicate) {
        return false;
    }

    protected abstract boolean canPushDown(Predicate predicate);

    protected abstract Object restrictionFor(ComparisonPredicate predicate, ColumnInfo column, String columnName) throws SfException;

    protected ExecutionResult buildResult(ObjectDescription description) {
        result = new ResultBuilder();
        // Every call starts from empty state, so one optimizer can serve query after query.
        collected.clear();
        deferredPredicates = null;
        for (List<Object> part : deferredByPart.values()) {
            part.clear();
        }
        query = (QueryBlock) description;
        bridge = new QueryBridge(context, query, this);
        ExprContext scope = context.scopeFor(query);

        // GROUP BY or HAVING makes a query aggregated even with no aggregate in its select list.
        boolean aggregated = !query.getGroupBy().isEmpty() || query.getHaving() != null;
        boolean aggregationGoes = true;
        for (SelectItem item : query.getSelectList()) {
            aggregated |= item instanceof FunctionCall && ((FunctionCall) item).isAggregate();
            // &= does not short-circuit, so every select item is visited even after one has
            // failed.
            aggregationGoes &= visitField(item, scope);
        }
        // The aggregation goes only with an aggregate of the select list that the server computes.
        boolean selectsAggregate = false;
        for (SelectItem item : query.getSelectList()) {
            if (item instanceof FunctionCall && ((FunctionCall) item).isAggregate()) {
                FunctionCall f = (FunctionCall) item;
                aggregationGoes &= visitAggregate(f, scope) && canPushAggregate(f, scope);
                selectsAggregate = true;
            }
        }
        // SELECT Name ... GROUP BY Name has no aggregate, so its grouping stays with the driver.
        aggregationGoes &= selectsAggregate;
        for (SqlExpression e : query.getGroupBy()) {
            // Only a plain column that the writer can write groups on the server.
            aggregationGoes &= e instanceof ColumnField && visitField(e, scope);
        }
        if (query.getHaving() != null) {
            aggregationGoes &= visitHaving(query.getHaving(), scope);
        }

        boolean whereGoes = true;
        if (query.getWhere() != null) {
            // canPushDown judges the whole WHERE; when it refuses, only the blocked conjuncts are
            // still tried.
            boolean pushable = canPushDown(query.getWhere());
            for (Condition c : QueryUtil.conjuncts(query.getWhere())) {
                // A conjunct goes only when the hook accepts it and the writer can write it; only
                // then are its IN lists collected.
                if ((pushable || isBlocked(c)) && visitPredicate(c, scope) && isWritten(c)) {
                    visitWhere(c);
                } else {
                    // The driver filters the returned rows with the deferred conjunct, and ORDER
                    // BY and LIMIT stay here with it.
                    record(c, ClausePart.Where);
                    whereGoes = false;
                }
            }
        }

        // A DISTINCT query is never complete on the server.
        boolean complete = !query.isDistinct() && whereGoes && (!aggregated || aggregationGoes);
        boolean sorted = complete;
        for (OrderItem item : query.getOrderBy()) {
            // && stops at the first sort item that cannot go; when the query is not complete, none
            // is visited.
            sorted = sorted && visitSort(item, scope);
        }
        complete &= sorted;
        // LIMIT and OFFSET go only as a literal or a binding; null means the clause is absent.
        boolean limited = complete && isValue(query.getLimit()) && isValue(query.getOffset());
        complete &= limited;
        // The aggregation counts as pushed only when the whole query went, so a deferred ORDER BY
        // keeps the grouping here too.
        result.setPushed(complete && aggregated, sorted, limited);
        // A state that a hook set during the visits stands; otherwise it follows complete.
        if (result.getState() == CompletionState.None) {
            result.setState(complete ? CompletionState.Complete : CompletionState.Partial);
        }
        // deferredPredicates is still null when nothing was deferred.
        result.addPredicates(deferredPredicates);
        return result;
    }

    private boolean isWritten(Condition c) {
        try {
            // Generating the criteria is the test; what it writes is discarded.
            criteria.generate(new CriteriaNodeContext(new ExpressionContext(bridge, c), c, false));
            return true;
        } catch (SfException notWritten) {
            return false;
        }
    }

    private static boolean isValue(SqlExpression e) {
        return e == null || e instanceof Literal || e instanceof Binding;
    }

    /**
     * Walks a WHERE part that goes to the server, and collects the restriction of each IN list in
     * it: how many values one query may carry.
     */
    protected void visitWhere(Predicate predicate) {
        if (predicate instanceof BinaryCondition) {
            visitWhere(((BinaryCondition) predicate).getLeft());
            visitWhere(((BinaryCondition) predicate).getRight());
        } else if (predicate instanceof NotPredicate) {
            visitWhere(((NotPredicate) predicate).getInner());
        } else if (predicate instanceof InPredicate && ((InPredicate) predicate).getLeft() instanceof ColumnField) {
            InPredicate in = (InPredicate) predicate;
            try {
                // restrictionFor must give an InRestriction for an IN list, or the cast throws.
                InRestriction restriction = (InRestriction) restrictionFor(in, QueryUtil.describeColumns(query), in.getLeft().getName());
                // A list with neither restriction needs no entry.
                if (restriction.isArrayRestricted() || restriction.isVectorRestricted()) {
                    collected.put(in, restriction);
                }
            } catch (SfException e) {
                // Without a restriction the list goes whole.
            }
        }
    }

    protected void record(Object record, ClausePart part) {
        addDeferred(record);
    }

    protected void addDeferred(Object record) {
        if (deferredPredicates == null) {
            deferredPredicates = new ArrayList<Object>();
        }
        // contains uses equals, so a predicate deferred twice is listed once.
        if (!deferredPredicates.contains(record)) {
            deferredPredicates.add(record);
        }
    }

    protected void setState(CompletionState state) {
        result.setState(state);
    }

    // The IN lists with restrictions, each an InPredicate with its InRestriction.
    protected Hashtable<Object, Object> getCollected() {
        return collected;
    }
}
