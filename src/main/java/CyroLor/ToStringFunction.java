package CyroLor;

import java.sql.Types;

public class ToStringFunction extends SqlFunction {
  public ToStringFunction() {
    super("TOSTRING", Types.VARCHAR, 1, 1);
  }

  @Override
  public Object evaluate(EvaluationContext engine, Object[] arguments)
      throws Exception {
    // validateArgs runs first, so an argument count it rejects fails here before any conversion.
    validateArgs(arguments);

    if (arguments != null && arguments.length > 0) {
      // Only the first argument is converted. The "" passed along is what ValueConverter.toText
      // receives for its second parameter.
      return ValueConverter.toText(arguments[0], "");
    }
    return "";
  }
}
