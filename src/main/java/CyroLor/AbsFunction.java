/*
 * Evaluates a one-argument function: any other argument count throws, otherwise the argument is
 * parsed as a double and its absolute value returned as text.
 */
package CyroLor;

public class AbsFunction extends BaseFunction implements Function {

  @Override
  public String evaluate(String[] args) throws SfException {
    if (args.length != 1)
      throw FunctionErrors.createError("ABS", "You must set one parameter.", new Object[0]);
    
    double[] result = new double[1];
    if (!NumberParser.tryParse(args[0], result))
      NumberParser.reportInvalid("ABS", args[0]);
      
    return "" + Math.abs(result[0]);
  }

}
