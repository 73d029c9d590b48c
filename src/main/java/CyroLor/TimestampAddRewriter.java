/*
 * Rewrites TIMESTAMPADD(unit, amount, timestamp) into DATEADD with the same arguments and alias;
 * the MICROSECOND unit becomes MILLISECOND with the amount divided by 1000, and any other unit
 * name is copied unchanged.
 */
package CyroLor;

final class TimestampAddRewriter implements ClauseRule
{
   @Override
   public boolean matches(FieldEntry field)
   {
      return field instanceof FunctionCall &&
             PlatformUtils.equalsIgnoreCase("TIMESTAMPADD",field.getName());
   }

   @Override
   public SqlExpression rewrite(FieldEntry field) throws Exception
   {
      FunctionCall fncall = (FunctionCall)field;
      // Arguments are taken by position, and the first is cast to a string constant to read the
      // unit name.
      SqlExpression unit = fncall.getArguments().get(0);
      SqlExpression amt = fncall.getArguments().get(1);
      SqlExpression dt = fncall.getArguments().get(2);
      
      ExpressionList newargs = new ExpressionList();
      String unitname = ((ConstantStringValue)unit).getValue();

      if (PlatformUtils.equalsIgnoreCase("MICROSECOND",unitname))
      {
         newargs.add(new Literal(LiteralType.STRING,"MILLISECOND"));
         // For example, TIMESTAMPADD('MICROSECOND', 5000, d) becomes DATEADD('MILLISECOND', 5000 /
         // 1000, d).
         amt = new BinaryExpression(BinaryOperator.DIVIDE,amt,MILLIS_DIVISOR);
      }
      else
         newargs.add(new Literal(LiteralType.STRING, unitname));

      newargs.add(amt);
      newargs.add(dt);
      
      if (fncall.hasAlias())
         return new FunctionCall("DATEADD", fncall.getAlias(), newargs);
      else
         return new FunctionCall("DATEADD", newargs);
   }
   
   private static final Literal MILLIS_DIVISOR = new Literal(LiteralType.NUMBER, "1000");   
}
