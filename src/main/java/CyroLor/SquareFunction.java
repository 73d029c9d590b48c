/*
 * Implements SQL SQUARE with one argument and a DOUBLE result. Null input gives null; otherwise
 * the value is converted to double and multiplied by itself, so 3 gives 9.0.
 */
package CyroLor;

import java.sql.Types;

public class SquareFunction extends SqlFunction {
  public SquareFunction() {
    super("SQUARE", Types.DOUBLE, 1, 1);
  }

  @Override
  public Object evaluate(EvaluationContext context, Object[] args) throws Exception {
    validateArgs(args);
    if (isNull(args[0])) return null;

    double value = NumericConverter.toDouble(args[0], 0.0);
    return value * value;
  }
}
