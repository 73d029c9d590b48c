/*
 * Defines the one-argument SQL function RADIANS, which converts degrees to radians and returns
 * null for a null argument.
 */
package CyroLor;

import java.sql.Types;

public class RadiansFunction extends SqlFunction {

    public RadiansFunction() {
        super("RADIANS", Types.DOUBLE, 1, 1);
    }

    @Override
    public Object evaluate(final EvaluationContext ctx, final Object[] args) throws Exception {
        validateArgs(args);
        if (this.isNull(args[0])) {
            return null;
        }
        final double num = NumericConverter.toDouble(args[0], 0.0);
        // Multiplies by pi/180; for example, 180 becomes about 3.14159.
        return num * 0.017453292519943295;
    }

}
