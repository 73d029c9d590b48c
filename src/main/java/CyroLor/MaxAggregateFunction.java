/*
 * Returns the largest argument as a formatted decimal; an argument that cannot be parsed counts as
 * zero, and an empty list gives zero.
 */
package CyroLor;

import java.math.BigDecimal;

public class MaxAggregateFunction
    implements ValueFunction
{
    @Override
    public String evaluate(String[] args, String[] eArgs) throws SfException
    {
        BigDecimal oVal = BigDecimal.ZERO;
        BigDecimal oMax = BigDecimal.ZERO;
        
        for (int i = 0 ; i < args.length ; i ++)
        {
            oVal = DecimalUtil.parse(args[i], BigDecimal.ZERO);
            if (i == 0)
                oMax = oVal;
            else
                oMax = oMax.max(oVal);
        }
        
        return DecimalUtil.format(oMax);
    }
}
