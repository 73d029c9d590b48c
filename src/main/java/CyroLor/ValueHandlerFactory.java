package CyroLor;

import java.sql.Types;

class ValueHandlerFactory
{
    public static ValueHandler defaultHandler = new DefaultValueHandler();

    public static ValueHandler selectHandler(int columnType, int valueType, HandlerOptions extra)
            throws Exception
    {
        switch (columnType)
        {
        // For these types, a VARCHAR value type gets a stream handler; any other value type falls
        // through to the default handler.
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
            if (valueType == Types.VARCHAR)
                return new StreamValueHandler(extra);
        default:
            return defaultHandler;
        }
    }
}
