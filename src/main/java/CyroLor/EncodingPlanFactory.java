/*
 * Builds an EncodingPlan from the inherited table, columns and flags, using default column types
 * and expressions built from those three values.
 */
package CyroLor;

import java.util.Vector;

/**
 * Creates new encoding plans.
 */
final class EncodingPlanFactory extends PlanFactory {

    @Override
    public Plan createPlan() throws Exception {
        ColumnType[] columnTypes = ColumnTypes.defaultTypes(false);
        Vector expressions = ExpressionBuilder.build(table, columns, flags);

        return new EncodingPlan(table, columnTypes, expressions);
    }

}
