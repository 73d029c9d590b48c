package CyroLor;

class ValueHandlerFactory
{
    public static ValueHandler defaultHandler = new DefaultValueHandler();

    public static ValueHandler selectHandler(int i, int acStreamType, HandlerOptions extra)
            throws Exception
    {
        switch (i)
        {
        // For these types, a stream type of 12 gets a stream handler; any other stream type falls
        // through to the default handler.
        case -2:
        case -3:
        case -4:
            if (acStreamType == 12)
                return new StreamValueHandler(extra);
        default:
            return defaultHandler;
        }
    }
}
