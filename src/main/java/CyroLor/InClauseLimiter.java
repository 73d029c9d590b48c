package CyroLor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

// An InClauseLimiter is responsible for limiting the length of any "in" clause in the query
public class InClauseLimiter {

    private final Hashtable<Object, Object> filters;
    private final QueryBuilder context;
    private final ServiceContext config;
    private final int lengthLimit;

    public InClauseLimiter(ServiceContext config, Hashtable<Object, Object> filters, QueryBuilder context) {
        super();
        this.filters = filters;
        this.config = config;
        this.context = context;
        // The limit can be changed through "_sfquerylengthlimit" only when "HTTPTestFile" is set;
        // otherwise it is always 99000.
        int defaultLengthLimit = 99000;
        this.lengthLimit = !SettingsUtil.isEmpty(config.get("HTTPTestFile")) ? config.getIntProperty("_sfquerylengthlimit", defaultLengthLimit) : defaultLengthLimit;
    }

    public void applyLengthLimit() throws SfException {
        if(!hasPendingInClause()) {
            return;
        }
        trimInClauses();
    }

    private boolean hasPendingInClause() {
        boolean hasNonVectorArray = false;
        boolean hasVectorArray = false;
        Enumeration enu = filters.keys();
        while (enu.hasMoreElements()) {
            // Every key in filters is taken to be an InPredicate and every value an InRestriction;
            // any other type fails the cast.
            InPredicate expr = (InPredicate) enu.nextElement();
            InRestriction restrictedIn = (InRestriction)filters.get(expr);

            // Case 1: an in clause that uses an object array
            if (!hasNonVectorArray && restrictedIn.isArrayRestricted() && expr.getValueList() instanceof ObjectArrayList) {
                hasNonVectorArray = true;
            // Case 2: an in clause that uses a vector
            } else if (!hasVectorArray && restrictedIn.isVectorRestricted() && expr.getValueList() instanceof VectorList) {
                hasVectorArray = true;
            }

        }
        // Only limit the in clause if there is no vector but a non-vector array in it
        return !hasVectorArray && hasNonVectorArray;
    }

    private void trimInClauses() throws SfException {
        boolean portableDatatypeClause = false;
        QueryBridge ccBridge = context.getQueryBridge();
        try {
            // If the tables cannot be collected from the parse tree, the check falls back to the
            // name of the queried object.
            Iterator tables = TableCollector.collectTables(ccBridge.getParseTree()).iterator();
            while (tables.hasNext()) {
                TableReference table = (TableReference) tables.next();
                if (SettingsUtil.containsName(SchemaUtil.getBlockedSet(this.config), table.getName(), true)) {
                    portableDatatypeClause = true;
                    break;
                }
            }
        } catch (Exception ex) {
            String queriedObjectName = ccBridge.getQueriedObject().getName();
            portableDatatypeClause = SettingsUtil.containsName(SchemaUtil.getBlockedSet(this.config), queriedObjectName, true);
        }

        // First, calculate the total size of the query from the generated query string
        int currentQueryLength = (context.generateQuery(null)).length();

        // Only bother doing all the work if we have to change the filters in some way
        if (currentQueryLength > this.lengthLimit) {
            // First, calculate the size of all of the object array in clauses
            ArrayList clauseSizes = new ArrayList();
            int totalClauseSize = 0;
            Enumeration enu = filters.keys();
            while (enu.hasMoreElements()) {

                InPredicate expr = (InPredicate) enu.nextElement();

                if (expr.getValueList() instanceof ObjectArrayList && ((InRestriction) filters.get(expr)).isArrayRestricted()) {
                    int size = estimateClauseLength(ccBridge, expr);
                    clauseSizes.add(new ClauseEntry(expr, size));
                    totalClauseSize += size;
                }
            }

            // This shouldn't really happen, but just in case
            if (clauseSizes.size() < 1) {
                return;
            }

            // These object array in clauses are taking up too much space
            // start with the smallest, put it back, check the size
            // if below the limit, update the restriction, remove from list, work back from the end of the list
            int calcLength = currentQueryLength - totalClauseSize;
            if(clauseSizes.size() > 1) {
                // The sort is in descending order, so walking from the end of the list visits the
                // smallest clauses first; this way the most clauses fit whole.
                SettingsUtil.sort(clauseSizes, new LengthComparator());
            }

            for (int x = clauseSizes.size() - 1; x >= 0; x--) {
                ClauseEntry ce = ((ClauseEntry) clauseSizes.get(x));
                InPredicate expr = ce.getKey();
                int clauseSize = ce.getLength();
                // The comparison is strict, so a clause that would bring the length exactly to the
                // limit does not count as fitting.
                if (calcLength + clauseSize < this.lengthLimit) {
                    // The whole clause fits, so it is no longer restricted by length
                    if (((InRestriction) filters.get(expr)).getLimit() == 750) {
                        replaceRestriction(expr, new InRestriction(InRestriction.Kind.RestrictedIn, 750));
                    } else {
                        replaceRestriction(expr, new InRestriction(InRestriction.Kind.None, -1));
                    }

                    calcLength += clauseSize;
                    // Removing index x is safe while counting down, since the entries still to be
                    // visited all sit at lower indexes.
                    clauseSizes.remove(x);
                } else {

                    // This in clause was not small enough to keep whole, so it will be reduced instead
                    // Figure out how big we can make it
                    // First check for a binding and use that if exists
                    ColumnValue[] columns = ((ObjectArrayList) expr.getValueList()).getColumns();

                    // The largest value size over every column compared in the in clause
                    int maxValueSize = -1;

                    if (expr.getSubQuery() instanceof InSubQuery) {
                        InSubQuery actualIn = (InSubQuery) expr.getSubQuery();
                        String inString = resolveSqlText(actualIn);
                        // Do the statement parsing
                        Column column = ConfigParser.parse(config, inString).getColumn(actualIn.getColumnName());
                        maxValueSize = columnValueSize(column);

                    }

                    // If it couldn't be figured out via the above means, use the column data types
                    if (maxValueSize == -1) {
                        // Check the column data types to get at character length. There may be multiple columns for one object array
                        for (ColumnValue column : columns) {
                            int strLength = column.getDataType().toSqlString("").length();
                            maxValueSize = strLength > maxValueSize ? strLength : maxValueSize;
                        }
                    }

                    // This is how many characters are left in the in clause to fill with rows
                    int spaceLeft = this.lengthLimit - calcLength;

                    // Now how many rows can be dropped into that space?
                    boolean isStringType = (columns[0].getDataType().getCategory() != DataCategory.NUMBER);
                    // For number rows, number of characters needed for value + 1 comma
                    // For string rows, number of characters needed for string value + 2 quotes + 1 comma
                    int sizeToExpectForColumnValue = isStringType ? (2 + 1 + maxValueSize) : (1 + maxValueSize);
                    int numberOfRowsPossible = spaceLeft / sizeToExpectForColumnValue;
                    if (numberOfRowsPossible > 0) {
                        ccBridge.getWarnings().add(expr.getValueList(), ClauseType.Where, "The IN clause will be partially evaluated on the client side due to query length limitations.");

                        if (((InRestriction) filters.get(expr)).getLimit() == 750) {
                            // A clause limited to 750 keeps at most 750 rows, and fewer when
                            // the computed space allows less.
                            numberOfRowsPossible = Math.min(numberOfRowsPossible, 750);
                        }
                        InRestriction subInClause = new InRestriction(InRestriction.Kind.RestrictedIn, numberOfRowsPossible);
                        replaceRestriction(expr, subInClause);

                        clauseSizes.remove(x);
                    }
                    // Only one clause is reduced; once a clause does not fit whole, larger clauses
                    // are not tried.
                    break;
                }

            }

            // Every clause still in the list is dropped from filters, with a warning that it will
            // be evaluated on the client side.
            if(clauseSizes.size() > 0) {
                Iterator it = clauseSizes.iterator();
                while(it.hasNext()) {
                    ClauseEntry ce = (ClauseEntry)it.next();
                    InPredicate expr = ce.getKey();
                    ccBridge.getWarnings().add(expr, ClauseType.Where, "The IN clause will be partially evaluated on the client side due to query length limitations.");
                    filters.remove(expr);
                }
            }

            clauseSizes.clear();
        } else {
            // We don't need to limit at all because the query is short enough.
            Enumeration enu = filters.keys();
            while (enu.hasMoreElements()) {

                InPredicate expr = (InPredicate) enu.nextElement();
                InRestriction restrictedIn = (InRestriction)filters.get(expr);

                if (expr.getValueList() instanceof ObjectArrayList && restrictedIn.isArrayRestricted()) {
                    if (restrictedIn.getLimit() == 750) {
                        replaceRestriction(expr, new InRestriction(InRestriction.Kind.RestrictedIn, 750));
                    } else if (portableDatatypeClause && restrictedIn.getLimit() == 2000) {
                        // Reinsert limit set by portable datatypes
                        replaceRestriction(expr, restrictedIn);
                    } else {
                        filters.remove(expr);
                    }
                }

            }

        }

    }

    private int estimateClauseLength(QueryBridge oc, InPredicate expr) throws SfException {
        CriteriaGenerator generator = context.getCriteriaGenerator();

        ExpressionContext expcx = new ExpressionContext(oc, expr);
        // 10 to account for maximum newline & comma & table name prefix characters used in an in clause
        return 10 + ((generator.generate(
                new CriteriaNodeContext(expcx, expr, false))).length());
    }

    private String resolveSqlText(InSubQuery clause) throws SfException {
        return context.getQueryBridge().getRenderer().render(clause).getText();
    }

    /**
     * The entry is removed before it is put back, so the new restriction replaces the old one for
     * that same predicate key.
     */
    private void replaceRestriction(InPredicate expr, InRestriction restriction) {
        filters.remove(expr);
        filters.put(expr, restriction);
    }

    private int columnValueSize(Column column) {
        int columnType = column.getType();
        // java.sql.Types codes: DATE, TIMESTAMP, TIME and BOOLEAN use the declared column length;
        // a VARCHAR is treated as an 18-character id only when it is an id column.
        if (columnType == 91 || columnType == 93 || columnType == 92 || columnType == 16) {
            return column.getLength();

        } else if (columnType == 12 && SchemaUtil.isIdColumn(column)) {
            return 18; // size of salesforce ids
        }
        // -1 means the size is unknown, and the caller then falls back to the column data types.
        return -1;

    }
    class LengthComparator implements Comparator {

        private LengthComparator() {
            super();
        }

        public int compareByLengthDesc(ClauseEntry b1, ClauseEntry b2) {
            // Subtraction gives a descending order; the lengths are clause sizes, so the
            // difference cannot overflow.
            return b2.getLength() - b1.getLength();
        }

        @Override
        public int compare(Object b1, Object b2) {
            return compareByLengthDesc((InClauseLimiter.ClauseEntry) b1, (InClauseLimiter.ClauseEntry) b2);
        }

    }

    /**
    * Wraps a clause length and its InPredicate in one class. The list of
    * entries is sorted on the length, in descending order.
    */
    class ClauseEntry {

        private final int length;
        private final InPredicate key;

        public ClauseEntry(InPredicate expr, int size) {
            length = size;
            key = expr;
        }

        public int getLength() {
            return length;
        }

        public InPredicate getKey() {
            return key;
        }
    }

}
