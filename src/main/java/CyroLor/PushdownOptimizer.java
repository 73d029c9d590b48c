/*
 * Decides which parts of a parsed query can be pushed to the remote service through QueryBuilder,
 * covering select functions, aggregates, sorts, HAVING and WHERE predicates, and defers the rest
 * for local evaluation. buildResult sets description, builder and the object-specific flags before
 * it delegates to the base optimizer, and the visit and can* callbacks read those fields. The
 * callbacks never throw. Recordable errors are stored in pendingError and rethrown by execute
 * after the base run. Flags such as initialized, checked and lastResult carry decisions from one
 * callback to the next.
 */
package CyroLor;

import java.sql.Types;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class PushdownOptimizer extends BaseOptimizer implements OptimizerHook {
  /**
   * Set by execute. canPushAggregate refuses aggregation when this request's exceededIdLimitError
   * value is true.
   */
  private ExecutionRequest request;
  private ObjectDescription description;
  private QueryBuilder builder;
  private ExprEvaluator evaluator;
  /**
   * visitPredicate computes its answer on the first call only, and initResult returns that answer
   * on every later call.
   */
  private boolean initialized = false;
  private boolean initResult = false;
  /**
   * Last answer from visitAggregate. When relationships exist, canPushDown pushes only if this is
   * false.
   */
  private boolean lastResult = false;
  /**
   * Set when visitField appends a function select item. While usedAggregate is unset, canPushDown
   * refuses.
   */
  private boolean hasSelectItem = false;
  private boolean usedAggregate = false;
  private boolean hasRelationships = false;
  /**
   * Computed in buildResult. It is true for OrderItemsRest, for BulkJobs and for objects that
   * QueryUtil.isSpecialObject reports, and it makes most callbacks refuse.
   */
  private boolean skipPushdown = false;
  private boolean orderItemsRest = false;
  private boolean bulkJob = false;
  private boolean stripSuffix = false;
  /**
   * Holds recordable errors caught in the callbacks until execute rethrows them; a later error
   * overwrites an earlier one.
   */
  private Exception pendingError;
  /**
   * Set only when the relationship check in visitAggregate passes, so a failing check runs again
   * on the next aggregate.
   */
  private boolean checked = false;
  private boolean translatePickLists = false;
  /**
   * usesToolingApi compares the resolved object name against these names, ignoring case, when
   * UseToolingApi is on.
   */
  private final String[] toolingObjects = {
      "CompactLayoutInfo", "CompactLayoutItemInfo", "DataType",
      "EntityDefinition", "EntityLimit", "EntityParticle", "FieldDefinition",
      "Publisher", "RelationshipDomain", "RelationshipInfo",
      "SearchLayout", "ServiceFieldDataType", "StandardAction",
      "TimeSheetTemplate", "UserEntityAccess", "UserFieldAccess" };
  public PushdownOptimizer() { }

  @Override public ExecutionResult execute(ExecutionRequest request) throws Exception {
    this.request = request;
    // Read before the base run so visitAggregate can use it; defaults to false.
    translatePickLists = PlatformUtils.toBoolean(context.get("TranslatePickListFields"), false);
    ExecutionResult retVal = super.execute(request);
    if (pendingError != null) {
      throw pendingError;
    }
    return retVal;
  }

  @Override protected boolean visitField(FieldEntry field, ExprContext info) {
    // Under skipPushdown, only plain columns go on to the base visit.
    if (skipPushdown && !(field instanceof ColumnField)) return false;

    try {
      if (field instanceof FunctionCall) {
        FunctionCall function = (FunctionCall)field;
        // A function is appended as a select item only after canPushFunction accepts it.
        if (!canPushFunction(function, info)) return false;
        builder.selectBuilder().appendItem(description, function, new StringBuffer(), ClausePart.SelectListItem);
        hasSelectItem = true;
      } else if (field instanceof UnsupportedEntry) {
        return false;
      }
      return super.visitField(field, info);
    } catch (SfException sfe) {
      if (ExceptionUtil.isRecordable(sfe)) {
        pendingError = sfe;
      }

      return false;
    }
  }

  @Override protected boolean visitAggregate(FunctionCall node, ExprContext info) {
    if (skipPushdown) return false;
    try {
      // When the object has relationships, refuse in three cases: any select item is a function,
      // pick-list translation is on and a selected column exists in the column set for its table
      // key, or GROUP BY is present.
      if (!checked) {
        hasRelationships = builder.tooling().isRelated();
        if (hasRelationships) {
          HashMap<String, ColumnSet> columnMap = null;
          if(translatePickLists) {
            // Column sets are loaded once per key within this call, starting with the object's own
            // set.
            columnMap = new HashMap<String, ColumnSet>();
            columnMap.put(description.getObjectName(), ConfigParser.loadColumnSet(context, description.getObjectName()));
          }

          for (FieldEntry entry: description.getSelectList()) {
            if (entry instanceof FunctionCall) {
              return (lastResult = false);
            }

            if (entry instanceof ColumnField && translatePickLists) {
              String key = PlatformUtils.buildKey(entry.getTableName(), description.getObjectName());
              if (columnMap != null) {
                if (!columnMap.containsKey(key)) {
                  columnMap.put(key, ConfigParser.loadColumnSet(context, key));
                }

                if (SchemaUtil.hasColumn(columnMap.get(key), key, entry.getName())) {
                  return (lastResult = false);
                }
              }
            }
          }

          if (description.getGroupBy() != null && description.getGroupBy().size() > 0) {
            return (lastResult = false);
          }
        }

        checked = true;
      }

      lastResult = true;
      return true;
    } catch(SfException sfe) {
      if (ExceptionUtil.isRecordable(sfe)) {
        pendingError = sfe;
      }

      return (lastResult = false);
    }
  }

  @Override protected boolean visitSort(OrderItem node, ExprContext scope) {
    if (skipPushdown) return false;

    StringBuilder b = new StringBuilder();
    try {
      // The sort is pushable only if the sorter wrote text for it.
      builder.sorter().appendSort(node, b);
    } catch(Exception e) {
      if (ExceptionUtil.isRecordable(e)) {
        pendingError = e;
      }

      return false;
    }

    return (b.length() > 0);
  }

  @Override protected boolean canPushAggregate(Predicate predicate, ExprContext info) {
    if (skipPushdown) return false;

    // The refusals are checked in this order: the request's ID-limit flag, ServerSideAggregation
    // turned off (default on), a tooling object, then a function that cannot be pushed.
    if (request != null && PlatformUtils.toBoolean(request.getString("exceededIdLimitError"), false)) {
      return false;
    }

    try {
      if (!PlatformUtils.toBoolean(context.get("ServerSideAggregation"), true)) {
        return false;
      }

      if (usesToolingApi()) {
        return false;
      }

      if (predicate instanceof FunctionCall) {
        if (!canPushFunction((FunctionCall)predicate, info)) {
          return false;
        }
      }

      // Aggregation is pushed only once the builder has select text, and usedAggregate then lets
      // canPushDown continue.
      if (builder.selectText().length() > 0) {
        return (usedAggregate = true);
      }
    } catch(SfException sfe) {
      if (ExceptionUtil.isRecordable(sfe)) {
        pendingError = sfe;
      }

      return false;
    }

    return false;
  }

  @Override protected boolean visitHaving(Condition predicate, ExprContext info) {
    if (skipPushdown) return false;
    try {
      // Without GROUP BY, HAVING is always deferred. With GROUP BY it is pushed only if the
      // builder produced having text; otherwise it is deferred, including after an error.
      if (description.getGroupBy() == null || description.getGroupBy().size() == 0) {
        record(predicate, ClausePart.Having);
        return false;
      } else if (builder.havingText().length() > 0) {
        return true;
      }
    } catch(SfException sfe) {
      if (ExceptionUtil.isRecordable(sfe)) {
        pendingError = sfe;
      }
    }

    record(predicate, ClausePart.Having);
    return false;
  }

  @Override protected boolean visitPredicate(Predicate predicate, ExprContext info) {
    // For OrderItemsRest, every predicate is judged by matchesOrderId rather than by the cached
    // result.
    if (orderItemsRest) {
      try {
        return (matchesOrderId(predicate, false));
      } catch(SfException sfe) {
        if (ExceptionUtil.isRecordable(sfe)) {
          pendingError = sfe;
        }

        return false;
      }
    }

    // For bulk jobs, each call puts the marker into the deferred WHERE and marks the result
    // partial, then continues to the normal check.
    if (bulkJob) {
      record(BaseOptimizer.MARKER, ClausePart.Where);
      setState(CompletionState.Partial);
    }

    // The first call decides for all later calls. Non-comparison predicates on tooling objects are
    // refused; otherwise builder.prepare must succeed. The finally block marks the decision as
    // made even on the early return, which leaves initResult false.
    if (!initialized) {
      try {
        if (!(predicate instanceof ComparisonPredicate)) {
          try {
            if (usesToolingApi()) {
              return false;
            }
          } catch(Exception e) {
            if (ExceptionUtil.isRecordable(e)) {
              pendingError = e;
            }

            return false;
          }
        }

        builder.prepare();
        return (initResult = true);
      } catch (Exception e) {
        // Here an error is stored when unwrap finds a cause as well as when it is recordable.
        if (ExceptionUtil.unwrap(e) != null || ExceptionUtil.isRecordable(e)) {
          pendingError = e;
        }

        return (initResult = false);
      } finally {
        initialized = true;
      }
    }

    return initResult;
  }

  /**
   * Returns true only for an AND-tree whose leaves are all OrderId = value with no NOT above them.
   * For example, OrderId = 1 AND OrderId = 2 gives true. OrderId = 1 OR Name = 'a' gives false
   * because both matches stay false. NOT (OrderId = 1) gives false through negated.
   */
  private boolean matchesOrderId(Predicate predicate, boolean negated) throws SfException {
    boolean lmatch = false;
    boolean rmatch = false;

    if (predicate instanceof BinaryCondition) {
      BinaryCondition parent = (BinaryCondition)predicate;
      LogicalOperator lop = parent.getOperator();

      if (lop == LogicalOperator.And) {
        lmatch = matchesOrderId(parent.getLeft(), negated);
        rmatch = matchesOrderId(parent.getRight(), negated);
      }

      return (rmatch && lmatch);
    } else if (predicate instanceof NotPredicate) {
      return matchesOrderId(((NotPredicate)predicate).getInner(), true);
    }

    ComparisonPredicate clause = (ComparisonPredicate)predicate;
    ComparisonOperator operator = clause.getOperator();
    ValueHolder column = new ValueHolder();
    // extractFilter fills column with the filtered column's name, using the object's column set.
    if (ConfigParser.extractFilter(clause, column, new ValueHolder(), ConfigParser.loadColumnSet(context, description.getObjectName()), operator, null)) {
      return (PlatformUtils.equalsIgnoreCase(column.getValue(), "OrderId") && operator == ComparisonOperator.EQUAL && !negated);
    }

    return false;
  }

  private boolean usesToolingApi() throws SfException {
    if (PlatformUtils.toBoolean(context.get("UseToolingApi"), false)) {
      for (String obj: toolingObjects) {
        // The object name is resolved with the current stripSuffix setting before the comparison.
        if (PlatformUtils.equalsIgnoreCase(obj, SchemaUtil.resolveTableName(stripSuffix, context, description.getObjectName()))) {
          return true;
        }
      }
    }

    return false;
  }

  @Override protected ExecutionResult buildResult(final ObjectDescription description) {
    this.description = description;
    // Either option turns on suffix-stripping name resolution in usesToolingApi and
    // restrictionFor.
    stripSuffix = context.getBoolean("StripCustomSuffix", false) || context.getBoolean("UseDisplayNames", false);
    builder = new QueryBuilder(context, description, this);
    orderItemsRest = PlatformUtils.equalsIgnoreCase(this.description.getObjectName(), "OrderItemsRest");
    bulkJob = PlatformUtils.equalsIgnoreCase(this.description.getObjectName(), "BulkJobs");
    skipPushdown = orderItemsRest || bulkJob || QueryUtil.isSpecialObject(this.description.getObjectName());

    ResultBuilder base = (ResultBuilder)super.buildResult(description);
    Hashtable values = getCollected();
    // InClauseLimiter trims the collected values. Any values left mark the result partial, and a
    // partial or None state brings the deferred predicates and per-part lists into the result.
    if (values != null && values.size() > 0) {
      try {
        new InClauseLimiter(context, values, builder).applyLengthLimit();

        if (values.size() > 0) {
          base.setState(CompletionState.Partial);
        }

        CompletionState state = base.getState();
        if (state == CompletionState.Partial || state == CompletionState.None) {
          base.addPredicates(deferredPredicates);
          base.addDeferred(deferredByPart);
        }

        base.setPartials(values);
      } catch(SfException sfe) {
        if (ExceptionUtil.isRecordable(sfe)) {
          pendingError = sfe;
        }
      }
    }

    return base;
  }

  @Override protected boolean isBlocked(Predicate predicate) {
    // With no description yet, an empty name is checked against the blocked set.
    String name = description != null ? description.getObjectName() : "";
    if (PlatformUtils.containsName(SchemaUtil.getBlockedSet(context), name, true)) {
      return true;
    }

    return super.isBlocked(predicate);
  }

  @Override protected boolean canPushDown(Predicate predicate) {
    if (orderItemsRest) {
      return false;
    }

    try {
      if (usesToolingApi()) return false;

      // Select items without a pushed aggregate are not pushed down.
      if (hasSelectItem && !usedAggregate) return false;

      String name = description != null ? description.getObjectName() : "";
      if (skipPushdown) {
        if (!PlatformUtils.equalsIgnoreCase(name, "formulas")) {
          return false;
        }

        // Among skipped objects, only formulas can push, and only when the estimated cardinality
        // is at most 2000.
        return (predicate.getCardinality().estimate(-1) <= 2000);
      }
    } catch(Exception e) {
      if (ExceptionUtil.isRecordable(e)) {
        pendingError = e;
      }

      return false;
    }

    // When relationships exist, pushes only if the last aggregate check failed.
    return !hasRelationships || !lastResult;
  }

  @Override protected void visitWhere(Predicate predicate) {
    if (predicate instanceof ComparisonPredicate) {
      ComparisonPredicate pred = (ComparisonPredicate)predicate;
      // Comparisons that already appear, by identity, inside a deferred condition are not visited
      // again. With nothing deferred, only list predicates are skipped.
      if (matchesFilter(pred)) {
        return;
      }
    }

    super.visitWhere(predicate);
  }

  private boolean matchesFilter(ComparisonPredicate predicate) {
    if (deferredPredicates == null || deferredPredicates.size() == 0) {
      return (predicate instanceof ListPredicate);
    }

    boolean matches = false;
    for (Object o: deferredPredicates) {
      if (!(o instanceof Condition)) continue;

      matches = containsNode(predicate, (Predicate)o);
      if (matches) break;
    }

    return matches;
  }

  /**
   * Walks the binary and NOT nodes of other looking for this very object, not merely an equal one.
   */
  private boolean containsNode(Predicate predicate, Predicate other) {
    if (other instanceof BinaryCondition) {
      return containsNode(predicate, ((BinaryCondition)other).getLeft()) || containsNode(predicate, ((BinaryCondition)other).getRight());
    } else if (other instanceof NotPredicate) {
      return containsNode(predicate, ((NotPredicate)other).getInner());
    }

    return predicate == other;
  }

  @Override protected Object restrictionFor(ComparisonPredicate predicate, ColumnInfo column, String columnName) throws SfException {
    String table = column.getTableName();
    String name = columnName;

    // If resolution fails, the error is stored and the unresolved names are kept.
    if (stripSuffix) {
      try {
        String resolvedTable = SchemaUtil.resolveTableName(true, context, table);
        String resolvedName = SchemaUtil.resolveColumnName(true, context, table, name);
        table = resolvedTable;
        name = resolvedName;
      } catch(SfException sfe) {
        if (ExceptionUtil.isRecordable(sfe)) {
          pendingError = sfe;
        }
      }
    }

    // The table and column pairs listed here get Ultimate with -1, and blocked tables get
    // RestrictedIn with 2000.
    if ((table.equalsIgnoreCase("CustomField") || table.equalsIgnoreCase("GlobalValueSet")) && name.equalsIgnoreCase("id")) {
      return new InRestriction(InRestriction.Kind.Ultimate, -1);
    }

    if (PlatformUtils.containsName(SchemaUtil.getBlockedSet(context), table, true)) {
      return new InRestriction(InRestriction.Kind.RestrictedIn, 2000);
    }

    if (table.equalsIgnoreCase("polymorphiccolumnsrelationships") && name.equalsIgnoreCase("tablename")) {
      return new InRestriction(InRestriction.Kind.Ultimate, -1);
    }

    if (PlatformUtils.equalsIgnoreCase(table, "UserRecordAccess") && PlatformUtils.equalsIgnoreCase(name, "UserId")) {
      return new InRestriction(InRestriction.Kind.Ultimate, -1);
    }

    if (PlatformUtils.equalsIgnoreCase(table, "JobRecordResultsV2") && PlatformUtils.equalsIgnoreCase(name, "JobId")) {
      return new InRestriction(InRestriction.Kind.Ultimate, -1);
    }

    // Otherwise list predicates get EvaluativeIn and all others RestrictedIn. The limit is 750 for
    // an id column and 100000 for any other; for example, Name IN (...) gives EvaluativeIn with
    // 100000.
    InRestriction.Kind type = predicate instanceof ListPredicate ? InRestriction.Kind.EvaluativeIn : InRestriction.Kind.RestrictedIn;
    return new InRestriction(type, name.equalsIgnoreCase("id") ? 750 : 100000);
  }

  /**
   * Parts that already have a deferred list store each non-null record once there and also in the
   * flat deferred list. Other parts go to the base record.
   */
  @Override protected void record(Object record, ClausePart part) {
    if (!deferredByPart.containsKey(part)) {
      super.record(record, part);
    } else if (record != null) {
      List list = deferredByPart.get(part);
      if (!list.contains(record)) {
        list.add(record);
      }

      addDeferred(record);
    }
  }

  @Override protected void addDeferred(Object record) {
    // Records go through the base until the list exists; after that, duplicates are skipped.
    if (deferredPredicates == null) {
      super.addDeferred(record);
      return;
    }

    if (!deferredPredicates.contains(record)) {
      deferredPredicates.add(record);
    }
  }

  /**
   * The reason is dropped, and any record stored this way also marks the result partial.
   */
  @Override public void recordWith(Object predicate, ClausePart part, String reason) {
    this.record(predicate, part);
    this.setState(CompletionState.Partial);
  }

  @Override public boolean isRewritable() { return true; }

  /**
   * Non-aggregates always push. For aggregates, COUNT and COUNT_DISTINCT need countable arguments,
   * and a leading DISTINCT(...) argument is unwrapped. An aggregate with no arguments pushes;
   * otherwise the argument type decides.
   */
  private boolean canPushFunction(FunctionCall function, ExprContext info) {
    try {
      ExprInfo exprInfo = info.evaluate(function, true);
      ExpressionList args = function.getArguments();

      if (!exprInfo.isAggregate()) {
        return true;
      }

      if (PlatformUtils.equalsIgnoreCase(exprInfo.getFunctionName(), "COUNT")) {
        if (!QueryUtil.isCountable(context, description.getTable().getName(), function)) {
          return false;
        }
      }

      if (PlatformUtils.equalsIgnoreCase(exprInfo.getFunctionName(), "COUNT_DISTINCT")) {
        if (!QueryUtil.areArgumentsCountable(context, description.getTable().getName(), function.getArguments())) {
          return false;
        }
      }

      if (args.size() > 0 && args.get(0) instanceof FunctionCall && PlatformUtils.equalsIgnoreCase(((FunctionCall)args.get(0)).getName(), "DISTINCT")) {
        args = ((FunctionCall)args.get(0)).getArguments();
      }

      if (args.size() <= 0) {
        return true;
      }

      if (evaluator == null) {
        evaluator = new ExprEvaluator(context, description, context.scopeFor(description), false);
      }

      // For example, SUM over a VARCHAR column fails both checks and returns false, while MIN over
      // a DATE passes the first check.
      int type = QueryUtil.aggregateCode(evaluator, info, description, function, true);
      // Date, timestamp and text values allow only MIN, MAX and the counts.
      if ((type == Types.TIMESTAMP || type == Types.DATE || type == Types.VARCHAR) && PlatformUtils.matchesAny(new String[]{"MIN", "MAX", "COUNT", "COUNT_DISTINCT"}, exprInfo.getFunctionName())) {
        return true;
      }

      // Numeric values allow every supported aggregate.
      if ((type == Types.DOUBLE || type == Types.FLOAT || type == Types.DECIMAL || type == Types.INTEGER || type == Types.BIGINT || type == Types.SMALLINT) && PlatformUtils.matchesAny(new String[]{"MIN", "MAX", "COUNT", "AVG", "SUM", "COUNT_DISTINCT"}, exprInfo.getFunctionName())) {
        return true;
      }

      return false;
    } catch (Exception e) {
      if (ExceptionUtil.isRecordable(e)) {
        pendingError = e;
      }

      // An evaluation error still lets the function push, and the error is stored if it is
      // recordable.
      return true;
    }
  }
}
