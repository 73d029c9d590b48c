package CyroLor;

class ValueHandlerFactory
{
    public static ValueHandler defaultHandler = new DefaultValueHandler();

    public static ValueHandler selectHandler(int columnType, int valueType, HandlerOptions extra)
            throws Exception
    {
        switch (columnType)
        {
        // For these types, a value type of 12 gets a stream handler; any other value type falls
        // through to the default handler.
        case -2:
        case -3:
        case -4:
            if (valueType == 12)
                return new StreamValueHandler(extra);
        default:
            return defaultHandler;
        }
    }
}
